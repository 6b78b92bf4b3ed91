// Stand-in for the Hawk web application's listener_api (a PHP site this repository does not hold).
// It serves only the two POSTs that ClientThread.sendPost makes, prints the fields it receives
// and answers with them. Start it with: java stubs/ListenerApi.java

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class ListenerApi {

    private static final String BASE_PATH = "/hawk/index.php/listener_api/";

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 9090), 0);
        server.createContext(BASE_PATH, ListenerApi::handle);
        server.start();
        System.out.println("Listener API stand-in on http://localhost:9090" + BASE_PATH);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String action = path.substring(BASE_PATH.length());
        if (!"POST".equals(exchange.getRequestMethod()) || !(action.equals("listen") || action.equals("send_message"))) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        StringBuilder fields = new StringBuilder();
        for (String pair : body.split("&")) {
            String[] keyValue = pair.split("=", 2);
            fields.append(' ').append(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8)).append('=')
                    .append(keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
        }
        System.out.println(path + fields);
        byte[] answer = (action + " received:" + fields + "\n").getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }
}
