/*
 * Builds the JSON request bodies and decodes the JSON replies exchanged with the hospital
 * platform, keeps a few address settings in private preferences, and reads the XML files of the
 * downloaded hospital package. Requests go through build, which pairs keys with values and encodes
 * the JSON text as UTF-8. Replies are first turned into a JSONObject by parseReply. Those wrapped
 * in ReturnMsg/ReturnData are then checked with errorCode before returnObject or returnArray reads
 * the payload, while the TCP messages are read as plain objects. Some decoders also write shared
 * state: the upgrade address into preferences, and the push server details and measurement plan
 * dates into ToolHelp. The XML readers flatten a file into per-element attribute maps through
 * readElements, then map those onto beans.
 */
package com.calvidor.mhub.nethospital2.lib.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Xml;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calvidor.mhub.nethospital2.lib.Manager.MeasurPlanManager;
import com.calvidor.mhub.nethospital2.lib.Manager.ServiceInfoManager;
import com.calvidor.mhub.nethospital2.lib.bean.ClockTypeBean;
import com.calvidor.mhub.nethospital2.lib.bean.FindPasswordInfo;
import com.calvidor.mhub.nethospital2.lib.bean.FunctionItem;
import com.calvidor.mhub.nethospital2.lib.bean.FunctionMsgTypes;
import com.calvidor.mhub.nethospital2.lib.bean.HealthSummary;
import com.calvidor.mhub.nethospital2.lib.bean.HospitalInfo;
import com.calvidor.mhub.nethospital2.lib.bean.MeasurePlan;
import com.calvidor.mhub.nethospital2.lib.bean.MessageTitle;
import com.calvidor.mhub.nethospital2.lib.bean.MsgSummary;
import com.calvidor.mhub.nethospital2.lib.bean.PageMonitor;
import com.calvidor.mhub.nethospital2.lib.bean.SeekDoctorSummary;
import com.calvidor.mhub.nethospital2.lib.bean.ServerInfo;
import com.calvidor.mhub.nethospital2.lib.bean.SubscriptionsInfo;
import com.calvidor.mhub.nethospital2.lib.bean.UserInfo;
import com.calvidor.mhub.nethospital2.lib.bean.UserLoadInfo;
import com.calvidor.mhub.nethospital2.lib.log.LogConsts;
import com.calvidor.mhub.nethospital2.lib.log.Logcat;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 网络医院工具：平台数据格式的编解码、地址与文件（格式见 stubs/platform/FORMATS.md）
 */
public class NethospitalUtil {
    private static final String TAG = LogConsts.TAG_PREFIX + "NethospitalUtil";
    /**
     * Name of the private preferences file that saveUrl and getUrl share; its keys are the decimal
     * text of the int key.
     */
    private static final String URL_PREFERENCES = "NethospitalUtil_Url";
    private static final Charset UTF8 = Charset.forName("UTF-8");
    /** 应答为空或无法解析时各解析方法返回的结果码 */
    public static final int ERROR_PARSE = -100;
    /** 医院站点下的隐藏登录页 */
    private static final String LOGIN_PAGE = "/Account/AppLogin";

    /**
     * 保存地址类的设置：102 升级服务地址（20007应答）；103 已下载身份包的医院项目编码
     */
    public static void saveUrl(Context context, int key, String value) {
        // commit writes before returning and its boolean result is not checked; a null value
        // removes the key, after which getUrl returns "".
        SharedPreferences.Editor editor = context.getSharedPreferences(URL_PREFERENCES, Context.MODE_PRIVATE).edit();
        editor.putString(String.valueOf(key), value);
        editor.commit();
    }

    /** 读取saveUrl保存的值，未保存时为"" */
    public static String getUrl(Context context, int key) {
        // The int key is looked up as its decimal text, so key 102 is stored and read as "102".
        return context.getSharedPreferences(URL_PREFERENCES, Context.MODE_PRIVATE).getString(String.valueOf(key), "");
    }

    /** 医院身份包（AppSettings/*.xml、Icons/）解压所在的目录 */
    public static String getFilesPath(Context context) {
        return context.getFilesDir().getAbsolutePath();
    }

    /** 身份包中的配置文件路径，如 getParseXmlPath(ctx, "AppSettings", "doctoradvise.xml") */
    public static String getParseXmlPath(Context context, String dir, String fileName) {
        // Joins the parts with single slashes without checking whether they already start or end
        // with one.
        return getFilesPath(context) + "/" + dir + "/" + fileName;
    }

