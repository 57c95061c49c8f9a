package hospitalcloud;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Part of the platform stand-in: app upgrades. 20007 answers the upgrade service's address; the
 * service answers GET /Upgrade/query?AppId=n[&ProjectCode=c] with the newest version of that app
 * (from data/upgrade.json: AppId, Name, Version, File; every hospital gets the same) and serves the
 * packages from data/upgrade/ under /Upgrade/files/.
 */
public class Upgrade {
    private static final Map<PlatformServer, JSONArray> APPS = new WeakHashMap<>();

    static void install(PlatformServer server) throws IOException {
        JSONArray apps = (JSONArray) Cloud.data("upgrade.json");
        synchronized (APPS) {
            APPS.put(server, apps);
        }
        JSONObject address = new JSONObject();
        address.put("UpgradeUrl", server.base() + "/Upgrade/query");
        server.handle(20007, call -> Replies.ok(address));
        server.page("/Upgrade/query", exchange -> {
            JSONObject app = find(apps, PlatformServer.query(exchange).get("AppId"));
            if (app == null) {
                return Replies.error(1, "没有该应用的安装包");
            }
            JSONObject data = new JSONObject();
            data.put("AppId", app.getIntValue("AppId"));
            data.put("Name", app.getString("Name"));
            data.put("Version", app.getString("Version"));
            data.put("FileSize", file(app).length());
            data.put("FileUrl", server.base() + "/Upgrade/files/" + app.getString("File"));
            return Replies.ok(data);
        });
        server.page("/Upgrade/files/", exchange -> {
            File file = new File(Cloud.DATA, "upgrade/" + new File(exchange.getRequestURI().getPath()).getName());
            return file.isFile() ? Files.readAllBytes(file.toPath()) : null;
        });
    }

    /** The upgrade entry of an app on a started replacement; a test may change its Version. */
    public static JSONObject app(PlatformServer server, int appId) {
        synchronized (APPS) {
            return find(APPS.get(server), String.valueOf(appId));
        }
    }

    private static JSONObject find(JSONArray apps, String appId) {
        for (int i = 0; i < apps.size(); i++) {
            JSONObject app = apps.getJSONObject(i);
            if (String.valueOf(app.getIntValue("AppId")).equals(appId)) {
                return app;
            }
        }
        return null;
    }

    private static File file(JSONObject app) {
        return new File(Cloud.DATA, "upgrade/" + app.getString("File"));
    }
}
