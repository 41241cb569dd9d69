// Stand-in for the account (sign-in) server, on this machine at the address of the sign_in_url setting:
// apis/account-signin-api with a user name and password answers JSON made from them, without them an HTML
// sign-in form that sends to the same url; anything else is 404.
package com.quanetix.android;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class AccountServer {

  public static HttpServer start(String signInUrl) throws IOException {
    URI uri = URI.create(signInUrl);
    HttpServer server = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
    server.createContext("/", exchange -> {
      Map<String, String> form = new HashMap<>();
      String query = exchange.getRequestURI().getRawQuery();
      for (String field : query == null ? new String[0] : query.split("&")) {
        String[] kv = field.split("=", 2);
        form.put(kv[0], URLDecoder.decode(kv.length > 1 ? kv[1] : "", StandardCharsets.UTF_8));
      }
      String user = form.getOrDefault("user", "");
      String password = form.getOrDefault("password", "");
      String body = user.isEmpty() || password.isEmpty()
          ? "<html><body><form><input name=\"user\"><input name=\"password\" type=\"password\"><input type=\"submit\"></form></body></html>"
          : "{\"user\":\"" + user.replace("\\", "\\\\").replace("\"", "\\\"") + "\",\"ticket\":\""
            + Integer.toHexString((user + ":" + password).hashCode()) + "\"}";
      byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
      boolean found = exchange.getRequestURI().getPath().equals(uri.getPath());
      exchange.sendResponseHeaders(found ? 200 : 404, found ? bytes.length : -1);
      exchange.getResponseBody().write(found ? bytes : new byte[0]);
      exchange.close();
    });
    server.start();
    return server;
  }
}
