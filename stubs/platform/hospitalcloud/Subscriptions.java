package hospitalcloud;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * Part of the platform stand-in: the departments a member follows. 1411 lists the member's
 * hospital's Departments with Status "1" for those the member follows (kept on the member as
 * Subscriptions, a list of ItemIds); 1412 stores the items whose Status is "1".
 */
public class Subscriptions {

    static void install(PlatformServer server) {
        Members members = Members.of(server);
        Hospitals hospitals = Hospitals.of(server);
        server.handle(1411, call -> {
            synchronized (members) {
                JSONObject member = members.byId(Codec.request(call).getIntValue("PatientID"));
                JSONObject hospital = member == null ? null : hospitals.byId(member.getIntValue("HospitalID"));
                if (hospital == null) {
                    return Replies.error(1, "会员不存在");
                }
                JSONArray followed = subscriptions(member);
                JSONArray items = new JSONArray();
                JSONArray departments = hospital.getJSONArray("Departments");
                for (int i = 0; i < departments.size(); i++) {
                    JSONObject item = (JSONObject) departments.getJSONObject(i).clone();
                    item.put("Status", followed.contains(item.getString("ItemId")) ? "1" : "0");
                    items.add(item);
                }
                JSONObject data = new JSONObject();
                data.put("Title", hospital.getString("HospitalName"));
                data.put("Items", items);
                return Replies.ok(data);
            }
        });
        server.handle(1412, call -> {
            JSONObject request = Codec.request(call);
            synchronized (members) {
                JSONObject member = members.byId(request.getIntValue("PatientID"));
                if (member == null) {
                    return Replies.error(1, "会员不存在");
                }
                JSONArray followed = new JSONArray();
                JSONArray items = request.getJSONArray("Items");
                for (int i = 0; items != null && i < items.size(); i++) {
                    if ("1".equals(items.getJSONObject(i).getString("Status"))) {
                        followed.add(items.getJSONObject(i).getString("ItemId"));
                    }
                }
                member.put("Subscriptions", followed);
                return Replies.ok(null);
            }
        });
    }

    /** The ItemIds of the departments a member follows. */
    public static JSONArray subscriptions(JSONObject member) {
        JSONArray followed = member.getJSONArray("Subscriptions");
        return followed == null ? new JSONArray() : followed;
    }
}
