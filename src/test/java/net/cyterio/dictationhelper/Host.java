/*
 * Plays the device and the user in Robolectric runs. A MediaRecorder shadow replaces the
 * microphone: tests queue loudness readings and can make prepare fail, and each stopped recording
 * writes fixed bytes to its output file. reset clears that shadow state, the Brain singleton and
 * DatabaseHelper's static database handle before each test. The other helpers start MainActivity,
 * let looper time and real time pass together, click menu items, and read back frames, snackbars
 * and dialogs.
 */
package net.cyterio.dictationhelper;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaRecorder;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BooleanSupplier;

import net.cyterio.dictationhelper.activity.MainActivity;
import net.cyterio.dictationhelper.model.Brain;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaRecorder;

/**
 * The host's part: the device's microphone, a fresh process for each run, and the user's clicks.
 */
public class Host {
    /**
     * The bytes every stopped recording leaves. Tests compare saved, copied and downloaded audio
     * files against them.
     */
    public static final byte[] RECORDED = "recorded audio".getBytes();
    /**
     * The centre pixel colours of the idle, listening and speaking frames, as returned by color
     * and frame.
     */
    public static final int IDLE = 0xff969696;
    public static final int LISTENING = 0xff28aa3c;
    public static final int SPEAKING = 0xff1e64dc;

    /**
     * The microphone: each reading takes the next loudness fed to it, silence when none is left. A
     * recording leaves RECORDED in its output file. While another app holds it, prepare fails.
     */
    @Implements(MediaRecorder.class)
    public static class Microphone extends ShadowMediaRecorder {
        /**
         * Static and concurrent because the app polls readings while the test thread adds them.
         */
        public static final Queue<Integer> loudness = new ConcurrentLinkedQueue<>();
        /**
         * The recorder that most recently started. It is volatile so that a write from one thread
         * is visible to the test thread.
         */
        public static volatile Microphone last;
        /**
         * While true, prepare throws. reset sets it back to false.
         */
        public static volatile boolean busy;

        @Implementation
        protected void prepare() {
            if (busy) {
                // Naming RuntimeException as T lets this compile without a throws clause. The
                // superclass prepare is then never reached.
                Microphone.<RuntimeException>fail(new IOException("the microphone is in use"));
            }
            super.prepare();
        }

        /** Throws what the real prepare declares, IOException, past the shadow's signature. */
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> void fail(Throwable t) throws T {
            // The cast is erased at runtime, so the original IOException reaches the caller
            // unchanged.
            throw (T) t;
        }

        @Implementation
        protected int getMaxAmplitude() {
            // Each reading consumes one queued value. After speak, the first 10 readings return
            // 20000, the next 15 return 0, and later readings return 0.
            Integer value = loudness.poll();
            return value == null ? 0 : value;
        }

        @Implementation
        protected void start() {
            super.start();
            // Set only after the superclass start returns, so it always points at a recorder that
            // really started.
            last = this;
        }

        @Implementation
        protected void stop() {
            // Matches the real recorder, which throws IllegalStateException when stopped outside
            // recording, so a double stop fails the test.
            if (getState() != STATE_RECORDING) {
                throw new IllegalStateException("stop called while not recording");
            }
            super.stop();
            try {
                // Written after the superclass stop, replacing whatever the output path held
                // before.
                Files.write(Paths.get(getOutputPath()), RECORDED);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Feeds one spoken word: loud for 10 readings, then silent for 15. */
    public static void speak() {
        // 25 readings in all: indices 0 to 9 get 20000 and indices 10 to 24 get 0.
        for (int i = 0; i < 25; i++) {
            Microphone.loudness.add(i < 10 ? 20000 : 0);
        }
    }

    public static void reset() throws ReflectiveOperationException {
        Microphone.loudness.clear();
        Microphone.last = null;
        Microphone.busy = false;
        Brain brain = Brain.getInstance();
        // Drops observers registered by activities of earlier tests, so they receive no
        // notifications from this one.
        brain.deleteObservers();
        brain.setPath(null);
        brain.setWordText(null);
        brain.setTimeline(null);
        brain.setNeedSave(false);
        brain.dictationType = Brain.AUDIO;
        brain.title = null;
        brain.dictDesc = null;
        // The private static field is reached by reflection. It is closed and set to null, so the
        // next test finds no connection left from an earlier one.
        Field db = Class.forName("net.cyterio.dictationhelper.model.DatabaseHelper").getDeclaredField("db");
        db.setAccessible(true);
        // Stays null when a test never touched the database, and then there is nothing to close.
        if (db.get(null) != null) {
            ((SQLiteDatabase) db.get(null)).close();
            db.set(null, null);
        }
    }

    /** Starts MainActivity as the launcher does, or with the given intent, and waits for its menus. */
    public static ActivityController<MainActivity> start(Intent intent) {
        if (intent == null) {
            // With no intent given, the package manager's launch intent for this app is used.
            intent = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        }
        // setup takes the activity through create, start, resume and visible.
        final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // The toolbar menu is filled in after setup returns, so this polls until the save item
        // exists.
        waitUntil("the toolbar menu", () -> toolbar(controller.get()).findItem(R.id.action_save) != null);
        return controller;
    }

    public static void waitUntil(String what, BooleanSupplier condition) {
        // Gives up after 10 seconds of wall-clock time. Each round lets 10 ms pass, as pass does.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            pass(10);
        }
    }

    /** The colour at the middle of a placeholder image: which frames or which icon it is. */
    public static int color(Drawable drawable) {
        // The drawable must be a BitmapDrawable. For a 100x100 bitmap, the pixel read is (50, 50).
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    public static int frame(Activity activity) {
        // Advances the looper 400 ms first, so the frame animation shows the current state before
        // the colour is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        return color(((ImageView) activity.findViewById(R.id.image_main)).getDrawable());
    }

    public static Menu toolbar(Activity activity) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    public static Menu bottomBar(Activity activity) {
        return ((ActionMenuView) activity.findViewById(R.id.amvMenu)).getMenu();
    }

    /** Clicks the item as a user does: an item that is disabled does nothing. */
    public static boolean click(Menu menu, int id) {
        boolean done = menu.performIdentifierAction(id, 0);
        // Runs the work the click posted to the main looper before returning.
        shadowOf(Looper.getMainLooper()).idle();
        return done;
    }

    /** Stop, once the record button is enabled again. */
    public static void stopRecording(Activity activity) {
        // Polls until the record item is enabled again, then clicks it to stop.
        waitUntil("stop enabled", () -> bottomBar(activity).findItem(R.id.action_record).isEnabled());
        click(bottomBar(activity), R.id.action_record);
    }

    public static String snackbar(Activity activity) {
        // Idles so that a snackbar posted by the last action is shown. Returns null when the
        // activity has no snackbar text view.
        shadowOf(Looper.getMainLooper()).idle();
        TextView text = activity.findViewById(android.support.design.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    public static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog may already be dismissed, so only one that is still showing is
        // returned.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    public static void answer(int button) {
        ((AlertDialog) dialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the given time pass, on the clock and for the app's threads. */
    public static void pass(int millis) {
        // Runs millis / 10 rounds, so 1500 gives 150 rounds and anything under 10 lets no time
        // pass. Each round advances the looper clock and also sleeps, so background threads get
        // real time too.
        for (int i = 0; i < millis / 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static String dialogTitle() {
        Dialog dialog = dialog();
        // Returns null when no dialog is showing. Otherwise it reads the AppCompat alert's title
        // view.
        return dialog == null ? null
                : ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString();
    }
}
