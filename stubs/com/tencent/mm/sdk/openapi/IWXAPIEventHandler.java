// Stand-in for the WeChat SDK: the members that the app calls.
package com.tencent.mm.sdk.openapi;

public interface IWXAPIEventHandler {

    void onReq(BaseReq req);
}
