/*
 * Holds the main screen's tab tag strings and a static reference to the main activity that is null
 * until some code assigns it.
 */
package com.calvidor.mhub.nethospital2.util;

import com.calvidor.mhub.nethospital2.NetHospitalMainActivity;

/**
 * 
 * @brief APP所有常量
 * 
 */
public final class AppConstants {
    public static final String TAB_TAG_DOCTOR = "doctor";

    public static final String TAB_TAG_DOCTORADVISE = "doctoradvise";

    public static final String TAB_TAG_HEALTH = "health";

    public static final String TAB_TAG_FRIEND = "friend";

    public static final String TAB_TAG_MORE = "more";

    /**
     * Static and mutable, so any class can read or replace it.
     */
    public static NetHospitalMainActivity instance = null;
}
