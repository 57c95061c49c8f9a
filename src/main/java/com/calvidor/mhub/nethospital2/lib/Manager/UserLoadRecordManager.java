/*
 * Keeps one login record per account and hospital in the tb_userloadrecord table: saved password,
 * an IsSave flag, last login date and user name. Each method fetches the shared helper from
 * NetHospitalDBHelper with the stored context, runs its query or statement, and closes the helper
 * before returning, so no connection is held between calls. saveUserLoadRecord relies on
 * countUserLoadRecord to choose between insert and update. Both clearPassword methods reset IsSave
 * to 0, which drops those rows from the saved-login list while leaving them in the full list.
 */
package com.calvidor.mhub.nethospital2.lib.Manager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calvidor.mhub.nethospital2.lib.bean.UserLoadInfo;
import com.calvidor.mhub.nethospital2.lib.db.NetHospitalDBHelper;
import com.calvidor.mhub.nethospital2.lib.db.SQLiteHelper;
import com.calvidor.mhub.nethospital2.lib.log.LogConsts;
import com.calvidor.mhub.nethospital2.lib.log.Logcat;
import com.calvidor.mhub.nethospital2.lib.utils.Util;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 用户登陆记录信息表
 */
public class UserLoadRecordManager {
	
    private static final String TAG = LogConsts.TAG_PREFIX+ "UserLoadRecordManager";
    
    /**
     * Kept only to look up the database helper on each call; no other state is shared between
     * methods.
     */
    private Context mContext;

    /**
     * 构造方法
     * 
     * @param context 上下文
     */
    public UserLoadRecordManager(Context context) {
        mContext = context;
    }

    /**
     * 获取医院Id在UserLoadRecord表中的相关记录数
     * @param Account
     * @param iHospitalID
     * @return
     */
    public long countUserLoadRecord(String Account, int iHospitalID){
    	// The account is bound as a parameter while the hospital id is appended as a number, so
    	// the statement text differs per hospital.
    	String sql = "select count(*) from tb_userloadrecord where Account = ? and HospitalID = "+iHospitalID;
        SQLiteHelper dbHelper = NetHospitalDBHelper.getNetHospitalDBHelper(mContext);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Nothing here catches exceptions, so a failing query propagates to the caller, including
        // saveUserLoadRecord.
        Cursor c = db.rawQuery(sql, new String[] { String.valueOf(Account) });
        //移动到首行
        c.moveToFirst();
        // count(*) always yields exactly one row, so moving to the first row succeeds and column 0
        // holds the count, which is 0 when the account and hospital pair has no record.
        long result =  c.getLong(0);
        if (c != null) {
            c.close();
        }
        dbHelper.close();
        return result;
    }
    
    /**
     * 获得用户登陆信息列表
     * @param iHospitalID
     * @return
     */
    public List<UserLoadInfo> getUserLoadRecordForSave(int iHospitalID){
        StringBuilder sql = new StringBuilder();
        sql.append("select * from ")
            .append("tb_userloadrecord")
            .append(" where IsSave = 1 and HospitalID = ")
            .append(iHospitalID)
            .append(" order by LoadDate desc");        			
        //最终返回结果
        List<UserLoadInfo> records = new ArrayList<UserLoadInfo>();
        Cursor cur = null;
        SQLiteHelper dbHelper = NetHospitalDBHelper.getNetHospitalDBHelper(mContext);
        try {
            cur = dbHelper.getReadableDatabase().rawQuery(sql.toString(), null);
            // With zero rows the loop is skipped and the empty list is returned.
            if ((cur != null) && (cur.getCount() > 0)){
                //移动到首行
                cur.moveToFirst();
                //将结果集中所有的记录放到对象列表中
                while (!cur.isAfterLast()) {
                    //取出该行所有相关信息
                    String account = cur.getString(cur.getColumnIndex("Account"));
                    String passWord = cur.getString(cur.getColumnIndex("PassWord"));
                    int iSave = cur.getInt(cur.getColumnIndex("IsSave"));
                    int dbHospiatlID = cur.getInt(cur.getColumnIndex("HospitalID"));
                    // LoadDate is stored as text and turned back into a Date with Util.parseDate,
                    // the counterpart of the Util.formatDate call used when saving.
                    Date loadDate = Util.parseDate(cur.getString(cur.getColumnIndex("LoadDate")));
                    String userName = cur.getString(cur.getColumnIndex("UserName"));
                    //建立UserLoadInfo类
                    UserLoadInfo stUserload = new UserLoadInfo(account, passWord, iSave, dbHospiatlID, loadDate, userName);
                    //将建立的新UserLoadInfo对象放到对象列表中
                    records.add(stUserload);
                    //移动到下一行
                    cur.moveToNext();
                }      
            }
        } catch (Exception e) {
            // Any exception is logged, and the rows already added before it are still returned.
            Logcat.e(TAG,"Failed to getUserLoadRecordForSave! sql = "+sql, e);
        } finally {
            if (cur != null) {
                cur.close();
            }
            // The helper is closed on every path, so each call opens and closes the database.
            dbHelper.close();
        }
        return records;		
    }
    
