// Stand-in for the app's backend (getAlertStat.php, getBanner.php), which can't be had here: a small
// HTTP server on this machine that answers each POST with what its data stores for the posted package
// ("pk") under the page's name, and [] when there is none.
// Alone: mvn -q exec:java -Dexec.mainClass=backend.BackendServer -Dexec.classpathScope=compile -Dexec.args="stubs/backend/data.json 8080"
package backend;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public final class BackendServer {
    private final HttpServer server;

    /** Starts answering from data, {package: {page: rows}}, on the loopback port (0 takes a free one). */
    public BackendServer(final JSONObject data, int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String page = exchange.getRequestURI().getPath().substring(1);
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Object rows = null;
            try {
                JSONObject pages = data.optJSONObject(new JSONObject(body).optString("pk"));
                rows = pages == null ? null : pages.opt(page);
            } catch (JSONException e) {
                // not a JSON body: nothing is stored for it
            }
            byte[] answer = (rows == null ? "[]" : rows.toString()).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
    }

    /** The base address that the app's server_url setting takes. */
    public String url() {
        InetSocketAddress address = server.getAddress();
        return "http://" + address.getHostString() + ":" + address.getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        String data = new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8);
        System.out.println(new BackendServer(new JSONObject(data), Integer.parseInt(args[1])).url());
    }
}
