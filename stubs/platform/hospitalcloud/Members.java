package hospitalcloud;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Part of the platform stand-in: the members (data/members.json), each of one hospital
 * (HospitalID), with its Account and Password, its State and the profile that 1502 returns
 * (PatientID, PatientName, PatientSex, Birthday, CredNo, Mobile, Phone, Email, Address, Urgency,
 * UrgencyPhone, NickName, PicturePath). State: "active"; "frozen" (refused); "name" (the member
 * must give the name on file); "upgrade" (the account and password must be changed, 1507);
 * "unverified" (logs in, the mobile still to verify); "broken" (the details cannot be read).
 */
public class Members {
    private static final Map<PlatformServer, Members> ALL = new WeakHashMap<>();

    private final JSONArray list;

    private Members(JSONArray list) {
        this.list = list;
    }

    static void install(PlatformServer server) throws IOException {
        Members members = new Members((JSONArray) Cloud.data("members.json"));
        synchronized (ALL) {
            ALL.put(server, members);
        }
    }

    /** The members of a started replacement. */
    public static Members of(PlatformServer server) {
        synchronized (ALL) {
            return ALL.get(server);
        }
    }

    /** The member with that account at that hospital, or null. */
    public synchronized JSONObject find(int hospitalID, String account) {
        for (JSONObject member : all()) {
            if (member.getIntValue("HospitalID") == hospitalID && member.getString("Account").equals(account)) {
                return member;
            }
        }
        return null;
    }

    public synchronized JSONObject byId(int patientID) {
        for (JSONObject member : all()) {
            if (member.getIntValue("PatientID") == patientID) {
                return member;
            }
        }
        return null;
    }

    public static boolean checkPassword(JSONObject member, String password) {
        return member.getString("Password").equals(password);
    }

    /** Adds a member (its PatientID is given here) and returns it. */
    public synchronized JSONObject add(JSONObject member) {
        int id = 0;
        for (JSONObject other : all()) {
            id = Math.max(id, other.getIntValue("PatientID"));
        }
        member.put("PatientID", id + 1);
        list.add(member);
        return member;
    }

    /** A copy of the list; the members themselves are live (synchronize on this to change them). */
    public synchronized List<JSONObject> all() {
        List<JSONObject> members = new ArrayList<JSONObject>();
        for (int i = 0; i < list.size(); i++) {
            members.add(list.getJSONObject(i));
        }
        return members;
    }
}
