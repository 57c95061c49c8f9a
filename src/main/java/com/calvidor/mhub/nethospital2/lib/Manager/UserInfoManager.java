/*
 * Keeps local user records in the tb_user table. The three readers run a select, walk the cursor
 * from first to last row and map each row's columns into a UserInfo, returning a list that is
 * empty on no match or on an early error. Writers use execSQL with bound values for most fields
 * and report failure as false after logging. An insert and an update keyed on XYSAccount are
 * separate methods, with countUserInfo telling which one applies to an account. Each method gets a
 * helper from NetHospitalDBHelper with the stored Context, and most close it before returning.
 */
package com.calvidor.mhub.nethospital2.lib.Manager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calvidor.mhub.nethospital2.lib.bean.UserInfo;
import com.calvidor.mhub.nethospital2.lib.db.NetHospitalDBHelper;
import com.calvidor.mhub.nethospital2.lib.db.SQLiteHelper;
import com.calvidor.mhub.nethospital2.lib.log.LogConsts;
import com.calvidor.mhub.nethospital2.lib.log.Logcat;
import com.calvidor.mhub.nethospital2.lib.utils.Util;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 用户登入记录管理类
 */
public class UserInfoManager {

    private static final String TAG = LogConsts.TAG_PREFIX + "UserLoginRecordManager";
    /**
     * Context passed to NetHospitalDBHelper on each call; set once in the constructor.
     */
    private Context mContext;

    public UserInfoManager(Context context) {
        mContext = context;
    }

    /**
     * 按iType查询用户登录信息
     *
     * @param strPhoneAccount iType为1时查询的账号
     * @param iType           0，查询所有用户，1，查询对应的记录，2，查询自动登录的记录
     */
    public List<UserInfo> getUserInfo(String strPhoneAccount, int iType) {
        // Builds one of three queries; only the account query binds an argument, so args stays
        // null otherwise, which rawQuery takes as no arguments.
        StringBuilder sql;
        String[] args = null;
        if (iType == 0) {
            sql = new StringBuilder("select * from ").append("tb_user");
        } else if (iType == 1) {
            sql = new StringBuilder("select * from ").append("tb_user").append(" where XYSAccount = ?");
            // String.valueOf turns a null account into the text "null", so the query then matches
            // only a row stored with that text, as saveUserInfo would write for a null account.
            args = new String[]{String.valueOf(strPhoneAccount)};
        } else{
            sql = new StringBuilder("select * from ").append("tb_user").append(" where AutoLoad = 1");
        }

        // Created before the query so the caller gets a list, never null, both when nothing
        // matches and when the query fails.
        List<UserInfo> records = new ArrayList<UserInfo>();
        SQLiteHelper dbHelper = NetHospitalDBHelper.getNetHospitalDBHelper(mContext);
        Cursor cur = null;
        try {
            cur = dbHelper.getReadableDatabase().rawQuery(sql.toString(), args);
            // The count check skips empty results; moveToFirst then positions on the first row and
            // isAfterLast ends the loop once moveToNext passes the last one.
            if (cur != null && cur.getCount() > 0) {
                cur.moveToFirst();
                while (!cur.isAfterLast()) {
                    // Columns are looked up by name on every row; if a read throws, rows mapped
                    // before it stay in records and are still returned.
                    String strXYSAccount = cur.getString(cur.getColumnIndex("XYSAccount"));
                    int iAutoLoad = cur.getInt(cur.getColumnIndex("AutoLoad"));
                    int iBind = cur.getInt(cur.getColumnIndex("BindUser"));
                    // XYSToken is read as an int, matching the int value bound when the row is
                    // saved.
                    int iXYSToken = cur.getInt(cur.getColumnIndex("XYSToken"));
                    int iUserID = cur.getInt(cur.getColumnIndex("UserID"));
                    String strMemberAccount = cur.getString(cur.getColumnIndex("MemberAccount"));
                    String Password = cur.getString(cur.getColumnIndex("Password"));
                    String MemberName = cur.getString(cur.getColumnIndex("MemberName"));
                    int SexCode = cur.getInt(cur.getColumnIndex("SexCode"));
                    // Birthday is stored as text produced by Util.formatDate and turned back into
                    // a Date by Util.parseDate.
                    Date Birthday = Util.parseDate(cur.getString(cur.getColumnIndex("Birthday")));
                    String strPidCode = cur.getString(cur.getColumnIndex("PidCode"));
                    String strPhone = cur.getString(cur.getColumnIndex("Phone"));
                    String strEMail = cur.getString(cur.getColumnIndex("EMail"));
                    String strSubSysID = cur.getString(cur.getColumnIndex("SubSysID"));
                    String strEmergencyContact = cur.getString(cur.getColumnIndex("EmergencyContact"));
                    String strEmergencyPhone = cur.getString(cur.getColumnIndex("EmergencyPhone"));
                    int iHospitalID = cur.getInt(cur.getColumnIndex("HospitalID"));
                    String PicturePath = cur.getString(cur.getColumnIndex("PicturePath"));
                    String NickName = cur.getString(cur.getColumnIndex("NickName"));
                    String UserPhone = cur.getString(cur.getColumnIndex("UserPhone"));
                    String Address = cur.getString(cur.getColumnIndex("Address"));

                    // Arguments must follow the UserInfo constructor's order exactly; the same
                    // order is repeated in the two readers below.
                    UserInfo record = new UserInfo(strXYSAccount, iAutoLoad, iBind, iXYSToken, iUserID, strMemberAccount, Password, MemberName, SexCode,
                            Birthday, strPidCode, strPhone, strEMail, strSubSysID, strEmergencyContact, strEmergencyPhone, iHospitalID,
                             PicturePath, NickName, UserPhone, Address);
                    records.add(record);
                    cur.moveToNext();
                }
            }
        } catch (Exception e) {
            // Failures are logged with the SQL text and swallowed.
            Logcat.e(TAG, "Failed to getUserLoginRecord! sql = " + sql, e);
        } finally {
            if (cur != null) {
                cur.close();
            }
            // The cursor is closed first, then the helper, on every path.
            dbHelper.close();
        }
        return records;
    }