    // ---------------------------------------------------------------- 编码（J1、J2）

    /** J1请求：JSON文本的UTF-8字节 */
    public static byte[] buildJsonDatabyte(String json) {
        // UTF-8 is fixed rather than the platform default, so Chinese text encodes the same on
        // every device; a null json throws NullPointerException.
        return json.getBytes(UTF8);
    }

    /** J2请求（Java服务）：与J1相同，同一功能号两种编码都可发送（如1427） */
    public static byte[] getRequestBytesForJava(byte[] json) {
        // Returns the very same array unchanged, since the J2 request encoding is byte-for-byte
        // the J1 one.
        return json;
    }

    /** J2应答：{"ReturnMsg":{...},"ReturnData":...} 的UTF-8字节，不是JSON对象时为null */
    public static byte[] getJavaBytes(byte[] recvData) {
        // Returns the caller's own array, not a copy, when it decodes to a JSON object; a JSON
        // array, a plain value or unparseable text gives null.
        return parseReply(recvData) == null ? null : recvData;
    }

    /** 应答的ReturnMsg.ErrorCode，0为成功 */
    public static int parseNetMessageSuccess(byte[] recvData) {
        // Gives ERROR_PARSE (-100) for null or non-JSON data, a missing ReturnMsg or a missing
        // ErrorCode.
        return errorCode(parseReply(recvData));
    }

    /** 同parseNetMessageSuccess（1402~1433、1507等） */
    public static int getVerification(byte[] recvData) {
        return errorCode(parseReply(recvData));
    }

    /** 同parseNetMessageSuccess（101、303、1421） */
    public static int getConsultation(byte[] recvData) {
        return errorCode(parseReply(recvData));
    }

    /** 同parseNetMessageSuccess（20006） */
    public static int getUploadCode(byte[] recvData) {
        return errorCode(parseReply(recvData));
    }

    /**
     * A null array short-circuits to null, which errorCode later maps to ERROR_PARSE; bytes are
     * decoded as UTF-8 to match the request encoding.
     */
    private static JSONObject parseReply(byte[] recvData) {
        return recvData == null ? null : parseReply(new String(recvData, UTF8));
    }

    /**
     * Only a top-level JSON object counts as a reply: an array or scalar yields null without
     * logging, while text that fails to parse is logged in full and yields null.
     */
    private static JSONObject parseReply(String json) {
        try {
            Object reply = JSON.parse(json);
            return reply instanceof JSONObject ? (JSONObject) reply : null;
        } catch (Exception e) {
            Logcat.e(TAG, "应答不是JSON：" + json, e);
            return null;
        }
    }

    /**
     * A null reply or a missing ReturnMsg throws NullPointerException, caught here as ERROR_PARSE,
     * and a non-numeric ErrorCode also lands in the catch. Example: {"ReturnMsg":{"ErrorCode":3}}
     * gives 3, while {"ReturnMsg":{}} gives -100.
     */
    private static int errorCode(JSONObject reply) {
        try {
            JSONObject msg = reply.getJSONObject("ReturnMsg");
            return msg.get("ErrorCode") == null ? ERROR_PARSE : msg.getIntValue("ErrorCode");
        } catch (Exception e) {
            return ERROR_PARSE;
        }
    }

    /**
     * ReturnData that is absent, null or an array yields null, so callers test for null before
     * reading fields; reply itself must be non-null.
     */
    private static JSONObject returnObject(JSONObject reply) {
        Object data = reply.get("ReturnData");
        return data instanceof JSONObject ? (JSONObject) data : null;
    }

    /**
     * Unlike returnObject, anything other than a JSON array becomes an empty array, so the list
     * decoders return an empty list rather than failing when ReturnData is missing.
     */
    private static JSONArray returnArray(JSONObject reply) {
        Object data = reply.get("ReturnData");
        return data instanceof JSONArray ? (JSONArray) data : new JSONArray();
    }

    /**
     * Arguments alternate key and value: build("Mobile", m, "ValidCode", c) gives
     * {"Mobile":m,"ValidCode":c}. Keys must be Strings and the count even, or a ClassCastException
     * or ArrayIndexOutOfBoundsException is thrown; a repeated key keeps the later value.
     */
    private static byte[] build(Object... keyValues) {
        JSONObject json = new JSONObject();
        for (int i = 0; i < keyValues.length; i += 2) {
            json.put((String) keyValues[i], keyValues[i + 1]);
        }
        return buildJsonDatabyte(json.toJSONString());
    }

