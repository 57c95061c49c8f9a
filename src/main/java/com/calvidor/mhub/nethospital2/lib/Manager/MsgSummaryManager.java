package com.calvidor.mhub.nethospital2.lib.Manager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calvidor.mhub.nethospital2.lib.bean.FunctionItem;
import com.calvidor.mhub.nethospital2.lib.bean.FunctionMsgTypes;
import com.calvidor.mhub.nethospital2.lib.bean.MsgSummary;
import com.calvidor.mhub.nethospital2.lib.bean.MsgSummaryGroup;
import com.calvidor.mhub.nethospital2.lib.db.NetHospitalDBHelper;
import com.calvidor.mhub.nethospital2.lib.db.SQLiteHelper;
import com.calvidor.mhub.nethospital2.lib.log.LogConsts;
import com.calvidor.mhub.nethospital2.lib.log.Logcat;
import com.calvidor.mhub.nethospital2.lib.log.Logger;
import com.calvidor.mhub.nethospital2.lib.utils.Util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * 消息摘要管理
 **/
public class MsgSummaryManager {

    private static final String TAG = LogConsts.TAG_PREFIX + "MsgSummaryManager";

    /**
     * Number of days a message is kept before deleteMsgSummaryForTime removes it.
     */
    public final static  int RETAIN_MAX_DAY = 300;

    /**
     * Used only to look up the shared database helper; each method fetches the helper itself and
     * closes it.
     */
    private Context mContext;

    /**
     * 构造函数
     *
     * @param context
     */
    public MsgSummaryManager(Context context) {
        this.mContext = context;
    }

    /**
     * 获取消息摘要信息
     *
     * @param HospitalID 医院ID
     * @param iUserID    当前登录的心电通用户ID
     * @return
     */
    public List<MsgSummary> getMsgSummary(int HospitalID, long iUserID, List<FunctionMsgTypes> types) {
        // Returns null for null types, but a list when the query fails, so callers must handle
        // both.
        if (types == null || "".equals(types)) {
            return null;
        }
        List<String> typeArgs = new ArrayList<String>();
        String value = buildTypeCondition(types, typeArgs);

        StringBuilder sql = new StringBuilder("select * from ").append("tb_msgsummary")
                .append(" where ").append("HospitalID").append(" = ").append(HospitalID)
                .append(" and ").append("PatientId").append(" = ").append(iUserID)
                .append(" and ").append(value)
                .append(" order by ").append("ArchiveTime").append(" desc");

        List<MsgSummary> lst = new ArrayList<MsgSummary>();
        SQLiteHelper dbHelper = NetHospitalDBHelper.getNetHospitalDBHelper(this.mContext);
        Cursor cur = null;

        try {
            // HospitalID and iUserID are written into the SQL as numbers; only the type values in
            // typeArgs are bound.
            cur = dbHelper.getReadableDatabase().rawQuery(sql.toString(), typeArgs.toArray(new String[typeArgs.size()]));

            if (cur != null && cur.getCount() > 0) {
                cur.moveToFirst();
                while (cur.isAfterLast() == false) {
                    long AchiveId = cur.getLong(cur.getColumnIndex("AchiveId"));
                    long PatientId = cur.getLong(cur.getColumnIndex("PatientId"));
                    String PatientFullName = cur.getString(cur.getColumnIndex("PatientFullName"));
                    String Description = cur.getString(cur.getColumnIndex("Description"));
                    int ArchiveType = cur.getInt(cur.getColumnIndex("ArchiveType"));
                    Date ArchiveTime = Util.parseDate(cur.getString(cur.getColumnIndex("ArchiveTime")));
                    String ViewUrl = cur.getString(cur.getColumnIndex("ViewUrl"));
                    int isRead = cur.getInt(cur.getColumnIndex("IsRead"));
                    int iHospiatlID = cur.getInt(cur.getColumnIndex("HospitalID"));
                    String Data = cur.getString(cur.getColumnIndex("strMsgID"));
                    String DataSource = cur.getString(cur.getColumnIndex("DataSource"));
                    String Title = cur.getString(cur.getColumnIndex("Title"));
                    String LinkText = cur.getString(cur.getColumnIndex("LinkText"));
                    int OpenMode = cur.getInt(cur.getColumnIndex("OpenMode"));
                    int subAchiveID =  cur.getInt( cur.getColumnIndex("SubArchiveType"));
                    int SourceType =  cur.getInt(cur.getColumnIndex("SourceType"));
                    int OrgId =  cur.getInt(cur.getColumnIndex("OrgId"));
                    int DoctorId =  cur.getInt(cur.getColumnIndex("DoctorId"));

                    lst.add(new MsgSummary(AchiveId, PatientId, PatientFullName, Description, ArchiveType,
                            ArchiveTime, ViewUrl, isRead, iHospiatlID, Data, DataSource, Title,LinkText, OpenMode,subAchiveID,SourceType,OrgId,DoctorId));
                    cur.moveToNext();
                }
            }

        } catch (Exception e) {
            // The list may already hold rows read before the failure; they are returned as they
            // are.
            Logcat.e(TAG, "Failed to getMsgSummary! sql = " + sql, e);
            return lst;
        } finally {
            if (cur != null)
                cur.close();
            dbHelper.close();
        }
        return lst;
    }

    /**
     * 获取消息摘要信息
     *
     * @param HospitalID 医院ID
     * @param iUserID    当前登录的心电通用户ID
     * @return
     */
    public List<MsgSummary> getMsgSummary(int HospitalID, long iUserID) {
        // No type filter: every ArchiveType for this hospital and patient, newest first.
        StringBuilder sql = new StringBuilder("select * from ").append("tb_msgsummary")
                .append(" where ").append("HospitalID").append(" = ").append(HospitalID)
                .append(" and ").append("PatientId").append(" = ").append(iUserID)
                .append(" order by ").append("ArchiveTime").append(" desc");

        List<MsgSummary> lst = new ArrayList<MsgSummary>();
        SQLiteHelper dbHelper = NetHospitalDBHelper.getNetHospitalDBHelper(this.mContext);
        Cursor cur = null;

        try {
            cur = dbHelper.getReadableDatabase().rawQuery(sql.toString(), null);

            if (cur != null && cur.getCount() > 0) {
                cur.moveToFirst();
                while (cur.isAfterLast() == false) {
                    long AchiveId = cur.getLong(cur.getColumnIndex("AchiveId"));
                    long PatientId = cur.getLong(cur.getColumnIndex("PatientId"));
                    String PatientFullName = cur.getString(cur.getColumnIndex("PatientFullName"));
                    String Description = cur.getString(cur.getColumnIndex("Description"));
                    int ArchiveType = cur.getInt(cur.getColumnIndex("ArchiveType"));
                    Date ArchiveTime = Util.parseDate(cur.getString(cur.getColumnIndex("ArchiveTime")));
                    String ViewUrl = cur.getString(cur.getColumnIndex("ViewUrl"));
                    int isRead = cur.getInt(cur.getColumnIndex("IsRead"));
                    int iHospiatlID = cur.getInt(cur.getColumnIndex("HospitalID"));
                    String Data = cur.getString(cur.getColumnIndex("strMsgID"));
                    String DataSource = cur.getString(cur.getColumnIndex("DataSource"));
                    String Title = cur.getString(cur.getColumnIndex("Title"));
                    String LinkText = cur.getString(cur.getColumnIndex("LinkText"));
                    int OpenMode = cur.getInt(cur.getColumnIndex("OpenMode"));
                    int subAchiveID =  cur.getInt( cur.getColumnIndex("SubArchiveType"));
                    int SourceType =  cur.getInt(cur.getColumnIndex("SourceType"));
                    int OrgId =  cur.getInt(cur.getColumnIndex("OrgId"));
                    int DoctorId =  cur.getInt(cur.getColumnIndex("DoctorId"));

                    lst.add(new MsgSummary(AchiveId, PatientId, PatientFullName, Description, ArchiveType,
                            ArchiveTime, ViewUrl, isRead, iHospiatlID, Data, DataSource, Title,LinkText, OpenMode,subAchiveID,SourceType,OrgId,DoctorId));
                    cur.moveToNext();
                }
            }

        } catch (Exception e) {
            Logcat.e(TAG, "Failed to getMsgSummary! sql = " + sql, e);
            return lst;
        } finally {
            if (cur != null)
                cur.close();
            dbHelper.close();
        }

        return lst;
    }


