/*
 * Answers a GET with a fixed plain-text marker once the request passes
 * AuthorizationService.authorizeRequest, so a caller can check that the signer is running and
 * accepts it. Any failure is turned into a SignException JSON body, and that exception's status
 * code replaces the default 200.
 */
package com.torvenor.offlinesign.resources;

import com.torvenor.offlinesign.LoggingService;
import com.torvenor.offlinesign.errrors.SignErrorCodes;
import com.torvenor.offlinesign.errrors.SignException;
import com.torvenor.offlinesign.service.AuthorizationService;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;

public class HeartbeatResource extends AbstractResource {

  LoggingService loggingService = LoggingService.getInstance();

  @Override
  public void handleGet(HttpExchange httpExchange) throws IOException {

    // Null only until the try block or a catch block assigns it; each path assigns it before
    // response.length is read below.
    byte[] response = null;

    int httpStatusCode = 200;

    try {
      AuthorizationService.authorizeRequest(httpExchange);
      response = "torvenor-signer-ok".getBytes();
    } catch (SignException e) {
      loggingService.log("Hearbeat request failed with error " + e.getMessage());
      e.printStackTrace();
      response = e.toJson().getBytes();
      // An authorization failure keeps the status carried by its own SignException rather than the
      // generic system-error status.
      httpStatusCode = e.getHttpStatusCode().getStatusCode();
    } catch (Exception e) {
      SignException signException = new SignException(e.getMessage(), e, SignErrorCodes.SYSTEM_ERROR);
      httpStatusCode = signException.getHttpStatusCode().getStatusCode();
      response = signException.toJson().getBytes();
      loggingService.log("Hearbeat request failed with error " + e.getMessage());
      e.printStackTrace();
    }

    // The length is the byte count of the encoded body, so the declared length matches what is
    // written; no Content-Type header is set for this body.
    httpExchange.sendResponseHeaders(httpStatusCode, response.length);
    OutputStream os = httpExchange.getResponseBody();
    os.write(response);
    os.close();
  }

}
