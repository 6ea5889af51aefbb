/*
 * Shared Swing prompts and JSON helpers for the signing client. Each modal prompt first builds a
 * visible, centred, always-on-top JFrame as the dialog's parent so the dialog appears in front,
 * then disposes that frame once JOptionPane returns. getPassword, promptDialog and showMessage
 * store their scaled 30x30 copy of the tray logo back into the static icon field. The other
 * dialogs scale into locals. The two self-closing dialogs show no buttons and rely on a background
 * thread disposing them after two seconds.
 */
package com.torvenor.offlinesign.utils;

import com.torvenor.offlinesign.SmartClientMainService;
import com.torvenor.offlinesign.errrors.SignErrorCodes;
import com.torvenor.offlinesign.errrors.SignException;
import com.torvenor.offlinesign.helper.installation.InstallationHelper;
import com.torvenor.offlinesign.models.CertInfo;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.awt.BorderLayout;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.security.cert.CertificateEncodingException;
import java.util.List;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

public class ApplicationUtils {

	/**
	 * Maps Java camelCase field names to snake_case JSON names, so a field certAlias reads and
	 * writes as cert_alias.
	 */
	public static Gson gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
			.create();
	private static ImageIcon icon = new ImageIcon(ApplicationUtils.class.getResource("/images/torvenor_logo_tray.png"));

	/**
	 * Returns an instance of clazz typed as Object; callers must cast it.
	 */
	public static Object fromJson(String json, Class<?> clazz) {
		return gson.fromJson(json, clazz);
	}

	/**
	 * The result is the JSON String, returned as Object.
	 */
	public static Object toJson(Object object) {
		return gson.toJson(object);
	}

	/**
	 * Returns the typed PIN only when OK is pressed; Cancel or closing the dialog returns null.
	 */
	public static String getPassword() {
		String password = null;
		JPanel panel = new JPanel();
		JLabel label = new JLabel("Enter token pin:");
		JPasswordField pass = new JPasswordField(10);
		panel.add(label);
		panel.add(pass);
		panel.setVisible(true);
		panel.setSize(400, 300);
		String[] options = new String[] { "Cancel", "OK" };
		JFrame frmOpt = new JFrame();
		String title = "Login";
		frmOpt.setVisible(true);
		frmOpt.setLocationRelativeTo(null);
		frmOpt.setAlwaysOnTop(true);
		Image image = icon.getImage();
		Image newimg = image.getScaledInstance(30, 30, java.awt.Image.SCALE_SMOOTH);
		icon = new ImageIcon(newimg);
		// showOptionDialog returns the index into options, so 1 means OK and 0 means Cancel;
		// closing the window gives -1.
		int option = JOptionPane.showOptionDialog(frmOpt, panel, title, JOptionPane.YES_NO_OPTION,
				JOptionPane.INFORMATION_MESSAGE, icon, options, options[1]);
		if (option == 1)
			password = new String(pass.getPassword());
		frmOpt.dispose();
		return password;
	}

	/**
	 * Shows one button per certificate, labelled name-alias-date. Returns the chosen index into
	 * certList, or -1 when the dialog is closed.
	 */
	public static int getSelectedCertificate(List<CertInfo> certList) throws CertificateEncodingException {
		String[] options = new String[certList.size()];
		for (int i = 0; i < certList.size(); i++) {
			CertInfo cert = certList.get(i);
			options[i] = cert.getName() + "-" + cert.getAlias() + "-" + cert.getDate();
		}
		String message = "Multiple cerificates were found in the keystore. Please select desired certificate to proceed";
		JFrame frmOpt = new JFrame();
		frmOpt.setVisible(true);
		frmOpt.setLocationRelativeTo(null);
		frmOpt.setAlwaysOnTop(true);
		int response = JOptionPane.showOptionDialog(frmOpt, message, "Certification selection wizard",
				JOptionPane.DEFAULT_OPTION, JOptionPane.DEFAULT_OPTION, icon, options, null);
		frmOpt.dispose();
		return response;
	}

	/**
	 * Same flow as getPassword, but the macOS password icon is held in a local, so the shared icon
	 * is not changed. Returns null unless OK is pressed.
	 */
	public static String getRootPassword() {
		ImageIcon rootIcon = new ImageIcon(SmartClientMainService.class.getResource("/images/mac_password.jpeg"));
		String password = null;
		JPanel panel = new JPanel();
		JLabel label = new JLabel("Please enter the root password of your MacBook");
		JPasswordField pass = new JPasswordField(10);
		panel.add(label);
		panel.add(pass);
		panel.setVisible(true);
		panel.setSize(400, 300);
		String[] options = new String[] { "Cancel", "OK" };
		JFrame frmOpt = new JFrame();
		String title = "Root login";
		frmOpt.setVisible(true);
		frmOpt.setLocationRelativeTo(null);
		frmOpt.setAlwaysOnTop(true);
		Image image = rootIcon.getImage();
		Image newimg = image.getScaledInstance(30, 30, java.awt.Image.SCALE_SMOOTH);
		rootIcon = new ImageIcon(newimg);
		int option = JOptionPane.showOptionDialog(frmOpt, panel, title, JOptionPane.YES_NO_OPTION,
				JOptionPane.INFORMATION_MESSAGE, rootIcon, options, options[1]);
		if (option == 1)
			password = new String(pass.getPassword());
		frmOpt.dispose();
		return password;
	}

