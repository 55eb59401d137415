/*
 * Shows queued ticker messages one at a time in a thin overlay strip at the top of the screen.
 * enqueue feeds a blocking queue, and a single worker thread takes each message, loads its icon
 * and calls show. show checks the overlay and usage-access permissions, posts a TickerShowTask to
 * the main thread, and waits on lock until busy becomes false. On the main thread, ScrollRunnable
 * scrolls the text one line at a time. When the last line has been shown or the user double-taps,
 * busy is cleared and the worker moves on. When the last line has been shown and nothing else is
 * queued, the strip first slides out and is removed; a double tap always removes it.
 */
package com.zenrotro.notificationlistener.service.ticker;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.method.ScrollingMovementMethod;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import app.notification.NotificationHelper;

import com.zenrotro.notificationlistener.R;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

@TargetApi(Build.VERSION_CODES.M)
public class TickerView
{
    private Context context;
    private BlockingQueue<TickerMessage> queue;
    /**
     * Strip height in pixels: 25 dp rounded up, for example 69 at density 2.75. It is also the
     * distance the strip slides in and out.
     */
    int height;
    WindowManager windowManager;
    WindowManager.LayoutParams layoutParams;
    View rootView;
    TextView textView;
    ImageView iconView;
    Handler handler;
    private TickerThread worker;
	private GestureDetector gestureDetector;
    PackageManager packageManager;
    private UsageAppResolver appResolver;
    /**
     * The worker thread and the main thread meet here. show sets busy and waits on lock, and
     * whichever main-thread path ends the message clears busy and calls notifyAll.
     */
    final Object lock;
    volatile boolean busy;
    /**
     * Whether rootView is currently added to the window manager. It is read and written only on
     * the main thread.
     */
    boolean attached;
    TimeInterpolator interpolator;
    TickerGestureListener gestureListener;