    // ---------------------------------------------------------------- 请求

    /** 20007 查询升级服务地址 */
    public static byte[] jsonUpdateAPKInfo(Context context) {
        // The package name tells the upgrade service which app is asking; OS is the literal string
        // android.
        return build("PackageName", context.getPackageName(), "OS", "android");
    }

    /** 20001 获取短信验证码 */
    public static byte[] josnGetAuthCode(String phone) {
        return build("Mobile", phone);
    }

    /** 20002 校验短信验证码 */
    public static byte[] josnCheckAuthCode(String phone, String code) {
        return build("Mobile", phone, "ValidCode", code);
    }

    /** 20006 上传页面停留记录 */
    public static byte[] jsonUpLoadStayTime(List<PageMonitor> list) {
        // Each PageMonitor becomes one object in the Records array, so an empty list still sends
        // {"Records":[]}; a null list throws NullPointerException.
        JSONArray records = new JSONArray();
        for (PageMonitor page : list) {
            JSONObject record = new JSONObject();
            record.put("UserId", page.getUserId());
            record.put("HospitalID", page.getHospitalID());
            record.put("PhoneNumber", page.getPhoneNumber());
            record.put("Url", page.getUrl());
            record.put("PageTitle", page.getPagetitle());
            record.put("VisitTime", page.getVisittime());
            record.put("StayTime", page.getStaytime());
            records.add(record);
        }
        return build("Records", records);
    }

    /** 1502 会员登录（绑定） */
    public static byte[] JsonBindRuestData(String account, String password, String memberName) {
        return build("Account", account, "Password", password, "MemberName", memberName);
    }

    /** 1501 注册会员（会员注册页） */
    public static byte[] josnRegisterUser(String bindPhone, String account, String name, int sexCode, String password,
                                          String phone, String idCard, int hospitalID, int orgId) {
        // Sex, HospitalID and OrgId are sent as JSON numbers and the other fields as strings.
        return build("BindPhone", bindPhone, "Account", account, "FullName", name, "Sex", sexCode, "Password", password,
                "Mobile", phone, "CredNo", idCard, "HospitalID", hospitalID, "OrgId", orgId);
    }

    /** 1501 注册会员（完善信息页） */
    public static byte[] buildRegisterJson(String account, String password, String fullName, int sex, String phone,
                                           String identity, String birthday, int memberSource, int orgId) {
        // Same function number as josnRegisterUser but a different field set: no BindPhone or
        // HospitalID, plus Birthday and MemberSource.
        return build("Account", account, "Password", password, "FullName", fullName, "Sex", sex, "Mobile", phone,
                "CredNo", identity, "Birthday", birthday, "MemberSource", memberSource, "OrgId", orgId);
    }

    /** 1503 注册前获取验证码 */
    public static byte[] buildGetAuthcodeJson(String phone) {
        return build("Mobile", phone);
    }

    /** 1504 注册前校验验证码 */
    public static byte[] buildVerifyAuthcodeJson(String phone, String code) {
        return build("Mobile", phone, "ValidCode", code);
    }

    /** 1505 修改手机号获取验证码 */
    public static byte[] buildChangePhoneGetAuthcodeJson(int userID, String phone, int orgId) {
        // The member id is sent under the key PatientID, as in the other member requests here.
        return build("PatientID", userID, "Mobile", phone, "OrgId", orgId);
    }

    /** 1506 修改手机号校验验证码 */
    public static byte[] buildChangePhoneVerifyAuthcodeJson(int userID, String phone, String code, int orgId) {
        return build("PatientID", userID, "Mobile", phone, "ValidCode", code, "OrgId", orgId);
    }

    /** 1411 下载感兴趣科室 */
    public static byte[] buildDownMySubscriptionJson(int userID) {
        return build("PatientID", userID);
    }

    /** 1412 上传感兴趣科室（每项的ItemId、ItemName、Status） */
    public static byte[] buildUploadMySubscriptionJson(int userID, SubscriptionsInfo info) {
        // Items is the list from info.getAtList; when it was filled by parseDownMySubscriptionJson
        // every value is a string, for example Status "1" rather than 1.
        return build("PatientID", userID, "Items", info.getAtList());
    }

    /** TCP //sys/authen/request */
    public static String jsonConnectAuthen(String token, String os, String appName, String version) {
        // Returns JSON text rather than UTF-8 bytes, unlike the builders that go through build.
        JSONObject json = new JSONObject();
        json.put("Token", token);
        json.put("OS", os);
        json.put("AppName", appName);
        json.put("Version", version);
        return json.toJSONString();
    }

