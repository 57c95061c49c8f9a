package hospitalcloud;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Part of the platform stand-in: the hospitals (data/hospitals.json). Each one's MobileSiteUrl is
 * given there as its site's path ("/h1") and handed out as [base]/[site]. 21003 answers the list.
 * A hospital also names its Departments ({ItemId, ItemName}), which members subscribe to.
 */
public class Hospitals {
    private static final Map<PlatformServer, Hospitals> ALL = new WeakHashMap<>();

    private final JSONArray list;

    private Hospitals(JSONArray list) {
        this.list = list;
    }

    static void install(PlatformServer server) throws IOException {
        JSONArray list = (JSONArray) Cloud.data("hospitals.json");
        for (int i = 0; i < list.size(); i++) {
            JSONObject hospital = list.getJSONObject(i);
            hospital.put("MobileSiteUrl", server.base() + hospital.getString("MobileSiteUrl"));
        }
        Hospitals hospitals = new Hospitals(list);
        synchronized (ALL) {
            ALL.put(server, hospitals);
        }
        server.handle(21003, call -> {
            synchronized (hospitals) {
                return Replies.ok(list);
            }
        });
    }

    /** The hospitals of a started replacement. */
    public static Hospitals of(PlatformServer server) {
        synchronized (ALL) {
            return ALL.get(server);
        }
    }

    /** Every hospital, in order; a test may change the list (synchronized on this). */
    public JSONArray all() {
        return list;
    }

    public synchronized JSONObject byId(int hospitalID) {
        for (int i = 0; i < list.size(); i++) {
            if (list.getJSONObject(i).getIntValue("HospitalID") == hospitalID) {
                return list.getJSONObject(i);
            }
        }
        return null;
    }

    /** The hospital whose site a call went to (Call.site, "/h1"), or null. */
    public synchronized JSONObject bySite(String site) {
        for (int i = 0; i < list.size(); i++) {
            if (site(list.getJSONObject(i)).equals(site)) {
                return list.getJSONObject(i);
            }
        }
        return null;
    }

    /** The site's path of a hospital: "/h1". */
    public static String site(JSONObject hospital) {
        String url = hospital.getString("MobileSiteUrl");
        return url.substring(url.indexOf('/', url.indexOf("//") + 2));
    }
}
