/*
 * Registers the 1502, 1507 and 1406 handlers and one AppLogin page per hospital site on a
 * PlatformServer. 1502 stores a fresh random LoginKey and Token on the live member object. The
 * page compares the LoginKey of the member named by PatientID with the one in the query, and
 * builds the push details from the port that pushPort recorded for that server (0 if none was
 * recorded). 1507 and 1406 change the member in place. Every read and change of a member happens
 * while holding the Members instance's lock.
 */
package hospitalcloud;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Part of the platform stand-in: a member's login at a hospital site. 1502 checks the account
 * and password (and the member's State, see Members) and issues a LoginKey and a Token; the site's hidden
 * login page ([site]/Account/AppLogin?PatientID=&LoginKey=&Version=) checks the key, starts the
 * web session (cookie Session) and hands the push server's address and the member's Token to the
 * app's LoginJsNotify / GetLoginJsNotify. 1507 sets a new account and password for a member in
 * State "upgrade"; 1406 changes a password.
 */
public class Login {
    /** Where the login page sends the app for pushed messages: the replacement's push server. */
    public static final String PUSH_SERVER = "127.0.0.1";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Map<PlatformServer, Integer> PUSH_PORTS = new WeakHashMap<>();

    /** The port of the replacement's push server, handed out by the login page (0 until one runs). */
    public static void pushPort(PlatformServer server, int port) {
        synchronized (PUSH_PORTS) {
            PUSH_PORTS.put(server, port);
        }
    }

    static void install(PlatformServer server) {
        Members members = Members.of(server);
        Hospitals hospitals = Hospitals.of(server);
        server.handle(1502, call -> {
            JSONObject hospital = hospitals.bySite(call.site);
            JSONObject request = Codec.request(call);
            synchronized (members) {
                JSONObject member = hospital == null ? null
                        : members.find(hospital.getIntValue("HospitalID"), request.getString("Account"));
                if (member == null) {
                    return Replies.error(1, "帐号不存在");
                }
                String state = member.getString("State");
                if (state.equals("frozen")) {
                    return Replies.error(2, "帐号已冻结");
                }
                if (!Members.checkPassword(member, request.getString("Password"))) {
                    return Replies.error(3, "密码错误");
                }
                if (state.equals("broken")) {
                    return Replies.error(4, "获取会员信息失败");
                }
                String name = request.getString("MemberName");
                if (state.equals("name") && (name == null || name.isEmpty())) {
                    return Replies.error(6, "请提供姓名");
                }
                if (state.equals("name") && !name.equals(member.getString("PatientName"))) {
                    return Replies.error(7, "姓名不符");
                }
                member.put("LoginKey", Long.toHexString(RANDOM.nextLong()));
                member.put("Token", String.valueOf(RANDOM.nextInt(Integer.MAX_VALUE)));
                JSONObject profile = (JSONObject) member.clone();
                profile.remove("Password");
                profile.remove("State");
                int code = state.equals("upgrade") ? 8 : state.equals("unverified") ? 9 : 0;
                return Replies.reply(code, "success", profile);
            }
        });
        for (int i = 0; i < hospitals.all().size(); i++) {
            String site = Hospitals.site(hospitals.all().getJSONObject(i));
            server.page(site + "/Account/AppLogin", exchange -> {
                Map<String, String> query = PlatformServer.query(exchange);
                String result;
                synchronized (members) {
                    JSONObject member = members.byId(parseInt(query.get("PatientID")));
                    if (member == null || member.getString("LoginKey") == null
                            || !member.getString("LoginKey").equals(query.get("LoginKey"))) {
                        result = Codec.text(1, "登录失败", null);
                    } else {
                        JSONObject push = new JSONObject();
                        push.put("Token", member.getString("Token"));
                        push.put("ServerName", "push");
                        push.put("IpAddress", PUSH_SERVER);
                        synchronized (PUSH_PORTS) {
                            push.put("Port", PUSH_PORTS.getOrDefault(server, 0));
                        }
                        push.put("WebVersion", "1.0");
                        result = Codec.text(0, "success", push);
                        exchange.getResponseHeaders().add("Set-Cookie", "Session=" + member.getString("LoginKey") + "; Path=" + site);
                    }
                }
                exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
                return page(result);
            });
        }
        server.handle(1507, call -> {
            JSONObject request = Codec.request(call);
            synchronized (members) {
                JSONObject member = members.byId(request.getIntValue("PatientId"));
                if (member == null || !member.getString("Account").equals(request.getString("OldAccount"))) {
                    return Replies.error(3, "帐号信息不一致");
                }
                if (!member.getString("State").equals("upgrade")) {
                    return Replies.error(2, "验证信息过期");
                }
                if (members.find(member.getIntValue("HospitalID"), request.getString("NewAccount")) != null) {
                    return Replies.error(1, "帐号已被使用");
                }
                if (request.getString("Password").length() < 6) {
                    return Replies.error(4, "密码不安全");
                }
                member.put("Account", request.getString("NewAccount"));
                member.put("Password", request.getString("Password"));
                member.put("State", "active");
                return Replies.ok(null);
            }
        });
        server.handle(1406, call -> {
            JSONObject request = Codec.request(call);
            synchronized (members) {
                JSONObject member = members.byId(request.getIntValue("PatientId"));
                if (member == null || !member.getString("Account").equals(request.getString("Account"))) {
                    return Replies.error(1, "接口异常");
                }
                if (!Members.checkPassword(member, request.getString("OldPassword"))) {
                    return Replies.error(2, "原密码错误");
                }
                if (request.getString("NewPassword").length() < 6) {
                    return Replies.error(3, "密码长度不符");
                }
                member.put("Password", request.getString("NewPassword"));
                return Replies.ok(null);
            }
        });
    }

    /** The login page: its script hands the result to whichever bridge method the app has. */
    private static byte[] page(String result) {
        String script = "var result = " + JSON.toJSONString(result) + ";\n"
                + "function GetLoginResult() { window.android.GetLoginJsNotify(result); }\n"
                + "if (window.android && window.android.LoginJsNotify) { window.android.LoginJsNotify(result); }\n";
        return ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><script>\n" + script
                + "</script></head><body></body></html>").getBytes(StandardCharsets.UTF_8);
    }

    private static int parseInt(String text) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
