/*
 * Stand-in for the Hyphenate chat SDK: the body of an image message. No file is uploaded, so the
 * message keeps the picture's local path; its remote and thumbnail URLs are "".
 */
package com.hyphenate.chat;

public class EMImageMessageBody extends EMMessageBody {

    private final String localUrl;
    private final String remoteUrl;
    private final String thumbnailUrl;

    public EMImageMessageBody(String localUrl) {
        this(localUrl, "", "");
    }

    EMImageMessageBody(String localUrl, String remoteUrl, String thumbnailUrl) {
        this.localUrl = localUrl;
        this.remoteUrl = remoteUrl;
        this.thumbnailUrl = thumbnailUrl;
    }

    /** The picture's file path on this device. */
    public String getLocalUrl() {
        return localUrl;
    }

    public String getRemoteUrl() {
        return remoteUrl;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }
}
