package com.calvidor.mhub.nethospital2.space;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;

import com.alibaba.fastjson.JSONObject;
import com.calvidor.mhub.nethospital2.Member;
import com.calvidor.mhub.nethospital2.lib.Manager.UserInfoManager;
import com.calvidor.mhub.nethospital2.lib.bean.UserInfo;
import com.calvidor.mhub.nethospital2.lib.utils.NethospitalUtil;
import com.calvidor.mhub.nethospital2.lib.utils.ToolHelp;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import hospitalcloud.Cloud;
import hospitalcloud.Hospitals;
import hospitalcloud.Members;
import hospitalcloud.PlatformServer;
import hospitalcloud.Replies;

/** The replacement started; a member logged in with the profile that the login keeps (ToolHelp and tb_user). */
public final class LoggedIn {
    public static final int HOSPITAL = 1001;
    public static final int MEMBER = 10001;

    public final Context ctx = RuntimeEnvironment.getApplication();
    public final PlatformServer server;

    public LoggedIn() throws Exception {
        server = Cloud.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // a phone with its SD card
    }

    /** Logs the member in, with its profile as the platform holds it now. */
    public LoggedIn logIn() {
        Member.logIn(server, MEMBER);
        // the member as the login reads it from 1502 and keeps it
        UserInfo user = NethospitalUtil.parseJosnUserInfo(Replies.ok(member()));
        user.setiBind(1);
        user.setiAutoLoad(1);
        user.setiHospitalID(HOSPITAL);
        user.setStrXYSAccount(member().getString("Mobile"));
        ToolHelp.getInstance(ctx).setUserInfo(user);
        new UserInfoManager(ctx).saveUserInfo(user);
        return this;
    }
    /** The member as the platform holds it. */
    public JSONObject member() {
        return Members.of(server).byId(MEMBER);
    }

    public String site() {
        return Hospitals.of(server).byId(HOSPITAL).getString("MobileSiteUrl");
    }

    /** The member as the app stores it. */
    public UserInfo stored() {
        return new UserInfoManager(ctx).getUserInfoByBindUser().get(0);
    }

    /** A picture of one colour, as a camera or the crop leaves it. */
    public static File picture(String name, int color, int size) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        out.close();
        return file;
    }

    /** Whether a picture shows mostly that colour (JPEG shifts it a little). */
    public static boolean shows(Bitmap bitmap, int color) {
        int pixel = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        return Math.abs(Color.red(pixel) - Color.red(color)) < 16 && Math.abs(Color.green(pixel) - Color.green(color)) < 16
                && Math.abs(Color.blue(pixel) - Color.blue(color)) < 16;
    }
}
