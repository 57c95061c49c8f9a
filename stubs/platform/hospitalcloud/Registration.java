package hospitalcloud;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Part of the platform stand-in: new members and the phone's own login. At a hospital site 1503
 * sends a code (SmsCodes) to the phone that registers and 1504 checks it; 1501 adds the member,
 * of that site's hospital (a registration from the app's member-info page, MemberSource 7, only
 * for a phone checked there; the older form's without the check). A hospital with "NoSmsCodes"
 * sends none (1503 answers 1) and registers without the check. On the cloud 20001 sends a code
 * for a phone's login and 20002 checks it; 20008 lists a hospital's members whose Mobile is the
 * phone (BindingAccount).
 */
public class Registration {

    static void install(PlatformServer server) {
        Members members = Members.of(server);
        Hospitals hospitals = Hospitals.of(server);
        SmsCodes codes = SmsCodes.of(server);
        Set<String> checked = ConcurrentHashMap.newKeySet(); // site + "/" + phone, after a right 1504
        server.handle(1503, call -> {
            String phone = Codec.request(call).getString("Mobile");
            JSONObject hospital = hospitals.bySite(call.site);
            if (hospital == null || !isPhone(phone)) {
                return Replies.error(2, "获取验证码失败");
            }
            if (hospital.getBooleanValue("NoSmsCodes")) {
                return Replies.error(1, "无需验证码");
            }
            return codes.send(phone) ? Replies.ok(null) : Replies.error(3, "获取验证码太频繁");
        });
        server.handle(1504, call -> {
            JSONObject request = Codec.request(call);
            SmsCodes.Check check = codes.check(request.getString("Mobile"), request.getString("ValidCode"));
            if (check == SmsCodes.Check.RIGHT) {
                checked.add(call.site + "/" + request.getString("Mobile"));
            }
            return reply(check);
        });
        server.handle(1501, call -> {
            JSONObject request = Codec.request(call);
            JSONObject hospital = hospitals.bySite(call.site);
            if (hospital == null) {
                return Replies.error(3, "系统异常");
            }
            String phoneChecked = call.site + "/" + request.getString("Mobile");
            if (request.getIntValue("MemberSource") == 7 && !hospital.getBooleanValue("NoSmsCodes")
                    && !checked.contains(phoneChecked)) {
                return Replies.error(10, "手机号码未验证");
            }
            int hospitalID = hospital.getIntValue("HospitalID");
            String credNo = request.getString("CredNo") == null ? "" : request.getString("CredNo");
            synchronized (members) {
                if (members.find(hospitalID, request.getString("Account")) != null) {
                    return Replies.error(1, "账号已存在");
                }
                for (JSONObject other : members.all()) {
                    if (!credNo.isEmpty() && other.getIntValue("HospitalID") == hospitalID
                            && credNo.equalsIgnoreCase(other.getString("CredNo"))) {
                        return Replies.error(2, "身份证号已注册");
                    }
                }
                JSONObject member = new JSONObject();
                member.put("HospitalID", hospitalID);
                member.put("Account", request.getString("Account"));
                member.put("Password", request.getString("Password"));
                member.put("State", "active");
                member.put("PatientName", request.getString("FullName"));
                member.put("PatientSex", request.getIntValue("Sex") == 3 ? 0 : request.getIntValue("Sex"));
                member.put("Birthday", birthday(request.getString("Birthday")));
                member.put("CredNo", credNo);
                member.put("Mobile", request.getString("Mobile"));
                for (String key : new String[] {"Phone", "Email", "Address", "Urgency", "UrgencyPhone", "NickName", "PicturePath"}) {
                    member.put(key, "");
                }
                members.add(member);
            }
            checked.remove(phoneChecked);
            return Replies.ok(null);
        });
        server.handle(20001, call -> {
            String phone = Codec.request(call).getString("Mobile");
            if (!isPhone(phone)) {
                return Replies.error(2, "手机号码有误");
            }
            return codes.send(phone) ? Replies.ok(null) : Replies.error(3, "获取验证码太频繁");
        });
        server.handle(20002, call -> {
            JSONObject request = Codec.request(call);
            return reply(codes.check(request.getString("Mobile"), request.getString("ValidCode")));
        });
        server.handle(20008, call -> {
            JSONObject request = Codec.request(call);
            JSONArray accounts = new JSONArray();
            for (JSONObject member : members.all()) {
                if (member.getIntValue("HospitalID") == request.getIntValue("HospitalId")
                        && member.getString("Mobile").equals(request.getString("BindingAccount"))) {
                    JSONObject account = new JSONObject();
                    account.put("Account", member.getString("Account"));
                    account.put("FullName", member.getString("PatientName"));
                    account.put("HospitalID", member.getIntValue("HospitalID"));
                    accounts.add(account);
                }
            }
            return Replies.ok(accounts);
        });
    }

    /** A code's check as 1504 and 20002 answer it: 0 right, 1 wrong, 2 expired or tried too often. */
    private static byte[] reply(SmsCodes.Check check) {
        switch (check) {
            case RIGHT:
                return Replies.ok(null);
            case WRONG:
                return Replies.error(1, "验证码错误");
            default:
                return Replies.error(2, "验证码已失效");
        }
    }

    private static boolean isPhone(String phone) {
        return phone != null && phone.matches("\\d{6,15}");
    }

    /** The birthday as "yyyy-MM-dd" (the app sends "y-M-d"), "" when there is none. */
    private static String birthday(String text) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd").format(new SimpleDateFormat("yyyy-M-d").parse(text));
        } catch (Exception e) {
            return "";
        }
    }
}
