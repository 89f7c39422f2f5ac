// Stand-in for the old WeChat SDK (com.tencent.mm.sdk), written from this app's calls.
package com.tencent.mm.sdk.modelmsg;

public class WXVideoObject implements WXMediaMessage.IMediaObject {
    public String videoUrl;

    @Override
    public String toString() {
        return "videoUrl=" + videoUrl;
    }
}
