// Stand-in for the WeChat SDK: the request that WeChat hands the app when a message is opened.
package com.tencent.mm.sdk.openapi;

public class ShowMessageFromWX {

    public static class Req extends BaseReq {
        public WXMediaMessage message;
    }
}
