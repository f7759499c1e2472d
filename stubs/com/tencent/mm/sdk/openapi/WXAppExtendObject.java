// Stand-in for the WeChat SDK: the members that the app calls.
package com.tencent.mm.sdk.openapi;

public class WXAppExtendObject {
    public String extInfo;
}