    /**
     * 按消息类型(ArchiveType)进行分组；
     * 并统计该分组对应的未读消息数量；
     * 以及该分组对应的消息数量；
     *
     * @param HospitalID
     * @param iUserID
     * @param types
     * @return List<MsgSummaryGroup>
     */
    public List<MsgSummaryGroup> getMsgSummaryGroup(int HospitalID, long iUserID, List<FunctionMsgTypes> types) {
        if (types == null || "".equals(types)) {
            return null;
        }
        List<String> typeArgs = new ArrayList<String>();
        String value = buildTypeCondition(types, typeArgs);

        StringBuilder sqlBuilder = new StringBuilder("select ");

        sqlBuilder.append( "Description" );
        sqlBuilder.append( ", " );
        sqlBuilder.append( "ArchiveType" );
        sqlBuilder.append(", ");
        sqlBuilder.append( "ArchiveTime" );
        sqlBuilder.append(", ");
        sqlBuilder.append( "Title" );
        sqlBuilder.append( ", " );
        // count() skips nulls, so this counts only rows with IsRead 0; for IsRead values 0, 1, 0
        // it gives 2. AllCount counts non-null Title values, so a row with a null Title is left
        // out of AllCount.
        sqlBuilder.append("count(case ").append( "IsRead" ).append( " when 0 then 1 else null end)");
        // The max(archiveTime) column is never read. In SQLite, a single max() aggregate makes the
        // bare columns Description, ArchiveTime and Title come from the row that holds the
        // maximum, so each group reports its newest message. Without it those values come from an
        // unspecified row of the group.
        sqlBuilder.append( " as UnreadCount, max(archiveTime), count(Title)" ).append( " as AllCount");
        sqlBuilder.append( " from " ).append( "tb_msgsummary" );
        sqlBuilder.append( " where " ).append( "HospitalId" ).append( " = " ).append( HospitalID );
        sqlBuilder.append( " and " ).append( "PatientId" );
        sqlBuilder.append( " = " ).append(iUserID);
        sqlBuilder.append( " and " ).append( value );
        sqlBuilder.append(" group by ").append( "ArchiveType" );
        // Groups are ordered by the ArchiveTime taken from each group's newest row, so the type
        // with the most recent message comes first.
        sqlBuilder.append( " order by " ).append( "ArchiveTime" ).append( " desc" );
        String sql = sqlBuilder.toString();

        List<MsgSummaryGroup> lst = new ArrayList<MsgSummaryGroup>();
        SQLiteHelper dbHelper = NetHospitalDBHelper.getNetHospitalDBHelper(this.mContext);
        Cursor cur = null;

        try {
            cur = dbHelper.getReadableDatabase().rawQuery(sql, typeArgs.toArray(new String[typeArgs.size()]));
            if (cur != null && cur.getCount() > 0) {
                cur.moveToFirst();
                while (cur.isAfterLast() == false) {
                    String Description = cur.getString(cur.getColumnIndex("Description"));
                    int ArchiveType = cur.getInt(cur.getColumnIndex("ArchiveType"));
                    Date ArchiveTime = Util.parseDate(cur.getString(cur.getColumnIndex("ArchiveTime")));
                    String Title = cur.getString(cur.getColumnIndex("Title"));
                    int UnreadCount = cur.getInt(cur.getColumnIndex("UnreadCount"));
                    int AllCount = cur.getInt(cur.getColumnIndex("AllCount"));

                    lst.add(new MsgSummaryGroup(Description, ArchiveType, ArchiveTime, Title, UnreadCount, AllCount));
                    cur.moveToNext();
                }
            }

        } catch (Exception e) {
            Logcat.e(TAG, "Failed to getMsgGroupSummary! sql = " + sql, e);
            return lst;
        } finally {
            if (cur != null)
                cur.close();
            dbHelper.close();
        }
        return lst;
    }

    /**
     * 获取消息列表中每组所消息ID的最新一条数据的时间
     *
     * @param HospitalID
     * @param iUserID
     * @param groupByID
     * @return
     */
    public List<MsgSummary> getTimeListById(int HospitalID, int iUserID, String groupByID) {
        StringBuilder sql = new StringBuilder();
        List<MsgSummary> lst = new ArrayList<MsgSummary>();
        sql.append("select * ");
        sql.append(" from ").append("tb_msgsummary");
        sql.append(" where ").append("HospitalId").append(" = ").append(HospitalID);
        sql.append(" and ").append("PatientId").append(" = ").append(iUserID);
        // Rows whose groupByID column is 0 are left out, and the group by yields one row per
        // distinct non-zero value of that column.
        sql.append(" and ").append(quoteIdentifier(groupByID)).append(" !=0 ");
        sql.append(" group by ").append(quoteIdentifier(groupByID)).append(" order by ").append("ArchiveTime").append(" desc");
        Cursor cur = null;
        SQLiteHelper dbHelper = NetHospitalDBHelper.getNetHospitalDBHelper(this.mContext);
        try {
            cur = dbHelper.getReadableDatabase().rawQuery(sql.toString(), null);
            if (cur != null && cur.getCount() > 0) {
                cur.moveToFirst();
                while (cur.isAfterLast() == false) {
                    long AchiveId = cur.getLong(cur.getColumnIndex("AchiveId"));
                    long PatientId = cur.getLong(cur.getColumnIndex("PatientId"));
                    String PatientFullName = cur.getString(cur.getColumnIndex("PatientFullName"));
                    String Description = cur.getString(cur.getColumnIndex("Description"));
                    int ArchiveType = cur.getInt(cur.getColumnIndex("ArchiveType"));
                    Date ArchiveTime = Util.parseDate(cur.getString(cur.getColumnIndex("ArchiveTime")));
                    String ViewUrl = cur.getString(cur.getColumnIndex("ViewUrl"));
                    int isRead = cur.getInt(cur.getColumnIndex("IsRead"));
                    int iHospiatlID = cur.getInt(cur.getColumnIndex("HospitalID"));
                    String Data = cur.getString(cur.getColumnIndex("strMsgID"));
                    String DataSource = cur.getString(cur.getColumnIndex("DataSource"));
                    String Title = cur.getString(cur.getColumnIndex("Title"));
                    String LinkText = cur.getString(cur.getColumnIndex("LinkText"));
                    int OpenMode = cur.getInt(cur.getColumnIndex("OpenMode"));
                    int subAchiveID =  cur.getInt( cur.getColumnIndex("SubArchiveType"));
                    int SourceType =  cur.getInt(cur.getColumnIndex("SourceType"));
                    int OrgId =  cur.getInt(cur.getColumnIndex("OrgId"));
                    int DoctorId =  cur.getInt(cur.getColumnIndex("DoctorId"));

                    lst.add(new MsgSummary(AchiveId, PatientId, PatientFullName, Description, ArchiveType,
                            ArchiveTime, ViewUrl, isRead, iHospiatlID, Data, DataSource, Title,LinkText, OpenMode,subAchiveID,SourceType,OrgId,DoctorId));
                    cur.moveToNext();

                }
            }
        } catch (Exception e) {
            Logcat.e(TAG, "Failed to getMsgSummary! sql = " + sql, e);
            return lst;
        } finally {
            if (cur != null)
                cur.close();
            dbHelper.close();
        }
        return lst;

    }

