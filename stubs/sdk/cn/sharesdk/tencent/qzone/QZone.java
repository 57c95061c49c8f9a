package cn.sharesdk.tencent.qzone;

/** Stand-in for ShareSDK's QZone platform (not the real SDK): its name only. */
public class QZone {
    public static final String NAME = "QZone";
}
