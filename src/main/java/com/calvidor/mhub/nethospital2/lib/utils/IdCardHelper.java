/*
 * Validates mainland ID numbers by format, province prefix, birth date and, for the 18-character
 * form, a weighted check character.
 */
package com.calvidor.mhub.nethospital2.lib.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 大陆居民身份证号校验（15位与18位）
 */
public class IdCardHelper {

	/**
	 * 省级行政区代码（前两位）
	 */
	private static final List<String> PROVINCES = Arrays.asList("11", "12", "13", "14", "15", "21", "22", "23",
			"31", "32", "33", "34", "35", "36", "37", "41", "42", "43", "44", "45", "46", "50", "51", "52", "53",
			"54", "61", "62", "63", "64", "65", "71", "81", "82", "91");

	/**
	 * 前17位的加权因子
	 */
	private static final int[] WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};

	/**
	 * 加权和除以11的余数对应的校验码
	 */
	private static final String CHECK_CODES = "10X98765432";

	/**
	 * 15位：全数字，地区码有效，出生日期（19yyMMdd）有效
	 */
	public static boolean CheckIDCard15(String idCard) {
		if (idCard == null || !idCard.matches("\\d{15}")) {
			return false;
		}
		// The birth date sits at characters 6 to 11 as yyMMdd and is taken to be in the 1900s.
		return PROVINCES.contains(idCard.substring(0, 2)) && checkBirthday("19" + idCard.substring(6, 12));
	}

	/**
	 * 18位：前17位为数字，地区码与出生日期（yyyyMMdd）有效，第18位校验码正确（X大小写均可）
	 */
	public static boolean CheckIDCard18(String idCard) {
		if (idCard == null || !idCard.matches("\\d{17}[0-9Xx]")) {
			return false;
		}
		if (!PROVINCES.contains(idCard.substring(0, 2)) || !checkBirthday(idCard.substring(6, 14))) {
			return false;
		}
		int sum = 0;
		for (int i = 0; i < 17; i++) {
			// Each of the first 17 digits is multiplied by its weight; for example, a sum of 123
			// gives 123 % 11 = 2, which selects X.
			sum += (idCard.charAt(i) - '0') * WEIGHTS[i];
		}
		// Upper-casing lets a lowercase x match.
		return Character.toUpperCase(idCard.charAt(17)) == CHECK_CODES.charAt(sum % 11);
	}

	private static boolean checkBirthday(String birthday) {
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.US);
		// Strict parsing rejects impossible dates such as 19990230 instead of rolling them over.
		format.setLenient(false);
		try {
			Date date = format.parse(birthday);
			// Dates after the current moment fail, while today's date passes.
			return !date.after(new Date());
		} catch (ParseException e) {
			return false;
		}
	}
}
