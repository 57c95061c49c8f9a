package com.calvidor.mhub.nethospital2.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** Tools' rules that the calendar, the measure-plan progress and registration rest on. */
public class ToolsTest {

    @Test
    public void monthBoundsAtMonthEnds() throws Exception {
        assertEquals("2024-02-29", Tools.getLastDayOfMonth(2024, 2));
        assertEquals("2023-02-28", Tools.getLastDayOfMonth(2023, 2));
        assertEquals("2023-12-31", Tools.getLastDayOfMonth(2023, 12));
        // bounds compared as text with ArchiveTime "yyyy-MM-dd HH:mm:ss": the month's last second is inside
        assertArrayEquals(new String[] { "2024-02-01 00:00:00", "2024-02-29 23:59:59" },
                Tools.getFirstday_Lastday_Month(2024, 2));
        assertArrayEquals(new String[] { "2023-12-01 00:00:00", "2023-12-31 23:59:59" },
                Tools.getFirstday_Lastday_Month(2023, 12));
        // a plan starting on the 31st, across a year end and a short February
        assertEquals(Arrays.asList("2023-10", "2023-11", "2023-12", "2024-01", "2024-02"),
                Tools.getMonthBetween("2023-10-31 00:00:00", "2024-02-29 23:59:59"));
        assertEquals(Arrays.asList("2024-01"), Tools.getMonthBetween("2024-01-31", "2024-01-31"));
        // a calendar day "y-M-d" against today: -1 only when the day is still to come
        assertEquals(1, Tools.compare_date2("2024-03-01", "2024-2-29"));
        assertEquals(0, Tools.compare_date2("2024-02-29", "2024-2-29"));
        assertEquals(-1, Tools.compare_date2("2024-02-29", "2024-3-1"));
    }

    @Test
    public void identityCards() {
        assertTrue(Tools.validateHKCard("A123456(3)"));
        assertFalse(Tools.validateHKCard("A123456(4)"));
        assertTrue(Tools.validateHKCard("G123456(A)"));
        // sex from the 17th digit of 18, the 15th of 15; nothing for other input
        assertEquals("女", Tools.getGender("11010519491231002X"));
        assertEquals("男", Tools.getGender("110105491231001"));
        assertEquals("", Tools.getGender(""));
    }
}