    /**
     * 用表里的BindUser判断
     */
    public List<UserInfo> getUserInfoByBindUser() {
        //只获取对应的设备绑定的，其他的不获取
        StringBuilder sql = new StringBuilder("select * from ").append("tb_user").append(" where BindUser =1 ");

        // Same mapping loop as getUserInfo; any number of rows may have BindUser set to 1, so the
        // list can hold several users.
        List<UserInfo> records = new ArrayList<UserInfo>();
        SQLiteHelper dbHelper = NetHospitalDBHelper.getNetHospitalDBHelper(mContext);
        Cursor cur = null;
        try {
            cur = dbHelper.getReadableDatabase().rawQuery(sql.toString(), null);
            if (cur != null && cur.getCount() > 0) {
                cur.moveToFirst();
                while (!cur.isAfterLast()) {
                    String strXYSAccount = cur.getString(cur.getColumnIndex("XYSAccount"));
                    int iAutoLoad = cur.getInt(cur.getColumnIndex("AutoLoad"));
                    int iBind = cur.getInt(cur.getColumnIndex("BindUser"));
                    int iXYSToken = cur.getInt(cur.getColumnIndex("XYSToken"));
                    int iUserID = cur.getInt(cur.getColumnIndex("UserID"));
                    String strMemberAccount = cur.getString(cur.getColumnIndex("MemberAccount"));
                    String Password = cur.getString(cur.getColumnIndex("Password"));
                    String MemberName = cur.getString(cur.getColumnIndex("MemberName"));
                    int SexCode = cur.getInt(cur.getColumnIndex("SexCode"));
                    Date Birthday = Util.parseDate(cur.getString(cur.getColumnIndex("Birthday")));
                    String strPidCode = cur.getString(cur.getColumnIndex("PidCode"));
                    String strPhone = cur.getString(cur.getColumnIndex("Phone"));
                    String strEMail = cur.getString(cur.getColumnIndex("EMail"));
                    String strSubSysID = cur.getString(cur.getColumnIndex("SubSysID"));
                    String strEmergencyContact = cur.getString(cur.getColumnIndex("EmergencyContact"));
                    String strEmergencyPhone = cur.getString(cur.getColumnIndex("EmergencyPhone"));
                    int iHospitalID = cur.getInt(cur.getColumnIndex("HospitalID"));
                    String PicturePath = cur.getString(cur.getColumnIndex("PicturePath"));
                    String NickName = cur.getString(cur.getColumnIndex("NickName"));
                    String UserPhone = cur.getString(cur.getColumnIndex("UserPhone"));
                    String Address = cur.getString(cur.getColumnIndex("Address"));

                    UserInfo record = new UserInfo(strXYSAccount, iAutoLoad, iBind, iXYSToken, iUserID, strMemberAccount, Password, MemberName, SexCode,
                            Birthday, strPidCode, strPhone, strEMail, strSubSysID, strEmergencyContact, strEmergencyPhone, iHospitalID,
                             PicturePath, NickName, UserPhone, Address);
                    records.add(record);
                    cur.moveToNext();
                }
            }
        } catch (Exception e) {
            Logcat.e(TAG, "Failed to getUserLoginRecord! sql = " + sql, e);
        } finally {
            if (cur != null) {
                cur.close();
            }
            dbHelper.close();
        }
        return records;
    }