	/**
	 * Throws SignException with DRIVER_INSTALL_FAILED unless the user answers Yes; answering No or
	 * closing the dialog both count as failure.
	 */
	public static void promptDialog() throws SignException {
		JFrame frmOpt = new JFrame();
		frmOpt.setVisible(true);
		frmOpt.setLocationRelativeTo(null);
		frmOpt.setAlwaysOnTop(true);
		Image image = icon.getImage();
		Image newimg = image.getScaledInstance(30, 30, java.awt.Image.SCALE_SMOOTH);
		icon = new ImageIcon(newimg);
		int dialogResult = JOptionPane.showConfirmDialog(frmOpt, "Did you complete installation?", "Confirm",
				JOptionPane.YES_NO_OPTION, 0, icon);
		frmOpt.dispose();
		if (dialogResult != JOptionPane.YES_OPTION) {
			throw new SignException(SignErrorCodes.DRIVER_INSTALL_FAILED);
		}
	}

	/**
	 * Blocks until the user dismisses the dialog; the button pressed is ignored.
	 */
	public static void showMessage(String message, String title) {
		// popup
		JFrame frmOpt = new JFrame();
		frmOpt.setVisible(true);
		frmOpt.setLocationRelativeTo(null);
		frmOpt.setAlwaysOnTop(true);
		Image image = icon.getImage();
		Image newimg = image.getScaledInstance(30, 30, java.awt.Image.SCALE_SMOOTH);
		icon = new ImageIcon(newimg);
		JOptionPane.showConfirmDialog(frmOpt, message, title, JOptionPane.DEFAULT_OPTION, 0, icon);
		frmOpt.dispose();
	}

	/**
	 * Shows a warning with no buttons that names InstallationHelper.CURRENT_DIRECTORY. The icon is
	 * scaled to 45x45 into a local, leaving the shared icon as it was.
	 */
	public static void showAlreadyRunningDialog() {
		Image image = icon.getImage();
		Image newimg = image.getScaledInstance(45, 45, java.awt.Image.SCALE_SMOOTH);
		Icon newImgIcon = new ImageIcon(newimg);
		JOptionPane opt = new JOptionPane("Application is already running at " + InstallationHelper.CURRENT_DIRECTORY,
				JOptionPane.WARNING_MESSAGE, JOptionPane.DEFAULT_OPTION, newImgIcon, new Object[0]);
		final JDialog dlg = opt.createDialog("Alert");
		// close the alert automatically after two seconds
		new Thread(new Runnable() {
			public void run() {
				try {
					Thread.sleep(2000);
					dlg.dispose();
				} catch (Throwable e) {
				}
			}
		}).start();

		// The timer thread has to start before this call, because showing a modal dialog blocks
		// until the dialog is disposed.
		dlg.setVisible(true);
	}

	/**
	 * Shows the message centred, with the logo to its left, and closes itself after two seconds.
	 */
	public static void showSuccessDialog(String message) {
		Image image = icon.getImage();
		Image newimg = image.getScaledInstance(30, 30, java.awt.Image.SCALE_SMOOTH);
		JLabel iconLabel = new JLabel(new ImageIcon(newimg));
		JPanel iconPanel = new JPanel(new GridBagLayout());
		iconPanel.add(iconLabel);
		JPanel textPanel = new JPanel(new GridLayout(0, 1));
		textPanel.add(new JLabel(message, JLabel.CENTER));
		JPanel mainPanel = new JPanel(new BorderLayout());
		mainPanel.add(textPanel, BorderLayout.CENTER);
		mainPanel.add(iconPanel, BorderLayout.WEST);
		JOptionPane optionPane = new JOptionPane(mainPanel, JOptionPane.PLAIN_MESSAGE,
				JOptionPane.DEFAULT_OPTION);
		// An empty options array removes the default OK button, so the dialog normally closes
		// through the timer.
		optionPane.setOptions(new Object[] {});
		final JDialog dialog = optionPane.createDialog(null, "Success");
		dialog.setAlwaysOnTop(true);
		// Started before setVisible, which blocks for as long as the modal dialog is shown.
		new Thread(new Runnable() {
			public void run() {
				try {
					Thread.sleep(2000);
					dialog.dispose();
				} catch (Throwable e) {
				}
			}
		}).start();
		dialog.setVisible(true);
	}

}
