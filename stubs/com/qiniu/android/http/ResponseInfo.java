// Stand-in for the Qiniu upload SDK: the outcome of an upload, -1 when nothing was answered.
package com.qiniu.android.http;

public class ResponseInfo {
    public final int statusCode;

    public ResponseInfo(int statusCode) {
        this.statusCode = statusCode;
    }
}
