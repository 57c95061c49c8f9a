/*
 * Checks the message-centre list against the hospital's doctoradvise.xml. A hospital and a user
 * are set in ToolHelp, the site's identity zip is downloaded and unpacked through DownZipFile, and
 * one unread summary is saved. The list must then show every function name in file order, with an
 * unread badge only on the second row. Clicking that row must start MessageActivity with the
 * function and its message types in a bundle. Expected names are read from the same file on disk,
 * so adding or changing functions there needs no edit to the test.
 */
package com.calvidor.mhub.nethospital2.doctoradvised;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.calvidor.mhub.nethospital2.R;
import com.calvidor.mhub.nethospital2.lib.Manager.MsgSummaryManager;
import com.calvidor.mhub.nethospital2.lib.bean.FunctionItem;
import com.calvidor.mhub.nethospital2.lib.bean.HospitalInfo;
import com.calvidor.mhub.nethospital2.lib.bean.MsgSummary;
import com.calvidor.mhub.nethospital2.lib.bean.UserInfo;
import com.calvidor.mhub.nethospital2.lib.utils.NethospitalConsts;
import com.calvidor.mhub.nethospital2.lib.utils.ToolHelp;
import com.calvidor.mhub.nethospital2.lib.utils.Util;
import com.calvidor.mhub.nethospital2.message.MessageActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import hospitalcloud.Cloud;
import hospitalcloud.PlatformServer;

/** The message centre (tab 0 of the main screen) over a hospital's unpacked settings. */
@RunWith(RobolectricTestRunner.class)
public class DoctorAdviseActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private PlatformServer server;

    @Before
    public void setUp() throws Exception {
        server = Cloud.start();
        // Points the app's shared web-address global at this test's server.
        NethospitalConsts.WEB_ADDRESS = server.base();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The names of the functions in the site's doctoradvise.xml, in order. */
    private static List<String> functionNames(String site) throws Exception {
        // Reads the site's doctoradvise.xml straight from Cloud.DATA as UTF-8.
        String xml = new String(Files.readAllBytes(new File(Cloud.DATA, "sites/" + site + "/AppSettings/doctoradvise.xml").toPath()),
                StandardCharsets.UTF_8);
        List<String> names = new ArrayList<String>();
        // Captures the name attribute of each Function element in document order. For example,
        // <Function id="2" name="X"> yields X. The \b anchors keep out tags such as FunctionItem
        // and attributes such as fullname.
        Matcher m = Pattern.compile("<Function\\b[^>]*\\bname=\"([^\"]*)\"").matcher(xml);
        while (m.find()) {
            names.add(m.group(1));
        }
        return names;
    }

    /** Logs a member of the hospital in and unpacks its identity zip, as the main screen does. */
    private void unpackSettings(String site) throws Exception {
        ToolHelp toolHelp = ToolHelp.getInstance(context);
        // The hospital's site address is server.base() + "/" + site, and 1001 is its id. The same
        // 1001 appears in the user info below. The other constructor arguments stand as written.
        toolHelp.setHospitalInfo(new HospitalInfo(1001, "第一医院", "", server.base() + "/" + site, "", "", "", "", "P1001",
                "0571-8888", 0, 1, 1, ""));
        toolHelp.setUserInfo(new UserInfo("13800000000", 1, 1, 5, 7, "zhangsan", "", "张三", 1, null, "", "", "", "", "", "",
                1001, "", "", "", ""));
        // A one-element array lets the anonymous handler record msg.what. It stays 0 until a
        // message arrives.
        final int[] received = {0};
        toolHelp.DownZipFile(context, 10, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                received[0] = msg.what;
            }
        });
        // Polls up to 200 times at 50 ms, about 10 seconds, and idles the main looper on each pass
        // so the handler's message is delivered. The loop stops as soon as a non-zero what
        // arrives.
        for (int i = 0; i < 200 && received[0] == 0; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The handler must answer with what 10, the same number passed to DownZipFile. A timeout
        // leaves 0 and fails here.
        assertEquals(10, received[0]);
    }

    @Test
    public void eachFunctionIsListedWithItsUnreadCountAndOpensItsMessages() throws Exception {
        unpackSettings("h1");
        // 第二个功能（我的问诊，类型2）有一条未读消息
        new MsgSummaryManager(context).saveMsgSummary(new MsgSummary(1, 7, "张三", "请按时复诊", 2,
                Util.parseDate("2024-03-01 08:00:00"), "/view", 0, 1001, "m1", "", "问诊", "", 0, 0, 0, 0, 0));

        // The activity is built only after the settings and the unread summary are in place,
        // because setup() runs it through create, start and resume.
        DoctorAdviseActivity activity = Robolectric.buildActivity(DoctorAdviseActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.doctoradvise_listview);
        List<String> names = functionNames("h1");
        assertEquals(names.size(), list.getAdapter().getCount());
        for (int i = 0; i < names.size(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(names.get(i), ((TextView) row.findViewById(R.id.doctoradvise_listview_item_tv_title)).getText().toString());
            TextView unread = (TextView) row.findViewById(R.id.doctoradvise_lisview_item_notread);
            // Rows without unread messages keep their badge INVISIBLE rather than GONE.
            assertEquals(i == 1 ? View.VISIBLE : View.INVISIBLE, unread.getVisibility());
        }
        View second = list.getAdapter().getView(1, null, list);
        // The second row shows the count "1" and the summary's text as its content.
        assertEquals("1", ((TextView) second.findViewById(R.id.doctoradvise_lisview_item_notread)).getText().toString());
        assertEquals("请按时复诊", ((TextView) second.findViewById(R.id.doctoradvise_listview_item_tv_content)).getText().toString());
        // The static total matches the single unread summary saved above.
        assertEquals(1, DoctorAdviseActivity.unReadMsgTotalCount);

        shadowOf(list).performItemClick(1);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MessageActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(names.get(1), started.getStringExtra("msgname"));
        // The bundle carries the clicked FunctionItem and, under msgtypes, a list as long as that
        // item's message types.
        FunctionItem item = (FunctionItem) started.getBundleExtra("msgtypes").getSerializable("functionItem");
        assertEquals(names.get(1), item.getName());
        assertEquals(item.getMsgTypes().size(), ((List<?>) started.getBundleExtra("msgtypes").getSerializable("msgtypes")).size());
    }
}
