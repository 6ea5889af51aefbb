/*
 * Handles a GET by authorizing the caller, then asking the StatusService singleton to run its
 * driver installation, and replies with a JSON GenericSuccessResponse(true). Authorization runs
 * first, so a rejected request never reaches the installation step. Any exception is mapped to a
 * SignException and written as JSON with that exception's status code.
 */
package com.torvenor.offlinesign.resources;

import com.torvenor.offlinesign.LoggingService;
import com.torvenor.offlinesign.errrors.SignErrorCodes;
import com.torvenor.offlinesign.errrors.SignException;
import com.torvenor.offlinesign.http.response.GenericSuccessResponse;
import com.torvenor.offlinesign.service.AuthorizationService;
import com.torvenor.offlinesign.service.StatusService;
import com.torvenor.offlinesign.utils.ApplicationUtils;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;

/**
 * ClassName InvokeInstallationResource. This resource is responsible to invoke startup installation
 * operations if required.
 *
 */
public class InvokeInstallationResource extends AbstractResource {

  LoggingService loggingService = LoggingService.getInstance();

  @Override
  public void handleGet(HttpExchange httpExchange) throws IOException {
    byte[] response = null;

    int httpStatusCode = 200;

    try {
      AuthorizationService.authorizeRequest(httpExchange);
      // Runs synchronously inside the request, so the response is only sent once
      // invokeDriverInstallation returns or throws.
      StatusService.getStatusServiceInstance().invokeDriverInstallation();
      response = String.valueOf(ApplicationUtils.toJson(new GenericSuccessResponse(true))).getBytes();
    } catch (Exception e) {
      // A SignException from authorization or installation keeps its own error code and status;
      // anything else is wrapped with SYSTEM_ERROR, so one catch covers both cases.
      SignException signException = e instanceof SignException ? (SignException) e : new SignException(e.getMessage(), e, SignErrorCodes.SYSTEM_ERROR);
      httpStatusCode = signException.getHttpStatusCode().getStatusCode();
      response = signException.toJson().getBytes();
      loggingService.log("Invoke Installation request failed with error " + e.getMessage());
      e.printStackTrace();
    }

    Headers responseHeaders = httpExchange.getResponseHeaders();
    // Response headers have to be set before sendResponseHeaders, because that call sends them;
    // the success and error bodies are both JSON.
    responseHeaders.set("Content-Type", "application/json");
    httpExchange.sendResponseHeaders(httpStatusCode, response.length);
    OutputStream os = httpExchange.getResponseBody();
    os.write(response);
    os.close();
  }
}