    /**
     * 通过消息的类型获取各个身份类型获取消息的最新条数
     *
     * @param HospitalID 医院ID
     * @param iUserID    当前登录的心电通用户ID
     * @return
     */
    public HashMap<String, MsgSummary> getMsgTypeMaxTime(int HospitalID, int iUserID, List<FunctionItem> funs) {
        HashMap<String, MsgSummary> MsgSummaryMap = new HashMap<String, MsgSummary>();
        // Null or empty funs give an empty map, not null. A function with no message types adds no
        // entry, and a later function producing the same key replaces the earlier entry.
        if (funs == null || funs.size() <= 0)
            return MsgSummaryMap;
        else {
            List<FunctionMsgTypes> FunctionMsgTypesList = null;
            String name = null;
            for (int j = 0; j < funs.size(); j++) {
                FunctionMsgTypesList = funs.get(j).getMsgTypes();
                name = funs.get(j).getName();
                if (FunctionMsgTypesList != null && FunctionMsgTypesList.size() > 0)
                    if (FunctionMsgTypesList.size() == 1) {
                        // Integer.parseInt throws NumberFormatException for a non-numeric type.
                        // Nothing here catches it, so it leaves this method. A single-type
                        // function is keyed by the type value itself.
                        int msgTypes = Integer.parseInt(FunctionMsgTypesList.get(0).getTypes());
                        // With the descending order, "limit 1 offset 0" keeps only the newest
                        // message of this type.
                        List<MsgSummary> list = getMsgBySql("select * from tb_msgsummary where HospitalID = " + HospitalID
                                + " and PatientId = " + iUserID + " and ArchiveType = "
                                + msgTypes + " order by ArchiveTime desc" + " limit 1 offset 0");
                        if (list != null && list.size() > 0)
                            MsgSummaryMap.put(String.valueOf(msgTypes), list.get(0));
                    } else
                        if (FunctionMsgTypesList.size() > 1) {
                        // For a function with several types, the map key is the bitwise OR of its
                        // type values; types 8 and 16 give the key "24".
                        int msgTypes = 0;
                        StringBuilder builder = new StringBuilder();
                        builder.append("in (");
                        for (int i = 0; i < FunctionMsgTypesList.size(); i++) {
                            FunctionMsgTypes msgTypesItem = FunctionMsgTypesList.get(i);
                            int itemType = Integer.parseInt(msgTypesItem.getTypes());
                            if (i == FunctionMsgTypesList.size() - 1) {
                                builder.append(itemType + ")");
                            } else {
                                builder.append(itemType + ",");
                            }
                            msgTypes = msgTypes | itemType;
                        }

                        // Same newest-only rule, applied across all the listed types at once.
                        StringBuilder sql = new StringBuilder("select * from ").append("tb_msgsummary")
                                .append(" where ").append("HospitalID").append(" = ").append(HospitalID)
                                .append(" and ").append("PatientId").append(" = ").append(iUserID)
                                .append(" and ").append("ArchiveType").append("  ").append(builder.toString())
                                .append(" order by ").append("ArchiveTime").append(" desc")
                                .append(" limit 1 offset 0");

                        // name is used only in this log line.
                        Logcat.i(TAG, name + ":" + sql.toString());
                        List<MsgSummary> list = getMsgBySql(sql.toString());

                        if (list != null && list.size() > 0) {
                            MsgSummaryMap.put(String.valueOf(msgTypes), list.get(0));
                        }
                    }
            }

            return MsgSummaryMap;
        }
    }

    /**
     * 通过sql语句获取消息摘要消息
     *
     * @param sql
     * @return
     */
    public List<MsgSummary> getMsgBySql(String sql) {
        List<MsgSummary> lst = new ArrayList<MsgSummary>();
        SQLiteHelper dbHelper = NetHospitalDBHelper.getNetHospitalDBHelper(this.mContext);
        Cursor cur = null;
        try {
            cur = dbHelper.getReadableDatabase().rawQuery(sql, null);
            if (cur != null && cur.getCount() > 0) {
                cur.moveToFirst();
                while (cur.isAfterLast() == false) {
                    long AchiveId = cur.getLong(cur.getColumnIndex("AchiveId"));
                    long PatientId = cur.getLong(cur.getColumnIndex("PatientId"));
                    String PatientFullName = cur.getString(cur.getColumnIndex("PatientFullName"));
                    String Description = cur.getString(cur.getColumnIndex("Description"));
                    int ArchiveType = cur.getInt(cur.getColumnIndex("ArchiveType"));
                    Date ArchiveTime = Util.parseDate(cur.getString(cur.getColumnIndex("ArchiveTime")));
                    String ViewUrl = cur.getString(cur.getColumnIndex("ViewUrl"));
                    int isRead = cur.getInt(cur.getColumnIndex("IsRead"));
                    int iHospiatlID = cur.getInt(cur.getColumnIndex("HospitalID"));
                    String Data = cur.getString(cur.getColumnIndex("strMsgID"));
                    String DataSource = cur.getString(cur.getColumnIndex("DataSource"));
                    String Title = cur.getString(cur.getColumnIndex("Title"));
                    String LinkText = cur.getString(cur.getColumnIndex("LinkText"));
                    int OpenMode = cur.getInt(cur.getColumnIndex("OpenMode"));
                    int subAchiveID =  cur.getInt( cur.getColumnIndex("SubArchiveType"));
                    int SourceType =  cur.getInt(cur.getColumnIndex("SourceType"));
                    int OrgId =  cur.getInt(cur.getColumnIndex("OrgId"));
                    int DoctorId =  cur.getInt(cur.getColumnIndex("DoctorId"));
                    lst.add(new MsgSummary(AchiveId, PatientId, PatientFullName, Description, ArchiveType,
                            ArchiveTime, ViewUrl, isRead, iHospiatlID, Data, DataSource, Title,LinkText, OpenMode,subAchiveID,SourceType,OrgId,DoctorId));
                    cur.moveToNext();
                }
            }

        } catch (Exception e) {
            Logcat.e(TAG, "Failed to getMsgByTitle! sql = " + sql, e);
            return lst;
        } finally {
            if (cur != null) {
                cur.close();
            }
            dbHelper.close();
        }
        return lst;
    }

    /**
     * Same filter and ordering as getMsgSummary with types; returns null for null types.
     */
    public List<MsgSummary> getMsgInGroup(int HospitalID, int iUserID, List<FunctionMsgTypes> types) {
        if (types == null || "".equals(types)) {
            return null;
        }
        List<String> typeArgs = new ArrayList<String>();
        String value = buildTypeCondition(types, typeArgs);
        StringBuilder sql = new StringBuilder();
        sql.append("select * ");
        sql.append("from ").append("tb_msgsummary");
        sql.append(" where ").append("HospitalID").append(" = ").append(HospitalID);
        sql.append(" and ").append("PatientId").append(" = ").append(iUserID);
        sql.append(" ").append(" and ").append(value);
        sql.append(" order by ").append("ArchiveTime").append(" desc");
        List<MsgSummary> lst = new ArrayList<MsgSummary>();
        SQLiteHelper dbHelper = NetHospitalDBHelper.getNetHospitalDBHelper(this.mContext);
        Cursor cur = null;
        try {
            cur = dbHelper.getReadableDatabase().rawQuery(sql.toString(), typeArgs.toArray(new String[typeArgs.size()]));

            if (cur != null && cur.getCount() > 0) {
                cur.moveToFirst();
                while (cur.isAfterLast() == false) {
                    long AchiveId = cur.getLong(cur.getColumnIndex("AchiveId"));
                    long PatientId = cur.getLong(cur.getColumnIndex("PatientId"));
                    String PatientFullName = cur.getString(cur.getColumnIndex("PatientFullName"));
                    String Description = cur.getString(cur.getColumnIndex("Description"));
                    int ArchiveType = cur.getInt(cur.getColumnIndex("ArchiveType"));
                    Date ArchiveTime = Util.parseDate(cur.getString(cur.getColumnIndex("ArchiveTime")));
                    String ViewUrl = cur.getString(cur.getColumnIndex("ViewUrl"));
                    int isRead = cur.getInt(cur.getColumnIndex("IsRead"));
                    int iHospiatlID = cur.getInt(cur.getColumnIndex("HospitalID"));
                    String Data = cur.getString(cur.getColumnIndex("strMsgID"));
                    String DataSource = cur.getString(cur.getColumnIndex("DataSource"));
                    String Title = cur.getString(cur.getColumnIndex("Title"));
                    String LinkText = cur.getString(cur.getColumnIndex("LinkText"));
                    int OpenMode = cur.getInt(cur.getColumnIndex("OpenMode"));
                    int subAchiveID = cur.getInt( cur.getColumnIndex("SubArchiveType"));
                    int SourceType =  cur.getInt(cur.getColumnIndex("SourceType"));
                    int OrgId =  cur.getInt(cur.getColumnIndex("OrgId"));
                    int DoctorId =  cur.getInt(cur.getColumnIndex("DoctorId"));
                    lst.add(new MsgSummary(AchiveId, PatientId, PatientFullName, Description, ArchiveType,
                            ArchiveTime, ViewUrl, isRead, iHospiatlID, Data, DataSource, Title,LinkText, OpenMode,subAchiveID,SourceType,OrgId,DoctorId));
                    cur.moveToNext();
                }
            }
        } catch (Exception e) {
            Logcat.e(TAG, "Failed to getMsgSummary! sql = " + sql, e);
            return lst;
        } finally {
            if (cur != null)
                cur.close();
            dbHelper.close();
        }
        return lst;
    }

