package com.calvidor.mhub.nethospital2.lib.utils;

/**
 * 网络医院常量
 */
public class NethospitalConsts {
    /** 云平台地址（不以"/"结尾），测试模式下由LoadActivity改写 */
    public static String WEB_ADDRESS = "http://127.0.0.1:8080";
}
