/*
 * Reads and writes hospital rows in tb_hospital, opening a fresh database helper per call and
 * closing it in finally. Both public getters pass a SQL string and its bind arguments to one
 * private reader, which maps every row to a HospitalInfo by column name. Callers refresh the list
 * in two steps: deleteHispitalInfo, then saveHospitalInfo for each hospital, since the table has
 * no key and inserts never replace.
 */
package com.calvidor.mhub.nethospital2.lib.Manager;

import android.content.Context;
import android.database.Cursor;

import com.calvidor.mhub.nethospital2.lib.bean.HospitalInfo;
import com.calvidor.mhub.nethospital2.lib.db.NetHospitalDBHelper;
import com.calvidor.mhub.nethospital2.lib.db.SQLiteHelper;
import com.calvidor.mhub.nethospital2.lib.log.LogConsts;
import com.calvidor.mhub.nethospital2.lib.log.Logcat;

import java.util.ArrayList;
import java.util.List;

/**
 * 医院信息管理（tb_hospital表），启动时用平台返回的医院列表整体替换
 */
public class HospitalInfoManager {

    private static final String TAG = LogConsts.TAG_PREFIX + "HospitalInfoManager";
    private Context mContext;

    public HospitalInfoManager(Context context) {
        mContext = context;
    }

    /**
     * 获取所有医院，按ShowOrder排序
     */
    public List<HospitalInfo> getHospiatlInfo() {
        // Rows with equal ShowOrder fall back to rowid, that is insertion order, so ties keep the
        // order in which saveHospitalInfo was called.
        return getHospiatlInfo("select * from tb_hospital order by ShowOrder, rowid", null);
    }

    /**
     * 获取指定医院，没有时返回空列表
     */
    public List<HospitalInfo> getHospiatlInfo(int HospitalID) {
        // The table has no key, so if one ID was saved twice this list holds both rows; the ID is
        // bound as text but the column's integer affinity still makes it match.
        return getHospiatlInfo("select * from tb_hospital where HospitalID = ?", new String[]{String.valueOf(HospitalID)});
    }

    private List<HospitalInfo> getHospiatlInfo(String sql, String[] args) {
        List<HospitalInfo> records = new ArrayList<HospitalInfo>();
        SQLiteHelper dbHelper = NetHospitalDBHelper.getNetHospitalDBHelper(mContext);
        Cursor cur = null;
        try {
            // args may be null when the SQL has no placeholders.
            cur = dbHelper.getReadableDatabase().rawQuery(sql, args);
            while (cur.moveToNext()) {
                // Columns are looked up by name on every row; a missing column makes
                // getColumnIndex return -1, the read throws, and the catch below logs it.
                records.add(new HospitalInfo(cur.getInt(cur.getColumnIndex("HospitalID")),
                        cur.getString(cur.getColumnIndex("HospitalName")),
                        cur.getString(cur.getColumnIndex("EHospitalName")),
                        cur.getString(cur.getColumnIndex("MobileSiteUrl")),
                        cur.getString(cur.getColumnIndex("HealthFunUrl")),
                        cur.getString(cur.getColumnIndex("JyFunUrl")),
                        cur.getString(cur.getColumnIndex("MessageTypeUrl")),
                        cur.getString(cur.getColumnIndex("DoctorUrl")),
                        cur.getString(cur.getColumnIndex("ProjectCode")),
                        cur.getString(cur.getColumnIndex("ServiceTip")),
                        cur.getInt(cur.getColumnIndex("ConfigItem")),
                        cur.getInt(cur.getColumnIndex("OrgId")),
                        cur.getInt(cur.getColumnIndex("ShowOrder")),
                        cur.getString(cur.getColumnIndex("Advertisement"))));
            }
        } catch (Exception e) {
            // Errors are only logged: the caller gets whatever rows were read before the failure,
            // possibly an empty list, never null.
            Logcat.e(TAG, "Failed to getHospiatlInfo! sql = " + sql, e);
        } finally {
            if (cur != null) {
                cur.close();
            }
            dbHelper.close();
        }
        return records;
    }

    /**
     * 保存一个医院
     */
    public boolean saveHospitalInfo(HospitalInfo info) {
        SQLiteHelper dbHelper = NetHospitalDBHelper.getNetHospitalDBHelper(mContext);
        boolean ret = true;
        try {
            // Values bind by position, so the getter order must match the column list; nothing
            // checks for an existing HospitalID.
            dbHelper.getWritableDatabase().execSQL("insert into tb_hospital(HospitalID, HospitalName, EHospitalName,"
                            + " MobileSiteUrl, HealthFunUrl, JyFunUrl, MessageTypeUrl, DoctorUrl, ProjectCode, ServiceTip,"
                            + " ConfigItem, OrgId, ShowOrder, Advertisement) values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                    new Object[]{info.getHospitalID(), info.getHospitalName(), info.getEHospitalName(),
                            info.getMobileSiteUrl(), info.getHealthFunUrl(), info.getJyFunUrl(),
                            info.getMessageTypeUrl(), info.getDoctorUrl(), info.getProjectCode(),
                            info.getServiceTip(), info.getConfigItem(), info.getOrgId(), info.getShowOrder(),
                            info.getAdvertisement()});
        } catch (Exception e) {
            ret = false;
            Logcat.e(TAG, "Failed to saveHospitalInfo!", e);
        } finally {
            dbHelper.close();
        }
        return ret;
    }

    /**
     * 删除所有医院
     */
    public void deleteHispitalInfo() {
        SQLiteHelper dbHelper = NetHospitalDBHelper.getNetHospitalDBHelper(mContext);
        try {
            // No catch here: a database error reaches the caller, after the helper is closed.
            dbHelper.getWritableDatabase().execSQL("delete from tb_hospital");
        } finally {
            dbHelper.close();
        }
    }
}
