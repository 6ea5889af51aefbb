/*
 * Handles a POST that signs a PDF. It authorizes the request for SmartClientFeature.SIGN_PDF,
 * parses the body JSON into a SignPdfRequest, calls SignService.signPdf and returns the
 * SignPdfResponse as JSON. Authorization runs before the body is read, so an unauthorized request
 * never reaches parsing or signing. Failures are sent as a SignException JSON body with that
 * exception's status.
 */
package com.torvenor.offlinesign.resources;

import com.torvenor.offlinesign.LoggingService;
import com.torvenor.offlinesign.errrors.SignErrorCodes;
import com.torvenor.offlinesign.errrors.SignException;
import com.torvenor.offlinesign.http.request.SignPdfRequest;
import com.torvenor.offlinesign.http.response.SignPdfResponse;
import com.torvenor.offlinesign.service.AuthorizationService;
import com.torvenor.offlinesign.service.SignService;
import com.torvenor.offlinesign.utils.ApplicationUtils;
import com.torvenor.offlinesign.utils.HttpUtils;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;

import in.torvenor.licenser.license.smartclient.SmartClientFeature;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 *
 * Resource for signing pdf offline
 *
 */
public class SignPdfResource extends AbstractResource {

  LoggingService loggingService = LoggingService.getInstance();

  @Override
  public void handlePost(HttpExchange httpExchange) throws IOException {
    byte[] response = null;

    int httpStatusCode = 200;

    try {
      // The feature checked is SIGN_PDF; a rejection arrives as a SignException and is answered
      // with that exception's own status.
      AuthorizationService.authorizeRequest(httpExchange, SmartClientFeature.SIGN_PDF);
      SignService signService = SignService.getSignServiceInstance();
      InputStream is = httpExchange.getRequestBody();
      // The whole request body is read into a string before parsing, so the full PDF request is
      // held in memory at once.
      String requestJson = HttpUtils.getRequestBody(is);
      SignPdfRequest signRequest = (SignPdfRequest) ApplicationUtils.fromJson(requestJson, SignPdfRequest.class);
      // Signing runs within the request, and the reply is sent only after signPdf returns or
      // throws.
      SignPdfResponse signPdfResponse = signService.signPdf(signRequest);
      response = String.valueOf(ApplicationUtils.toJson(signPdfResponse)).getBytes();
    } catch (SignException e) {
      loggingService.log("Signing failed with error " + e.getMessage());
      e.printStackTrace();
      response = e.toJson().getBytes();
      httpStatusCode = e.getHttpStatusCode().getStatusCode();
    } catch (Exception e) {
      // A non-SignException, such as a parse or cast failure, is wrapped with SYSTEM_ERROR while
      // keeping its message.
      SignException signException = new SignException(e.getMessage(), e, SignErrorCodes.SYSTEM_ERROR);
      httpStatusCode = signException.getHttpStatusCode().getStatusCode();
      response = signException.toJson().getBytes();
      loggingService.log("Signing failed with error " + e.getMessage());
      e.printStackTrace();
    }
    Headers responseHeaders = httpExchange.getResponseHeaders();
    responseHeaders.set("Content-Type", "application/json");
    // The length given is the encoded byte count, so the declared length matches the body written
    // below.
    httpExchange.sendResponseHeaders(httpStatusCode, response.length);
    OutputStream os = httpExchange.getResponseBody();
    os.write(response);
    os.close();
  }

}
