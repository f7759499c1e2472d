/*
 * Prints the main screen's state without asserting anything. With a link, it first waits for Brain
 * to report unsaved work, the sign that the linked dictation arrived. It then reads the current
 * frame colour, every item of both menus with its enabled state, the loaded dictation, and any
 * snackbar or dialog. Host has no reset call here, so this run starts from whatever state the
 * process has.
 */
package net.cyterio.dictationhelper;

import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.view.MenuItem;

import net.cyterio.dictationhelper.activity.MainActivity;
import net.cyterio.dictationhelper.model.Brain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as its host does: MainActivity from the launcher intent, or from the link given as
 * -Dlink=tingxie://dictation/N, then prints what the main screen shows. Run by name only:
 * mvn test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() {
        String link = System.getProperty("link");
        // A link given in the system property becomes a view intent. Without one, Host.start uses
        // the launcher intent.
        MainActivity main = Host.start(link == null ? null : new Intent(Intent.ACTION_VIEW, Uri.parse(link))).get();
        Brain brain = Brain.getInstance();
        // Polls at most 50 times for 100 ms each, about 5 seconds, and stops as soon as needSave
        // is true. With no link the loop body never runs.
        for (int i = 0; link != null && i < 50 && !brain.isNeedSave(); i++) {
            Host.pass(100);
        }
        // Reading the frame advances the looper 400 ms first, so the animation has caught up.
        int frame = Host.frame(main);
        System.out.println("main screen, started from " + (link == null ? "the launcher" : link));
        // Any colour other than the idle and listening ones is printed as speaking.
        System.out.println("  frames: " + (frame == Host.IDLE ? "idle" : frame == Host.LISTENING ? "listening" : "speaking"));
        System.out.println("  bottom bar: " + items(Host.bottomBar(main)));
        System.out.println("  toolbar: " + items(Host.toolbar(main)));
        // Prints none when neither a word list nor an audio path is set. Otherwise the type
        // decides between the words and the audio path with its timeline.
        System.out.println("  dictation: " + (brain.getWordText() == null && brain.getPath() == null ? "none"
                : brain.title + " (" + brain.dictDesc + "), " + (brain.dictationType == Brain.TEXT
                ? "words " + brain.getWordText() : "audio " + brain.getPath() + ", timeline " + brain.getTimeline())));
        String snackbar = Host.snackbar(main);
        System.out.println("  snackbar: " + (snackbar == null ? "none" : snackbar));
        System.out.println("  dialog: " + (Host.dialog() == null ? "none" : Host.dialogTitle()));
    }

    private static String items(Menu menu) {
        StringBuilder sb = new StringBuilder();
        // Builds a list like "title enabled, title disabled", with a comma before every item
        // except the first.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            sb.append(i > 0 ? ", " : "").append(item.getTitle()).append(item.isEnabled() ? " enabled" : " disabled");
        }
        return sb.toString();
    }
}
