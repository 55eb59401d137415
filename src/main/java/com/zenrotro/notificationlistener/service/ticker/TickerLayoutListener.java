/*
 * Waits for the ticker text to be laid out, records its line count as the message's repeat count,
 * and schedules the first scroll step three seconds later on the main handler.
 */
package com.zenrotro.notificationlistener.service.ticker;

import android.view.ViewTreeObserver;

class TickerLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener
{
    final TickerShowTask showTask;
    private TickerMessage message;

    TickerLayoutListener(TickerShowTask task)
    {
        this.showTask = task;
        this.message = this.showTask.message;
    }

    @Override
    public void onGlobalLayout()
    {
        // The listener removes itself first, so the count is taken from the first layout pass
        // only.
        this.showTask.outer.textView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        this.message.setRepeatCount(this.showTask.outer.textView.getLineCount());
        this.showTask.outer.handler.postDelayed(this.showTask.outer.new ScrollRunnable(this.message), 3000);
    }
}