    @SuppressLint("InflateParams")
    public TickerView(Context context)
    {
        this.context = context;
        this.busy = false;
        this.appResolver = new UsageAppResolver(this.context);
        this.queue = new LinkedBlockingQueue<>();
        this.lock = new Object();
        this.attached = false;
        this.worker = new TickerThread();
        this.worker.start();
        this.interpolator = new LinearInterpolator();
        this.handler = new Handler(Looper.getMainLooper());

        LayoutInflater inflater = LayoutInflater.from(context);
        this.rootView = inflater.inflate(R.layout.ticker_layout, null);
        this.textView = this.rootView.findViewById(R.id.textView);
        this.iconView = this.rootView.findViewById(R.id.imageView);
        this.gestureListener = new TickerGestureListener();
        this.gestureDetector = new GestureDetector(context, this.gestureListener);
        this.textView.setMovementMethod(new ScrollingMovementMethod());
        // Every touch is consumed and sent to the gesture detector, so only a double tap has an
        // effect and the movement method's touch scrolling is bypassed.
        this.textView.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                gestureDetector.onTouchEvent(event);
                return true;
            }
        });

        this.rootView.setBackgroundColor(Color.BLACK);

        this.windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);

        this.height = (int) Math.ceil(25 * context.getResources().getDisplayMetrics().density);

        // From Android O, app overlays must use TYPE_APPLICATION_OVERLAY; older versions use
        // TYPE_SYSTEM_ERROR. Neither form takes focus or is touch modal, so input outside the
        // strip reaches whatever lies below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            this.layoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, this.height,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.UNKNOWN);
        }
        else
        {
            this.layoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, this.height,
                WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, PixelFormat.UNKNOWN );
        }
        this.layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        this.packageManager = context.getPackageManager();
    }


    final void applyBackground()
    {
        // This runs for every message, so a null colour resets the strip to black instead of
        // keeping the previous message's colour.
        Integer color = this.appResolver.getPrimaryDarkColor();
        if(color != null)
            this.rootView.setBackgroundColor(color);
        else
            this.rootView.setBackgroundColor(Color.BLACK);
    }




    /**
     * Both permissions are checked even when the first fails, so the user gets a warning for each
     * one that is missing.
     */
    private boolean checkPermissions()
    {
        boolean ok = true;

        if(!Settings.canDrawOverlays(this.context))
        {
            ok = false;
            NotificationHelper.showOverlayWarning(this.context, R.string.app_name, R.string.draw_error_text);
        }

        if(!UsageAppResolver.hasUsageStatsPermission(this.context))
        {
            ok = false;
            NotificationHelper.showUsageAccessWarning(this.context, R.string.app_name, R.string.usage_error_text);
        }

        return ok;
    }

    /**
     * add on this unbounded queue never blocks, so any thread can call this.
     */
    public void enqueue(TickerMessage m)
    {
        this.queue.add(m);
    }

    public void stop()
    {
        // The interrupt wakes the worker from queue.take or from the wait in show, and running
        // being false then ends its loop.
        this.worker.shutdown();
    }

    // Runs on the worker thread and blocks until the message has left the screen.
    private void show(TickerMessage message)
    {
        // When permissions are missing, the message is dropped and the worker goes straight to the
        // next one.
        if(!this.checkPermissions())
            return;

		// busy must be set before posting. Otherwise the main thread could clear it first, and the
		// wait below would never end.
		this.busy = true;
		this.handler.post(new TickerShowTask(this, message));

        synchronized (lock)
        {
            // The loop re-checks busy after each wakeup. An interrupt abandons the wait so that
            // stop can end the worker.
            while(this.busy)
            {
                try
                {
                    lock.wait();
                }
                catch (InterruptedException e)
                {
                    break;
                }
            }
        }

    }

    class TickerGestureListener extends GestureDetector.SimpleOnGestureListener
    {
        /**
         * The message currently on screen. It is cleared after a double tap, so a second double
         * tap does nothing.
         */
        private TickerMessage message;

        public TickerGestureListener()
        {
            this.message = null;
        }

        public void setMessage(TickerMessage message)
        {
            this.message = message;
        }

        @Override
        public boolean onDoubleTap(MotionEvent event)
        {
            if(this.message != null)
            {
                // Marking the message makes a pending ScrollRunnable return without touching the
                // window. Removal and the worker release happen in this animation's end action.
                this.message.dismiss();
                this.message = null;

                rootView.animate()
                        .alpha(0.3f)
                        .translationY(height)
                        .setDuration(400)
                        .setInterpolator(interpolator)
                        .withEndAction(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // attached is cleared before removal, so the next TickerShowTask
                                // adds the view again.
                                attached = false;
                                windowManager.removeView(rootView);
                                synchronized (lock)
                                {
                                    busy = false;
                                    lock.notifyAll();
                                }
                            }
                        });
            }

            return false;
        }
    }

    class ScrollRunnable implements Runnable
    {
        private TickerMessage message;

        public ScrollRunnable(TickerMessage msg)
        {
            this.message = msg;
        }

        @Override
        public void run()
        {
            if(this.message.getRepeatCount() - 1  == this.message.getShownCount() || this.message.isDismissed())
            {
                // When more messages wait, the strip stays attached and the worker is released at
                // once; after a dismiss, its own animation removes the view and releases the worker.
                if(!queue.isEmpty() || this.message.isDismissed())
                {
                    if(this.message.isDismissed())
                        return;
                    synchronized (lock)
                    {
                        busy = false;
                        lock.notifyAll();
                    }
                    return;
                }


                // Nothing else is queued, so the strip slides out and is removed before the worker
                // is released.
                rootView.animate()
                        .alpha(0.3f)
                        .translationY(height)
                        .setDuration(400)
                        .setInterpolator(interpolator)
                        .withEndAction(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                attached = false;
                                windowManager.removeView(rootView);
                                synchronized (lock)
                                {
                                    busy = false;
                                    lock.notifyAll();
                                }
                            }
                        });
                return;
            }

            // shownCount is incremented first, so it also serves as the index of the line to bring
            // to the top.
            this.message.incrementShown();
            int line = textView.getLayout().getLineTop(this.message.getShownCount());

            // Animates scrollY from the stored offset to the new line top over 800 ms. The stored
            // offset is updated at once, so the next step starts from this line.
            final ObjectAnimator animator = ObjectAnimator.ofInt(textView, "scrollY", this.message.getScrollLine(), line).setDuration(800);
            this.message.setScrollLine(line);
            animator.start();
            animator.addListener(new Animator.AnimatorListener()
			{
                @Override
                public void onAnimationStart(Animator animation)
                {

                }

                @Override
                public void onAnimationEnd(Animator animation)
                {
                    // Each finished scroll schedules the next check three seconds later with a new
                    // runnable for the same message. getOuter supplies the TickerView instance
                    // needed to create the inner class.
                    handler.postDelayed(getOuter().new ScrollRunnable(message), 3000);
                }

                @Override
                public void onAnimationCancel(Animator animation)
                {

                }

                @Override
                public void onAnimationRepeat(Animator animation)
                {

                }
            });
        }

        final TickerView getOuter() {
            return TickerView.this;
        }
    }

    private class TickerThread extends Thread
    {
        /**
         * volatile, so the loop sees the flag that stop sets from another thread.
         */
        private volatile boolean running = true;

        public void shutdown()
        {
            this.running = false;
            worker.interrupt();
        }

        @Override
        public void run()
        {
            while(this.running)
            {
                try
                {
                    // take blocks until a message arrives. loadIcon runs here, off the main
                    // thread, before show waits for the message to finish.
                    TickerMessage message = queue.take();
                    message.loadIcon(context);
                    show(message);
                }
                catch(InterruptedException e)
                {
                    // After an interrupt, control goes back to the loop test, which ends the
                    // thread once shutdown has cleared running.
                    continue;
                }
            }
        }
    }
}
