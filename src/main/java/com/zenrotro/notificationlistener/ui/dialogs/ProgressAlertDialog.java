package com.zenrotro.notificationlistener.ui.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenrotro.notificationlistener.R;

import java.text.NumberFormat;

/**
 * Progress dialog whose setters may be called before the views exist; values are held in pending
 * fields and applied in onCreate.
 */
public class ProgressAlertDialog extends AlertDialog {
    private ProgressBar progressBar;
    private TextView numberView;
    private TextView percentView;
    /**
     * mode is never changed in this class, so it stays 0 and the non-horizontal layout with its
     * own message view is used.
     */
    private int mode = 0;

    private static final int STYLE_HORIZONTAL = 1;

    private String numberFormat;
    private NumberFormat percentFormat;

    private Handler handler;

    private int pendingProgress;
    private int pendingMax;
    private int pendingSecondaryProgress;

    private int pendingIncrement;
    private int pendingSecondaryIncrement;
    private Drawable pendingProgressDrawable;
    private Drawable pendingIndeterminateDrawable;
    private TextView messageView;
    private CharSequence pendingMessage;
    private boolean pendingIndeterminate;
    private boolean showing;

    public ProgressAlertDialog(Context context) {
        super(context);
        initFormatters();
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Only the horizontal style has number and percent labels, so only it needs the refresh
        // handler.
        if (mode == STYLE_HORIZONTAL) {
            /* Handler that refreshes the number and percent text views */
            handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);

                    /* Update the number and percent */
                    int progress = progressBar.getProgress();
                    int max = progressBar.getMax();
                    if (numberFormat != null) {
                        // With the default "%1d/%2d" and progress 3 of 10 the label reads "3/10".
                        numberView.setText(String.format(numberFormat, progress, max));
                    } else {
                        numberView.setText("");
                    }
                    if (percentFormat != null) {
                        // Example: 3 of 10 gives 0.3, formatted as "30%" because fraction digits
                        // are capped at zero.
                        double percent = (double) progress / (double) max;
                        SpannableString tmp = new SpannableString(percentFormat.format(percent));
                        tmp.setSpan(new StyleSpan(android.graphics.Typeface.BOLD),
                                0, tmp.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        percentView.setText(tmp);
                    } else {
                        percentView.setText("");
                    }
                }
            };
            View view = inflater.inflate(R.layout.alert_dialog_progress, null);
            progressBar = view.findViewById(R.id.progress);
            numberView = view.findViewById(R.id.progress_number);
            percentView = view.findViewById(R.id.progress_percent);