    /**
     * TCP //app/member/archive/query2：from为null时查询全部历史；
     * doctors、orgs为本地各医生、机构最新消息的时间
     */
    public static String jsonQueryMsgArchive(int userID, Date from, Date to, int msgTypes,
                                             List<MsgSummary> doctors, List<MsgSummary> orgs) {
        JSONObject json = new JSONObject();
        json.put("PatientId", userID);
        json.put("StartTime", Util.formatDate(from));
        json.put("EndTime", Util.formatDate(to));
        json.put("ArchiveTypes", msgTypes);
        // DoctorTimes and OrgTimes are always sent as arrays, empty when the matching list is null
        // or empty.
        json.put("DoctorTimes", latestTimes(doctors, "DoctorId"));
        json.put("OrgTimes", latestTimes(orgs, "OrgId"));
        return json.toJSONString();
    }

    /**
     * key both names the id field and picks the getter: "DoctorId" reads getDoctorId and any other
     * key reads getOrgId. Example: key "OrgId" with one summary gives
     * [{"OrgId":id,"ArchiveTime":text}], and a null list gives [].
     */
    private static JSONArray latestTimes(List<MsgSummary> list, String key) {
        JSONArray times = new JSONArray();
        for (int i = 0; list != null && i < list.size(); i++) {
            MsgSummary msg = list.get(i);
            JSONObject item = new JSONObject();
            item.put(key, "DoctorId".equals(key) ? msg.getDoctorId() : msg.getOrgId());
            item.put("ArchiveTime", Util.formatDate(msg.getArchiveTime()));
            times.add(item);
        }
        return times;
    }

    // ---------------------------------------------------------------- 应答

    /** 1401 找回密码申请；null为无法解析 */
    public static FindPasswordInfo getFindPasswordInfo(byte[] recvData) {
        JSONObject reply = parseReply(recvData);
        int code = errorCode(reply);
        // errorCode returns ERROR_PARSE whenever the reply, its ReturnMsg or the ErrorCode is
        // unusable, so past this check ReturnMsg is known to exist and is read without a null
        // test.
        if (code == ERROR_PARSE) {
            return null;
        }
        FindPasswordInfo info = new FindPasswordInfo();
        info.setErrorCode(code);
        info.setErrorMsg(reply.getJSONObject("ReturnMsg").getString("ErrorMsg"));
        // Account, Mobile and ProcessKey stay unset when ReturnData is not an object, for example
        // on a non-zero code; the code and message are still returned.
        JSONObject data = returnObject(reply);
        if (data != null) {
            info.setAccount(data.getString("Account"));
            info.setMobile(data.getString("Mobile"));
            info.setProcessKey(data.getString("ProcessKey"));
        }
        return info;
    }

    /** 20007 成功时保存升级服务地址（saveUrl 102） */
    public static int parseJosnUpdateApkInfo(byte[] recvData, Context context) {
        JSONObject reply = parseReply(recvData);
        int code = errorCode(reply);
        // Only a success code touches the stored address; a ReturnData that is not an object
        // stores null, which removes key 102, so getUrl(context, 102) then returns "".
        if (code == 0) {
            JSONObject data = returnObject(reply);
            saveUrl(context, 102, data == null ? null : data.getString("UpgradeUrl"));
        }
        return code;
    }

    /** 21003 医院列表；失败为null */
    public static List<HospitalInfo> parseJosnHospital(byte[] recvData) {
        JSONObject reply = parseReply(recvData);
        // Any non-zero code, ERROR_PARSE included, gives null, which keeps failure distinct from
        // an empty hospital list.
        if (errorCode(reply) != 0) {
            return null;
        }
        JSONArray array = returnArray(reply);
        List<HospitalInfo> list = new ArrayList<HospitalInfo>();
        for (int i = 0; i < array.size(); i++) {
            // Missing numeric fields read as 0 and missing strings as null, through fastjson's
            // getIntValue and getString.
            JSONObject o = array.getJSONObject(i);
            list.add(new HospitalInfo(o.getIntValue("HospitalID"), o.getString("HospitalName"),
                    o.getString("EHospitalName"), o.getString("MobileSiteUrl"), o.getString("HealthFunUrl"),
                    o.getString("JyFunUrl"), o.getString("MessageTypeUrl"), o.getString("DoctorUrl"),
                    o.getString("ProjectCode"), o.getString("ServiceTip"), o.getIntValue("ConfigItem"),
                    o.getIntValue("OrgId"), o.getIntValue("ShowOrder"), o.getString("Advertisement")));
        }
        return list;
    }

