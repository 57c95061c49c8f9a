/*
 * Leaves the app in the state a member's login would, without driving the login screens: it reads
 * the member's record from the server, finds the member's hospital by running the server's
 * hospital list through the app's own parser, and then writes that hospital and user into
 * ToolHelp, the saved URLs, the login record and the UserLoadInfo_Pre preferences. It sets
 * WEB_ADDRESS itself, so it only needs a started server.
 */
package com.calvidor.mhub.nethospital2;

import android.app.Application;
import android.content.Context;

import com.alibaba.fastjson.JSONObject;
import com.calvidor.mhub.nethospital2.lib.Manager.UserLoadRecordManager;
import com.calvidor.mhub.nethospital2.lib.bean.HospitalInfo;
import com.calvidor.mhub.nethospital2.lib.bean.UserInfo;
import com.calvidor.mhub.nethospital2.lib.bean.UserLoadInfo;
import com.calvidor.mhub.nethospital2.lib.utils.NethospitalConsts;
import com.calvidor.mhub.nethospital2.lib.utils.NethospitalUtil;
import com.calvidor.mhub.nethospital2.lib.utils.ToolHelp;

import org.robolectric.RuntimeEnvironment;

import java.util.Date;

import hospitalcloud.Hospitals;
import hospitalcloud.Members;
import hospitalcloud.PlatformServer;
import hospitalcloud.Replies;

/** A member of the replacement's hospital, logged in: what the start and a login leave behind. */
public final class Member {
    /**
     * Static helpers only; the class is never instantiated.
     */
    private Member() {
    }

    public static void logIn(PlatformServer server, int patientID) {
        Application ctx = RuntimeEnvironment.getApplication();
        NethospitalConsts.WEB_ADDRESS = server.base();
        JSONObject m = Members.of(server).byId(patientID);
        HospitalInfo hospital = null;
        // the hospital as the app reads it from 21003
        for (HospitalInfo h : NethospitalUtil.parseJosnHospital(Replies.ok(Hospitals.of(server).all()))) {
            if (h.getHospitalID() == m.getIntValue("HospitalID")) {
                hospital = h;
            }
        }
        // Bind value 1, the value the load test uses for an account that goes straight to the main
        // screen.
        UserInfo user = new UserInfo(m.getString("Mobile"), 1, 1, 0, patientID, m.getString("Account"), "key",
                m.getString("PatientName"), m.getIntValue("PatientSex"), null, "", m.getString("Mobile"), "", "", "",
                "", hospital.getHospitalID(), "", "", "", "");
        ToolHelp.getInstance(ctx).setHospitalInfo(hospital);
        ToolHelp.getInstance(ctx).setUserInfo(user);
        // the splash's 20007 (the upgrade service) and the login's saved account
        NethospitalUtil.saveUrl(ctx, 102, server.base() + "/Upgrade/query");
        NethospitalUtil.saveUrl(ctx, 103, hospital.getProjectCode());
        new UserLoadRecordManager(ctx).saveUserLoadRecord(new UserLoadInfo(m.getString("Account"),
                m.getString("Password"), 1, hospital.getHospitalID(), new Date(), m.getString("PatientName")));
        // commit() writes synchronously, so the account and hospital are stored before anything
        // that follows reads them.
        ctx.getSharedPreferences("UserLoadInfo_Pre", Context.MODE_PRIVATE).edit()
                .putString("account", m.getString("Account")).putInt("HospitalID", hospital.getHospitalID()).commit();
    }
}