    /**
     * 统计指定消息类型的未读消息数量；
     * 以及对应的消息数量；
     *
     * @param HospitalID
     * @param iUserID
     * @param types
     * @return List<MsgSummaryGroup>
     */
    public List<MsgSummaryGroup>  getMsgSummaryGroup2(int HospitalID, int iUserID, List<FunctionMsgTypes> types) {

        if (types == null || "".equals(types)) {
            return null;
        }
        List<String> typeArgs = new ArrayList<String>();
        String value = buildTypeCondition(types, typeArgs);


        // There is no group by, so the aggregates fold every matching row into a single result
        // row. Even with no match the query yields one row, with counts of 0.
        String sql = "select Description, ArchiveType, ArchiveTime, Title," +
                " count(case IsRead when 0 then 1 else null end) as UnreadCount," +
                " count(Title) as AllCount" +
                " from tb_msgsummary" +
                " where HospitalId = " + HospitalID + " and PatientId = " + iUserID +
                " and " + value;

        List<MsgSummaryGroup> lst = new ArrayList<MsgSummaryGroup>();
        SQLiteHelper dbHelper = NetHospitalDBHelper.getNetHospitalDBHelper(this.mContext);
        Cursor cur = null;

        try
        {
            cur = dbHelper.getReadableDatabase().rawQuery(sql, typeArgs.toArray(new String[typeArgs.size()]));

            if (cur != null && cur.getCount() > 0)
            {
                cur.moveToFirst();
                while (cur.isAfterLast() == false)
                {
                    String Description = cur.getString(cur.getColumnIndex("Description"));
                    int ArchiveType = cur.getInt(cur.getColumnIndex("ArchiveType"));
                    Date ArchiveTime = Util.parseDate(cur.getString(cur.getColumnIndex("ArchiveTime")));
                    String Title = cur.getString(cur.getColumnIndex("Title"));
                    int UnreadCount = cur.getInt(cur.getColumnIndex("UnreadCount"));
                    int AllCount = cur.getInt(cur.getColumnIndex("AllCount"));

                    MsgSummaryGroup msgGroup = new MsgSummaryGroup(Description, ArchiveType, ArchiveTime, Title, UnreadCount, AllCount);

                    lst.add(msgGroup);
                    cur.moveToNext();
                }
            }

        } catch (Exception e) {
            Logcat.e(TAG, "Failed to getMsgGroupSummary! sql = " + sql, e);
            return lst;
        } finally {
            if (cur != null)
                cur.close();
            dbHelper.close();
        }

        return lst;
    }


    /**
     * 通过消息标题查询对应的消息集合
     *
     * @param HospitalID
     * @param iUserID
     * @param title
     * @return
     */
    public List<MsgSummary> getMsgByTitle(int HospitalID, long iUserID, String title) {
        // title is bound as a LIKE pattern exactly as given, with no wildcards added. Without % or
        // _ it matches whole titles only, and SQLite LIKE ignores ASCII case.
        String sql = "select * from tb_msgsummary where HospitalId = " + HospitalID + " and "
                + "PatientId = " + iUserID + " and Title like ? " + "order by "
                + "ArchiveTime desc";
        List<MsgSummary> lst = new ArrayList<MsgSummary>();
        SQLiteHelper dbHelper = NetHospitalDBHelper.getNetHospitalDBHelper(this.mContext);
        Cursor cur = null;
        try {
            cur = dbHelper.getReadableDatabase().rawQuery(sql, new String[]{String.valueOf(title)});
            if (cur != null && cur.getCount() > 0) {
                cur.moveToFirst();
                while (cur.isAfterLast() == false) {
                    long AchiveId = cur.getLong(cur.getColumnIndex("AchiveId"));
                    long PatientId = cur.getLong(cur.getColumnIndex("PatientId"));
                    String PatientFullName = cur.getString(cur.getColumnIndex("PatientFullName"));
                    String Description = cur.getString(cur.getColumnIndex("Description"));
                    int ArchiveType = cur.getInt(cur.getColumnIndex("ArchiveType"));
                    Date ArchiveTime = Util.parseDate(cur.getString(cur.getColumnIndex("ArchiveTime")));
                    String ViewUrl = cur.getString(cur.getColumnIndex("ViewUrl"));
                    int isRead = cur.getInt(cur.getColumnIndex("IsRead"));
                    int iHospiatlID = cur.getInt(cur.getColumnIndex("HospitalID"));
                    String Data = cur.getString(cur.getColumnIndex("strMsgID"));
                    String DataSource = cur.getString(cur.getColumnIndex("DataSource"));
                    String Title = cur.getString(cur.getColumnIndex("Title"));
                    String LinkText = cur.getString(cur.getColumnIndex("LinkText"));
                    int OpenMode = cur.getInt(cur.getColumnIndex("OpenMode"));
                    int subAchiveID =  cur.getInt( cur.getColumnIndex("SubArchiveType"));
                    int SourceType =  cur.getInt(cur.getColumnIndex("SourceType"));
                    int OrgId =  cur.getInt(cur.getColumnIndex("OrgId"));
                    int DoctorId =  cur.getInt(cur.getColumnIndex("DoctorId"));

                    lst.add(new MsgSummary(AchiveId, PatientId, PatientFullName, Description, ArchiveType,
                            ArchiveTime, ViewUrl, isRead, iHospiatlID, Data, DataSource, Title,LinkText, OpenMode,subAchiveID,SourceType,OrgId,DoctorId));
                    cur.moveToNext();
                }
            }

        } catch (Exception e) {
            Logcat.e(TAG, "Failed to getMsgByTitle! sql = " + sql, e);
            return lst;
        } finally {
            if (cur != null) {
                cur.close();
            }
            dbHelper.close();
        }
        return lst;
    }

