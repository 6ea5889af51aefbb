/*
 * Serves an HTML page for an authorized GET. When the redirect query parameter passes
 * isHttpTarget, the page carries a zero-second meta refresh to that target. The target is
 * HTML-escaped before it goes into the attribute. The body text is always included, so a missing
 * or rejected target leaves a page without a refresh.
 */
package com.torvenor.offlinesign.resources;

import com.torvenor.offlinesign.LoggingService;
import com.torvenor.offlinesign.errrors.SignErrorCodes;
import com.torvenor.offlinesign.errrors.SignException;
import com.torvenor.offlinesign.service.AuthorizationService;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;

public class RedirectResource extends AbstractResource {

  LoggingService loggingService = LoggingService.getInstance();

  @Override
  public void handleGet(HttpExchange httpExchange) throws IOException {

    byte[] response = null;

    int httpStatusCode = 200;

    try {
      AuthorizationService.authorizeRequest(httpExchange);
      // queryToMap is inherited from AbstractResource; when no redirect parameter is found, the
      // null check below leaves out the refresh header.
      String redirect = queryToMap(httpExchange.getRequestURI().getQuery()).get("redirect");
      String html = "<html>";
      if (redirect != null && isHttpTarget(redirect)) {
        // Escape the target so it cannot break out of the attribute
        String safeRedirect = redirect.replace("&", "&amp;").replace("\"", "&quot;")
            .replace("<", "&lt;").replace(">", "&gt;");
        html += "<head><meta http-equiv=\"refresh\" content=\"0; url=" + safeRedirect + "\" /></head>";
      }
      html += "<body>Welcome to Inksign. Contact <a href=\"mailto:support@inksign.example\">support@inksign.example</a> if you are stuck at this page.</body></html>";
      response = html.getBytes();
    } catch (Exception e) {
      SignException signException = e instanceof SignException ? (SignException) e : new SignException(e.getMessage(),
          e,
          SignErrorCodes.SYSTEM_ERROR);
      httpStatusCode = signException.getHttpStatusCode().getStatusCode();
      response = signException.toJson().getBytes();
      loggingService.log("Status request failed with error " + e.getMessage());
      e.printStackTrace();
    }
    httpExchange.sendResponseHeaders(httpStatusCode, response.length);
    OutputStream os = httpExchange.getResponseBody();
    os.write(response);
    os.close();
  }

  private static boolean isHttpTarget(String target) {
    String value = target.replaceAll("[\\x00-\\x20]", "");
    int colon = value.indexOf(':');
    // A value with no colon has no scheme and is accepted as relative, for example "/done".
    if (colon < 0) {
      return true;
    }
    String prefix = value.substring(0, colon);
    // A slash, question mark or hash before the first colon means the colon is in the path, query
    // or fragment, for example "/a?b=c:d", so the value has no scheme and is accepted.
    if (prefix.contains("/") || prefix.contains("?") || prefix.contains("#")) {
      return true;
    }
    String scheme = prefix.toLowerCase(Locale.ROOT);
    return scheme.equals("http") || scheme.equals("https");
  }

}
