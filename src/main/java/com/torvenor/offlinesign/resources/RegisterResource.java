/*
 * Handles a POST that reads the whole request body as JSON, maps it to a RegisterDomainRequest and
 * passes it to AuthorizationService.registerADomain, then answers with
 * GenericSuccessResponse(true) as JSON. Unlike the other handlers here, it makes no
 * authorizeRequest call before acting. A SignException keeps its own status, and any other
 * exception, including one from parsing, becomes SYSTEM_ERROR.
 */
package com.torvenor.offlinesign.resources;

import com.torvenor.offlinesign.LoggingService;
import com.torvenor.offlinesign.errrors.SignErrorCodes;
import com.torvenor.offlinesign.errrors.SignException;
import com.torvenor.offlinesign.http.request.RegisterDomainRequest;
import com.torvenor.offlinesign.http.response.GenericSuccessResponse;
import com.torvenor.offlinesign.service.AuthorizationService;
import com.torvenor.offlinesign.utils.ApplicationUtils;
import com.torvenor.offlinesign.utils.HttpUtils;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class RegisterResource extends AbstractResource {

  LoggingService loggingService = LoggingService.getInstance();

  @Override
  public void handlePost(HttpExchange httpExchange) throws IOException {

    byte[] response = null;

    int httpStatusCode = 200;

    try {
      InputStream is = httpExchange.getRequestBody();
      String requestJson = HttpUtils.getRequestBody(is);
      // An exception from parsing or from the cast is caught below; unless it is a SignException,
      // it is reported as SYSTEM_ERROR.
      RegisterDomainRequest request = (RegisterDomainRequest) ApplicationUtils.fromJson(requestJson, RegisterDomainRequest.class);
      AuthorizationService.registerADomain(request);
      response = String.valueOf(ApplicationUtils.toJson(new GenericSuccessResponse(true))).getBytes();
    } catch (SignException e) {
      loggingService.log("Registration failed with error " + e.getMessage());
      e.printStackTrace();
      response = e.toJson().getBytes();
      httpStatusCode = e.getHttpStatusCode().getStatusCode();
    } catch (Exception e) {
      // Wraps the cause so the reply uses the status tied to SYSTEM_ERROR while keeping the
      // original exception's message.
      SignException signException = new SignException(e.getMessage(), e, SignErrorCodes.SYSTEM_ERROR);
      httpStatusCode = signException.getHttpStatusCode().getStatusCode();
      response = signException.toJson().getBytes();
      loggingService.log("Registration failed with error " + e.getMessage());
      e.printStackTrace();
    }
    Headers responseHeaders = httpExchange.getResponseHeaders();
    // Set before sendResponseHeaders so that both the success and the error JSON go out with this
    // content type.
    responseHeaders.set("Content-Type", "application/json");
    httpExchange.sendResponseHeaders(httpStatusCode, response.length);
    OutputStream os = httpExchange.getResponseBody();
    os.write(response);
    os.close();
  }

}