    /**
     * [获取指定身份ID对应的消息集合]
     *
     * @param HospitalID
     * @param iUserID
     * @param archiveType
     * @return List<MsgSummary>
     */
    public List<MsgSummary> getMsgByArchiveType(int HospitalID, long iUserID, int archiveType) {
        String sql = "select * from tb_msgsummary where HospitalId = " + HospitalID + " and "
                + "PatientId = " + iUserID + " and ArchiveType =" + archiveType
                + " " + "order by ArchiveTime desc";
        List<MsgSummary> lst = new ArrayList<MsgSummary>();
        SQLiteHelper dbHelper = NetHospitalDBHelper.getNetHospitalDBHelper(this.mContext);
        Cursor cur = null;
        try {
            cur = dbHelper.getReadableDatabase().rawQuery(sql, null);
            if (cur != null && cur.getCount() > 0) {
                cur.moveToFirst();
                while (cur.isAfterLast() == false) {
                    long AchiveId = cur.getLong(cur.getColumnIndex("AchiveId"));
                    long PatientId = cur.getLong(cur.getColumnIndex("PatientId"));
                    String PatientFullName = cur.getString(cur.getColumnIndex("PatientFullName"));
                    String Description = cur.getString(cur.getColumnIndex("Description"));
                    int ArchiveType = cur.getInt(cur.getColumnIndex("ArchiveType"));
                    Date ArchiveTime = Util.parseDate(cur.getString(cur.getColumnIndex("ArchiveTime")));
                    String ViewUrl = cur.getString(cur.getColumnIndex("ViewUrl"));
                    int isRead = cur.getInt(cur.getColumnIndex("IsRead"));
                    int iHospiatlID = cur.getInt(cur.getColumnIndex("HospitalID"));
                    String Data = cur.getString(cur.getColumnIndex("strMsgID"));
                    String DataSource = cur.getString(cur.getColumnIndex("DataSource"));
                    String Title = cur.getString(cur.getColumnIndex("Title"));
                    String LinkText = cur.getString(cur.getColumnIndex("LinkText"));
                    int OpenMode = cur.getInt(cur.getColumnIndex("OpenMode"));
                    int subAchiveID =  cur.getInt( cur.getColumnIndex("SubArchiveType"));
                    int SourceType =  cur.getInt(cur.getColumnIndex("SourceType"));
                    int OrgId =  cur.getInt(cur.getColumnIndex("OrgId"));
                    int DoctorId =  cur.getInt(cur.getColumnIndex("DoctorId"));

                    lst.add(new MsgSummary(AchiveId, PatientId, PatientFullName, Description, ArchiveType,
                            ArchiveTime, ViewUrl, isRead, iHospiatlID, Data, DataSource, Title,LinkText, OpenMode,subAchiveID,SourceType,OrgId,DoctorId));
                    cur.moveToNext();
                }
            }

        } catch (Exception e) {
            Logcat.e(TAG, "Failed to getMsgByTitle! sql = " + sql, e);
            return lst;
        } finally {
            if (cur != null) {
                cur.close();
            }
            dbHelper.close();
        }
        return lst;
    }

    /**
     * 保存消息摘要记录信息,当数据库已经存在且时间或描述不同时进行更新操作
     *
     * @param stMsgSummary
     * @return
     */
    public synchronized boolean saveMsgSummary(MsgSummary stMsgSummary) {
        SQLiteHelper dbHelper = NetHospitalDBHelper.getNetHospitalDBHelper(this.mContext);
        // An existing row is found by hospital, AchiveId, patient, ArchiveType and SubArchiveType.
        // synchronized serializes calls on this instance only.
        long iCount = countMsgSummaryForAchiveID(stMsgSummary.getiHospiatlID(), stMsgSummary.getAchiveId(), stMsgSummary.getPatientId(), stMsgSummary.getArchiveType(), stMsgSummary.getSubArchiveType(), Util.formatDate(stMsgSummary.getArchiveTime()));
        boolean isUpdate = false;
        if (iCount != 0) {
            Logger.i(TAG, "数据库本地存在该消息:" + stMsgSummary.getAchiveId());
            String NewArchiveTime = Util.formatDate(stMsgSummary.getArchiveTime());
            MsgSummary arg = getDateByMessageID(stMsgSummary.getiHospiatlID(), stMsgSummary.getAchiveId(),stMsgSummary.getArchiveType(), stMsgSummary.getSubArchiveType(), Util.formatDate(stMsgSummary.getArchiveTime()));
            String OldArdArchiveTime = Util.formatDate(arg.getArchiveTime());

            //判断新获取的数据是否和数据库存的数据 相同标识ID ,相同的ARDID,还得通过日期/时间，和信息描述来 区分是否为相同数据
            if (!NewArchiveTime.equals(OldArdArchiveTime) || !stMsgSummary.getDescription().equals(arg.getDescription())) {
                // The update writes every column from the incoming message, IsRead included, so a
                // row already marked read takes the incoming IsRead value.
                UpdateMsgSummary(stMsgSummary);
                isUpdate = true;
                Logger.i(TAG, "相同的消息ID相同的数据 ,并且日期时间不一样；则更新消息:" + stMsgSummary.getAchiveId());
            }
        } else {
            try {

                // Values bind by position, so the 18 placeholders and the array must stay in the
                // same order as the column list.
                dbHelper.getWritableDatabase()
                        .execSQL("insert into tb_msgsummary( AchiveId ,PatientId ,PatientFullName,"
                        + "Description,ArchiveType,ArchiveTime, ViewUrl,IsRead,HospitalID,"
                        + "strMsgID,DataSource,Title,LinkText,OpenMode," +
                                "SubArchiveType,SourceType,OrgId,DoctorId" +
                                ") values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
                                new Object[]{stMsgSummary.getAchiveId(), stMsgSummary.getPatientId(), stMsgSummary.getPatientFullName(),
                                stMsgSummary.getDescription(), stMsgSummary.getArchiveType(),
                                Util.formatDate(stMsgSummary.getArchiveTime()), stMsgSummary.getViewUrl(),
                                stMsgSummary.getIsRead(), stMsgSummary.getiHospiatlID(),
                                stMsgSummary.getData(), stMsgSummary.getDataSource(), stMsgSummary.getTitle(), stMsgSummary.getLinkText(), stMsgSummary.getOpenMode(),
                                stMsgSummary.getSubArchiveType(), stMsgSummary.getSourceType(), stMsgSummary.getOrgId(), stMsgSummary.getDoctorId()});
                isUpdate = true;
                Logger.i(TAG, "该消息在数数据库不存在；直接保存在数据库里:" + stMsgSummary.getAchiveId());
            } catch (Exception e) {
                Logcat.e(TAG, "Failed to saveLoginRecord!", e);
                isUpdate = false;
                Logcat.e(TAG, "保存消息摘要信息保存失败...");
            } finally {
                dbHelper.close();
            }

        }
        // True when a row was inserted or changed. False when the stored row already had the same
        // time and description, or when the insert failed.
        return isUpdate;
    }

    /**
     * [通过医院ID、消息ID、类型和子类型查询数据库已有的同类的数据]
     *
     * @param HospitalID
     * @param AchiveID
     * @param AchiveType
     * @param AchiveSubType
     * @param achiveTime
     * @return MsgSummary
     */
    private MsgSummary getDateByMessageID(int HospitalID, long AchiveID, int AchiveType, int AchiveSubType, String achiveTime) {
        // Returns the first row matching hospital, AchiveId, ArchiveType and SubArchiveType, or
        // null when none matches.
        SQLiteHelper dbHelper = NetHospitalDBHelper.getNetHospitalDBHelper(this.mContext);
        Cursor cur = dbHelper.getReadableDatabase().rawQuery(
                "select * from tb_msgsummary where HospitalID = " + HospitalID + " and AchiveId = " + AchiveID + " and ArchiveType = "  + AchiveType + " and SubArchiveType = " + AchiveSubType, null);
        if (cur != null && cur.getCount() > 0) {
            if (cur.moveToFirst()) {
                long AchiveId = cur.getLong(cur.getColumnIndex("AchiveId"));
                long PatientId = cur.getLong(cur.getColumnIndex("PatientId"));
                String PatientFullName = cur.getString(cur.getColumnIndex("PatientFullName"));
                String Description = cur.getString(cur.getColumnIndex("Description"));
                int ArchiveType = cur.getInt(cur.getColumnIndex("ArchiveType"));
                Date ArchiveTime = Util.parseDate(cur.getString(cur.getColumnIndex("ArchiveTime")));
                String ViewUrl = cur.getString(cur.getColumnIndex("ViewUrl"));
                int isRead = cur.getInt(cur.getColumnIndex("IsRead"));
                int iHospiatlID = cur.getInt(cur.getColumnIndex("HospitalID"));
                String Data = cur.getString(cur.getColumnIndex("strMsgID"));
                String DataSource = cur.getString(cur.getColumnIndex("DataSource"));
                String Title = cur.getString(cur.getColumnIndex("Title"));
                String LinkText = cur.getString(cur.getColumnIndex("LinkText"));
                int OpenMode = cur.getInt(cur.getColumnIndex("OpenMode"));
                int subAchiveID =  cur.getInt( cur.getColumnIndex("SubArchiveType"));
                int SourceType =  cur.getInt(cur.getColumnIndex("SourceType"));
                int OrgId =  cur.getInt(cur.getColumnIndex("OrgId"));
                int DoctorId =  cur.getInt(cur.getColumnIndex("DoctorId"));
                return new MsgSummary(AchiveId, PatientId, PatientFullName, Description, ArchiveType,
                        ArchiveTime, ViewUrl, isRead, iHospiatlID, Data, DataSource, Title,LinkText, OpenMode,subAchiveID,SourceType,OrgId,DoctorId);
            }
        }
        if (cur != null) {
            cur.close();
        }
        dbHelper.close();
        return null;


    }


