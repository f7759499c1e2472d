// Stand-in for the WeChat SDK. It stands in for the WeChat app too: sendReq starts an intent with
// ACTION_MESSAGE that carries the message as WeChat gets it, and handleIntent reads a message in
// that form, as WeChat hands it to the app when the message is opened.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

public class WXAPIFactory {
    public static final String ACTION_MESSAGE = "com.tencent.mm.sdk.openapi.MESSAGE";

    public static IWXAPI createWXAPI(Context context, String appId) {
        return createWXAPI(context, appId, false);
    }

    public static IWXAPI createWXAPI(final Context context, String appId, boolean checkSignature) {
        return new IWXAPI() {
            @Override
            public boolean registerApp(String appId) {
                return true;
            }

            @Override
            public boolean sendReq(BaseReq req) {
                WXMediaMessage message = ((SendMessageToWX.Req) req).message;
                Intent intent = new Intent(ACTION_MESSAGE);
                intent.putExtra("transaction", req.transaction);
                intent.putExtra("title", message.title);
                intent.putExtra("description", message.description);
                intent.putExtra("extInfo", ((WXAppExtendObject) message.mediaObject).extInfo);
                context.startActivity(intent);
                return true;
            }

            @Override
            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                if (!intent.hasExtra("extInfo")) {
                    return false;
                }
                WXAppExtendObject appData = new WXAppExtendObject();
                appData.extInfo = intent.getStringExtra("extInfo");
                ShowMessageFromWX.Req req = new ShowMessageFromWX.Req();
                req.transaction = intent.getStringExtra("transaction");
                req.message = new WXMediaMessage();
                req.message.title = intent.getStringExtra("title");
                req.message.description = intent.getStringExtra("description");
                req.message.mediaObject = appData;
                handler.onReq(req);
                return true;
            }
        };
    }
}
