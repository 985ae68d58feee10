// Stand-in for SocialSdk (com.zfy.social.core.model), which no registry here serves: what to share (an image,
// or a web page with title, summary, thumbnail and url).
package com.zfy.social.core.model;

public class ShareObj {
    public static final int SHARE_TYPE_IMAGE = 1;
    public static final int SHARE_TYPE_WEB = 2;

    private final int type;
    private String title;
    private String summary;
    private String thumbImagePath;
    private String targetUrl;

    private ShareObj(int type) {
        this.type = type;
    }

    public static ShareObj buildImageObj(String path) {
        ShareObj obj = new ShareObj(SHARE_TYPE_IMAGE);
        obj.thumbImagePath = path;
        return obj;
    }

    public static ShareObj buildWebObj(String title, String summary, String thumbImagePath, String targetUrl) {
        ShareObj obj = new ShareObj(SHARE_TYPE_WEB);
        obj.title = title;
        obj.summary = summary;
        obj.thumbImagePath = thumbImagePath;
        obj.targetUrl = targetUrl;
        return obj;
    }

    public int getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getSummary() {
        return summary;
    }

    public String getTargetUrl() {
        return targetUrl;
    }

    public String getThumbImagePath() {
        return thumbImagePath;
    }

    public void setThumbImagePath(String thumbImagePath) {
        this.thumbImagePath = thumbImagePath;
    }
}
