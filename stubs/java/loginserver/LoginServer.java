package loginserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the game's login script at phpUrl, a game server not rebuilt here. On 127.0.0.1
 * it answers a form POST of uid and token with {"uid":...,"token":...} made from them, and
 * refuses a request without them (HTTP 400). Start: java -cp target/classes loginserver.LoginServer PORT
 */
public class LoginServer {
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                Map<String, String> form = parseForm(exchange.getRequestBody());
                String uid = form.get("uid");
                String token = form.get("token");
                int status = 200;
                String answer = "{\"uid\":\"" + uid + "\",\"token\":\"" + token + "\"}";
                if (uid == null || uid.isEmpty() || token == null || token.isEmpty()) {
                    status = 400;
                    answer = "uid and token are required";
                }
                byte[] body = answer.getBytes("UTF-8");
                exchange.sendResponseHeaders(status, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        return server;
    }

    private static Map<String, String> parseForm(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int n;
        while ((n = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, n);
        }
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : bytes.toString("UTF-8").split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        start(port);
        System.out.println("login server at http://127.0.0.1:" + port + "/");
    }
}
