/*
 * Shows a title, a message and an optional countdown button, and closes itself when the countdown
 * runs out. The setters store the title, content and seconds in fields that onCreate reads, so
 * they must be called before the dialog is first shown. With a positive count, onCreate schedules
 * a repeating task that decrements the count off the UI thread. Each tick posts a UI update that
 * either shows the new value or stops the task and dismisses the dialog.
 */
package com.ixletra.virus.removal.appmasters.view.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ixletra.virus.removal.appmasters.R;
import com.ixletra.virus.removal.appmasters.executor.TaskScheduler;
import com.ixletra.virus.removal.appmasters.view.ViewFinder;

public class CountdownDialog extends Dialog implements View.OnKeyListener {
    private String title;
    private String content;
    /**
     * Never changed in this class, so setCancelable(false) is applied and onKey returns true.
     */
    private boolean cancelable = false;
    private int countdown;
    private Runnable countdownTask;

    public CountdownDialog(Context context) {
        super(context, R.style.ProcessCleanDialog);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setCountdownTime(int time) {
        this.countdown = time;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_forbid_action_and_countdown_dialog);
        ((TextView)ViewFinder.get(getWindow().getDecorView(), R.id.tv_title)).setText(title);
        ((TextView)ViewFinder.get(getWindow().getDecorView(), R.id.tv_content)).setText(content);
        // A count of zero or below hides the button and schedules no task, so the dialog does not
        // close by itself.
        if (countdown > 0) {
            ((Button) ViewFinder.get(getWindow().getDecorView(), R.id.btn_countdown)).setText("" + countdown);
        } else {
            ((Button) ViewFinder.get(getWindow().getDecorView(), R.id.btn_countdown)).setVisibility(View.GONE);
        }

        setCancelable(cancelable);
        if (countdown > 0) {
            // Ticks once per second; the dialog closes itself once the countdown drops below zero
            countdownTask = new Runnable() {
                @Override
                public void run() {
                    countdown--;
                    TaskScheduler.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Example: with a count of 3 the button reads 3, then 2, 1 and 0 on
                            // later ticks; the fourth tick takes the count to -1, which removes
                            // the task and dismisses, so the dialog lasts about four seconds.
                            if (countdown < 0) {
                                TaskScheduler.removeScheduledTask(countdownTask);
                                dismiss();
                            } else {
                                ((Button) ViewFinder.get(getWindow().getDecorView(), R.id.btn_countdown)).setText("" + countdown);
                            }
                        }
                    });
                }
            };
            TaskScheduler.scheduleTaskAtFixedRateIgnoringTaskRunningTime(1000, 1000, countdownTask);
        }
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Returning true marks the key as handled, so back and other keys are swallowed while the
        // dialog is not cancelable.
        if (cancelable) {
            return false;
        }
        return true;
    }
}
