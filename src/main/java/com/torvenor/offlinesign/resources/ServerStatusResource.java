/*
 * Handles an authorized GET by passing the raw query string to StatusService.getStatus and
 * serializing the returned StatusResponse as JSON. Authorization failures and status lookup
 * failures both come back as a SignException JSON body with that exception's status code. Other
 * exceptions are wrapped as SYSTEM_ERROR.
 */
package com.torvenor.offlinesign.resources;

import com.torvenor.offlinesign.LoggingService;
import com.torvenor.offlinesign.errrors.SignErrorCodes;
import com.torvenor.offlinesign.errrors.SignException;
import com.torvenor.offlinesign.http.response.StatusResponse;
import com.torvenor.offlinesign.service.AuthorizationService;
import com.torvenor.offlinesign.service.StatusService;
import com.torvenor.offlinesign.utils.ApplicationUtils;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;

public class ServerStatusResource extends AbstractResource {
  LoggingService loggingService = LoggingService.getInstance();
  @Override
  public void handleGet(HttpExchange httpExchange) throws IOException {
    byte[] response = null;

    int httpStatusCode = 200;
    try {
      /* Need to throw exception if an invalid request header is made */
      AuthorizationService.authorizeRequest(httpExchange);
      // URI.getQuery returns the decoded query, or null when the URI has none; either value is
      // passed on unchanged for getStatus to interpret.
      String queryParam = httpExchange.getRequestURI().getQuery();
      StatusResponse statusResponse = StatusService.getStatusServiceInstance().getStatus(queryParam);
      response = String.valueOf(ApplicationUtils.toJson(statusResponse)).getBytes();

    } catch (SignException e) {
      // This branch logs only the message and prints no stack trace, whereas the generic branch
      // below prints one.
      loggingService.log("Status request failed with error " + e.getMessage());
      response = e.toJson().getBytes();
      httpStatusCode = e.getHttpStatusCode().getStatusCode();
    } catch (Exception e) {
      SignException signException = new SignException(e.getMessage(), e, SignErrorCodes.SYSTEM_ERROR);
      httpStatusCode = signException.getHttpStatusCode().getStatusCode();
      response = signException.toJson().getBytes();
      loggingService.log("Status request failed with error " + e.getMessage());
      e.printStackTrace();
    }
    Headers responseHeaders = httpExchange.getResponseHeaders();
    // Must come before sendResponseHeaders, which sends the header map together with the status
    // and length.
    responseHeaders.set("Content-Type", "application/json");
    httpExchange.sendResponseHeaders(httpStatusCode, response.length);
    OutputStream os = httpExchange.getResponseBody();
    os.write(response);
    os.close();

  }
}
