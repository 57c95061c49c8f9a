/*
 * Checks NethospitalUtil's request builders and reply parsers against the hospitalcloud platform
 * helpers, and its XML readers against site settings files copied from Cloud.DATA. Requests built
 * by the util are decoded with Codec.request, so the field names must match what the platform
 * reads. Replies built by Replies or Codec.text go through the parsers to check error codes,
 * member fields and the login redirect. The successful server-info parse writes state that
 * ToolHelp and ServiceInfoManager then read back, so those assertions depend on the parse running
 * first. Robolectric supplies a real application Context for storage and preferences.
 */
package com.calvidor.mhub.nethospital2.lib.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.alibaba.fastjson.JSONObject;
import com.calvidor.mhub.nethospital2.lib.Manager.ServiceInfoManager;
import com.calvidor.mhub.nethospital2.lib.bean.FunctionItem;
import com.calvidor.mhub.nethospital2.lib.bean.MessageTitle;
import com.calvidor.mhub.nethospital2.lib.bean.UserInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;

import hospitalcloud.Cloud;
import hospitalcloud.Codec;
import hospitalcloud.PlatformServer;
import hospitalcloud.Replies;

@RunWith(RobolectricTestRunner.class)
public class NethospitalUtilTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Wraps raw request bytes in a platform Call so Codec.request can decode them as the server
     * would; only the data field is set.
     */
    private static PlatformServer.Call call(byte[] data) {
        PlatformServer.Call call = new PlatformServer.Call();
        call.data = data;
        return call;
    }

    /** J1: the 1502 login, the login page it leads to, and the push-server info that page hands back. */
    @Test
    public void j1LoginAndTheLoginPageAgreeWithThePlatform() throws Exception {
        // Account, Password and MemberName are the keys the platform decodes, so renaming one in
        // JsonBindRuestData breaks the exchange.
        JSONObject request = Codec.request(call(NethospitalUtil.JsonBindRuestData("zhangsan", "pw123456", "张三")));
        assertEquals("zhangsan", request.getString("Account"));
        assertEquals("pw123456", request.getString("Password"));
        assertEquals("张三", request.getString("MemberName"));

        JSONObject member = new JSONObject();
        member.put("PatientID", 12);
        member.put("Account", "zhangsan");
        member.put("LoginKey", "k 1");
        member.put("PatientName", "张三");
        member.put("Birthday", "1980-02-03");
        // A non-zero reply code such as 9 comes back from parseNetMessageSuccess unchanged, and
        // parseJosnUserInfo still reads the member from that reply, so a non-zero code does not by
        // itself mean there is no user.
        byte[] reply = Replies.reply(9, "请验证手机号", member);
        assertEquals(9, NethospitalUtil.parseNetMessageSuccess(reply));
        UserInfo user = NethospitalUtil.parseJosnUserInfo(reply);
        assertEquals(12, user.getiUserID());
        assertEquals("zhangsan", user.getStrMemberAccount());
        assertEquals("张三", user.getMemberName());
        // A birthday sent without a time is parsed as midnight, so formatting it appends 00:00:00.
        assertEquals("1980-02-03 00:00:00", Util.formatDate(user.getBirthday()));
        // redirect joins the site base with Account/AppLogin and the PatientID, LoginKey and
        // Version parameters, percent-encoding values: the LoginKey "k 1" becomes k%201.
        assertEquals("http://127.0.0.1:1/h1/Account/AppLogin?PatientID=12&LoginKey=k%201&Version=1.0.2",
                NethospitalUtil.redirect(context, user, "http://127.0.0.1:1/h1/", "1.0.2"));

        // An error reply yields its own code, 3, and no user at all: null, not an empty UserInfo.
        byte[] refused = Replies.error(3, "密码错误");
        assertEquals(3, NethospitalUtil.parseNetMessageSuccess(refused));
        assertNull(NethospitalUtil.parseJosnUserInfo(refused));
        // A body that is not platform JSON, here an HTML fragment, maps to ERROR_PARSE instead of
        // throwing.
        assertEquals(NethospitalUtil.ERROR_PARSE, NethospitalUtil.parseNetMessageSuccess("<html/>".getBytes()));

        JSONObject push = new JSONObject();
        push.put("Token", "4711");
        push.put("ServerName", "push");
        push.put("IpAddress", "127.0.0.1");
        push.put("Port", 9100);
        // A refused reply returns its error code 4; the success reply after it returns 0.
        assertEquals(4, NethospitalUtil.parseJosnServerInfo(Codec.text(4, "未登录", null), 7, context));
        assertEquals(0, NethospitalUtil.parseJosnServerInfo(Codec.text(0, "success", push), 7, context));
        // The successful parse persists its result: the token is read back through the ToolHelp
        // singleton and the port through ServiceInfoManager under the id 7 that was passed to the
        // parse.
        assertEquals("4711", ToolHelp.getInstance(context).getServerInfo().getToken());
        assertEquals(9100, new ServiceInfoManager(context).getServiceInfo(7).getPort());
    }

    /** J2: NewFindPassWordActivity's 1510, built and read as that screen does. */
    @Test
    public void j2FindPasswordAgreesWithThePlatform() {
        JSONObject json = new JSONObject();
        json.put("FindType", 3);
        json.put("Mobile", "13800000001");
        json.put("FullName", "李四");
        json.put("OrgId", 5);
        // getRequestBytesForJava wraps arbitrary JSON bytes in the same envelope, and value types
        // survive: FindType and OrgId come back as ints.
        JSONObject request = Codec.request(call(NethospitalUtil.getRequestBytesForJava(json.toString().getBytes())));
        assertEquals(3, request.getIntValue("FindType"));
        assertEquals("李四", request.getString("FullName"));
        assertEquals(5, request.getIntValue("OrgId"));

        JSONObject found = new JSONObject();
        found.put("Account", "lisi");
        found.put("ProcessKey", "pk-9");
        // getJavaBytes unwraps a platform reply into JSON text holding ReturnMsg with ErrorCode
        // and ErrorMsg, plus ReturnData; the success message is compared ignoring case.
        JSONObject reply = JSONObject.parseObject(new String(NethospitalUtil.getJavaBytes(Replies.ok(found))));
        assertEquals(0, reply.getJSONObject("ReturnMsg").getIntValue("ErrorCode"));
        assertTrue(reply.getJSONObject("ReturnMsg").getString("ErrorMsg").equalsIgnoreCase("success"));
        assertEquals("pk-9", reply.getJSONObject("ReturnData").getString("ProcessKey"));

        reply = JSONObject.parseObject(new String(NethospitalUtil.getJavaBytes(Replies.error(2, "姓名与手机号不符"))));
        assertEquals(2, reply.getJSONObject("ReturnMsg").getIntValue("ErrorCode"));
        // A plain-text body that is not a platform reply gives null, so callers must check before
        // parsing it.
        assertNull(NethospitalUtil.getJavaBytes("Service Unavailable".getBytes()));
    }

    /** The sample hospital's message settings, unpacked where the identity zip goes. */
    @Test
    public void messageSettingsAreReadIntoTheMessageScreensBeans() throws Exception {
        // The files go under getFilesPath/AppSettings, the folder that getParseXmlPath resolves
        // for the same folder name and file name.
        File settings = new File(NethospitalUtil.getFilesPath(context), "AppSettings");
        settings.mkdirs();
        for (String name : new String[]{"doctoradvise.xml", "MessageTypeList.xml"}) {
            Files.copy(new File(Cloud.DATA, "sites/h1/AppSettings/" + name).toPath(), new File(settings, name).toPath());
        }

        // List positions follow the file's order: index 0 is id 20 with type 0, and index 3 is id
        // 110 with open mode 2 and four message types.
        List<FunctionItem> functions = NethospitalUtil.getDoctorAdviseGridXmlParse(context,
                NethospitalUtil.getParseXmlPath(context, "AppSettings", "doctoradvise.xml"));
        FunctionItem service = functions.get(0);
        assertEquals(20, service.getId());
        assertEquals(0, service.getType());
        assertEquals("我的服务", service.getName());
        assertEquals("1", service.getMsgTypes().get(0).getTypes());
        FunctionItem physical = functions.get(3);
        assertEquals(110, physical.getId());
        assertEquals(2, physical.getOpenMode());
        assertEquals(4, physical.getMsgTypes().size());
        // SubTypes keeps the raw comma-separated text "1,2" rather than a parsed list.
        assertEquals("1,2", functions.get(4).getMsgTypes().get(0).getSubTypes());

        // The titles map is keyed by message type number, for example 8 and 1.
        HashMap<Integer, MessageTitle> titles = NethospitalUtil.getMessageXmlParse(context,
                NethospitalUtil.getParseXmlPath(context, "AppSettings", "MessageTypeList.xml"));
        assertEquals("血压", titles.get(8).getTitle());
        assertEquals("doc_grid_fuwu.png", titles.get(1).getIconame());

        // A settings file that does not exist gives null, not an empty map.
        assertNull(NethospitalUtil.getMessageXmlParse(context,
                NethospitalUtil.getParseXmlPath(context, "AppSettings", "none.xml")));
    }
}