    /**
     * Returns all rows whose UserID equals the argument, mapped the same way as in getUserInfo, or
     * an empty list.
     */
    public List<UserInfo> getUserInfoByiUserID(int UserID) {
        // The int is appended straight into the SQL, e.g. UserID 42 gives select * from tb_user
        // where UserID = 42, so no argument array is passed.
        StringBuilder sql = new StringBuilder("select * from ").append("tb_user").append(" where UserID = ").append(UserID);

        List<UserInfo> records = new ArrayList<UserInfo>();
        SQLiteHelper dbHelper = NetHospitalDBHelper.getNetHospitalDBHelper(mContext);
        Cursor cur = null;
        try {
            cur = dbHelper.getReadableDatabase().rawQuery(sql.toString(), null);
            if (cur != null && cur.getCount() > 0) {
                cur.moveToFirst();
                while (!cur.isAfterLast()) {
                    String strXYSAccount = cur.getString(cur.getColumnIndex("XYSAccount"));
                    int iAutoLoad = cur.getInt(cur.getColumnIndex("AutoLoad"));
                    int iBind = cur.getInt(cur.getColumnIndex("BindUser"));
                    int iXYSToken = cur.getInt(cur.getColumnIndex("XYSToken"));
                    int iUserID = cur.getInt(cur.getColumnIndex("UserID"));
                    String strMemberAccount = cur.getString(cur.getColumnIndex("MemberAccount"));
                    String Password = cur.getString(cur.getColumnIndex("Password"));
                    String MemberName = cur.getString(cur.getColumnIndex("MemberName"));
                    int SexCode = cur.getInt(cur.getColumnIndex("SexCode"));
                    Date Birthday = Util.parseDate(cur.getString(cur.getColumnIndex("Birthday")));
                    String strPidCode = cur.getString(cur.getColumnIndex("PidCode"));
                    String strPhone = cur.getString(cur.getColumnIndex("Phone"));
                    String strEMail = cur.getString(cur.getColumnIndex("EMail"));
                    String strSubSysID = cur.getString(cur.getColumnIndex("SubSysID"));
                    String strEmergencyContact = cur.getString(cur.getColumnIndex("EmergencyContact"));
                    String strEmergencyPhone = cur.getString(cur.getColumnIndex("EmergencyPhone"));
                    int iHospitalID = cur.getInt(cur.getColumnIndex("HospitalID"));
                    String PicturePath = cur.getString(cur.getColumnIndex("PicturePath"));
                    String NickName = cur.getString(cur.getColumnIndex("NickName"));
                    String UserPhone = cur.getString(cur.getColumnIndex("UserPhone"));
                    String Address = cur.getString(cur.getColumnIndex("Address"));
                    UserInfo record = new UserInfo(strXYSAccount, iAutoLoad, iBind, iXYSToken, iUserID, strMemberAccount, Password, MemberName, SexCode,
                            Birthday, strPidCode, strPhone, strEMail, strSubSysID, strEmergencyContact, strEmergencyPhone, iHospitalID,
                             PicturePath, NickName, UserPhone, Address);
                    records.add(record);
                    cur.moveToNext();
                }
            }
        } catch (Exception e) {
            Logcat.e(TAG, "Failed to getUserLoginRecord! sql = " + sql, e);
        } finally {
            if (cur != null) {
                cur.close();
            }
            dbHelper.close();
        }
        return records;
    }

