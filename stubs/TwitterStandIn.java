/*
 * A plain stand-in for Twitter's REST API (a server), on 127.0.0.1 at the port given as its argument.
 * A POST to .../statuses/update.json prints the form field "status" and answers with the new status
 * (a new id, and the status as its text) as twitter4j reads it back. Start the sketch with
 * -Dtwitter4j.restBaseURL=http://127.0.0.1:PORT/1.1/ to tweet here.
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
      String answer = "{\"errors\":[{\"code\":34,\"message\":\"Sorry, that page does not exist.\"}]}";
      int code = 404;
      if (exchange.getRequestMethod().equals("POST") && exchange.getRequestURI().getPath().endsWith("/statuses/update.json")) {
        for (String field : form.split("&")) {
          if (field.startsWith("status=")) {
            String status = URLDecoder.decode(field.substring(7), StandardCharsets.UTF_8);
            System.out.println(status);
            answer = new JSONObject().put("id", ids.incrementAndGet()).put("text", status).toString();
            code = 200;
          }
        }
      }
      byte[] body = answer.getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
      exchange.sendResponseHeaders(code, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
    System.out.println("Twitter stand-in on http://127.0.0.1:" + args[0] + "/1.1/");
  }
}
