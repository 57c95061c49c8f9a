package com.calvidor.mhub.nethospital2.lib.log;

/**
 * 日志常量
 */
public class LogConsts {
    /** 所有日志标签的前缀 */
    public static final String TAG_PREFIX = "NetHospital-";
}