    /**
     * 重置所有关于AutoLoad的小言账号
     */
    public void resetAutoLogin(){
        SQLiteHelper dbHelper = NetHospitalDBHelper.getNetHospitalDBHelper(mContext);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("AutoLoad",0);
        // A null where clause makes the update apply to every row, so afterwards getUserInfo with
        // iType 2 returns an empty list.
        db.update("tb_user",values,null,null);
    }



    /**
     * 保存登入记录
     */
    public boolean saveUserInfo(UserInfo stUserInfo) {
        SQLiteHelper dbHelper = NetHospitalDBHelper.getNetHospitalDBHelper(mContext);
        boolean ret = true;
        // Always inserts; nothing here checks for an existing row with the same XYSAccount, which
        // countUserInfo can tell beforehand.
        try {
            // Placeholders bind by position to the array below, so the column list and the array
            // must change together; String.valueOf turns null text fields into the text "null".
            dbHelper.getWritableDatabase().execSQL("insert into tb_user" +
                    "(XYSAccount ,AutoLoad ,BindUser," +
                    "XYSToken ,UserID ,MemberAccount ," +
                    "Password ,MemberName ,SexCode ," +
                    "Birthday ,PidCode ," +
                    "Phone," +
                    "EMail ," +
                    "SubSysID ,EmergencyContact " +
                    "," + "EmergencyPhone ,HospitalID " +
                    "," + "PicturePath" + "," + "NickName," + "UserPhone" + "," + "Address) values(" +
                    "?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                    new Object[]{String.valueOf(stUserInfo.getStrXYSAccount()),
                            stUserInfo.getiAutoLoad(),
                            stUserInfo.getiBind(),
                            stUserInfo.getiXYSToken(),
                            stUserInfo.getiUserID(),
                            String.valueOf(stUserInfo.getStrMemberAccount()),
                            String.valueOf(stUserInfo.getPassword()),
                            String.valueOf(stUserInfo.getMemberName()),
                            stUserInfo.getSexCode(),
                            String.valueOf(Util.formatDate(stUserInfo.getBirthday())),
                            String.valueOf(stUserInfo.getStrPidCode()),
                            String.valueOf(stUserInfo.getStrPhone()),
                            String.valueOf(stUserInfo.getStrEMail()),
                            String.valueOf(stUserInfo.getStrSubSysID()),
                            String.valueOf(stUserInfo.getStrEmergencyContact()),
                            String.valueOf(stUserInfo.getStrEmergencyPhone()),
                            stUserInfo.getiHospitalID(),
                            String.valueOf(stUserInfo.getPicturePath()),
                            String.valueOf(stUserInfo.getNickName()),
                            String.valueOf(stUserInfo.getUserPhone()),
                            String.valueOf(stUserInfo.getAddress())});
        } catch (Exception e) {
            // False only when execSQL throws; the exception is logged and not passed on.
            ret = false;
            Logcat.e(TAG, "Failed to saveLoginRecord!", e);
        } finally {
            dbHelper.close();
        }
        return ret;
    }

    /**
     * 更新登入记录
     */
    public boolean updateUserInfo(UserInfo stUserInfo) {
        SQLiteHelper dbHelper = NetHospitalDBHelper.getNetHospitalDBHelper(mContext);
        boolean ret = true;
        try {
            // Rewrites every column except XYSAccount, which is the last bound value and selects
            // the rows; if no row has that account nothing changes and the method still returns
            // true, since execSQL reports no row count.
            dbHelper.getWritableDatabase().execSQL("update tb_user set AutoLoad = ?" +
                    ",BindUser = ?, " +
                    "XYSToken = ?,UserID = ?," +
                    "MemberAccount = ?,Password = ?," +
                    "MemberName = ?,SexCode = ?," +
                    "Birthday = ?,PidCode = ?," +
                    "Phone = ?,EMail = ?," +
                    "SubSysID = ?,EmergencyContact = ?," +
                    "EmergencyPhone = ?,HospitalID = ?," +
                    "PicturePath = ?,NickName = ?," +
                    "UserPhone = ?,Address = ? where XYSAccount = ?",
                    new Object[]{stUserInfo.getiAutoLoad(),
                            stUserInfo.getiBind(),
                            stUserInfo.getiXYSToken(),
                            stUserInfo.getiUserID(),
                            String.valueOf(stUserInfo.getStrMemberAccount()),
                            String.valueOf(stUserInfo.getPassword()),
                            String.valueOf(stUserInfo.getMemberName()),
                            stUserInfo.getSexCode(),
                            String.valueOf(Util.formatDate(stUserInfo.getBirthday())),
                            String.valueOf(stUserInfo.getStrPidCode()),
                            String.valueOf(stUserInfo.getStrPhone()),
                            String.valueOf(stUserInfo.getStrEMail()),
                            String.valueOf(stUserInfo.getStrSubSysID()),
                            String.valueOf(stUserInfo.getStrEmergencyContact()),
                            String.valueOf(stUserInfo.getStrEmergencyPhone()),
                            stUserInfo.getiHospitalID(),
                            String.valueOf(stUserInfo.getPicturePath()),
                            String.valueOf(stUserInfo.getNickName()),
                            String.valueOf(stUserInfo.getUserPhone()),
                            String.valueOf(stUserInfo.getAddress()),
                            String.valueOf(stUserInfo.getStrXYSAccount())});
        } catch (Exception e) {
            ret = false;
            Logcat.e(TAG, "Failed to updateLoginRecord!", e);
        } finally {
            dbHelper.close();
        }
        return ret;
    }

    /**
     * 返回对应账号的记录数
     * @param phoneAccount 小言账号
     */
    public long countUserInfo(String phoneAccount) {
        SQLiteHelper dbHelper = NetHospitalDBHelper.getNetHospitalDBHelper(mContext);
        //查询XYSAccount对应的数据是否存在，
        Cursor c = dbHelper.getWritableDatabase().rawQuery("select count(*) from tb_user where XYSAccount = ?",
                new String[]{String.valueOf(phoneAccount)});
        // count(*) yields exactly one row, so column 0 is the match count; 0 means the account has
        // no row yet and saveUserInfo rather than updateUserInfo applies.
        c.moveToFirst();
        long count = c.getLong(0);
        if (c != null) {
            c.close();
        }
        dbHelper.close();
        return count;
    }

    /**
     * 更新用户是否自动登录
     */
    public boolean updateUserIsAutoLoad( String strXYSAccount , int iAutoLoad) {
        //更新自动登录状态,对应小言账号
        SQLiteHelper dbHelper = NetHospitalDBHelper.getNetHospitalDBHelper(mContext);
        boolean ret = true;
        try {
            // iAutoLoad is concatenated into the SQL, e.g. 1 gives set AutoLoad = 1, while the
            // account is bound; rows with other accounts keep their flag, unlike resetAutoLogin,
            // which clears it everywhere.
            dbHelper.getWritableDatabase().execSQL("update tb_user set AutoLoad = "+ iAutoLoad+" where XYSAccount = ?",
                    new Object[]{String.valueOf(strXYSAccount)});
        } catch (Exception e) {
            // Returns false only when the update throws; an account with no row still yields true.
            ret = false;
            Logcat.e(TAG, "Failed to updateLoginRecord!", e);
        } finally {
            dbHelper.close();
        }
        return ret;
    }


    /**
     * 删除表所有数据
     */
    public void deleteUserInfoForAccount() {
        SQLiteHelper dbHelper = NetHospitalDBHelper.getNetHospitalDBHelper(mContext);

        try {
            // Removes every row regardless of account; there is no catch, so a failure reaches the
            // caller after the finally block closes the helper.
            dbHelper.getWritableDatabase().execSQL("delete from tb_user");
        } finally {
            dbHelper.close();
        }

    }


}
