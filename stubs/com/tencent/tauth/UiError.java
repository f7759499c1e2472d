// Stand-in for the QQ SDK: the members that the app calls.
package com.tencent.tauth;

public class UiError {
    public String errorDetail;
}
