package com.torvenor.offlinesign.resources;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Base handler of every path: dispatches GET and POST, answers the browser's CORS preflight and
 * lets the calling page read each response.
 */
public abstract class AbstractResource implements HttpHandler {

  @Override
  public void handle(HttpExchange httpExchange) throws IOException {
    Headers responseHeaders = httpExchange.getResponseHeaders();
    String origin = httpExchange.getRequestHeaders().getFirst("Origin");
    if (origin != null) {
      responseHeaders.set("Access-Control-Allow-Origin", origin);
      responseHeaders.set("Vary", "Origin");
    }
    String method = httpExchange.getRequestMethod();
    if ("OPTIONS".equalsIgnoreCase(method)) {
      responseHeaders.set("Access-Control-Allow-Methods", "GET, POST, OPTIONS");
      String requestHeaders = httpExchange.getRequestHeaders().getFirst("Access-Control-Request-Headers");
      responseHeaders.set("Access-Control-Allow-Headers", requestHeaders != null ? requestHeaders : "Content-Type");
      httpExchange.sendResponseHeaders(204, -1);
      httpExchange.close();
    } else if ("GET".equalsIgnoreCase(method)) {
      handleGet(httpExchange);
    } else if ("POST".equalsIgnoreCase(method)) {
      handlePost(httpExchange);
    } else {
      notAllowed(httpExchange);
    }
  }

  public void handleGet(HttpExchange httpExchange) throws IOException {
    notAllowed(httpExchange);
  }

  public void handlePost(HttpExchange httpExchange) throws IOException {
    notAllowed(httpExchange);
  }

  private void notAllowed(HttpExchange httpExchange) throws IOException {
    httpExchange.sendResponseHeaders(405, -1);
    httpExchange.close();
  }

  /**
   * Turns a query such as "a=1&b=2" (as URI.getQuery gives it, already decoded) into a map; a
   * null query gives an empty map.
   */
  public Map<String, String> queryToMap(String query) {
    Map<String, String> result = new HashMap<>();
    if (query == null) {
      return result;
    }
    for (String param : query.split("&")) {
      String[] pair = param.split("=", 2);
      if (!pair[0].isEmpty()) {
        result.put(pair[0], pair.length > 1 ? pair[1] : "");
      }
    }
    return result;
  }
}
