// Stand-in for the WeChat SDK: a shared message; its media object writes itself into a Bundle.
package com.tencent.mm.sdk.modelmsg;

import android.os.Bundle;

public class WXMediaMessage {
    public String title;
    public String description;
    public byte[] thumbData;
    public IMediaObject mediaObject;

    public interface IMediaObject {
        void serialize(Bundle bundle);
    }
}