    /** 20008 手机号绑定的会员账号；失败为null，没有时为空 */
    public static ArrayList<UserLoadInfo> parseJsonUserLoadInfo(byte[] recvData) {
        JSONObject reply = parseReply(recvData);
        if (errorCode(reply) != 0) {
            return null;
        }
        JSONArray array = returnArray(reply);
        ArrayList<UserLoadInfo> list = new ArrayList<UserLoadInfo>();
        for (int i = 0; i < array.size(); i++) {
            JSONObject o = array.getJSONObject(i);
            // Only account, hospital id and full name come from the reply; the password slot is ""
            // and the other fields take fixed defaults.
            list.add(new UserLoadInfo(o.getString("Account"), "", 0, o.getIntValue("HospitalID"), null,
                    o.getString("FullName")));
        }
        return list;
    }

    /** 1502 登录成功（0、8、9）时的会员信息；LoginKey存入Password，供redirect登录网页 */
    public static UserInfo parseJosnUserInfo(byte[] recvData) {
        JSONObject reply = parseReply(recvData);
        // ErrorCode is not consulted: any reply whose ReturnData is an object yields a UserInfo,
        // so the caller judges success from the code on its own.
        JSONObject o = reply == null ? null : returnObject(reply);
        if (o == null) {
            return null;
        }
        // Birthday uses a fixed yyyy-MM-dd format with Locale.US, so its digits parse the same
        // whatever the device locale.
        Date birthday = Util.parseDate(o.getString("Birthday"), new SimpleDateFormat("yyyy-MM-dd", Locale.US));
        // LoginKey goes into the password position of UserInfo, and redirect later reads it back
        // through getPassword.
        return new UserInfo("", 0, 0, 0, o.getIntValue("PatientID"), o.getString("Account"), o.getString("LoginKey"),
                o.getString("PatientName"), o.getIntValue("PatientSex"), birthday, o.getString("CredNo"),
                o.getString("Mobile"), o.getString("Email"), "", o.getString("Urgency"), o.getString("UrgencyPhone"),
                0, o.getString("PicturePath"), o.getString("NickName"), o.getString("Phone"), o.getString("Address"));
    }

    /**
     * 解析隐藏登录页交给LoginJsNotify的结果：0 登录成功，保存推送服务信息（ToolHelp与数据库）；
     * 4 网页未登录，需重新加载redirect页面
     */
    public static int parseJosnServerInfo(String jsResult, int hospitalID, Context context) {
        // A null jsResult becomes a null reply, which errorCode turns into ERROR_PARSE.
        JSONObject reply = jsResult == null ? null : parseReply(jsResult);
        int code = errorCode(reply);
        if (code == 0) {
            JSONObject data = returnObject(reply);
            // A success without a data object is reported as ERROR_PARSE, so nothing partial is
            // saved.
            if (data == null) {
                return ERROR_PARSE;
            }
            ServerInfo serverInfo = new ServerInfo();
            serverInfo.setiHospitalID(hospitalID);
            serverInfo.setWebVersion(data.getString("WebVersion"));
            serverInfo.setToken(data.getString("Token"));
            serverInfo.setIpAddress(data.getString("IpAddress"));
            serverInfo.setPort(data.getIntValue("Port"));
            serverInfo.setServername(data.getString("ServerName"));
            // Saved in two places: ToolHelp keeps the object for this process and persists it to
            // its preferences, and ServiceInfoManager saves it as well.
            ToolHelp.getInstance(context).setServerInfo(serverInfo);
            new ServiceInfoManager(context).saveServiceInfo(serverInfo);
        }
        return code;
    }

