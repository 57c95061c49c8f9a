package com.calvidor.mhub.nethospital2.lib.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 网络医院工具：平台数据格式的编解码、地址与文件
 */
public class NethospitalUtil {
    private static final String URL_PREFERENCES = "NethospitalUtil_Url";

    /**
     * 保存地址类的设置：102 升级服务地址（20007应答）；103 已下载身份包的医院项目编码
     */
    public static void saveUrl(Context context, int key, String value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(URL_PREFERENCES, Context.MODE_PRIVATE).edit();
        editor.putString(String.valueOf(key), value);
        editor.commit();
    }

    /** 读取saveUrl保存的值，未保存时为"" */
    public static String getUrl(Context context, int key) {
        return context.getSharedPreferences(URL_PREFERENCES, Context.MODE_PRIVATE).getString(String.valueOf(key), "");
    }

    /** 医院身份包（AppSettings/*.xml、Icons/）解压所在的目录 */
    public static String getFilesPath(Context context) {
        return context.getFilesDir().getAbsolutePath();
    }

    /** 身份包中的配置文件路径，如 getParseXmlPath(ctx, "AppSettings", "doctoradvise.xml") */
    public static String getParseXmlPath(Context context, String dir, String fileName) {
        return getFilesPath(context) + "/" + dir + "/" + fileName;
    }
}