    /**
     * 返回表消息摘要表中没有读的记录条数
     *
     * @param HospitalID
     * @param PatientId
     * @return
     */
    public long countMsgSummaryNotRead(int HospitalID, int PatientId) {
        SQLiteHelper dbHelper = NetHospitalDBHelper.getNetHospitalDBHelper(this.mContext);
        Cursor c = dbHelper.getWritableDatabase().rawQuery("select count(*) from tb_msgsummary where IsRead = 0 and HospitalID"
                + " = " + HospitalID + " and PatientId = " + PatientId, null);
        // count(*) always yields exactly one row, even when nothing matches, so moveToFirst and
        // getLong(0) need no check.
        c.moveToFirst();
        long iCount = c.getLong(0);
        if (c != null) {
            c.close();
        }
        dbHelper.close();
        return iCount;
    }

    /**
     * 返回根据消息ID,获取消息摘要表中消息记录条数
     *
     * @param HospitalID
     * @param AchiveID
     * @param AchiveType
     * @param AchiveTime
     * @return
     */
    public long countMsgSummaryForAchiveID(int HospitalID, long AchiveID, long PatientId, int AchiveType, int AchiveSubType, String AchiveTime) {
        SQLiteHelper dbHelper = NetHospitalDBHelper.getNetHospitalDBHelper(this.mContext);
        Cursor c = dbHelper.getWritableDatabase().rawQuery("select count(*) from tb_msgsummary where HospitalID = " + HospitalID + " and AchiveId = "
                + AchiveID + " and PatientId = " + PatientId
                + " and ArchiveType = " + AchiveType + " and SubArchiveType = " + AchiveSubType, null);
        // One row always, as in countMsgSummaryNotRead.
        c.moveToFirst();
        long iCount = c.getLong(0);
        if (c != null) {
            c.close();
        }
        dbHelper.close();
        return iCount;
    }


    /**
     * 更新指定数据已读标识为1
     * 操作HospitalID,AchiveId,ArchiveType,ArchiveTime
     *
     * @return
     */
    public boolean UpdateColumnRead(int HospitalID, long AchiveId, int AchiveType, String AchiveTime) {
        SQLiteHelper dbHelper = NetHospitalDBHelper.getNetHospitalDBHelper(this.mContext);
        boolean bResult = true;
        try {
            // ArchiveTime is compared as text, so AchiveTime must be in the format Util.formatDate
            // writes; a null is bound as the text "null".
            dbHelper.getWritableDatabase().execSQL("update tb_msgsummary set " +
                    "IsRead = 1 " + "where "+
                    "HospitalID = " + HospitalID + " and " +
                    "AchiveId = " + AchiveId + " and " +
                    "ArchiveType = " + AchiveType + " and ArchiveTime = ?", new Object[]{String.valueOf(AchiveTime)});
        } catch (Exception e) {
            Logcat.e(TAG, "Failed to UpdateColumnRead!", e);
            return false;
        } finally {
            dbHelper.close();
        }
        return bResult;
    }

    /**
     * 根据ID,与类型更新已读标识
     * 操作HospitalID,PatientId,ArchiveType
     *
     * @return
     */
    public boolean UpdateColumnRead2(int HospitalID, int patientid, int AchiveType) {
        SQLiteHelper dbHelper = NetHospitalDBHelper.getNetHospitalDBHelper(this.mContext);
        boolean bResult = true;
        try {
            dbHelper.getWritableDatabase().execSQL("update tb_msgsummary set " +
                    "IsRead = 1 " +
                    "where HospitalID = " + HospitalID + " and " +
                    "ArchiveType = " + AchiveType + " and PatientId"
                    + " = '" + patientid + "'");
        } catch (Exception e) {
            Logcat.e(TAG, "Failed to UpdateColumnRead!", e);
            return false;
        } finally {
            dbHelper.close();
        }
        return bResult;
    }

    /**
     * [根据所述的条件去更新数据]
     *
     * @param stMsgSummary
     */
    public boolean UpdateMsgSummary(MsgSummary stMsgSummary) {
        SQLiteHelper dbHelper = NetHospitalDBHelper.getNetHospitalDBHelper(this.mContext);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        boolean bResult = true;

        try {
            ContentValues args = new ContentValues();
            args.put("AchiveId", stMsgSummary.getAchiveId());
            args.put("PatientId", stMsgSummary.getPatientId());
            args.put("PatientFullName", stMsgSummary.getPatientFullName());
            args.put("Description", stMsgSummary.getDescription());
            args.put("ArchiveType", stMsgSummary.getArchiveType());
            args.put("SubArchiveType",stMsgSummary.getSubArchiveType());
            args.put("ArchiveTime", Util.formatDate(stMsgSummary.getArchiveTime()));
            args.put("ViewUrl", stMsgSummary.getViewUrl());
            args.put("IsRead", stMsgSummary.getIsRead());
            args.put("HospitalID", stMsgSummary.getiHospiatlID());
            args.put("strMsgID", stMsgSummary.getData());
            args.put("DataSource", stMsgSummary.getDataSource());
            args.put("Title", stMsgSummary.getTitle());
            args.put("LinkText", stMsgSummary.getLinkText());
            args.put("OpenMode", stMsgSummary.getOpenMode());
            args.put("SourceType", stMsgSummary.getSourceType());
            args.put("OrgId", stMsgSummary.getOrgId());
            args.put("DoctorId", stMsgSummary.getDoctorId());

            // Rows are matched on hospital, AchiveId, ArchiveType and SubArchiveType, without
            // PatientId; code is the number of rows changed.
            int code = db.update("tb_msgsummary", args,
                    " HospitalID = ?"
                    + " and  AchiveId"
                            + " = ? and ArchiveType = ?"
                            + " and SubArchiveType = ? ",
                    new String[]{String.valueOf(stMsgSummary.getiHospiatlID()),
                            String.valueOf(stMsgSummary.getAchiveId()), String.valueOf(stMsgSummary.getArchiveType()),
                            String.valueOf(stMsgSummary.getSubArchiveType()) });
            Logger.i(TAG, "UpdateMsgSummary更新数据的记录: " + code);
        } catch (Exception ex) {
            Logcat.e(TAG, "Failed to UpdateMsgSummary!", ex);
            bResult = false;
            ex.printStackTrace();
        } finally {
            db.close();
            dbHelper.close();
        }
        return bResult;
    }