    /** 32001 体征测量方案：成功时替换当前会员的方案，并记下方案的起止日期 */
    public static int parseMonitor(Context context, byte[] recvData) {
        JSONObject reply = parseReply(recvData);
        int code = errorCode(reply);
        ToolHelp toolHelp = ToolHelp.getInstance(context);
        // A failed reply returns its own code, while a success with no current hospital or member
        // returns ERROR_PARSE, because the plans are keyed by both ids.
        if (code != 0 || toolHelp.getHospitalInfo() == null || toolHelp.getUserInfo() == null) {
            return code == 0 ? ERROR_PARSE : code;
        }
        int hospitalID = toolHelp.getHospitalInfo().getHospitalID();
        int userID = toolHelp.getUserInfo().getiUserID();
        JSONArray array = returnArray(reply);
        List<MeasurePlan> plans = new ArrayList<MeasurePlan>();
        // start and end track the earliest MeasureStartDate and the latest MeasureEndDate over all
        // plans; with no plans both stay null and are still written to ToolHelp.
        String start = null;
        String end = null;
        for (int i = 0; i < array.size(); i++) {
            JSONObject o = array.getJSONObject(i);
            MeasurePlan plan = new MeasurePlan(hospitalID, userID, o.getIntValue("MSID"), o.getIntValue("MSMeasureID"),
                    o.getIntValue("ArchiveType"), o.getIntValue("FreqValue"), o.getIntValue("FreqTypeID"),
                    o.getString("MeasureStartDate"), o.getString("MeasureEndDate"));
            plans.add(plan);
            // 日期为yyyy-MM-dd，按文本比较即按日期比较
            if (start == null || String.valueOf(plan.getMeasureStartDate()).compareTo(start) < 0) {
                start = plan.getMeasureStartDate();
            }
            if (end == null || String.valueOf(plan.getMeasureEndDate()).compareTo(end) > 0) {
                end = plan.getMeasureEndDate();
            }
        }
        // The dates reach ToolHelp only after the plans are saved, so a failed save leaves the
        // previous dates in place.
        if (!new MeasurPlanManager(context).saveMeasurePlan(hospitalID, userID, plans)) {
            return ERROR_PARSE;
        }
        toolHelp.setMeasureStartDate(start);
        toolHelp.setMeasureEndDate(end);
        return 0;
    }

    /** 1429 闹钟类型；失败为null */
    public static ArrayList<ClockTypeBean> parseJsonUClockTypeInfo(byte[] recvData) {
        JSONObject reply = parseReply(recvData);
        if (errorCode(reply) != 0) {
            return null;
        }
        JSONArray array = returnArray(reply);
        ArrayList<ClockTypeBean> list = new ArrayList<ClockTypeBean>();
        for (int i = 0; i < array.size(); i++) {
            JSONObject o = array.getJSONObject(i);
            list.add(new ClockTypeBean(o.getIntValue("CTypeID"), o.getString("CTypeName"), o.getIntValue("CTypeOrder"),
                    o.getIntValue("CTypeParentID"), o.getString("CTypePath")));
        }
        return list;
    }

    /** 1411 感兴趣科室：填入标题与各项（ItemId、ItemName、Status） */
    public static boolean parseDownMySubscriptionJson(byte[] recvData, SubscriptionsInfo info) {
        JSONObject reply = parseReply(recvData);
        // A failed code and a ReturnData that is not an object both return false and leave info
        // untouched.
        JSONObject data = errorCode(reply) == 0 ? returnObject(reply) : null;
        if (data == null) {
            return false;
        }
        info.setTitle(data.getString("Title"));
        List<Map<String, String>> atList = new ArrayList<Map<String, String>>();
        // A missing Items array gives an empty list rather than a failure.
        JSONArray items = data.getJSONArray("Items");
        for (int i = 0; items != null && i < items.size(); i++) {
            Map<String, String> item = new HashMap<String, String>();
            for (Map.Entry<String, Object> entry : items.getJSONObject(i).entrySet()) {
                // Every value is turned into text with String.valueOf, so the number 1 becomes "1"
                // and a JSON null becomes "null".
                item.put(entry.getKey(), String.valueOf(entry.getValue()));
            }
            atList.add(item);
        }
        info.setAtList(atList);
        return true;
    }

    /** TCP 查询应答（ArchiveList等）：{"TotalCount":n,"Archives":[档案...]} */
    public static List<MsgSummary> parseQueryMsgArchive(Context context, String json, int[] count, int hospitalID) {
        // This message has no ReturnMsg wrapper, so only a parse failure is detected; it returns
        // null and leaves count unchanged.
        JSONObject reply = parseReply(json);
        if (reply == null) {
            return null;
        }
        // count is an out-parameter and needs at least one slot; a missing TotalCount gives 0.
        count[0] = reply.getIntValue("TotalCount");
        JSONArray array = reply.getJSONArray("Archives");
        List<MsgSummary> list = new ArrayList<MsgSummary>();
        // A missing Archives array gives an empty list.
        for (int i = 0; array != null && i < array.size(); i++) {
            list.add(archive(array.getJSONObject(i), hospitalID));
        }
        return list;
    }

