package hospitalcloud;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.Base64;
import java.util.Date;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Part of the platform stand-in: what members send from the hospital site's pages.
 * 1421 adds a message to one of the member's online consultations (data/diagnoses.json: recordId →
 * {PatientId, Title, Messages}); a picture or voice is kept in SiteFiles as \NetDiagnose\Image\[FileName]
 * or \NetDiagnose\Voice\[FileName]. 1428 stores a friends-circle post
 * (DynamicId 0) and then each of its pictures (DynamicId = the post's id); 102 likewise a medical
 * record (URPhotoID 0) and its pictures. 101 keeps a picture sent from the site's pages. 1430 keeps a
 * share report.
 */
public class Uploads {
    private static final Map<PlatformServer, Uploads> ALL = new WeakHashMap<>();

    private final JSONObject diagnoses;
    private final JSONArray posts = new JSONArray();
    private final JSONArray records = new JSONArray();
    private final JSONArray photos = new JSONArray();
    private final JSONArray shares = new JSONArray();

    private Uploads(JSONObject diagnoses) {
        this.diagnoses = diagnoses;
    }

    static void install(PlatformServer server) throws IOException {
        Uploads uploads = new Uploads((JSONObject) Cloud.data("diagnoses.json"));
        synchronized (ALL) {
            ALL.put(server, uploads);
        }
        Members members = Members.of(server);
        server.handle(1421, call -> {
            JSONObject r = Codec.request(call);
            JSONObject member = members.byId(r.getIntValue("PatientId"));
            JSONObject record = uploads.diagnose(r.getIntValue("DiagnoseRecordId"));
            int type = r.getIntValue("ContentType");
            String content = r.getString("Content");
            String name = r.getString("FileName");
            if (member == null || record == null || record.getIntValue("PatientId") != r.getIntValue("PatientId")) {
                return Replies.error(1, "没有该问诊记录");
            }
            if (type < 1 || type > 3 || content == null || content.isEmpty() || (type != 1 && !plainName(name))) {
                return Replies.error(2, "参数错误");
            }
            JSONObject message = new JSONObject();
            message.put("Sender", member.getString("PatientName"));
            message.put("ContentType", type);
            message.put("SendTime", Codec.date(new Date()));
            if (type == 1) {
                message.put("Content", content);
            } else {
                message.put("FileName", name);
                SiteFiles.put(server, (type == 2 ? "\\NetDiagnose\\Image\\" : "\\NetDiagnose\\Voice\\") + name, decode(content));
            }
            synchronized (uploads) {
                record.getJSONArray("Messages").add(message);
            }
            return Replies.ok(null);
        });
        server.handle(1428, call -> {
            JSONObject r = Codec.request(call);
            JSONObject member = members.byId(r.getIntValue("PatientId"));
            if (member == null) {
                return Replies.error(1, "会员不存在");
            }
            synchronized (uploads) {
                return uploads.store(uploads.posts, "DynamicId", r, member, "Content");
            }
        });
        server.handle(102, call -> {
            JSONObject r = Codec.request(call);
            JSONObject member = members.byId(r.getIntValue("PatientID"));
            if (member == null) {
                return Replies.error(1, "会员不存在");
            }
            if (r.getIntValue("URPhotoID") == 0 && (r.getIntValue("ReportType") < 0 || r.getIntValue("ReportType") > 3
                    || r.getString("MedicalTime") == null || r.getString("MedicalTime").isEmpty())) {
                return Replies.error(2, "参数错误");
            }
            synchronized (uploads) {
                return uploads.store(uploads.records, "URPhotoID", r, member,
                        "ReportType", "Hospital", "Dept", "Zd", "MedicalTime");
            }
        });
        server.handle(101, call -> {
            JSONObject r = Codec.request(call);
            String photo = r.getString("PhotoData");
            if (members.byId(r.getIntValue("PatientID")) == null || photo == null || photo.isEmpty()) {
                return Replies.error(1, "参数错误");
            }
            decode(photo);
            synchronized (uploads) {
                uploads.photos.add(photo);
            }
            return Replies.ok(null);
        });
        server.handle(1430, call -> {
            JSONObject r = Codec.request(call);
            if (members.byId(r.getIntValue("PatientId")) == null || r.getString("ShareTo") == null) {
                return Replies.error(1, "参数错误");
            }
            synchronized (uploads) {
                uploads.shares.add(r);
            }
            return Replies.ok(null);
        });
    }

    /** A new item (id 0: the given keys of the request) or one more picture (PhotoData) of the member's item. */
    private byte[] store(JSONArray items, String idKey, JSONObject r, JSONObject member, String... keys) {
        int id = r.getIntValue(idKey);
        if (id == 0) {
            JSONObject item = new JSONObject();
            item.put(idKey, items.size() + 1);
            item.put("PatientId", member.getIntValue("PatientID"));
            item.put("HospitalID", member.getIntValue("HospitalID"));
            item.put("NickName", member.getString("NickName"));
            item.put("Time", Codec.date(new Date()));
            for (String key : keys) {
                item.put(key, r.get(key));
            }
            item.put("Photos", new JSONArray());
            items.add(item);
            return Replies.ok(items.size());
        }
        JSONObject item = id <= items.size() ? items.getJSONObject(id - 1) : null;
        if (item == null || item.getIntValue("PatientId") != member.getIntValue("PatientID")) {
            return Replies.error(3, "没有该记录");
        }
        String photo = r.getString("PhotoData");
        if (photo == null || photo.isEmpty()) {
            return Replies.error(2, "没有图片数据");
        }
        decode(photo);
        item.getJSONArray("Photos").add(photo);
        return Replies.ok(id);
    }

    private static boolean plainName(String name) {
        return name != null && !name.isEmpty() && !name.contains("/") && !name.contains("\\") && !name.contains("..");
    }

    private static byte[] decode(String base64) {
        return Base64.getMimeDecoder().decode(base64);
    }

    /** The uploads of a started replacement. */
    public static Uploads of(PlatformServer server) {
        synchronized (ALL) {
            return ALL.get(server);
        }
    }

    /** An online consultation {PatientId, Title, Messages:[{Sender, ContentType, Content or FileName, [SendTime]}]}, or null. */
    public synchronized JSONObject diagnose(int recordId) {
        return diagnoses.getJSONObject(String.valueOf(recordId));
    }

    /** The friends-circle posts: {DynamicId, PatientId, HospitalID, NickName, Time, Content, Photos:[Base64]}. */
    public synchronized JSONArray posts() {
        return (JSONArray) posts.clone();
    }

    /** The medical records: {URPhotoID, PatientId, ReportType, Hospital, Dept, Zd, MedicalTime, Photos:[Base64], ...}. */
    public synchronized JSONArray records() {
        return (JSONArray) records.clone();
    }

    /** The pictures sent by 101, in Base64. */
    public synchronized JSONArray photos() {
        return (JSONArray) photos.clone();
    }

    /** The share reports as sent: {PatientId, Title, Content, Url, VerifyKey, ShareTo}. */
    public synchronized JSONArray shares() {
        return (JSONArray) shares.clone();
    }
}
