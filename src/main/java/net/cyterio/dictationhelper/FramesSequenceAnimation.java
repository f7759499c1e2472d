/*
 * Plays a sequence of drawable resources in an ImageView at a fixed rate, using two threads that
 * meet at a two-slot queue. A background loader thread decodes frames in a loop through getNext
 * and blocks once two bitmaps are waiting. Meanwhile a Runnable on the Handler's thread re-posts
 * itself every mDelayMillis, takes the next bitmap, shows it and recycles the one it replaced.
 * start launches both, and stop clears the flags, drops pending posts and interrupts the loader so
 * a blocked put ends.
 */
package net.cyterio.dictationhelper;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Process;
import android.widget.ImageView;

import java.lang.ref.SoftReference;
import java.util.concurrent.LinkedBlockingQueue;

public class FramesSequenceAnimation {

    /**
     * Bound to the looper of the thread that builds this object, so every frame swap runs on that
     * thread.
     */
    private final Handler mHandler = new Handler();
    private int[] mFrames;
    private int mIndex;
    private boolean mShouldRun;
    private boolean mIsRunning;
    private final SoftReference<ImageView> mSoftReferenceImageView;
    private final int mDelayMillis;

    /**
     * Capacity 2 limits decoded-but-unshown bitmaps to two, so memory stays bounded however far
     * the loader runs ahead.
     */
    private final LinkedBlockingQueue<Bitmap> imageBuffer;
    private Thread imageLoader;

    /**
     * @param imageView ImageView which is used for playing given frames
     * @param frames    Array of resource IDs of sequence frames
     * @param fps       Frequency of playing frames (in frames per second)
     */
    @SuppressLint("NewApi")
    public FramesSequenceAnimation(ImageView imageView, int[] frames, int fps) {
        mFrames = frames;
        // Starts at -1 so the first getNext call yields frames[0].
        mIndex = -1;
        mSoftReferenceImageView = new SoftReference<>(imageView);
        mShouldRun = false;
        mIsRunning = false;
        // Integer division, so 30 fps gives 33 ms and 25 fps gives 40 ms; an fps of 0 throws
        // ArithmeticException here.
        mDelayMillis = 1000 / fps;

        imageBuffer = new LinkedBlockingQueue<>(2);
        // Shows the first frame at once; the loader's first decode is frames[0] again, so that
        // frame appears twice at the start.
        imageView.setImageBitmap(BitmapFactory.decodeResource(imageView.getResources(), mFrames[0]));

        // Use BitmapFactory.Options with inBitmap for Android 3.0+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

            Bitmap bmp = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
            int width = bmp.getWidth();
            int height = bmp.getHeight();
            Bitmap.Config config = bmp.getConfig();
            Bitmap mBitmap = Bitmap.createBitmap(width, height, config);
            BitmapFactory.Options mBitmapOptions = new BitmapFactory.Options();
            mBitmapOptions.inBitmap = mBitmap;
            mBitmapOptions.inMutable = true;
            mBitmapOptions.inSampleSize = 1;
        }
    }

    /**
     * Synchronized because the loader thread advances mIndex while setFrames may reset it from
     * another thread; it wraps after the last frame, so with 3 frames the order is 0, 1, 2, 0.
     */
    synchronized private int getNext() {
        mIndex++;
        if (mIndex >= mFrames.length) mIndex = 0;
        return mFrames[mIndex];
    }

    synchronized public void setFrames(int[] frames) {
        mFrames = frames;
        mIndex = -1;
    }

    /**
     * Starts playing frames
     */
    synchronized public void start() {
        mShouldRun = true;
        if (mIsRunning) return;

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                final ImageView imageView = mSoftReferenceImageView.get();
                if (!mShouldRun || imageView == null) {
                    mIsRunning = false;
                    return;
                }

                mIsRunning = true;
                // Re-posted before drawing, so the tick keeps running even while the view is
                // hidden and the take below is skipped.
                mHandler.postDelayed(this, mDelayMillis);

                if (!imageView.isShown()) {
                    // No need to update UI if imageView is not visible
                    return;
                }
                Bitmap prev = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
                try {
                    // Blocks this Handler's thread until the loader has put a frame in the queue.
                    imageView.setImageBitmap(imageBuffer.take());
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // The previous bitmap is recycled only after the new one is set, so the view never
                // draws a recycled bitmap.
                prev.recycle();
            }
        };

        Runnable loader = new Runnable() {

            @Override
            public void run() {
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                while (mShouldRun) {
                    Bitmap bitmap = BitmapFactory.decodeResource(mSoftReferenceImageView.get().getResources(), getNext());
                    try {
                        imageBuffer.put(bitmap);
                    } catch (InterruptedException e) {
                        // An interrupt from stop while blocked in put ends the loop and the
                        // thread.
                        break;
                    }
                }
            }
        };

        imageLoader = new Thread(loader);
        imageLoader.start();
        mHandler.post(runnable);
    }

    /**
     * Stops playing frames
     */
    synchronized public void stop() {
        mShouldRun = false;
        mIsRunning = false;
        // A null token removes every pending callback and message on this Handler, including the
        // self-reposting frame Runnable.
        mHandler.removeCallbacksAndMessages(null);
        imageLoader.interrupt();
    }

}
