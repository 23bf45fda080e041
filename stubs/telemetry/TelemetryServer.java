// Stand-in for the telemetry server behind CommonUtils.reportCode's heartbeat, which can't be
// reached from here. Run: java stubs/telemetry/TelemetryServer.java PORT (0 takes a free port).
// It listens on 127.0.0.1 only, decrypts each POST /log/ly/heartbeat with the app's placeholder
// AES key and IV, prints its query string and JSON and answers 200; a body that doesn't decrypt to
// JSON gets 400.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class TelemetryServer {

    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/log/ly/heartbeat", TelemetryServer::heartbeat);
        server.start();
        System.out.println("telemetry stand-in listening on http://127.0.0.1:" + server.getAddress().getPort());
    }

    private static void heartbeat(HttpExchange exchange) {
        try (exchange) {
            if (!"POST".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(405, -1);
                return;
            }
            byte[] body = exchange.getRequestBody().readAllBytes();
            String json;
            try {
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(new byte[16], "AES"), new IvParameterSpec(new byte[16]));
                json = new String(cipher.doFinal(body), StandardCharsets.UTF_8).trim();
            } catch (Exception e) {
                json = "";
            }
            if (!json.startsWith("{") || !json.endsWith("}")) {
                System.out.println("heartbeat rejected: the body does not decrypt to JSON");
                exchange.sendResponseHeaders(400, -1);
                return;
            }
            System.out.println("heartbeat query: " + exchange.getRequestURI().getRawQuery());
            System.out.println("heartbeat json: " + json);
            System.out.flush();
            exchange.sendResponseHeaders(200, -1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
