// Stand-in for the QQ SDK. It stands in for the QQ app too: shareToQQ starts an intent with
// ACTION_SHARE that carries the share's params, then tells the listener it is done.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class Tencent {
    public static final String ACTION_SHARE = "com.tencent.tauth.SHARE_TO_QQ";

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent();
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        activity.startActivity(new Intent(ACTION_SHARE).putExtras(params));
        listener.onComplete(null);
    }
}