    /**
     * 删除消息摘要表中超过保留天数的记录信息
     */
    public void deleteMsgSummaryForTime() {
        Calendar cal = Calendar.getInstance();
        // The cutoff is the current moment minus RETAIN_MAX_DAY days, with the time of day kept.
        // Run at 10:00, it deletes rows stamped before 10:00 exactly 300 days earlier. The
        // comparison is on the stored text, so that text must sort in time order. There is no
        // catch: a failure propagates after the helper is closed.
        cal.add(Calendar.DATE, -(RETAIN_MAX_DAY));
        SQLiteHelper dbHelper = NetHospitalDBHelper.getNetHospitalDBHelper(this.mContext);
        try {
            dbHelper.getWritableDatabase().execSQL("delete from tb_msgsummary where ArchiveTime < ?",
                    new Object[]{Util.formatDate(cal.getTime())});
        } finally {
            dbHelper.close();
        }
    }

    /**
     * 【查询时间范围】
     *
     * @param HospitalID 医院ID
     * @param iUserID    当前登录的心电通用户ID
     * @param startDate
     * @param overDate
     * @return List<MsgSummary>
     */
    public List<MsgSummary> getMsgByDate(int HospitalID, long iUserID, String startDate, String overDate) {
        // Only the listed ArchiveType values are returned. Both bounds are inclusive and compared
        // as text, so startDate and overDate must use the stored format; a null bound becomes the
        // text "null".
        String sql = "select * from tb_msgsummary where HospitalId = " + HospitalID
                + " and PatientId = " + iUserID + " and ArchiveType in(8,16,32,64,128,256,512,1024,2048,4096,524288,1048576) "
                + " and ArchiveTime >= ? and ArchiveTime <= ? "
                + "order by ArchiveTime desc";

        List<MsgSummary> lst = new ArrayList<MsgSummary>();
        SQLiteHelper dbHelper = NetHospitalDBHelper.getNetHospitalDBHelper(this.mContext);
        Cursor cur = null;

        try {
            cur = dbHelper.getReadableDatabase().rawQuery(sql,
                    new String[]{String.valueOf(startDate), String.valueOf(overDate)});

            if (cur != null && cur.getCount() > 0) {
                cur.moveToFirst();
                while (cur.isAfterLast() == false) {
                    long AchiveId = cur.getLong(cur.getColumnIndex("AchiveId"));
                    long PatientId = cur.getLong(cur.getColumnIndex("PatientId"));
                    String PatientFullName = cur.getString(cur.getColumnIndex("PatientFullName"));
                    String Description = cur.getString(cur.getColumnIndex("Description"));
                    int ArchiveType = cur.getInt(cur.getColumnIndex("ArchiveType"));
                    Date ArchiveTime = Util.parseDate(cur.getString(cur.getColumnIndex("ArchiveTime")));
                    String ViewUrl = cur.getString(cur.getColumnIndex("ViewUrl"));
                    int isRead = cur.getInt(cur.getColumnIndex("IsRead"));
                    int iHospiatlID = cur.getInt(cur.getColumnIndex("HospitalID"));
                    String Data = cur.getString(cur.getColumnIndex("strMsgID"));
                    String DataSource = cur.getString(cur.getColumnIndex("DataSource"));
                    String Title = cur.getString(cur.getColumnIndex("Title"));
                    String LinkText = cur.getString(cur.getColumnIndex("LinkText"));
                    int OpenMode = cur.getInt(cur.getColumnIndex("OpenMode"));
                    int subAchiveID =  cur.getInt( cur.getColumnIndex("SubArchiveType"));
                    int SourceType =  cur.getInt(cur.getColumnIndex("SourceType"));
                    int OrgId =  cur.getInt(cur.getColumnIndex("OrgId"));
                    int DoctorId =  cur.getInt(cur.getColumnIndex("DoctorId"));

                    lst.add(new MsgSummary(AchiveId, PatientId, PatientFullName, Description, ArchiveType,
                            ArchiveTime, ViewUrl, isRead, iHospiatlID, Data, DataSource, Title,LinkText, OpenMode,subAchiveID,SourceType,OrgId,DoctorId));
                    cur.moveToNext();
                }
            }

        } catch (Exception e) {
            Logcat.e(TAG, "Failed to getMsgByTitle! sql = " + sql, e);
            return lst;
        } finally {
            if (cur != null) {
                cur.close();
            }
            dbHelper.close();
        }
        return lst;
    }


    /**
     * 【按类型查询时间范围】
     *
     * @param HospitalID 医院ID
     * @param iUserID    当前登录的心电通用户ID
     * @param startDate
     * @param overDate
     * @return List<MsgSummary>
     */
    public List<MsgSummary> getMsgByDate(int HospitalID, long iUserID, int archType, String startDate, String overDate) {

        // Same inclusive text bounds as the other getMsgByDate, limited to the single archType.
        String sql = "select * from tb_msgsummary where HospitalId = " + HospitalID
                + " and PatientId = " + iUserID + " and ArchiveType=" + archType
                + " and ArchiveTime >= ? and ArchiveTime <= ? "
                + "order by ArchiveTime desc";

        List<MsgSummary> lst = new ArrayList<MsgSummary>();
        SQLiteHelper dbHelper = NetHospitalDBHelper.getNetHospitalDBHelper(this.mContext);
        Cursor cur = null;

        try {
            cur = dbHelper.getReadableDatabase().rawQuery(sql,
                    new String[]{String.valueOf(startDate), String.valueOf(overDate)});

            if (cur != null && cur.getCount() > 0) {
                cur.moveToFirst();
                while (cur.isAfterLast() == false) {
                    long AchiveId = cur.getLong(cur.getColumnIndex("AchiveId"));
                    long PatientId = cur.getLong(cur.getColumnIndex("PatientId"));
                    String PatientFullName = cur.getString(cur.getColumnIndex("PatientFullName"));
                    String Description = cur.getString(cur.getColumnIndex("Description"));
                    int ArchiveType = cur.getInt(cur.getColumnIndex("ArchiveType"));
                    Date ArchiveTime = Util.parseDate(cur.getString(cur.getColumnIndex("ArchiveTime")));
                    String ViewUrl = cur.getString(cur.getColumnIndex("ViewUrl"));
                    int isRead = cur.getInt(cur.getColumnIndex("IsRead"));
                    int iHospiatlID = cur.getInt(cur.getColumnIndex("HospitalID"));
                    String Data = cur.getString(cur.getColumnIndex("strMsgID"));
                    String DataSource = cur.getString(cur.getColumnIndex("DataSource"));
                    String Title = cur.getString(cur.getColumnIndex("Title"));
                    String LinkText = cur.getString(cur.getColumnIndex("LinkText"));
                    int OpenMode = cur.getInt(cur.getColumnIndex("OpenMode"));
                    int subAchiveID =  cur.getInt( cur.getColumnIndex("SubArchiveType"));
                    int SourceType =  cur.getInt(cur.getColumnIndex("SourceType"));
                    int OrgId =  cur.getInt(cur.getColumnIndex("OrgId"));
                    int DoctorId =  cur.getInt(cur.getColumnIndex("DoctorId"));

                    lst.add(new MsgSummary(AchiveId, PatientId, PatientFullName, Description, ArchiveType,
                            ArchiveTime, ViewUrl, isRead, iHospiatlID, Data, DataSource, Title,LinkText, OpenMode,subAchiveID,SourceType,OrgId,DoctorId));
                    cur.moveToNext();
                }
            }

        } catch (Exception e) {
            Logcat.e(TAG, "Failed to getMsgByTitle! sql = " + sql, e);
            return lst;
        } finally {
            if (cur != null) {
                cur.close();
            }
            dbHelper.close();
        }
        return lst;
    }