            setView(view);
        } else {
            View view = inflater.inflate(R.layout.progress_dialog, null);
            progressBar = view.findViewById(R.id.progress);
            messageView = view.findViewById(R.id.message);
            setView(view);
        }
        // Pending values of zero or less are skipped, so a progress or max explicitly set to 0
        // before creation is not replayed.
        if (pendingMax > 0) {
            setMax(pendingMax);
        }
        if (pendingProgress > 0) {
            // Straight to the bar: setProgress would store it again, since showing is set only in onStart.
            progressBar.setProgress(pendingProgress);
        }
        if (pendingSecondaryProgress > 0) {
            setSecondaryProgress(pendingSecondaryProgress);
        }
        // Increments are applied after setProgress, adding on top of the replayed absolute value.
        if (pendingIncrement > 0) {
            incrementProgressBy(pendingIncrement);
        }
        if (pendingSecondaryIncrement > 0) {
            incrementSecondaryProgressBy(pendingSecondaryIncrement);
        }
        if (pendingProgressDrawable != null) {
            setProgressDrawable(pendingProgressDrawable);
        }
        if (pendingIndeterminateDrawable != null) {
            setIndeterminateDrawable(pendingIndeterminateDrawable);
        }
        if (pendingMessage != null) {
            setMessage(pendingMessage);
        }
        // Always replayed, so indeterminate defaults to false unless set before creation.
        setIndeterminate(pendingIndeterminate);
        notifyHandler();
        // Views are set up first so the base class builds its layout around the custom view.
        super.onCreate(savedInstanceState);
    }

    @Override public void onStart() {
        super.onStart();
        // setProgress writes to the bar only between onStart and onStop and otherwise stores the
        // value; other setters check progressBar instead.
        showing = true;
    }

    @Override protected void onStop() {
        super.onStop();
        showing = false;
    }

    /**
     * Sets the current message displayed by the dialog.
     *
     * @param message The message text to be displayed.
     */
    @Override
    public void setMessage(CharSequence message) {
        // Before onCreate there is no view, so the text is stored and applied during creation.
        if (progressBar != null) {
            if (mode == STYLE_HORIZONTAL) {
                super.setMessage(message);
            } else {
                messageView.setText(message);
            }
        } else {
            pendingMessage = message;
        }
    }

    private void initFormatters() {
        numberFormat = "%1d/%2d";
        percentFormat = NumberFormat.getPercentInstance();
        percentFormat.setMaximumFractionDigits(0);
    }

    /**
     * Increments the secondary progress by the given amount.
     *
     * @param amount the amount by which the secondary progress is incremented
     */
    public void incrementSecondaryProgressBy(int amount) {
        if (progressBar != null) {
            progressBar.incrementSecondaryProgressBy(amount);
            notifyHandler();
        } else {
            // Repeated calls before creation add up into one pending increment.
            pendingSecondaryIncrement += amount;
        }
    }

    /**
     * Sets the maximum allowed progress value.
     *
     * @param max the upper range of this dialog's bar
     */
    public void setMax(int max) {
        if (progressBar != null) {
            progressBar.setMax(max);
            notifyHandler();
        } else {
            pendingMax = max;
        }
    }

    /**
     * Sets the current progress completed. Before the dialog is started
     * the value is only remembered.
     *
     * @param value Current progress
     */
    public void setProgress(int value) {
        // The value stored while hidden is replayed only on the next onCreate, not on a later
        // onStart.
        if (showing) {
            progressBar.setProgress(value);
            notifyHandler();
        } else {
            pendingProgress = value;
        }
    }

    /**
     * Sets the secondary progress, measured in the same units as the current
     * progress (see {@link #setProgress}).
     *
     * @param secondaryProgress the secondary progress value to be set
     */
    public void setSecondaryProgress(int secondaryProgress) {
        if (progressBar != null) {
            progressBar.setSecondaryProgress(secondaryProgress);
            notifyHandler();
        } else {
            pendingSecondaryProgress = secondaryProgress;
        }
    }

    /**
     * Creates, shows and returns a progress dialog.
     *
     * @param cancelable Whether this progress dialog is cancellable.
     */
    public static ProgressAlertDialog show(Context context, CharSequence title,
                                  CharSequence message, boolean indeterminate, boolean cancelable) {
        return show(context, title, message, indeterminate, cancelable, null);
    }

    public static ProgressAlertDialog show(Context context, CharSequence title,
                                  CharSequence message, boolean indeterminate,
                                  boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        ProgressAlertDialog dialog = new ProgressAlertDialog(context);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setIndeterminate(indeterminate);
        dialog.setCancelable(cancelable);
        dialog.setOnCancelListener(cancelListener);
        dialog.show();
        return dialog;
    }

    /**
     * Change the indeterminate mode for this dialog's progress bar.
     *
     * @param indeterminate true to enable indeterminate mode, false otherwise
     */
    public void setIndeterminate(boolean indeterminate) {
        if (progressBar != null) {
            progressBar.setIndeterminate(indeterminate);
        } else {
            pendingIndeterminate = indeterminate;
        }
    }

    public void setProgressDrawable(Drawable d) {
        if (progressBar != null) {
            progressBar.setProgressDrawable(d);
        } else {
            pendingProgressDrawable = d;
        }
    }

    /**
     * Set the drawable used for the indeterminate mode for this dialog.
     *
     * @see #setProgressDrawable(Drawable)
     * @see #setIndeterminate(boolean)
     */
    public void setIndeterminateDrawable(Drawable d) {
        if (progressBar != null) {
            progressBar.setIndeterminateDrawable(d);
        } else {
            pendingIndeterminateDrawable = d;
        }
    }

    /**
     * Increments the current value of the progress as measured in the same units
     * as {@link #setProgress}.
     *
     * @param amount the amount by which the progress is incremented
     */
    public void incrementProgressBy(int amount) {
        if (progressBar != null) {
            progressBar.incrementProgressBy(amount);
            notifyHandler();
        } else {
            pendingIncrement += amount;
        }
    }

    private void notifyHandler() {
        // Coalesces updates: at most one refresh message is queued, and it reads the bar's current
        // values when handled.
        if (mode == STYLE_HORIZONTAL && handler != null && !handler.hasMessages(0))
            handler.sendEmptyMessage(0);
    }
}
