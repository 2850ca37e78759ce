/*
 * A plain stand-in for Twitter's REST API (a server), on 127.0.0.1 at the port given as its argument.
 * A POST to .../statuses/update.json prints its form field status and answers with the new status.
 */
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicLong;

import twitter4j.JSONObject;

public class TwitterStandIn {
  public static void main(String[] args) throws IOException {
    AtomicLong ids = new AtomicLong();
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
    server.createContext("/", exchange -> {
      String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      String answer = "{}";
      int code = 404;
      for (String field : form.split("&")) {
        if (exchange.getRequestURI().getPath().endsWith("/statuses/update.json") && field.startsWith("status=")) {
          String status = URLDecoder.decode(field.substring(7), StandardCharsets.UTF_8);
          System.out.println(status);
          answer = new JSONObject().put("id", ids.incrementAndGet()).put("text", status).toString();
          code = 200;
        }
      }
      byte[] body = answer.getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(code, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
  }
}
