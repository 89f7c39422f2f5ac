// Stand-in for the old WeChat SDK (com.tencent.mm.sdk), written from this app's calls.
package com.tencent.mm.sdk.modelmsg;

public class WXWebpageObject implements WXMediaMessage.IMediaObject {
    public String webpageUrl;

    @Override
    public String toString() {
        return "webpageUrl=" + webpageUrl;
    }
}
