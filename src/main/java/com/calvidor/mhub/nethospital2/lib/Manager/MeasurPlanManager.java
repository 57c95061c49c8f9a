/*
 * Stores per-member measurement plans in tb_measureplan, grouped by the pair of HospitalID and
 * UserID. getMeasurePlan reads every row for one pair, and saveMeasurePlan swaps the whole set for
 * that pair inside one transaction. Each call opens its own database helper and closes it when
 * done.
 */
package com.calvidor.mhub.nethospital2.lib.Manager;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calvidor.mhub.nethospital2.lib.bean.MeasurePlan;
import com.calvidor.mhub.nethospital2.lib.db.NetHospitalDBHelper;
import com.calvidor.mhub.nethospital2.lib.db.SQLiteHelper;
import com.calvidor.mhub.nethospital2.lib.log.LogConsts;
import com.calvidor.mhub.nethospital2.lib.log.Logcat;

import java.util.ArrayList;
import java.util.List;

/**
 * 体征测量方案管理（tb_measureplan表）
 */
public class MeasurPlanManager {

    private static final String TAG = LogConsts.TAG_PREFIX + "MeasurPlanManager";
    private Context mContext;

    public MeasurPlanManager(Context context) {
        mContext = context;
    }

    /**
     * 获取会员在该医院的测量方案
     */
    public List<MeasurePlan> getMeasurePlan(int HospitalID, int UserID) {
        List<MeasurePlan> plans = new ArrayList<MeasurePlan>();
        SQLiteHelper dbHelper = NetHospitalDBHelper.getNetHospitalDBHelper(mContext);
        Cursor cur = null;
        try {
            // Both IDs are bound as text; the INTEGER affinity of these columns converts them for
            // the comparison, so they still match the stored integers.
            cur = dbHelper.getReadableDatabase().rawQuery("select * from tb_measureplan where HospitalID = ? and UserID = ?",
                    new String[]{String.valueOf(HospitalID), String.valueOf(UserID)});
            while (cur.moveToNext()) {
                plans.add(new MeasurePlan(cur.getInt(cur.getColumnIndex("HospitalID")),
                        cur.getInt(cur.getColumnIndex("UserID")),
                        cur.getInt(cur.getColumnIndex("MSID")),
                        cur.getInt(cur.getColumnIndex("MSMeasureID")),
                        cur.getInt(cur.getColumnIndex("ArchiveType")),
                        cur.getInt(cur.getColumnIndex("FreqValue")),
                        cur.getInt(cur.getColumnIndex("FreqTypeID")),
                        cur.getString(cur.getColumnIndex("MeasureStartDate")),
                        cur.getString(cur.getColumnIndex("MeasureEndDate"))));
            }
        } catch (Exception e) {
            // Failures are logged and the rows read so far are returned, so callers can't tell an
            // error from having no plan.
            Logcat.e(TAG, "Failed to getMeasurePlan!", e);
        } finally {
            if (cur != null) {
                cur.close();
            }
            dbHelper.close();
        }
        return plans;
    }

    /**
     * 用新方案替换会员在该医院的全部测量方案
     */
    public boolean saveMeasurePlan(int HospitalID, int UserID, List<MeasurePlan> plans) {
        SQLiteHelper dbHelper = NetHospitalDBHelper.getNetHospitalDBHelper(mContext);
        boolean ret = true;
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.beginTransaction();
            try {
                // Clears the old plans first; because this runs inside the transaction, a failing
                // insert later rolls the delete back too and the old plans stay.
                db.execSQL("delete from tb_measureplan where HospitalID = ? and UserID = ?", new Object[]{HospitalID, UserID});
                // An empty list leaves the pair with no plans; a null list throws here, is caught
                // below, and returns false with nothing changed.
                for (MeasurePlan plan : plans) {
                    // HospitalID and UserID come from the parameters, not from each plan, so every
                    // row lands under the pair that was just cleared.
                    db.execSQL("insert into tb_measureplan(HospitalID, UserID, MSID, MSMeasureID, ArchiveType, FreqValue,"
                                    + " FreqTypeID, MeasureStartDate, MeasureEndDate) values(?, ?, ?, ?, ?, ?, ?, ?, ?)",
                            new Object[]{HospitalID, UserID, plan.getMSID(), plan.getMSMeasureID(),
                                    plan.getArchiveType(), plan.getFreqValue(), plan.getFreqTypeID(),
                                    plan.getMeasureStartDate(), plan.getMeasureEndDate()});
                }
                // Without this mark endTransaction rolls everything back; it is reached only after
                // every insert succeeded.
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } catch (Exception e) {
            ret = false;
            Logcat.e(TAG, "Failed to saveMeasurePlan!", e);
        } finally {
            dbHelper.close();
        }
        return ret;
    }
}
