/*
 * Checks that IdCardHelper accepts 18-digit numbers with a correct check character (X in either
 * case) and rejects a wrong check digit or a date such as 30 February; 15-digit numbers are
 * rejected for month 13.
 */
package com.calvidor.mhub.nethospital2.lib.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class IdCardHelperTest {

    @Test
    public void eighteenDigitNumbersNeedTheirCheckDigit() {
        assertTrue(IdCardHelper.CheckIDCard18("11010519491231002X"));
        assertTrue(IdCardHelper.CheckIDCard18("11010519491231002x"));
        assertTrue(IdCardHelper.CheckIDCard18("440524188001010014"));
        assertFalse(IdCardHelper.CheckIDCard18("110105194912310021")); // 校验码错误
        assertFalse(IdCardHelper.CheckIDCard18("110105194902300025")); // 2月30日
        assertTrue(IdCardHelper.CheckIDCard15("110105491231002"));
        assertFalse(IdCardHelper.CheckIDCard15("110105491331002")); // 13月
    }
}
