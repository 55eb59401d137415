/*
 * Runs on the main thread to put one message on screen. It picks an icon, sets the text, colours
 * the strip, attaches or updates the overlay window, and then hands off to TickerLayoutListener to
 * start scrolling once layout is done. It reads and writes TickerView's fields directly. Here the
 * waiting worker is released only when the posting app cannot be found; otherwise TickerView's
 * scroll and dismiss code releases it.
 */
package com.zenrotro.notificationlistener.service.ticker;

import android.content.pm.PackageManager;
import android.content.res.Resources;

import com.zenrotro.notificationlistener.R;

class TickerShowTask implements Runnable
{
    final TickerView outer;
    final TickerMessage initialMessage;
    TickerMessage message;

    TickerShowTask(TickerView out, TickerMessage message)
    {
        this.outer = out;
        this.initialMessage = message;
        this.message = initialMessage;
    }

    @Override
    public void run()
    {
        Resources appResources = null;
        if (this.message.getPackageName() != null)
        {
            try
            {
                appResources = outer.packageManager.getResourcesForApplication(this.message.getPackageName());
            }
            catch (PackageManager.NameNotFoundException e)
            {
                // Without this release, the worker would stay blocked in show forever, because no
                // scroll or dismiss will ever run for this message.
                synchronized (outer.lock)
                {
                    outer.busy = false;
                    outer.lock.notifyAll();
                }
                return;
            }
        }

        // The icon is chosen in this order: a notification's resource id from the posting app,
        // this app's id resolved from an icon URI, an Icon object, and finally the default.
        if (appResources != null && this.message.getIconRes() != 0 && !this.message.hasUri())
        {
            outer.iconView.setImageDrawable(appResources.getDrawable(this.message.getIconRes()));
        }
        else if (this.message.getIconRes() != 0 && this.message.hasUri())
        {
            outer.iconView.setImageResource(this.message.getIconRes());
        }
        else if (this.message.getIcon() != null)
        {
            outer.iconView.setImageIcon(this.message.getIcon());
        }
        else
        {
            outer.iconView.setImageResource(R.drawable.ic_foreground_service);
        }

        // The same TextView is reused for every message, so the scroll goes back to the top before
        // the new text is set.
        outer.textView.scrollTo(0, 0);
        outer.textView.setText(this.message.getText());
        outer.gestureListener.setMessage(this.message);
        outer.applyBackground();

        // While the strip is attached, it stays on screen between queued messages and only its
        // layout is refreshed.
        if (outer.attached)
        {
            outer.windowManager.updateViewLayout(outer.rootView, outer.layoutParams);
        }
        else
        {
            try
            {
                outer.windowManager.addView(outer.rootView, outer.layoutParams);
            }
            catch (Exception e)
            {
                outer.windowManager.removeView(outer.rootView);
                outer.windowManager.addView(outer.rootView, outer.layoutParams);
            }

            outer.attached = true;

            // A newly attached strip slides up from one strip height below and fades from 0.3 to
            // full opacity over 400 ms.
            outer.rootView.setTranslationY(outer.height);
            outer.rootView.setAlpha(0.3f);
            outer.rootView.animate()
                .alpha(1.0f)
                .translationY(0)
                .setDuration(400)
                .setInterpolator(outer.interpolator);
        }

        outer.textView.getViewTreeObserver().addOnGlobalLayoutListener(new TickerLayoutListener(this));
    }
}
