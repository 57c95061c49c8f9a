package cn.sharesdk.wechat.friends;

/** Stand-in for ShareSDK's Wechat platform (not the real SDK): its name only. */
public class Wechat {
    public static final String NAME = "Wechat";
}
