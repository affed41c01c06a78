// Stand-in for WeChat's sign-in web API (not rebuilt here): an HTTP server on 127.0.0.1 that issues and
// checks codes and tokens, kept in memory, for its users, and answers the three GETs the plug-in makes.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class WeChatApiServer {

    private final String appId;
    private final HttpServer server;
    private final Map<String, Map<String, Object>> users = new HashMap<>();
    // openid by "code:", "access:" or "refresh:" and the code or token
    private final Map<String, String> grants = new HashMap<>();

    public WeChatApiServer(String appId) throws IOException {
        this.appId = appId;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/sns/", this::handle);
        server.start();
    }

    /** The address that stands for WeChat's API base. */
    public String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public synchronized void addUser(String openId, String unionId, String nickname, String headImgUrl) {
        users.put(openId, Map.of("openid", openId, "unionid", unionId, "nickname", nickname, "headimgurl", headImgUrl));
    }

    /** A fresh sign-in code for a user, as WeChat gives the app once the user agrees. */
    public synchronized String issueCode(String openId) {
        String code = UUID.randomUUID().toString();
        grants.put("code:" + code, openId);
        return code;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
            query.put(pair.split("=")[0], pair.substring(pair.indexOf('=') + 1));
        }
        String path = exchange.getRequestURI().getPath();
        Map<String, Object> body = null;
        if (path.equals("/sns/oauth2/access_token") && appId.equals(query.get("appid"))) {
            body = grant(grants.remove("code:" + query.get("code")));
        } else if (path.equals("/sns/oauth2/refresh_token") && appId.equals(query.get("appid"))) {
            body = grant(grants.get("refresh:" + query.get("refresh_token")));
        } else if (path.equals("/sns/userinfo") && query.get("openid").equals(grants.get("access:" + query.get("access_token")))) {
            body = users.get(query.get("openid"));
        }
        if (body == null) {
            body = Map.of("errcode", 40029, "errmsg", "invalid code or token");
        }
        byte[] bytes = new JSONObject(body).toString().getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    // new tokens for a user who proved to be signed in; null for an unknown code or token
    private Map<String, Object> grant(String openId) {
        if (openId == null) {
            return null;
        }
        String accessToken = UUID.randomUUID().toString();
        String refreshToken = UUID.randomUUID().toString();
        grants.put("access:" + accessToken, openId);
        grants.put("refresh:" + refreshToken, openId);
        return Map.of("openid", openId, "unionid", users.get(openId).get("unionid"), "access_token", accessToken,
                "refresh_token", refreshToken, "scope", "snsapi_userinfo", "expires_in", 7200);
    }
}
