package com.baidu.location;

/**
 * Stand-in for Baidu location's options (not the real SDK). The stand-in answers from the last
 * known location whatever is set here, so it keeps none of them.
 */
public class LocationClientOption {
    public enum LocationMode {
        Hight_Accuracy
    }

    public void setLocationMode(LocationMode mode) {
    }

    public void setCoorType(String coorType) {
    }

    public void setScanSpan(int scanSpan) {
    }

    public void setServiceName(String name) {
    }

    public void setIsNeedAddress(boolean need) {
    }

    public void setNeedDeviceDirect(boolean need) {
    }
}