    /** TCP //app/member/archive：推送的一条档案 */
    public static MsgSummary parseJosnPushMessage(Context context, String json, int hospitalID) {
        // The pushed message is the archive object itself, not wrapped in ReturnMsg/ReturnData.
        JSONObject reply = parseReply(json);
        return reply == null ? null : archive(reply, hospitalID);
    }

    private static MsgSummary archive(JSONObject o, int hospitalID) {
        // A null ViewUrl is replaced with "", and ArchiveTime goes through pareDate, so an
        // unrecognised time becomes null; missing numeric fields become 0.
        String viewUrl = o.getString("ViewUrl");
        MsgSummary msg = new MsgSummary(o.getLongValue("ArchiveId"), o.getLongValue("PatientId"),
                o.getString("PatientFullName"), o.getString("Description"), o.getIntValue("ArchiveType"),
                pareDate(o.getString("ArchiveTime")), viewUrl == null ? "" : viewUrl, 0, hospitalID,
                o.getString("Data"), o.getString("DataSource"), o.getString("Title"), o.getString("LinkText"),
                o.getIntValue("OpenMode"), o.getIntValue("SubAType"), o.getIntValue("SourceType"),
                o.getIntValue("OrgId"), o.getIntValue("DoctorId"));
        msg.setAppParam(o.getString("AppParam"));
        return msg;
    }

    /** TCP //app/member/FriendCircleNotify：{"Content","Url","ViewUrl"} */
    public static MsgSummary parseJosnFriendMessage(String json) {
        JSONObject o = parseReply(json);
        if (o == null) {
            return null;
        }
        // Only Content and ViewUrl are copied; every other MsgSummary field keeps its default.
        MsgSummary msg = new MsgSummary();
        msg.setDescription(o.getString("Content"));
        msg.setViewUrl(o.getString("ViewUrl"));
        return msg;
    }

    // ---------------------------------------------------------------- 地址、日期、安装

    /** 医院站点地址与站内路径拼成完整地址 */
    public static String changeWebUri(String siteUrl, String path) {
        // Exactly one slash ends up between the two parts: site "s/" with path "/p" and site "s"
        // with path "p" both give "s/p". Only one trailing slash is stripped, and null arguments
        // throw.
        String site = siteUrl.endsWith("/") ? siteUrl.substring(0, siteUrl.length() - 1) : siteUrl;
        return path.startsWith("/") ? site + path : site + "/" + path;
    }

    /** 隐藏登录页的地址：页面登录网站后把推送服务信息交给LoginJsNotify */
    public static String redirect(Context context, UserInfo user, String siteUrl, String version) {
        // LoginKey and Version are percent-encoded with Uri.encode, so characters such as + or &
        // survive in the query string; the patient id is an int and needs no encoding. user must
        // be non-null.
        return changeWebUri(siteUrl, LOGIN_PAGE) + "?PatientID=" + user.getiUserID()
                + "&LoginKey=" + Uri.encode(user.getPassword()) + "&Version=" + Uri.encode(version);
    }

    /** 转为平台的时间格式 yyyy-MM-dd HH:mm:ss；无法识别时原样返回 */
    public static String restoreDate(String time) {
        Date date = Util.parseDate(time);
        return date == null ? time : Util.formatDate(date);
    }

    /** 平台的时间文本（yyyy-MM-dd HH:mm:ss）转为Date，无法识别时为null */
    public static Date pareDate(String time) {
        return Util.parseDate(time);
    }

    /** 打开系统安装界面安装下载的apk */
    public static void installApp(Context context, File apk) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The package-archive MIME type routes the intent to the system package installer.
        intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
        // Needed because context may not be an Activity, and a non-Activity context cannot start
        // an activity outside a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    // ---------------------------------------------------------------- 身份包中的XML

