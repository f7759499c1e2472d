/*
 * Receives the intent that launches it and passes it to the SDK's handleIntent with itself as the
 * handler, then finishes, because it shows nothing. A show-message request forwards the extInfo of
 * its app-extend media object to MainActivity. Other request types are ignored.
 */
package net.cyterio.dictationhelper.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.sdk.openapi.BaseReq;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.ShowMessageFromWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXAppExtendObject;

import net.cyterio.dictationhelper.activity.MainActivity;
import net.cyterio.dictationhelper.model.WXHelper;

/**
 * Started by WeChat when a shared dictation is opened there. Hands its extInfo on to MainActivity.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WXAPIFactory.createWXAPI(this, WXHelper.APP_ID, false).handleIntent(getIntent(), this);
        finish();
    }

    @Override
    public void onReq(BaseReq req) {
        if (req instanceof ShowMessageFromWX.Req) {
            // The message's media object is read as an app-extend object, which is where a shared
            // dictation's extInfo travels.
            WXAppExtendObject appData = (WXAppExtendObject) ((ShowMessageFromWX.Req) req).message.mediaObject;
            Intent intent = new Intent(this, MainActivity.class);
            // The callingActivity extra tells MainActivity where the intent came from. extInfo is
            // the JSON text the share put in, for example an object with an id.
            intent.putExtra("callingActivity", "WXEntryActivity");
            intent.putExtra("extInfo", appData.extInfo);
            startActivity(intent);
        }
    }
}
