/*
 * Stores and reads one push-service record per hospital in the mb_push_service_info table.
 * saveServiceInfo asks countServiceInfoRecord how many rows carry the hospital ID, then inserts a
 * new row or updates the existing one. getServiceInfo reads that row back into a ServerInfo. Each
 * method gets a helper from NetHospitalDBHelper with the stored Context and closes it before
 * returning, so no database handle is held between calls.
 */
package com.calvidor.mhub.nethospital2.lib.Manager;

import android.content.Context;
import android.database.Cursor;

import com.calvidor.mhub.nethospital2.lib.bean.ServerInfo;
import com.calvidor.mhub.nethospital2.lib.db.NetHospitalDBHelper;
import com.calvidor.mhub.nethospital2.lib.db.SQLiteHelper;
import com.calvidor.mhub.nethospital2.lib.log.LogConsts;
import com.calvidor.mhub.nethospital2.lib.log.Logcat;

/**
 * 获取服务版本号
 */
public class ServiceInfoManager {

    private static final String TAG = LogConsts.TAG_PREFIX + "ServiceInfoManager";
    /**
     * Context handed to NetHospitalDBHelper on every call; set once in the constructor.
     */
    private Context mContext;

    public ServiceInfoManager(Context context) {
        mContext = context;
    }


    /**
     * Upserts keyed on hospital ID: a count of zero leads to an insert, any other count to an
     * update of every row with that ID. Returns false only when the insert or update throws; the
     * exception is logged, not rethrown. Text fields go through String.valueOf, so a null version,
     * token, address or server name is written as the text "null".
     */
    public boolean saveServiceInfo(ServerInfo stServerInfo) {
        boolean ret = true;
        //判断表中是否有对应的医院，没有，插入，有更新
        SQLiteHelper dbHelper = NetHospitalDBHelper.getNetHospitalDBHelper(mContext);
        // The count opens and closes its own helper before the write below opens the database
        // again.
        if( countServiceInfoRecord(stServerInfo.getiHospitalID()) ==0){
            //如果没有记录，进行插入
            try {
                dbHelper.getWritableDatabase().execSQL("insert into mb_push_service_info" +
                        "(HospitalID ,ServiceVersion,Token,PushServerIpAdress,Port,ServerName) values( ?, ?, ?, ?, ?, ? )",
                        new Object[]{stServerInfo.getiHospitalID(),
                                String.valueOf(stServerInfo.getWebVersion()),
                                String.valueOf(stServerInfo.getToken()),
                                String.valueOf(stServerInfo.getIpAddress()),
                                stServerInfo.getPort(),
                                String.valueOf(stServerInfo.getServername())});

            } catch (Exception e) {
                ret = false;
                Logcat.e(TAG, "Failed to saveServiceInfo!", e);
            } finally {
                dbHelper.close();
            }
        }
        else {
            //否则更新
            try {
                // The hospital ID is the last bound value because it fills the WHERE placeholder
                // after the five SET columns.
                dbHelper.getWritableDatabase().execSQL("update mb_push_service_info set ServiceVersion = ?," +
                        " Token = ?, " +
                        "PushServerIpAdress = ?,"+
                        "Port = ?,"+
                        "ServerName = ?" +
                        " where HospitalID = ?",
                        new Object[]{String.valueOf(stServerInfo.getWebVersion()),
                                String.valueOf(stServerInfo.getToken()),
                                String.valueOf(stServerInfo.getIpAddress()),
                                stServerInfo.getPort(),
                                String.valueOf(stServerInfo.getServername()),
                                stServerInfo.getiHospitalID()});
            } catch (Exception e) {
                ret = false;
                Logcat.e(TAG, "Failed to update saveServiceInfo!", e);
            } finally {
                dbHelper.close();
            }


        }

        return ret;
    }

    /**
     * @return 医院对应的推送服务信息，没有记录时返回null
     */
    public ServerInfo getServiceInfo(int HospitalID) {
        // Stays null unless exactly one row is found, so both a missing hospital and a duplicated
        // one give null.
        ServerInfo serverInfo = null;
        SQLiteHelper dbHelper = NetHospitalDBHelper.getNetHospitalDBHelper(mContext);
        Cursor cur = null;
        try {
            cur = dbHelper.getReadableDatabase().query("mb_push_service_info",
                    new String[]{"HospitalID", "ServiceVersion", "Token","PushServerIpAdress", "Port", "ServerName"},
                    "HospitalID = ?",
                    new String[]{String.valueOf(HospitalID)}, null, null, null);
            // moveToFirst is false on an empty result, which skips the mapping entirely.
            if (cur != null && cur.moveToFirst()) {
                if (cur.getCount() == 1) {
                    serverInfo = new ServerInfo();
                    serverInfo.setiHospitalID(cur.getInt(cur.getColumnIndex("HospitalID")));
                    serverInfo.setIpAddress(cur.getString(cur.getColumnIndex("PushServerIpAdress")));
                    serverInfo.setPort(cur.getInt(cur.getColumnIndex("Port")));
                    serverInfo.setServername(cur.getString(cur.getColumnIndex("ServerName")));
                    serverInfo.setToken(cur.getString(cur.getColumnIndex("Token")));
                    serverInfo.setWebVersion(cur.getString(cur.getColumnIndex("ServiceVersion")));
                }
            }
        } catch (Exception e) {
            // Errors are logged and swallowed, so the caller sees null, the same as for no record.
            Logcat.e(TAG, "Failed to read config! HospitalID:"+String.valueOf(HospitalID), e);
        } finally {
            if (cur != null) {
                cur.close();
            }
            dbHelper.close();
        }
        return serverInfo;
    }

    /**
     * 返回表记录数
     */
    public long countServiceInfoRecord(int iHospitalID ) {
        SQLiteHelper dbHelper = NetHospitalDBHelper.getNetHospitalDBHelper(mContext);
        //查询HospitalID对应的数据是否存在，
        Cursor c = dbHelper.getWritableDatabase().rawQuery("select count(*) from mb_push_service_info where HospitalID = " + iHospitalID, null);
        // count(*) always yields one row, so reading column 0 of the first row gives the number,
        // e.g. 0 when the hospital has no entry; the int ID is concatenated into the SQL rather
        // than bound.
        c.moveToFirst();
        long count = c.getLong(0);
        if (c != null) {
            c.close();
        }
        // The helper is closed here as in the other methods, so saveServiceInfo has to open the
        // database again after calling this.
        dbHelper.close();
        return count;
    }

}
