/*
 * Stand-in for the sign-in server and the user's wallet app: a small HTTP server on 127.0.0.1
 * that answers the SDK's requests from memory for one wallet address. It approves each proposal
 * as the wallet's user would (a sign request only for its own address), issues random tokens,
 * refreshes and revokes them, and signs each item with a SHA-256 digest of the address and the item.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class SignInServer {
    public final String address;
    private final HttpServer server;
    private final Map<String, JSONObject> results = new ConcurrentHashMap<>();
    private final Set<String> accessTokens = ConcurrentHashMap.newKeySet();
    private final Set<String> refreshTokens = ConcurrentHashMap.newKeySet();

    public SignInServer(String address) throws IOException {
        this.address = address;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** What the SDK's base URL is set to. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * The digest needs no private key, so anyone who knows the address and item can compute it;
     * unlike a wallet's real signature, it proves nothing about who made it.
     */
    public static String signature(String address, String item) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest((address + ":" + item).getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder("0x");
        for (byte b : digest) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String text;
        try {
            JSONObject answer;
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            String bearer = auth == null ? null : auth.replaceFirst("^Bearer ", "");
            switch (exchange.getRequestURI().getPath()) {
                case "/a2a/proposal":
                    String requestId = UUID.randomUUID().toString();
                    results.put(requestId, walletAnswer(new JSONObject(body)));
                    answer = new JSONObject().put("requestId", requestId);
                    break;
                case "/a2a/result":
                    answer = results.get(query(exchange, "requestId"));
                    if (answer == null) throw new IllegalArgumentException("Unknown request");
                    break;
                case "/oauth/refresh":
                    if (!refreshTokens.remove(new JSONObject(body).optString("refreshToken"))) {
                        throw new SecurityException("Invalid refresh token");
                    }
                    answer = issueTokens();
                    break;
                case "/user/info":
                    if (!accessTokens.contains(bearer)) throw new SecurityException("Invalid access token");
                    answer = new JSONObject().put("address", address);
                    break;
                case "/oauth/logout":
                    if (!accessTokens.remove(bearer)) throw new SecurityException("Invalid access token");
                    answer = new JSONObject();
                    break;
                default:
                    throw new IllegalArgumentException("Not found");
            }
            text = answer.toString();
        } catch (Exception e) {
            status = e instanceof SecurityException ? 401 : 400;
            text = "{\"error\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}";
        }
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /** The wallet's user approves sign-in, and signing for the wallet's own address. */
    private JSONObject walletAnswer(JSONObject proposal) throws Exception {
        if ("auth".equals(proposal.getString("type"))) {
            return issueTokens().put("status", "approved");
        }
        if (!address.equals(proposal.getString("address"))) {
            return new JSONObject().put("status", "canceled");
        }
        JSONArray items = proposal.getJSONArray("signDataList");
        JSONArray signatures = new JSONArray();
        for (int i = 0; i < items.length(); i++) signatures.put(signature(address, items.getString(i)));
        return new JSONObject().put("status", "approved").put("address", address).put("signatureList", signatures);
    }

    private JSONObject issueTokens() throws Exception {
        String access = UUID.randomUUID().toString();
        String refresh = UUID.randomUUID().toString();
        accessTokens.add(access);
        refreshTokens.add(refresh);
        return new JSONObject().put("accessToken", access).put("refreshToken", refresh);
    }

    private static String query(HttpExchange exchange, String name) {
        String query = exchange.getRequestURI().getQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2 && kv[0].equals(name)) return kv[1];
        }
        return null;
    }
}