    /** 各元素的属性；文件不存在或无法解析时为null */
    private static List<Map<String, String>> readElements(String path, String name) {
        // Each start tag, or only the ones named name when name is non-null, becomes one map in
        // document order, so nesting is flattened away.
        List<Map<String, String>> elements = new ArrayList<Map<String, String>>();
        InputStream in = null;
        try {
            in = new FileInputStream(path);
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "UTF-8");
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && (name == null || name.equals(parser.getName()))) {
                    Map<String, String> element = new HashMap<String, String>();
                    // The tag name is stored under the empty key, which no XML attribute can use,
                    // so it never collides with an attribute.
                    element.put("", parser.getName());
                    for (int i = 0; i < parser.getAttributeCount(); i++) {
                        element.put(parser.getAttributeName(i), parser.getAttributeValue(i));
                    }
                    elements.add(element);
                }
            }
            return elements;
        } catch (Exception e) {
            Logcat.e(TAG, "读取配置文件失败：" + path, e);
            return null;
        } finally {
            try {
                // The stream is closed whether or not parsing succeeded; a failure to close is
                // only logged.
                if (in != null) {
                    in.close();
                }
            } catch (Exception e) {
                Logcat.e(TAG, "close", e);
            }
        }
    }

    /**
     * Null, empty or non-numeric text gives 0 instead of an exception, so a missing attribute
     * reads as 0.
     */
    private static int toInt(String value) {
        try {
            return Integer.parseInt(value);
        } catch (Exception e) {
            return 0;
        }
    }

    /** doctoradvise.xml：每个Function元素一项，其中的MsgType元素为它的消息类型 */
    public static List<FunctionItem> getDoctorAdviseGridXmlParse(Context context, String path) {
        // All elements are read, not just Function, so that MsgType entries can be matched to the
        // Function before them.
        List<Map<String, String>> elements = readElements(path, null);
        if (elements == null) {
            return null;
        }
        List<FunctionItem> list = new ArrayList<FunctionItem>();
        FunctionItem item = null;
        for (Map<String, String> element : elements) {
            // Matching goes by order, not nesting: each MsgType joins the most recently seen
            // Function, and MsgType elements before the first Function are dropped.
            if ("Function".equals(element.get(""))) {
                item = new FunctionItem();
                item.setId(toInt(element.get("id")));
                item.setName(element.get("name"));
                item.setType(toInt(element.get("type")));
                item.setOpenMode(toInt(element.get("openmode")));
                item.setIcon(element.get("icon"));
                // Each Function starts with an empty list, so getMsgTypes is never null for items
                // built here.
                item.setMsgTypes(new ArrayList<FunctionMsgTypes>());
                list.add(item);
            } else if ("MsgType".equals(element.get("")) && item != null) {
                item.getMsgTypes().add(new FunctionMsgTypes(element.get("types"), element.get("subtypes")));
            }
        }
        return list;
    }

    /** MessageTypeList.xml：消息类型（ArchiveType）到标题、图标 */
    public static HashMap<Integer, MessageTitle> getMessageXmlParse(Context context, String path) {
        List<Map<String, String>> elements = readElements(path, "MessageType");
        if (elements == null) {
            return null;
        }
        HashMap<Integer, MessageTitle> map = new HashMap<Integer, MessageTitle>();
        for (Map<String, String> element : elements) {
            MessageTitle title = new MessageTitle();
            title.setTitle(element.get("title"));
            title.setIconame(element.get("iconame"));
            // Keyed by the numeric type attribute: a missing or non-numeric type maps to 0, and a
            // repeated type keeps the later element.
            map.put(toInt(element.get("type")), title);
        }
        return map;
    }

    /** HealthFunList.xml：健康功能列表 */
    public static List<HealthSummary> getHealthXmlParse(Context context, String path) {
        List<Map<String, String>> elements = readElements(path, "Function");
        if (elements == null) {
            return null;
        }
        List<HealthSummary> list = new ArrayList<HealthSummary>();
        for (Map<String, String> element : elements) {
            // Attributes missing from an element come through as null.
            list.add(new HealthSummary(element.get("title"), element.get("url"), element.get("etitle"),
                    element.get("iconame")));
        }
        return list;
    }

    /** JyFunList.xml：就医功能列表，url以"//app"开头的是插件应用 */
    public static List<SeekDoctorSummary> getSeekDoctorXmlParse(Context context, String path) {
        List<Map<String, String>> elements = readElements(path, "Function");
        if (elements == null) {
            return null;
        }
        List<SeekDoctorSummary> list = new ArrayList<SeekDoctorSummary>();
        for (Map<String, String> element : elements) {
            SeekDoctorSummary summary = new SeekDoctorSummary();
            // Only title, url and iconame are read, and the url is kept exactly as written,
            // including "//app" entries.
            summary.setSeekDoctorSummaryTitle(element.get("title"));
            summary.setSeekDoctorUrl(element.get("url"));
            summary.setIconame(element.get("iconame"));
            list.add(summary);
        }
        return list;
    }
}
