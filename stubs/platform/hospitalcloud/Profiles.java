package hospitalcloud;

import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Part of the platform stand-in: the members' profiles, their mobile changes and their feedback.
 * 1427 changes the profile keys it carries (those of 1502's member); a picture (PicContent, Base64)
 * is kept as UploadImage\Member\[FileName], served by SiteFiles, and PicturePath points there. A
 * mobile other than the one on file is taken only once 1506 has verified it: 1505 sends a code to
 * the new mobile (SmsCodes, whose rules hold; a test reads it there). 1410 keeps a suggestion or
 * complaint. Each site serves the pages that the space opens.
 */
public class Profiles {
    static final String[] KEYS = {"PatientName", "PatientSex", "Birthday", "CredNo", "Mobile", "Phone", "Email",
            "Address", "Urgency", "UrgencyPhone", "NickName"};
    /** The space's pages that Health does not serve. */
    static final String[][] PAGES = {{"/Health/InteractiveMsg/ConsultRecordList", "会诊记录"},
            {"/home/PersonalSet", "个人设置"}, {"/Home/ContactUs", "联系我们"}};
    private static final Map<PlatformServer, Profiles> ALL = new WeakHashMap<>();

    /** Per member: the new mobile a code was asked for, and the mobile verified. */
    private final Map<Integer, String> asked = new HashMap<Integer, String>();
    private final Map<Integer, String> verified = new HashMap<Integer, String>();
    private final List<JSONObject> feedback = new ArrayList<JSONObject>();

    static void install(PlatformServer server) {
        Profiles profiles = new Profiles();
        Members members = Members.of(server);
        synchronized (ALL) {
            ALL.put(server, profiles);
        }
        server.handle(1427, call -> {
            JSONObject request = Codec.request(call);
            synchronized (members) {
                JSONObject member = members.byId(request.getIntValue("PatientID"));
                if (member == null) {
                    return Replies.error(2, "会员不存在");
                }
                String mobile = request.getString("Mobile");
                String onFile = member.getString("Mobile");
                if (mobile != null && onFile != null && !onFile.isEmpty() && !mobile.equals(onFile)
                        && !mobile.equals(profiles.verified(member.getIntValue("PatientID")))) {
                    return Replies.error(1, "手机号未验证");
                }
                if (request.containsKey("PicContent")) {
                    String file = "UploadImage\\Member\\" + request.getString("FileName");
                    SiteFiles.put(server, file, Base64.getMimeDecoder().decode(request.getString("PicContent")));
                    member.put("PicturePath", "files.ashx?file=" + file);
                }
                for (String key : KEYS) {
                    if (request.containsKey(key)) {
                        String value = request.getString(key);
                        member.put(key, key.equals("PatientSex") ? (Object) Integer.valueOf(value)
                                : key.equals("Birthday") && value.length() > 10 ? value.substring(0, 10) : value);
                    }
                }
            }
            return Replies.ok(null);
        });
        server.handle(1505, call -> {
            JSONObject request = Codec.request(call);
            int id = request.getIntValue("PatientID");
            if (members.byId(id) == null) {
                return Replies.error(1, "会员与手机号不符");
            }
            synchronized (profiles) {
                profiles.asked.put(id, request.getString("Mobile"));
            }
            return SmsCodes.of(server).send(request.getString("Mobile")) ? Replies.ok(null) : Replies.error(3, "发送太频繁");
        });
        server.handle(1506, call -> {
            JSONObject request = Codec.request(call);
            int id = request.getIntValue("PatientID");
            String mobile = request.getString("Mobile");
            synchronized (profiles) {
                if (!mobile.equals(profiles.asked.get(id))) {
                    return Replies.error(3, "会员与手机号不符");
                }
                SmsCodes.Check check = SmsCodes.of(server).check(mobile, request.getString("ValidCode"));
                if (check == SmsCodes.Check.RIGHT) {
                    profiles.verified.put(id, mobile);
                }
                return check == SmsCodes.Check.RIGHT ? Replies.ok(null)
                        : check == SmsCodes.Check.WRONG ? Replies.error(1, "验证码错误") : Replies.error(2, "验证码已过期");
            }
        });
        server.handle(1410, call -> {
            JSONObject request = Codec.request(call);
            if (members.byId(request.getIntValue("PatientID")) == null
                    || request.getString("SuggestionContent") == null || request.getString("SuggestionContent").trim().isEmpty()) {
                return Replies.error(1, "参数错误");
            }
            synchronized (profiles) {
                profiles.feedback.add(request);
            }
            return Replies.ok(null);
        });
        for (int i = 0; i < Hospitals.of(server).all().size(); i++) {
            JSONObject hospital = Hospitals.of(server).all().getJSONObject(i);
            for (String[] page : PAGES) {
                byte[] html = ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + page[1] + "</title></head><body><h1>"
                        + page[1] + "</h1><p>" + hospital.getString("HospitalName") + "</p><p>"
                        + hospital.getString("ServiceTip") + "</p></body></html>").getBytes(StandardCharsets.UTF_8);
                server.page(Hospitals.site(hospital) + page[0], exchange -> html);
            }
        }
    }

    private synchronized String verified(int patientID) {
        return verified.get(patientID);
    }

    /** The suggestions and complaints received, in order: for tests. */
    public static List<JSONObject> feedback(PlatformServer server) {
        Profiles profiles = of(server);
        synchronized (profiles) {
            return new ArrayList<JSONObject>(profiles.feedback);
        }
    }

    private static Profiles of(PlatformServer server) {
        synchronized (ALL) {
            return ALL.get(server);
        }
    }
}
