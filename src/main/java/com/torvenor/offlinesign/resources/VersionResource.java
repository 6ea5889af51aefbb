/*
 * Handles a GET by serializing a newly built VersionInfo to JSON and returning it with status 200.
 * It does not call AuthorizationService. Any exception from building or serializing is wrapped as
 * SYSTEM_ERROR and returned with that code's status.
 */
package com.torvenor.offlinesign.resources;

import com.torvenor.offlinesign.LoggingService;
import com.torvenor.offlinesign.errrors.SignErrorCodes;
import com.torvenor.offlinesign.errrors.SignException;
import com.torvenor.offlinesign.http.response.VersionInfo;
import com.torvenor.offlinesign.utils.ApplicationUtils;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;

public class VersionResource extends AbstractResource {

  LoggingService loggingService = LoggingService.getInstance();

  @Override
  public void handleGet(HttpExchange httpExchange) throws IOException {

    byte[] response = null;

    int httpStatusCode = 200;

    try {
      // A new VersionInfo is built on each request, so each reply reflects whatever that
      // constructor reads at call time.
      response = String.valueOf(ApplicationUtils.toJson(new VersionInfo())).getBytes();
    } catch (Exception e) {
      SignException signException = new SignException(e.getMessage(), e, SignErrorCodes.SYSTEM_ERROR);
      httpStatusCode = signException.getHttpStatusCode().getStatusCode();
      response = signException.toJson().getBytes();
      loggingService.log("Hearbeat request failed with error " + e.getMessage());
      e.printStackTrace();
    }

    // No Content-Type header is set before the headers are sent, even though the body is JSON.
    httpExchange.sendResponseHeaders(httpStatusCode, response.length);
    OutputStream os = httpExchange.getResponseBody();
    os.write(response);
    os.close();
  }

}
