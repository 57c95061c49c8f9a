package hospitalcloud;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Part of the platform stand-in: the health side of each hospital's site. 32001 answers a member's
 * measure plans (data/measureplans.json: [{PatientID, HospitalID, Plans:[{MSID, MSMeasureID,
 * ArchiveType, FreqValue, FreqTypeID, MeasureStartDate, MeasureEndDate}]}]) at the hospital whose
 * site was called; the site serves a small page for each path that the health screens open.
 */
public class Health {
    private static final Map<PlatformServer, JSONArray> PLANS = new WeakHashMap<>();

    /** The site paths of the pages (a path ending in "/" covers every page below it). */
    private static final String[][] PAGES = {
            {"/Health/MeasureData/MeasureDataIndex", "体征数据"},
            {"/Health/MeasureData/ManualInput", "手动录入"},
            {"/Health/MeasureData/HealthCabin", "健康小屋"},
            {"/Medical/NetWorkMedical/NewNetWorkDoctorList", "网络问诊"},
            {"/Medical/NetWorkMedical/MyNetWorkMedicalList", "我的问诊"},
            {"/Medical/Reserve/ReserveHospital", "预约挂号"},
            {"/Medical/FriendsCircle/AddFriend", "添加好友"},
            {"/Medical/Home/ExpertInformation", "专家介绍"},
            {"/Medical/Around/", "周边医院"},
            {"/Health/News/NewsList", "健康资讯"},
            {"/Health/Patient/PatientView", "个人信息"},
            {"/Health/Archives/", "健康档案"},
    };

    static void install(PlatformServer server) throws IOException {
        JSONArray plans = (JSONArray) Cloud.data("measureplans.json");
        synchronized (PLANS) {
            PLANS.put(server, plans);
        }
        server.handle(32001, call -> {
            JSONObject hospital = Hospitals.of(server).bySite(call.site);
            JSONObject member = plansOf(server, Codec.request(call).getIntValue("PatientId"));
            if (hospital == null || member == null
                    || member.getIntValue("HospitalID") != hospital.getIntValue("HospitalID")) {
                return Replies.ok(new JSONArray());
            }
            synchronized (member) {
                return Replies.ok(member.getJSONArray("Plans"));
            }
        });
        for (Object o : Hospitals.of(server).all()) {
            String site = Hospitals.site((JSONObject) o);
            for (String[] page : PAGES) {
                server.page(site + page[0], exchange -> {
                    exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
                    String html = "<html><head><meta charset=\"utf-8\"><title>" + page[1] + "</title></head><body><h1>"
                            + page[1] + "</h1><p>" + String.valueOf(exchange.getRequestURI().getQuery()).replace("<", "&lt;")
                            + "</p></body></html>";
                    return html.getBytes(StandardCharsets.UTF_8);
                });
            }
        }
    }

    /** A member's entry in the measure plans of a started replacement, or null; a test may change its Plans. */
    public static JSONObject plansOf(PlatformServer server, int patientID) {
        synchronized (PLANS) {
            for (Object o : PLANS.get(server)) {
                if (((JSONObject) o).getIntValue("PatientID") == patientID) {
                    return (JSONObject) o;
                }
            }
        }
        return null;
    }
}
