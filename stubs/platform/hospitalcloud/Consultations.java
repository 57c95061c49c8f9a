package hospitalcloud;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Part of the platform stand-in: members' consultations. 303 stores a new one (RecordId 0 or
 * absent: it gets the next RecordId) or replaces the Title, Content and SendTime of the member's
 * record RecordId (1 when there is no such record); an empty Content is refused (2).
 */
public class Consultations {
    private static final Map<PlatformServer, JSONArray> STORES = new WeakHashMap<>();

    static void install(PlatformServer server) {
        JSONArray records = new JSONArray();
        synchronized (STORES) {
            STORES.put(server, records);
        }
        server.handle(303, call -> {
            JSONObject request = Codec.request(call);
            String content = request.getString("Content");
            if (content == null || content.trim().isEmpty()) {
                return Replies.error(2, "内容不能为空");
            }
            synchronized (records) {
                int recordId = request.getIntValue("RecordId");
                if (recordId == 0) {
                    request.put("RecordId", records.size() + 1);
                    records.add(request);
                    return Replies.ok(null);
                }
                for (Object o : records) {
                    JSONObject record = (JSONObject) o;
                    if (record.getIntValue("RecordId") == recordId
                            && record.getIntValue("PatientID") == request.getIntValue("PatientID")) {
                        record.put("Title", request.getString("Title"));
                        record.put("Content", content);
                        record.put("SendTime", request.getString("SendTime"));
                        return Replies.ok(null);
                    }
                }
                return Replies.error(1, "没有该咨询");
            }
        });
    }

    /** The consultations stored by a started replacement, in order (RecordId 1, 2, ...). */
    public static JSONArray all(PlatformServer server) {
        synchronized (STORES) {
            return STORES.get(server);
        }
    }
}
