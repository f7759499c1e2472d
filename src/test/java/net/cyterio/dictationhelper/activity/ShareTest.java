/*
 * Robolectric tests of sharing a dictation and opening the share again. A BackendServer on a free
 * local port is set as the HTTP proxy, so the app's plain HTTP requests reach it. Each test picks
 * ShareActivity from the chooser by its shareType metadata, fills in title and description, and
 * sends. It then opens the result as a link or through WXEntryActivity and checks what Brain
 * loads. stopServer removes the server and the proxy settings after every test.
 */
package net.cyterio.dictationhelper.activity;

import static net.cyterio.dictationhelper.Host.bottomBar;
import static net.cyterio.dictationhelper.Host.click;
import static net.cyterio.dictationhelper.Host.toolbar;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.cyterio.dictationhelper.Host;
import net.cyterio.dictationhelper.R;
import net.cyterio.dictationhelper.model.Brain;
import net.cyterio.dictationhelper.wxapi.WXEntryActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    private final Brain brain = Brain.getInstance();
    private BackendServer server;
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void launch() throws Exception {
        Host.reset();
        // Port 0 lets the system choose a free port, which getPort then reports.
        server = new BackendServer(0);
        // Java's HTTP client reads these standard proxy properties, so every plain http request
        // goes to the server whatever its host.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        controller = Host.start(null);
        main = controller.get();
    }

    @After
    public void stopServer() {
        server.stop();
        // Cleared so later tests in the same JVM do not send requests to a stopped proxy.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    @Test
    public void audioSharedBySmsOpensFromItsLink() throws Exception {
        File audio = new File(main.getExternalCacheDir(), "audio.mp4");
        Files.write(audio.toPath(), Host.RECORDED);
        brain.setTimeLineByJsonString("[{\"start\":0.5,\"end\":1.25}]");
        brain.setPath(audio.getPath());
        ShareActivity share = share("sms", "录音", "第一课");
        // The SMS body holds the share link followed by a space. Group 1 captures its numeric id.
        Matcher link = Pattern.compile("http://share-backend.example/wrapper/(\\d+) ")
                .matcher(shadowOf(share).getNextStartedActivity().getStringExtra("sms_body"));
        assertTrue(link.find());

        // Cleared so that the wait below only passes once the link has loaded a path.
        brain.setPath(null);
        open(Uri.parse("tingxie://dictation/" + link.group(1)));
        Host.waitUntil("the dictation", () -> brain.getPath() != null);
        assertArrayEquals(Host.RECORDED, Files.readAllBytes(Paths.get(brain.getPath())));
        // The loaded path is a new copy with the recorded bytes, not the original file.
        assertFalse(brain.getPath().equals(audio.getPath()));
        assertEquals("[{\"start\":0.5,\"end\":1.25}]", brain.getTimelineJsonString());
        assertEquals("第一课", brain.dictDesc);
        // A dictation opened from a share is not in the local database yet, so it needs saving.
        assertTrue(brain.isNeedSave());
        assertTrue(bottomBar(main).findItem(R.id.action_play).isEnabled());
    }

    @Test
    public void textSharedByWechatOpensThroughWXEntry() throws Exception {
        brain.dictationType = Brain.TEXT;
        brain.setWordText(Arrays.asList("苹果", "香蕉"));
        // The '&' and '=' in the title must reach WeChat and come back unchanged.
        ShareActivity share = share("wechat", "一 & 二=三", "水果");
        Intent message = shadowOf(share).getNextStartedActivity();
        assertEquals(WXAPIFactory.ACTION_MESSAGE, message.getAction());
        assertEquals("一 & 二=三", message.getStringExtra("title"));
        assertEquals("水果", message.getStringExtra("description"));
        assertEquals(1, new JSONObject(message.getStringExtra("extInfo")).getInt("id"));

        brain.setWordText(null);
        // The entry activity is built with the message's extras, as WeChat would deliver them. The
        // intent it starts is handed to the running main screen through newIntent.
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class,
                new Intent(main, WXEntryActivity.class).putExtras(message)).setup().get();
        controller.newIntent(shadowOf(entry).getNextStartedActivity());
        Host.waitUntil("the dictation", () -> brain.getWordText() != null);
        assertEquals(Arrays.asList("苹果", "香蕉"), brain.getWordText());
        assertEquals("一 & 二=三", brain.title);
        assertTrue(brain.isNeedSave());
        assertTrue(bottomBar(main).findItem(R.id.action_play).isEnabled());
    }

    @Test
    public void sharedByQQWithTheLink() {
        brain.dictationType = Brain.TEXT;
        brain.setWordText(Arrays.asList("苹果"));
        ShareActivity share = share("qq", "水果", "");
        Intent qq = shadowOf(share).getNextStartedActivity();
        assertEquals(Tencent.ACTION_SHARE, qq.getAction());
        assertEquals("http://share-backend.example/wrapper/1", qq.getStringExtra("targetUrl"));
    }

    @Test
    public void failedUploadOrPostWarnsAndSendsNothing() throws Exception {
        // The usual server is stopped. A local server on the proxy port answers any GET with an
        // HTML page, and any POST with postReply's current value.
        server.stop();
        String page = "<html>请先登录</html>";
        String[] postReply = {"{\"id\":1}"};
        HttpServer portal = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        portal.createContext("/", exchange -> {
            // The request body is read in full before the reply is sent.
            exchange.getRequestBody().readAllBytes();
            byte[] reply = (exchange.getRequestMethod().equals("POST") ? postReply[0] : page).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        portal.start();
        System.setProperty("http.proxyPort", String.valueOf(portal.getAddress().getPort()));
        try {
            File audio = new File(main.getExternalCacheDir(), "audio.mp4");
            Files.write(audio.toPath(), Host.RECORDED);
            brain.setTimeLineByJsonString("[{\"start\":0.5,\"end\":1.25}]");
            brain.setPath(audio.getPath());
            // First round: an audio dictation, with POST still answered by a JSON id. Second
            // round: a text dictation with the page as the POST reply.
            sendFails();
            brain.dictationType = Brain.TEXT;
            brain.setWordText(Arrays.asList("苹果"));
            postReply[0] = page;
            sendFails();
        } finally {
            portal.stop(0);
        }
        // Third round: nothing listens on the proxy port any more, so connections fail.
        sendFails();
    }

    private void sendFails() {
        ShareActivity share = startShare("sms");
        click(toolbar(share), R.id.share_send);
        // Every failure must show the upload warning, keep the share screen open and start
        // nothing.
        Host.waitUntil("the warning", () -> "网络上传有问题".equals(Host.snackbar(share)));
        assertFalse(share.isFinishing());
        assertNull(shadowOf(share).getNextStartedActivity());
    }

    @Test
    public void unknownLinkLoadsNothing() {
        // One id is not a number and the other is unknown to the server. After 1.5 seconds,
        // neither has loaded anything.
        open(Uri.parse("tingxie://dictation/abc"));
        open(Uri.parse("tingxie://dictation/99"));
        Host.pass(1500);
        assertNull(brain.getWordText());
        assertNull(brain.getPath());
        assertFalse(bottomBar(main).findItem(R.id.action_play).isEnabled());
    }

    private void open(Uri link) {
        Intent view = new Intent(Intent.ACTION_VIEW, link);
        // Checks that the manifest routes the view intent to MainActivity before it is delivered
        // through newIntent.
        ActivityInfo target = main.getPackageManager().resolveActivity(view, 0).activityInfo;
        assertEquals(MainActivity.class.getName(), target.name);
        controller.newIntent(view);
    }

    /** Toolbar share, then the chooser's entry for the share type. */
    private ShareActivity startShare(String type) {
        click(toolbar(main), R.id.action_share);
        Intent send = shadowOf(main).getNextStartedActivity();
        List<ResolveInfo> choices = main.getPackageManager().queryIntentActivities(send, PackageManager.GET_META_DATA);
        // Exactly three share targets resolve. The one whose shareType matches is set as the
        // explicit class, and if none matches the intent is left as it was.
        assertEquals(3, choices.size());
        for (ResolveInfo choice : choices) {
            if (type.equals(choice.activityInfo.metaData.getString("shareType"))) {
                send.setClassName(choice.activityInfo.packageName, choice.activityInfo.name);
            }
        }
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class, send).setup().get();
        Host.waitUntil("the share menu", () -> toolbar(share).findItem(R.id.share_send) != null);
        return share;
    }

    private ShareActivity share(String type, String title, String desc) {
        ShareActivity share = startShare(type);
        ((TextView) share.findViewById(R.id.dictTitle)).setText(title);
        ((TextView) share.findViewById(R.id.dictDesc)).setText(desc);
        click(toolbar(share), R.id.share_send);
        // A successful share finishes the share screen.
        Host.waitUntil("the share", share::isFinishing);
        return share;
    }
}
