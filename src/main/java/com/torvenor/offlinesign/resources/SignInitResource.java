/*
 * Handles a GET by calling SignService.initsign and returning the InitResponse as JSON. It makes
 * no authorizeRequest call and has no logger. A SignException is reported with its own status, and
 * any other exception as SYSTEM_ERROR.
 */
package com.torvenor.offlinesign.resources;

import com.torvenor.offlinesign.errrors.SignErrorCodes;
import com.torvenor.offlinesign.errrors.SignException;
import com.torvenor.offlinesign.models.InitResponse;
import com.torvenor.offlinesign.service.SignService;
import com.torvenor.offlinesign.utils.ApplicationUtils;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;

public class SignInitResource extends AbstractResource {

  @Override
  public void handleGet(HttpExchange httpExchange) throws IOException {
    byte[] response = null;

    int httpStatusCode = 200;
    try {
      SignService signService = SignService.getSignServiceInstance();
      InitResponse initResponse = signService.initsign();
      response = String.valueOf(ApplicationUtils.toJson(initResponse)).getBytes();
    } catch (SignException e) {
      // Only a SignException prints a stack trace here; nothing is sent to the logging service.
      e.printStackTrace();
      response = e.toJson().getBytes();
      httpStatusCode = e.getHttpStatusCode().getStatusCode();
    } catch (Exception e) {
      // Other exceptions become a SYSTEM_ERROR JSON body and are neither printed nor logged.
      SignException signException = new SignException(e.getMessage(), e, SignErrorCodes.SYSTEM_ERROR);
      httpStatusCode = signException.getHttpStatusCode().getStatusCode();
      response = signException.toJson().getBytes();
    }
    Headers responseHeaders = httpExchange.getResponseHeaders();
    // Set before sendResponseHeaders, since headers are sent by that call.
    responseHeaders.set("Content-Type", "application/json");
    httpExchange.sendResponseHeaders(httpStatusCode, response.length);
    OutputStream os = httpExchange.getResponseBody();
    os.write(response);
    os.close();
  }

}
