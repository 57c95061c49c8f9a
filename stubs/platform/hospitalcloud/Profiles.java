package hospitalcloud;

import com.alibaba.fastjson.JSONObject;

import java.security.SecureRandom;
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
 * mobile other than the one on file is taken only once 1506 has verified it: 1505 sends the member
 * a code for the new mobile (once a minute at most; it holds for 5 minutes), and only a test reads it
 * (code). 1410 keeps a suggestion or complaint. Each site serves the pages that the space opens.
 */
public class Profiles {
    static final String[] KEYS = {"PatientName", "PatientSex", "Birthday", "CredNo", "Mobile", "Phone", "Email",
            "Address", "Urgency", "UrgencyPhone", "NickName"};
    static final String[][] PAGES = {{"/Medical/NetWorkMedical/MyNetWorkMedicalList", "问诊记录"},
            {"/Health/InteractiveMsg/ConsultRecordList", "会诊记录"}, {"/home/PersonalSet", "个人设置"},
            {"/Home/ContactUs", "联系我们"}, {"/Health/Patient/PatientView", "基本资料"}};
    static final long RESEND = 60 * 1000L;
    static final long LIFE = 5 * 60 * 1000L;
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Map<PlatformServer, Profiles> ALL = new WeakHashMap<>();

    /** Per member: the mobile a code was sent to, the code, when; then the mobile verified. */
    private final Map<Integer, Object[]> codes = new HashMap<Integer, Object[]>();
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
                if (mobile != null && !mobile.equals(member.getString("Mobile")) && !member.getString("Mobile").isEmpty()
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
                Object[] last = profiles.codes.get(id);
                if (last != null && System.currentTimeMillis() - (Long) last[2] < RESEND) {
                    return Replies.error(3, "发送太频繁");
                }
                profiles.codes.put(id, new Object[] {request.getString("Mobile"),
                        String.format("%06d", RANDOM.nextInt(1000000)), System.currentTimeMillis()});
            }
            return Replies.ok(null);
        });
        server.handle(1506, call -> {
            JSONObject request = Codec.request(call);
            int id = request.getIntValue("PatientID");
            synchronized (profiles) {
                Object[] code = profiles.codes.get(id);
                if (code == null || !code[0].equals(request.getString("Mobile"))) {
                    return Replies.error(3, "会员与手机号不符");
                }
                if (System.currentTimeMillis() - (Long) code[2] > LIFE) {
                    return Replies.error(2, "验证码已过期");
                }
                if (!code[1].equals(request.getString("ValidCode"))) {
                    return Replies.error(1, "验证码错误");
                }
                profiles.verified.put(id, (String) code[0]);
            }
            return Replies.ok(null);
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
                        + hospital.getString("ServiceTip") + "</p></body></html>").getBytes(java.nio.charset.StandardCharsets.UTF_8);
                server.page(Hospitals.site(hospital) + page[0], exchange -> html);
            }
        }
    }

    private synchronized String verified(int patientID) {
        return verified.get(patientID);
    }

    /** The code last sent for a member's new mobile, as its owner reads it (null if none): for tests. */
    public static String code(PlatformServer server, int patientID) {
        Profiles profiles = of(server);
        synchronized (profiles) {
            Object[] code = profiles.codes.get(patientID);
            return code == null ? null : (String) code[1];
        }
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