    /**
     * 获取用户登陆信息表中类型信息表
     * @param iHospitalID
     * @return
     */
    public List<UserLoadInfo> getUserLoadRecord(int iHospitalID){
        StringBuilder sql = new StringBuilder();
        sql.append("select * from ")
            .append("tb_userloadrecord")
            .append(" where HospitalID = ")
            .append(iHospitalID)
            .append(" order by LoadDate desc");        			
        //最终返回结果
        List<UserLoadInfo> records = new ArrayList<UserLoadInfo>();
        Cursor cur = null;
        SQLiteHelper dbHelper = NetHospitalDBHelper.getNetHospitalDBHelper(mContext);
        try {
            cur = dbHelper.getReadableDatabase().rawQuery(sql.toString(), null);
            if ((cur != null) && (cur.getCount() > 0)){
                //移动到首行
                cur.moveToFirst();
                //将结果集中所有的记录放到对象列表中
                while (!cur.isAfterLast()) {
                    //取出该行所有相关信息
                    String account = cur.getString(cur.getColumnIndex("Account"));
                    String passWord = cur.getString(cur.getColumnIndex("PassWord"));
                    int iSave = cur.getInt(cur.getColumnIndex("IsSave"));
                    int dbHospiatlID = cur.getInt(cur.getColumnIndex("HospitalID"));
                    Date loadDate = Util.parseDate(cur.getString(cur.getColumnIndex("LoadDate")));
                    String userName = cur.getString(cur.getColumnIndex("UserName"));
                    //建立UserLoadInfo类
                    UserLoadInfo stUserload = new UserLoadInfo(account, passWord, iSave, dbHospiatlID, loadDate, userName);
                    //将建立的新UserLoadInfo对象放到对象列表中
                    records.add(stUserload);
                    //移动到下一行
                    cur.moveToNext();
                }      
            }
        } catch (Exception e) {
            Logcat.e(TAG,"Failed to getUserLoadRecordForSave! sql = "+sql, e);
        } finally {
            if (cur != null) {
                cur.close();
            }
            dbHelper.close();
        }
        return records;		
    }

    /**
     * 获取当前账号在UserLoadRecord表中的相关记录
     * @param Account
     * @param iHospitalID
     * @return
     */
    public UserLoadInfo getUserLoadRecordForSave(String Account, int iHospitalID){
    	StringBuilder sql = new StringBuilder();
        sql.append("select * from ")
            .append("tb_userloadrecord")
            .append(" where Account = ?")
            .append(" and HospitalID = ")
            .append(iHospitalID)
            .append(" order by LoadDate desc");        			
        //最终返回结果
		UserLoadInfo userloadinfo = null;
        SQLiteHelper dbHelper = NetHospitalDBHelper.getNetHospitalDBHelper(mContext);
        Cursor cur = null;
        try{
            cur = dbHelper.getReadableDatabase().rawQuery(sql.toString(), new String[] { String.valueOf(Account) });
            // moveToFirst is checked inside the condition, so no column is read unless a first row
            // exists.
            if ((cur != null) && (cur.getCount() > 0) && (cur.moveToFirst())){
                    //取出首行所有相关信息
                    String account = cur.getString(cur.getColumnIndex("Account"));
                    String passWord = cur.getString(cur.getColumnIndex("PassWord"));
                    int iSave = cur.getInt(cur.getColumnIndex("IsSave"));
                    int dbHospiatlID = cur.getInt(cur.getColumnIndex("HospitalID"));
                    Date loadDate = Util.parseDate(cur.getString(cur.getColumnIndex("LoadDate")));
                    String userName = cur.getString(cur.getColumnIndex("UserName"));
                    //建立UserLoadInfo类
                    userloadinfo = new UserLoadInfo(account, passWord, iSave, dbHospiatlID, loadDate, userName);
            }
        }catch (Exception e) {
            Logcat.e(TAG,"Failed to getUserLoadRecordForSave! sql = "+sql, e);
        }finally {
            if (cur != null) {
                cur.close();
            }
            dbHelper.close();
        }
        return userloadinfo;	
    }  
    
