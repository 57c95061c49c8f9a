package cn.sharesdk.wechat.moments;

/** Stand-in for ShareSDK's WechatMoments platform (not the real SDK): its name only. */
public class WechatMoments {
    public static final String NAME = "WechatMoments";
}
