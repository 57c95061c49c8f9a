package hospitalcloud;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Part of the platform stand-in: medication alarms. 1429 answers the clock types of a CategoryID
 * (from data/clocktypes.json: {"CategoryID": [{CTypeID, CTypeName, CTypeOrder, CTypeParentID,
 * CTypePath}]}); 1432 replaces a member's alarms at a hospital with the uploaded "alarms"; 1431
 * returns them, each with its type's CTypeName (the upload carries only CTypeID).
 */
public class AlarmClocks {
    private static final Map<PlatformServer, Map<String, JSONArray>> STORES = new WeakHashMap<>();

    static void install(PlatformServer server) throws IOException {
        JSONObject types = (JSONObject) Cloud.data("clocktypes.json");
        Map<String, JSONArray> alarms = new ConcurrentHashMap<>();
        synchronized (STORES) {
            STORES.put(server, alarms);
        }
        server.handle(1429, call -> {
            JSONArray list = types.getJSONArray(String.valueOf(Codec.request(call).getIntValue("CategoryID")));
            return list == null ? Replies.error(1, "没有该类别的闹钟类型") : Replies.ok(list);
        });
        server.handle(1432, call -> {
            JSONObject request = Codec.request(call);
            JSONArray uploaded = request.getJSONArray("alarms");
            if (uploaded == null) {
                return Replies.error(1, "没有闹钟数据");
            }
            alarms.put(member(request), uploaded);
            return Replies.ok(null);
        });
        server.handle(1431, call -> {
            JSONArray list = new JSONArray();
            for (Object o : alarms.getOrDefault(member(Codec.request(call)), new JSONArray())) {
                JSONObject alarm = (JSONObject) ((JSONObject) o).clone();
                alarm.put("CTypeName", typeName(types, alarm.getIntValue("CTypeID")));
                list.add(alarm);
            }
            return Replies.ok(list);
        });
    }

    /** The alarms a started replacement keeps for a member at a hospital (as uploaded), or null. */
    public static JSONArray alarms(PlatformServer server, int hospitalId, int patientId) {
        synchronized (STORES) {
            return STORES.get(server).get(hospitalId + "/" + patientId);
        }
    }

    private static String member(JSONObject request) {
        return request.getIntValue("HospitalID") + "/" + request.getIntValue("PatientID");
    }

    private static String typeName(JSONObject types, int typeId) {
        for (Object category : types.values()) {
            for (Object type : (JSONArray) category) {
                if (((JSONObject) type).getIntValue("CTypeID") == typeId) {
                    return ((JSONObject) type).getString("CTypeName");
                }
            }
        }
        return null;
    }
}
