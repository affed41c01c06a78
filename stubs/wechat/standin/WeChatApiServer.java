// Stand-in for WeChat's sign-in web API (not rebuilt here): issues and checks codes and tokens on 127.0.0.1.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class WeChatApiServer {

    private final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    private final Map<String, Map<String, Object>> users = new ConcurrentHashMap<>();
    // openid by "code:", "access:" or "refresh:" and the code or token
    private final Map<String, String> grants = new ConcurrentHashMap<>();

    public WeChatApiServer() throws IOException {
        // Only the code is read here; WeChat's real endpoint also checks appid, secret and
        // grant_type.
        server.createContext("/sns/oauth2/access_token", exchange -> reply(exchange, grant(grants.remove("code:" + query(exchange, "code")))));
        server.createContext("/sns/oauth2/refresh_token", exchange -> reply(exchange, grant(grants.get("refresh:" + query(exchange, "refresh_token")))));
        server.createContext("/sns/userinfo", exchange -> reply(exchange,
                query(exchange, "openid").equals(grants.get("access:" + query(exchange, "access_token"))) ? users.get(query(exchange, "openid")) : null));
        server.start();
    }

    public String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void addUser(String openId, String unionId, String nickname, String headImgUrl) {
        // Users carry only these four fields, while WeChat's userinfo also returns fields such as
        // sex, province, city and privilege.
        users.put(openId, Map.of("openid", openId, "unionid", unionId, "nickname", nickname, "headimgurl", headImgUrl));
    }

    /** A fresh sign-in code, as WeChat gives the app once the user agrees. */
    public String issueCode(String openId) {
        return issue("code:", openId);
    }

    private String issue(String kind, String openId) {
        String token = UUID.randomUUID().toString();
        grants.put(kind + token, openId);
        return token;
    }

    // new tokens, or null for an unknown code or token
    private Map<String, Object> grant(String openId) {
        return openId == null ? null : Map.of("openid", openId, "unionid", users.get(openId).get("unionid"), "access_token",
                issue("access:", openId), "refresh_token", issue("refresh:", openId), "scope", "snsapi_userinfo", "expires_in", 7200);
    }

    private static String query(HttpExchange exchange, String name) {
        return exchange.getRequestURI().getRawQuery().replaceAll("(.*&)?" + name + "=([^&]*).*", "$2");
    }

    private static void reply(HttpExchange exchange, Map<String, Object> body) throws IOException {
        byte[] bytes = new JSONObject(body != null ? body : Map.of("errcode", 40029))
                .toString().getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
