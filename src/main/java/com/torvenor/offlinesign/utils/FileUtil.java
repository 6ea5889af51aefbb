/*
 * File and process helpers: an existence check, unzipping that keeps every entry inside the target
 * directory, and running a command whose merged output goes to the user log.
 */
package com.torvenor.offlinesign.utils;

import com.torvenor.offlinesign.LoggingService;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;

public class FileUtil {
	private static LoggingService loggingService = LoggingService.getInstance();

	public static boolean isFilePresent(String path) {
		return path != null && new File(path).exists();
	}

	public static void unzip(String zipFile, String destDir) throws IOException {
		File dest = new File(destDir).getCanonicalFile();
		try (ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFile))) {
			for (ZipEntry entry = zis.getNextEntry(); entry != null; entry = zis.getNextEntry()) {
				File file = new File(dest, entry.getName()).getCanonicalFile();
				// Both paths are canonical, so '..' is resolved first: entry ../x under /tmp/d
				// becomes /tmp/x and is refused. Path.startsWith compares whole elements, so
				// /tmp/dx is refused too.
				if (!file.toPath().startsWith(dest.toPath())) {
					throw new IOException("Zip entry outside the target directory: " + entry.getName());
				}
				if (entry.isDirectory()) {
					file.mkdirs();
				} else {
					// Parents are made because a file entry can come without its directory entry.
					file.getParentFile().mkdirs();
					Files.copy(zis, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}

	public static void executeShellScript(String path) throws IOException, InterruptedException {
		executeCommand("/bin/bash", path);
	}

	public static void executeCommand(String... command) throws IOException, InterruptedException {
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		// stderr is merged and the output is read to its end before waitFor, so the process cannot
		// stall on a full pipe. A nonzero exit throws after the output is logged.
		String output = IOUtils.toString(process.getInputStream(), StandardCharsets.UTF_8);
		int exitCode = process.waitFor();
		loggingService.log(output);
		if (exitCode != 0) {
			throw new IOException("Command failed with exit code " + exitCode);
		}
	}
}
