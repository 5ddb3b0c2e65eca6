/*
 * Stand-in for the app's messaging backend, which cannot be had here: a small server on loopback.
 * GET /messaging/stream answers as text/event-stream to "Authorization: Bearer <token>" with the
 * token it was started with, 401 otherwise; each JSON notification POSTed to /messaging/publish
 * goes to every open stream as "event: notification", "data: <json>" and a blank line.
 * Run: java -cp target/classes backend.MessagingBackend PORT TOKEN
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public final class MessagingBackend {
  private final HttpServer server;
  private final String token;
  private final List<HttpExchange> streams = new CopyOnWriteArrayList<>();
  private final AtomicInteger streamRequests = new AtomicInteger();

  public MessagingBackend(int port, String token) throws IOException {
    this.token = token;
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.setExecutor(Executors.newCachedThreadPool());
    server.createContext("/messaging/stream", this::stream);
    server.createContext("/messaging/publish", this::publish);
    server.start();
  }

  /** The stream's address, for the app's setting. */
  public String streamUrl() {
    return "http://127.0.0.1:" + server.getAddress().getPort() + "/messaging/stream";
  }

  /** How many stream requests were answered, accepted or refused. */
  public int streamRequests() {
    return streamRequests.get();
  }

  private void stream(HttpExchange exchange) throws IOException {
    if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
      exchange.sendResponseHeaders(401, -1);
      exchange.close();
    } else {
      exchange.getResponseHeaders().set("Content-Type", "text/event-stream");
      exchange.sendResponseHeaders(200, 0);
      exchange.getResponseBody().flush();
      streams.add(exchange);
    }
    streamRequests.incrementAndGet();
  }

  /** Sends one notification to every open stream; returns how many it reached. */
  public int publish(String json) {
    StringBuilder event = new StringBuilder("event: notification\n");
    for (String line : json.split("\n")) event.append("data: ").append(line).append('\n');
    byte[] bytes = event.append('\n').toString().getBytes(StandardCharsets.UTF_8);
    int reached = 0;
    for (HttpExchange stream : streams) {
      try {
        OutputStream out = stream.getResponseBody();
        out.write(bytes);
        out.flush();
        reached++;
      } catch (IOException closed) {
        streams.remove(stream);
        stream.close();
      }
    }
    return reached;
  }

  private void publish(HttpExchange exchange) throws IOException {
    if (!"POST".equals(exchange.getRequestMethod())) {
      exchange.sendResponseHeaders(405, -1);
    } else {
      String json = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      byte[] answer = ("reached " + publish(json) + " streams\n").getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(200, answer.length);
      exchange.getResponseBody().write(answer);
    }
    exchange.close();
  }

  public void stop() {
    for (HttpExchange stream : streams) stream.close();
    server.stop(0);
  }

  public static void main(String[] args) throws IOException {
    MessagingBackend backend = new MessagingBackend(Integer.parseInt(args[0]), args[1]);
    System.out.println("stream at " + backend.streamUrl() + ", publish with POST to /messaging/publish");
  }
}
