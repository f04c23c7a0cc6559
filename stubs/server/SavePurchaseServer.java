// Stand-in for the app's server (it can't be had here): POST /appApi/SavePurchase on 127.0.0.1
// adds count to the device's coins, kept in memory, and answers with the device and its new total.
package server;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SavePurchaseServer {
    public final Map<String, Integer> coins = new ConcurrentHashMap<>();
    public final HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);

    public SavePurchaseServer() throws IOException {
        http.createContext("/appApi/SavePurchase", exchange -> {
            try {
                JSONObject purchase = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                String device = purchase.getString("device_id");
                int total = coins.merge(device, purchase.getInt("count"), Integer::sum);
                byte[] answer = new JSONObject().put("device_id", device).put("coins", total).toString().getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, answer.length);
                exchange.getResponseBody().write(answer);
            } catch (JSONException e) {
                exchange.sendResponseHeaders(400, -1);
            }
            exchange.close();
        });
        http.start();
    }
}
