/*
 * Shares the dictation held by the Brain singleton: its title and description are shown for
 * editing, copied back into Brain on send, and posted to a backend as a form. For audio dictations
 * the recording is first uploaded through Qiniu's UploadManager with a token fetched from the
 * backend, and the form then carries the storage key and the timeline. The backend's JSON reply
 * supplies an id. That id is sent over SMS, WeChat or QQ, chosen by the "shareType" meta-data of
 * this activity's manifest entry. Network work runs in an AsyncTask's background step, and only
 * onPostExecute touches the UI.
 */
package net.cyterio.dictationhelper.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXAppExtendObject;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Objects;
import java.util.UUID;

import net.cyterio.dictationhelper.R;
import net.cyterio.dictationhelper.model.Brain;
import net.cyterio.dictationhelper.util.QueryString;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ((TextView) findViewById(R.id.dictTitle)).setText(Brain.getInstance().title);
        ((TextView) findViewById(R.id.dictDesc)).setText(Brain.getInstance().dictDesc);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.action_share, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.share_send:
                Brain brain = Brain.getInstance();
                // Edited text is written into the shared Brain instance before upload, so the send
                // methods, which read Brain again, use the edited values.
                brain.title = ((TextView) findViewById(R.id.dictTitle)).getText().toString();
                brain.dictDesc = ((TextView) findViewById(R.id.dictDesc)).getText().toString();
                share(brain);
                break;
            case R.id.share_cancel:
                finish();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    private void share(final Brain brain) {

        // doInBackground returns the raw response body, or null on any failure, so onPostExecute
        // can show a single error snackbar for every failure case.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                StringBuilder sb = new StringBuilder();
                try {
                    URL url = new URL("http://share-backend.example/dictation");
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Charset", "UTF-8");
                    conn.setDoOutput(true);
                    OutputStream os = conn.getOutputStream();
                    QueryString queryString = new QueryString("title", brain.title)
                            .add("dict_desc", brain.dictDesc)
                            .add("dict_type", String.valueOf(brain.dictationType));
                    // Text dictations carry their words as JSON, and audio ones carry a storage
                    // reference plus timeline; any other type sends only title, description and
                    // type.
                    if (Brain.TEXT == brain.dictationType) {
                        queryString.add("word_text", brain.getWordTextJsonString());
                    } else if (brain.dictationType == Brain.AUDIO) {
                        String key = uploadToQiniu(brain.getPath());
                        if (key == null) {
                            // A failed token fetch aborts the share before any form body is
                            // written.
                            return null;
                        }
                        HashMap<String, String> path = new HashMap<>();
                        path.put("location", "qiniu");
                        path.put("key", key);
                        // The path field is a JSON object naming the storage and key, e.g.
                        // location "qiniu" with the generated UUID as key.
                        queryString.add("path", new JSONObject(path).toString())
                                .add("timeline", brain.getTimelineJsonString());
                    }
                    String param = queryString.getQuery();
                    os.write(param.getBytes());
                    os.flush();
                    os.close();
                    // Any status other than 200 counts as failure; the body is read only on
                    // success.
                    if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        return null;
                    }
                    InputStream is = conn.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                    String nextLine;
                    while ((nextLine = reader.readLine()) != null) {
                        sb.append(nextLine);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    return null;
                }
                return sb.toString();
            }

            @Override
            protected void onPostExecute(String result) {
                if (result == null) {
                    Snackbar.make(findViewById(android.R.id.content), "网络上传有问题", Snackbar.LENGTH_SHORT).show();
                } else {
                    int id = -1;
                    try {
                        // The reply must be JSON with an integer "id"; anything else shows the
                        // error snackbar and keeps the screen open.
                        id = new JSONObject(result).getInt("id");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Snackbar.make(findViewById(android.R.id.content), "网络上传有问题", Snackbar.LENGTH_SHORT).show();
                        return;
                    }
                    String shareType = "";
                    try {
                        // The channel is read from this activity's manifest meta-data; if the
                        // lookup fails, shareType stays empty, no channel is used and the activity
                        // still finishes.
                        ActivityInfo info = getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_META_DATA);
                        shareType = info.metaData.getString("shareType");
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                    // Objects.equals tolerates a null shareType when the key is absent from the
                    // meta-data.
                    if (Objects.equals(shareType, "sms")) {
                        sendViaSms(id);
                    } else if (Objects.equals(shareType, "wechat")) {
                        sendViaWechat(id);
                    } else if (Objects.equals(shareType, "qq")) {
                        sendViaQQ(id);
                    }
                    // finish runs right after the chosen send call returns, without waiting for
                    // the other app's result.
                    finish();
                }
            }
        }.execute();
    }

    private void sendViaSms(int id) {
        Intent smsIntent = new Intent();
        smsIntent.setAction(Intent.ACTION_VIEW);
        // The backend id is formatted into the link inside the message body.
        smsIntent.putExtra("sms_body", String.format("点击 http://share-backend.example/wrapper/%d ，和小伙伴们一起听写吧。", id));
        smsIntent.setType("vnd.android-dir/mms-sms");
        startActivity(smsIntent);
    }

    private void sendViaWechat(int id) {
        IWXAPI api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");

        Brain brain = Brain.getInstance();

        WXAppExtendObject appData = new WXAppExtendObject();
        HashMap<String, Object> info = new HashMap<>();
        // extInfo becomes a JSON object with version, source and the backend id, passed to WeChat
        // as app extension data.
        info.put("ver", "2.0");
        info.put("source", "sae");
        info.put("id", id);
        appData.extInfo = new JSONObject(info).toString();

        WXMediaMessage msg = new WXMediaMessage();
        msg.title = brain.title;
        msg.description = brain.dictDesc;
        msg.mediaObject = appData;

        msg.setThumbImage(BitmapFactory.decodeResource(getResources(), R.drawable.ic_notebook_pencil));

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("appData");
        req.message = msg;
        // WXSceneSession targets a chat conversation rather than the timeline.
        req.scene = SendMessageToWX.Req.WXSceneSession;

        api.sendReq(req);
    }

    private void sendViaQQ(int id) {
        final Bundle params = new Bundle();
        Brain brain = Brain.getInstance();
        params.putInt("req_type", 1);
        params.putString("title", brain.title);
        params.putString("summary", brain.dictDesc);
        params.putString("targetUrl", "http://share-backend.example/wrapper/" + id);
        // The listener only logs errors; completion and cancel are ignored.
        Tencent.createInstance("YOUR_QQ_APP_ID", getApplicationContext()).shareToQQ(this, params, new IUiListener() {
            @Override
            public void onComplete(Object o) {

            }

            @Override
            public void onError(UiError uiError) {
                Log.d("QQ share", "onError: " + uiError.errorDetail);
            }

            @Override
            public void onCancel() {

            }
        });
    }

    private String buildTransaction(final String type) {
        // Appends the current time in milliseconds, so type "appData" at 1234 ms gives
        // "appData1234", and a null type gives just "1234".
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    private String uploadToQiniu(String path) {
        // One random UUID serves as the upload key and as part of the token request path, so the
        // token is requested for exactly this key.
        String key = UUID.randomUUID().toString();
        UploadManager uploadManager = new UploadManager();
        // Overwritten by the "token" field of the server reply; any failure before that returns
        // null instead.
        String token = "take from server";
        try {
            URL url = new URL("http://share-backend.example/util/token/upload/" + key);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestProperty("Charset", "UTF-8");
            // Only the connect phase is limited to 3 seconds; reading the reply has no timeout set
            // here.
            conn.setConnectTimeout(3000);
            conn.connect();
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream is = conn.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            StringBuilder sb = new StringBuilder();
            String nextLine;
            while ((nextLine = reader.readLine()) != null) {
                sb.append(nextLine);
            }
            token = new JSONObject(sb.toString()).getString("token");
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            return null;
        }
        // put is given an empty completion handler, so this method returns the key without waiting
        // for or checking the upload outcome.
        uploadManager.put(path, key, token,
                new UpCompletionHandler() {
                    @Override
                    public void complete(String key, ResponseInfo info, JSONObject res) {

                    }
                }, null);
        return key;
    }
}
