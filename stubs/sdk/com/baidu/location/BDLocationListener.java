package com.baidu.location;

/** Stand-in for Baidu location's listener (not the real SDK). */
public interface BDLocationListener {
    void onReceiveLocation(BDLocation location);

    void onReceivePoi(BDLocation location);
}
