package hospitalcloud;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.stream.Stream;

/**
 * Part of the platform stand-in: the pages of each hospital's site that the app's web view shows,
 * and the site's files. A page tells the app its title and where back leads with
 * android.PageCall(title, url, backUrl) and calls the other android.* methods the app offers
 * (its script runs in a real web view only). Pages: the portal /Medical/Home/NetHospital, the
 * friends circle /Medical/FriendsCircle/FriendsDynamic (the stored posts), an online consultation
 * /Medical/NetWorkMedical/NetDiagnose?recordId= (its messages), a health article
 * /Medical/Home/HealthRoomNewsDetail, registration /Reservation/MediclRegistattion/MedicalReserve
 * with its payment link and PayResult?recordID=&result= (0 unpaid, 1 paid), the disclaimer
 * /home/LoginExemption. The files in data/sites/[site]/files/ are the site's: a/b/name is served at
 * /files.ashx?file=\a\b\name (SiteFiles), and Files/name also at /Files/name, as a download.
 */
public class SitePages {
    private static final String PAY = "/Reservation/MediclRegistattion/";

    /** Also installs what the pages show and receive (Uploads). */
    static void install(PlatformServer server) throws java.io.IOException {
        Uploads.install(server);
        Uploads uploads = Uploads.of(server);
        for (Object o : Hospitals.of(server).all()) {
            JSONObject hospital = (JSONObject) o;
            String site = Hospitals.site(hospital);
            String home = hospital.getString("MobileSiteUrl");
            File files = new File(Cloud.DATA, "sites" + site + "/files");
            int orders[] = {0};

            page(server, site + "/Medical/Home/NetHospital", q -> html(hospital.getString("HospitalName"), "", "",
                    "<p><a href='" + home + "/Medical/Home/HealthRoomNewsDetail?id=1'>健康资讯：春季养生小知识</a></p>"
                    + "<p><a href='" + home + PAY + "MedicalReserve'>预约挂号</a></p>"
                    + "<p><a href='" + home + "/Medical/NetWorkMedical/NetDiagnose?recordId=1'>我的网络问诊</a></p>"
                    + "<p><a href='" + home + "/Files/TiJianXuZhi.txt'>下载体检须知</a></p>"
                    + "<p><button onclick='android.uploadCase()'>上传病历</button>"
                    + " <button onclick='android.addNewAlarm(JSON.stringify({AlarmTypeid:21,AlarmTypeName:\"降压药\"}))'>"
                    + "添加服药提醒</button></p>"));

            page(server, site + "/Medical/FriendsCircle/FriendsDynamic", q -> {
                StringBuilder body = new StringBuilder("<p><button onclick='android.showDialogBox()'>发表动态</button></p>");
                JSONArray posts = uploads.posts();
                for (int i = posts.size() - 1; i >= 0; i--) {
                    JSONObject post = posts.getJSONObject(i);
                    if (post.getIntValue("HospitalID") == hospital.getIntValue("HospitalID")) {
                        body.append("<div class='post'>").append(escape(post.getString("NickName"))).append("：")
                                .append(escape(post.getString("Content"))).append("（")
                                .append(post.getJSONArray("Photos").size()).append("张图片） ")
                                .append(post.getString("Time")).append("</div>");
                    }
                }
                return html("好友动态", "", "function ShowRedPoint(t){}", body.toString());
            });

            page(server, site + "/Medical/NetWorkMedical/NetDiagnose", q -> {
                int id = Integer.parseInt(q.getOrDefault("recordId", "0"));
                JSONObject record = uploads.diagnose(id);
                if (record == null) {
                    return null;
                }
                StringBuilder body = new StringBuilder("<h3>" + escape(record.getString("Title")) + "</h3>");
                synchronized (uploads) {
                    for (Object m : record.getJSONArray("Messages")) {
                        JSONObject message = (JSONObject) m;
                        String name = escape(message.getString("FileName"));
                        body.append("<p>").append(escape(message.getString("Sender"))).append("：");
                        switch (message.getIntValue("ContentType")) {
                            case 2:
                                body.append("<img src='" + home + "/files.ashx?file=\\NetDiagnose\\Image\\" + name + "'>");
                                break;
                            case 3:
                                body.append("<a href=\"javascript:android.PlayeRrecorder('" + name + "')\">语音</a>");
                                break;
                            default:
                                body.append(escape(message.getString("Content")));
                        }
                        body.append("</p>");
                    }
                }
                body.append("<p><button onclick='android.EditConsult(" + id + ",1," + id + ",\"" + escape(record.getString("Title"))
                        + "\",\"\")'>补充病情</button></p>");
                return html("网络问诊", home + "/Medical/Home/NetHospital",
                        "function appendRecord(){location.reload();}", "android.ShowNetDiagnose(" + id + ");", body.toString());
            });

            page(server, site + "/Medical/Home/HealthRoomNewsDetail", q -> {
                String url = home + "/Medical/Home/HealthRoomNewsDetail?id=" + q.getOrDefault("id", "1");
                JSONObject share = new JSONObject();
                share.put("title", "春季养生小知识");
                share.put("img", "");
                share.put("URL", home + "/Medical/Home/ShareRecord");
                share.put("shareurl", url);
                share.put("from", "");
                share.put("verifykey", "news-1");
                JSONObject content = (JSONObject) share.clone();
                content.put("content", "春季早晚温差大，注意增减衣物，适当运动。");
                content.put("imgs", new JSONArray());
                JSONObject source = new JSONObject();
                source.put("SrcTypeId", 2);
                source.put("SrcDataPkId", 1);
                return html("健康资讯", home + "/Medical/Home/NetHospital", "",
                        "android.ShareTitle('" + share.toJSONString() + "');android.SetConsultSource('" + source.toJSONString() + "');",
                        "<h3>春季养生小知识</h3><p>春季早晚温差大，注意增减衣物，适当运动。</p>"
                        + "<button onclick='android.showShareContent(JSON.stringify(" + content.toJSONString() + "))'>分享</button>");
            });

            page(server, site + PAY + "MedicalReserve", q -> {
                String order;
                synchronized (orders) {
                    order = String.valueOf(++orders[0]);
                }
                JSONObject info = new JSONObject();
                info.put("doctorUrl", home + hospital.getString("DoctorUrl"));
                return html("预约挂号", home + "/Medical/Home/NetHospital", "",
                        "android.GetSiteInfo('" + info.toJSONString() + "');",
                        "<p>心血管内科 王医生 挂号费 10.00 元</p><p><a href='" + home + PAY + "SubmitMedicalReservePay?recordID=" + order
                        + "&payNo=TN" + hospital.getIntValue("HospitalID") + order + "&backUrl=%2FReservation%2FMediclRegistattion%2FPayResult'>"
                        + "提交并支付</a></p><p><button onclick=\"android.AppointOrplayment('{&quot;type&quot;:"
                        + "&quot;//app/shengeryuan/appointment&quot;}')\">使用预约挂号插件</button></p>");
            });

            page(server, site + PAY + "PayResult", q -> html("支付结果", "", "", "android.HideRightButton();",
                    "<p>订单" + escape(q.get("recordID")) + ("1".equals(q.get("result")) ? "支付成功" : "未完成支付") + "</p>"
                    + "<button onclick='android.CloseWebView()'>返回</button>"));

            page(server, site + "/home/LoginExemption", q -> html("免责声明", "", "",
                    "<p>本应用提供的健康资讯、测量记录和医生回复仅供参考，不能代替医生的面诊和诊断。</p>"
                    + "<p>请妥善保管账号和密码；因账号被他人使用造成的损失，本院不承担责任。</p>"));

            try (Stream<Path> seeded = files.isDirectory() ? Files.walk(files.toPath()) : Stream.empty()) {
                for (Path file : (Iterable<Path>) seeded.filter(Files::isRegularFile)::iterator) {
                    SiteFiles.put(server, "\\" + files.toPath().relativize(file).toString().replace('/', '\\'), Files.readAllBytes(file));
                }
            }
            server.page(site + "/Files/", exchange -> {
                exchange.getResponseHeaders().set("Content-Disposition", "attachment");
                return file(files, exchange.getRequestURI().getPath().substring(site.length() + 1));
            });
        }
    }

    private interface Html {
        String page(Map<String, String> query) throws Exception;
    }

    private static void page(PlatformServer server, String path, Html html) {
        server.page(path, exchange -> {
            String page = html.page(PlatformServer.query(exchange));
            if (page == null) {
                return null;
            }
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            return page.getBytes(StandardCharsets.UTF_8);
        });
    }

    private static String html(String title, String backUrl, String script, String body) {
        return html(title, backUrl, script, "", body);
    }

    /** A page that, once loaded, tells the app its title and back URL, then runs onload. */
    private static String html(String title, String backUrl, String script, String onload, String body) {
        return "<!DOCTYPE html><html><head><meta charset='utf-8'><title>" + title + "</title><script>"
                + "function PageSetting(s){}" + script
                + "window.onload=function(){if(window.android){android.PageCall(document.title,location.href,"
                + JSON.toJSONString(backUrl) + ");" + onload + "}};</script></head><body>" + body + "</body></html>";
    }

    private static byte[] file(File dir, String path) throws Exception {
        File file = new File(dir, path);
        boolean inside = file.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator);
        return inside && file.isFile() ? Files.readAllBytes(file.toPath()) : null;
    }

    private static String escape(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&#39;");
    }
}