    /**
     * [ 返回指定时间内按天分组统计消息的条数 ]
     *
     * @param HospitalID
     * @param iUserID
     * @param archType
     * @param startDate
     * @param overDate
     * @return List<Integer>
     */
    public List<Integer> getMsgCountByDay(int HospitalID, long iUserID, int archType, String startDate, String overDate) {
        // Gives one count per day that has messages, taking the first ten characters of
        // ArchiveTime as the day, newest day first. Days with no messages are absent, so a list
        // position does not stand for a fixed date. Both bounds are inclusive.
        String sql = "select count(*) as DAYCOUNT from tb_msgsummary where HospitalId = " + HospitalID
                + " and PatientId = " + iUserID + " and ArchiveType=" + archType
                + " and ArchiveTime >= ? and ArchiveTime <= ?"
                + " group by substr(ArchiveTime,1,10) order by ArchiveTime desc";

        List<Integer> lst = new ArrayList<Integer>();
        SQLiteHelper dbHelper = NetHospitalDBHelper.getNetHospitalDBHelper(this.mContext);
        Cursor cur = null;

        try {
            cur = dbHelper.getReadableDatabase().rawQuery(sql,
                    new String[]{String.valueOf(startDate), String.valueOf(overDate)});
            if (cur != null && cur.getCount() > 0) {
                cur.moveToFirst();
                while (cur.isAfterLast() == false) {

                    int count = cur.getInt(cur.getColumnIndex("DAYCOUNT"));// 某一天内所在类型的消息的总数量
                    lst.add(Integer.valueOf(count));
                    cur.moveToNext();

                }
            }

        } catch (Exception e) {
            Logcat.e(TAG, "Failed to getMsgByTitle! sql = " + sql, e);
            return lst;
        } finally {
            if (cur != null) {
                cur.close();
            }
            dbHelper.close();
        }

        return lst;
    }

    /**
     * 数据表操作:
     * (1)表名为tb_msgsummary 消息表 ；
     * (2)更新表里的数据 ，即更新所有的[动态]里面的消息;
     * (3) 把存在数据库的数据已读标识更新为1;
     * (4)传入参数HospitalID ,iUserID，
     *
     * @param hospitalID
     * @param userID
     */
    public void setDynamicInfoOnRead(int hospitalID, long userID) {
        SQLiteHelper dbHelper = NetHospitalDBHelper.getNetHospitalDBHelper(mContext);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("IsRead", 1);
        String whereClause = "HospitalId = ?" + " and PatientId = ?"
                + " and (ArchiveType = ? or ArchiveType"
                + " = ?)";
        // The two fixed values fill the two ArchiveType placeholders in order.
        String[] whereArgs = {String.valueOf(hospitalID), String.valueOf(userID),
                "67108864",
                "134217728"};
        db.update("tb_msgsummary", values, whereClause, whereArgs);

    }

    /**
     * 更新同组的消息未读标识；
     *
     * @param hospitalID
     * @param userID
     * @param archiveType
     */
    public void setMsgGroupOnRead(int hospitalID, long userID, int archiveType) {
        SQLiteHelper dbHelper = NetHospitalDBHelper.getNetHospitalDBHelper(mContext);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("IsRead", 1);
        // Marks every message of this type read for the given hospital and patient.
        String whereClause = "HospitalId = ?" + " and PatientId = ?"
                + " and ArchiveType = ?";
        String[] whereArgs = {String.valueOf(hospitalID), String.valueOf(userID),
                String.valueOf(archiveType)};
        db.update("tb_msgsummary", values, whereClause, whereArgs);
    }

    /**
     * 设置指定的消息为已读状态
     *
     * @param hospitalID
     * @param userID
     * @param achiveID
     * @param archiveType
     * @param archiveTime
     */
    public void setMessageOnRead(int hospitalID, long userID, long achiveID,
                                 int archiveType, Date archiveTime) {
        SQLiteHelper dbHelper = NetHospitalDBHelper.getNetHospitalDBHelper(mContext);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("IsRead", 1);
        // ArchiveTime is matched against Util.formatDate output, so the stored text must come from
        // the same formatter.
        String whereClause = "HospitalId = ?" + " and PatientId = ?"
                + " and AchiveId = ? and "
                + "ArchiveType = ? and "
                + "ArchiveTime = ?";
        String[] whereArgs = {String.valueOf(hospitalID),
                String.valueOf(userID), String.valueOf(achiveID), String.valueOf(archiveType),
                Util.formatDate(archiveTime)};
        db.update("tb_msgsummary", values, whereClause,
                whereArgs);
    }


    /**
     * [获取数据库中消息的最大时间的记录]
     */
    public String getMaxMessageDate() {

        String maxDate = null;

        SQLiteHelper helper = NetHospitalDBHelper
                .getNetHospitalDBHelper(this.mContext);
        SQLiteDatabase db = helper.getReadableDatabase();
        // MAX spans every hospital and patient. On an empty table it still returns one row whose
        // value is null, so null comes back.
        String sql = "SELECT MAX(ArchiveTime) AS MaxDate" + " FROM "
                + "tb_msgsummary";
        Cursor cursor = db.rawQuery(sql, null);

        if (cursor.getCount() > 0) {
            if (cursor.moveToFirst()) {

                maxDate = cursor.getString(cursor.getColumnIndex("MaxDate"));

                cursor.close();
                db.close();

            }
        }
        return maxDate;
    }


    /**
     * [删除所有的消息]
     */
    public void deleteAllMessage() {
        SQLiteHelper helper = NetHospitalDBHelper
                .getNetHospitalDBHelper(this.mContext);
        SQLiteDatabase db = helper.getWritableDatabase();
        // Deletes every row, for all hospitals and patients.
        db.delete("tb_msgsummary",
                null, null);
        db.close();
    }

    /**
     * 设置早于指定时间的消息为已读状态
     * @param date
     */
    public void setBeforeDateMsgOnRead(String date) {
        SQLiteHelper dbHelper = NetHospitalDBHelper.getNetHospitalDBHelper(mContext);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("IsRead", 1);
        // Inclusive bound, compared as text, applied to all hospitals and patients.
        String whereClause = "ArchiveTime <= ?";

        String[] whereArgs = {String.valueOf(date)};
        db.update("tb_msgsummary", values, whereClause, whereArgs);

    }

    /**
     * 按消息类型及子类型拼接查询条件，条件值追加到args中
     */
    private static String buildTypeCondition(List<FunctionMsgTypes> types, List<String> args) {
        // Placeholders are emitted in exactly the order their values are appended to args. The SQL
        // built around this clause has no other '?', so args must be passed unchanged as the bind
        // array. For example, a type 8 without subtypes and a type 16 with subtypes "1,2" give " (
        // ArchiveType = ?  or  (ArchiveType = ? and SubArchiveType in (?,?))  ) " with args
        // ["8","16","1","2"]. types must not be empty: with no entries value is still " (", and
        // substring(0, -1) throws StringIndexOutOfBoundsException. Callers call this before their
        // try, so that exception reaches their caller.
        String value = " (";
        for (FunctionMsgTypes msgType : types) {
            String typeTerm = null;
            // The type is bound as text; String.valueOf turns a null into the text "null".
            args.add(String.valueOf(msgType.getTypes()).trim());
            if (msgType.isHaveSubType()) {
                StringBuilder subTerm = new StringBuilder();
                // Subtypes are a comma-separated list, and each piece is trimmed and bound on its
                // own, so "1, 2" yields two placeholders. split drops trailing empty pieces but
                // keeps inner ones, so "1,,2" binds an empty string as the middle value.
                for (String subType : String.valueOf(msgType.getSubTypes()).split(",")) {
                    if (subTerm.length() > 0) {
                        subTerm.append(",");
                    }
                    subTerm.append("?");
                    args.add(subType.trim());
                }
                typeTerm = " (ArchiveType = ? and SubArchiveType in (" + subTerm + ")) ";
            } else {
                typeTerm = " ArchiveType = ? ";
            }
            value = value + typeTerm + " or ";
        }
        /*去除末尾多余的"or"字符串*/
        value = value.substring(0, value.length() - 3);
        // Closes the parenthesis opened at the start, so the whole or-chain stays one term beside
        // the surrounding "and" conditions.
        value += ") ";
        return value;
    }

    private static String quoteIdentifier(String name) {
        // Wraps the name in double quotes and doubles any embedded quote, so it is read as one
        // identifier: a"b becomes "a""b". The name must be a column of tb_msgsummary.
        return "\"" + String.valueOf(name).replace("\"", "\"\"") + "\"";
    }

}
