package cn.sharesdk.framework;

import java.util.HashMap;

/**
 * Stand-in for ShareSDK's platform (not the real SDK): no social network is reached; share tells
 * the listener onComplete at once.
 */
public class Platform {
    public static final int ACTION_SHARE = 1;

    /** What to share; the stand-in only keeps the values. */
    public static class ShareParams extends HashMap<String, Object> {
        public void setTitle(String title) {
            put("title", title);
        }

        public void setText(String text) {
            put("text", text);
        }

        public void setImageUrl(String imageUrl) {
            put("imageUrl", imageUrl);
        }

        public void setImagePath(String imagePath) {
            put("imagePath", imagePath);
        }

        public void setShareType(int shareType) {
            put("shareType", shareType);
        }

        public void setUrl(String url) {
            put("url", url);
        }

        public void setExtInfo(String extInfo) {
            put("extInfo", extInfo);
        }

        public void setTitleUrl(String titleUrl) {
            put("titleUrl", titleUrl);
        }

        public void setSite(String site) {
            put("site", site);
        }

        public void setSiteUrl(String siteUrl) {
            put("siteUrl", siteUrl);
        }
    }

    private PlatformActionListener listener;

    Platform() {
    }

    /**
     * Always true here, whatever apps the device has, while ShareSDK reports whether the
     * platform's own client app is installed.
     */
    public boolean isClientValid() {
        return true;
    }

    public void setPlatformActionListener(PlatformActionListener listener) {
        this.listener = listener;
    }

    public void share(ShareParams params) {
        if (listener != null) {
            listener.onComplete(this, ACTION_SHARE, new HashMap<String, Object>());
        }
    }
}
