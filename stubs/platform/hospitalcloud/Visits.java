package hospitalcloud;

import com.alibaba.fastjson.JSONArray;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Part of the platform stand-in: page-visit statistics. 20006 stores the Records it is sent
 * ({UserId, HospitalID, PhoneNumber, Url, PageTitle, VisitTime, StayTime}).
 */
public class Visits {
    private static final Map<PlatformServer, JSONArray> ALL = new WeakHashMap<>();

    static void install(PlatformServer server) {
        JSONArray visits = new JSONArray();
        synchronized (ALL) {
            ALL.put(server, visits);
        }
        server.handle(20006, call -> {
            JSONArray records = Codec.request(call).getJSONArray("Records");
            synchronized (visits) {
                visits.addAll(records == null ? new JSONArray() : records);
            }
            return Replies.ok(null);
        });
    }

    /** The visits stored by a started replacement, in order (synchronize on it to read). */
    public static JSONArray of(PlatformServer server) {
        synchronized (ALL) {
            return ALL.get(server);
        }
    }
}