    /**
     * 保存用户登录信息
     * @param stUserLoadInfo
     * @return
     */
    public boolean saveUserLoadRecord(UserLoadInfo stUserLoadInfo){
        SQLiteHelper dbHelper = NetHospitalDBHelper.getNetHospitalDBHelper(mContext);
        boolean result = true;
        // The count call closes the helper itself before returning, so the write below asks the
        // helper for a writable database again after that close.
        if(countUserLoadRecord(stUserLoadInfo.getAccount(),stUserLoadInfo.getiHospitalID())==0){
            try{
                // IsSave and HospitalID are written into the SQL text as numbers; account,
                // password, formatted date and full name are bound in that order to the four
                // placeholders.
                dbHelper.getWritableDatabase().execSQL("insert into tb_userloadrecord(Account ,PassWord ,IsSave,HospitalID ,LoadDate ,UserName)"+" values(?, ?, "
                        +stUserLoadInfo.getiSave()+", "
                        +stUserLoadInfo.getiHospitalID()+", ?, ?)",
                        new Object[] {
                            String.valueOf(stUserLoadInfo.getAccount()),
                            String.valueOf(stUserLoadInfo.getPassWord()),
                            String.valueOf(Util.formatDate(stUserLoadInfo.getLoadDate())),
                            String.valueOf(stUserLoadInfo.getFullName())
                        }
                );
            } catch (Exception e) {
                Logcat.e(TAG,"Failed to insert saveUserLoadRecord!", e);
                result = false;
            } finally {
                dbHelper.close();
            }
        }else{
            try{
                // Password, date and name fill the first three placeholders and the account
                // matches the last one. The hospital id and IsSave are appended as literals, and
                // the UserName column takes getFullName, as in the insert.
                dbHelper.getWritableDatabase().execSQL("update tb_userloadrecord set PassWord = ?"+
                                                ", IsSave = "+stUserLoadInfo.getiSave()+
                                                ", LoadDate = ?"+
                                                ", UserName = ?"+
                                                " where Account = ?"+
                                                " and HospitalID = "+stUserLoadInfo.getiHospitalID(),
                                                new Object[] {
                                                    String.valueOf(stUserLoadInfo.getPassWord()),
                                                    String.valueOf(Util.formatDate(stUserLoadInfo.getLoadDate())),
                                                    String.valueOf(stUserLoadInfo.getFullName()),
                                                    String.valueOf(stUserLoadInfo.getAccount())
                                                }
                );
            } catch (Exception e) {
                Logcat.e(TAG,"Failed to update saveUserLoadRecord!", e);
                result = false;
            } finally {
                dbHelper.close();
            }           
        }
        return result;
    }
    
    /**
     * 删除用户登录数据
     * @param Account
     * @param iHospitalID
     */
    public void deleteUserLoadRecordForAccount(String Account, int iHospitalID){
        SQLiteHelper dbHelper = NetHospitalDBHelper.getNetHospitalDBHelper(mContext);
        try {
            dbHelper.getWritableDatabase().execSQL(
                            	"delete from tb_userloadrecord where Account = ?"
                            			+" and HospitalID = "+iHospitalID,
                            	new Object[] { String.valueOf(Account) }
            );
        }finally{
            dbHelper.close();
		}
    }
    
    /**
     * 删除用户登录数据
     * @param stUserLoadInfo
     */
    public void deleteUserLoadRecordByUserLoadInfo(UserLoadInfo stUserLoadInfo){
        SQLiteHelper dbHelper = NetHospitalDBHelper.getNetHospitalDBHelper(mContext);
        try {
            dbHelper.getWritableDatabase().execSQL(
                            	"delete from tb_userloadrecord where Account != ?"+
            						" and HospitalID = "+stUserLoadInfo.getiHospitalID(),
                            	new Object[] { String.valueOf(stUserLoadInfo.getAccount()) }
            );
        }finally{
            dbHelper.close();
		}
    }
    
    /**
	 * 清除用户登录密码
	 * 
	 * @param Account
	 *            用户账号
	 * @param iHospitalID
	 *            医院Id
	 */
    public void clearPassword(String Account, int iHospitalID) {
		SQLiteHelper dbHelper = NetHospitalDBHelper.getNetHospitalDBHelper(mContext);
        // 获取SQLiteDatabase实例
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // 更新数据
        ContentValues values = new ContentValues();
        values.put("PassWord", "");
        values.put("IsSave", 0);
        String whereClause = "Account = ? and HospitalID = ?";
        // update binds every argument as text, so the hospital id is converted first; 12 becomes
        // "12".
        String[] whereArgs = { Account, iHospitalID + "" };
        db.update("tb_userloadrecord", values, whereClause, whereArgs);
        // 关闭SQLiteDatabase实例连接
        dbHelper.close();
	}
    
//  清空所有密码
  public void clearPassword() {
      SQLiteHelper dbHelper = NetHospitalDBHelper.getNetHospitalDBHelper(mContext);
      SQLiteDatabase db = dbHelper.getWritableDatabase();
      ContentValues values = new ContentValues();
      values.put("PassWord", "");
      values.put("IsSave", 0);
      //第三个参数 whereClause 和 第四个参数 whereArgs 都设置为 null
      db.update("tb_userloadrecord", values, null, null);
      dbHelper.close();
		
}
}
