package com.calvidor.mhub.nethospital2.message;

import static com.calvidor.mhub.nethospital2.NetHospitalMainActivityTest.MEMBER;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.calvidor.mhub.nethospital2.AppRun;
import com.calvidor.mhub.nethospital2.NetHospitalMainActivity;
import com.calvidor.mhub.nethospital2.NetHospitalMainActivityTest;
import com.calvidor.mhub.nethospital2.R;
import com.calvidor.mhub.nethospital2.TabShadows;
import com.calvidor.mhub.nethospital2.lib.utils.NethospitalConsts;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import hospitalcloud.Cloud;
import hospitalcloud.Messages;
import hospitalcloud.PlatformServer;

/** A function's message list, opened from the message tab after login. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TabShadows.FirstTabStarted.class, TabShadows.NoSdkSandbox.class})
public class MessageActivityTest {
    private PlatformServer server;
    private ServiceController<MessageService> service;

    @Before
    public void setUp() throws Exception {
        server = Cloud.start();
        NethospitalConsts.WEB_ADDRESS = server.base();
    }

    @After
    public void tearDown() {
        if (service != null) {
            service.destroy();
        }
        server.stop();
    }

    @Test
    public void markingReadClearsTheCountOnThePlatformAndLocally() throws Exception {
        NetHospitalMainActivity main = NetHospitalMainActivityTest.loggedInMain();
        service = NetHospitalMainActivityTest.startedService();
        Messages messages = Messages.of(server);
        AppRun.until(() -> NetHospitalMainActivityTest.storedUnread() == 4);
        JSONObject archive = new JSONObject();
        archive.put("ArchiveId", 1006);
        archive.put("PatientId", MEMBER);
        archive.put("Title", "血糖");
        archive.put("Description", "空腹血糖5.6mmol/L，正常");
        archive.put("ArchiveType", 16);
        archive.put("ArchiveTime", "2024-03-06 07:30:00");
        archive.put("ViewUrl", "/Medical/Sign/Detail?ArchiveId=1006");
        messages.push(archive);
        AppRun.until(() -> NetHospitalMainActivityTest.storedUnread() == 5);

        // 体征测量: the pushed blood sugar and the blood pressure of the history, each with its result
        ListView functions = main.getLocalActivityManager().getActivity("doctoradvise").findViewById(R.id.doctoradvise_listview);
        shadowOf(functions).performItemClick(3);
        MessageActivity list = AppRun.startNext(MessageActivity.class);
        ListView rows = list.findViewById(R.id.list_message);
        assertEquals(2, rows.getAdapter().getCount());
        assertEquals("偏高", ((TextView) rows.getAdapter().getView(1, null, rows).findViewById(R.id.message_item_result)).getText().toString());

        rows.getOnItemLongClickListener().onItemLongClick(rows, null, 0, 0);
        list.findViewById(R.id.btn_message_all_check).performClick();
        list.findViewById(R.id.btn_message_remark).performClick();
        AppRun.until(() -> messages.unread(MEMBER) == 3);
        assertEquals(3, NetHospitalMainActivityTest.storedUnread());
        for (int i = 0; i < 2; i++) {
            assertEquals(View.INVISIBLE, rows.getAdapter().getView(i, null, rows).findViewById(R.id.message_item_notreadimg).getVisibility());
        }
        assertEquals(View.VISIBLE, list.findViewById(R.id.et_search).getVisibility()); // edit mode ended
    }
}
