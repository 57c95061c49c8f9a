package com.baidu.location;

/**
 * Stand-in for Baidu location's result (not the real SDK): a position from Android's own
 * LocationManager. Type 161 is a fix; any other type means no position.
 */
public class BDLocation {
    public static final int TypeNetWorkLocation = 161;
    public static final int TypeNone = 0;

    private final int locType;
    private final double latitude;
    private final double longitude;

    BDLocation(int locType, double latitude, double longitude) {
        this.locType = locType;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public int getLocType() {
        return locType;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
