/*
 * Keeps a full-screen charging page current from system broadcasts. refresh reads the sticky
 * battery intent and the clock on init and on every resume. The receiver registered in onShown
 * updates the battery on ACTION_BATTERY_CHANGED and the clock on any time broadcast until onHide
 * unregisters it. updateBattery derives the percent, picks the stage text and asks BatteryManager
 * for the remaining charge time. The menu button toggles a single item, and clicking that item
 * opens the disable dialog.
 */
package com.ixletra.virus.removal.appmasters.ui.charging;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.TextView;

import com.ixletra.virus.removal.appmasters.R;
import com.ixletra.virus.removal.appmasters.page.base.BasePage;
import com.ixletra.virus.removal.appmasters.view.dialogs.QuickChargingDisableDialog;
import com.ixletra.virus.removal.appmasters.view.wave.WaveView;

/**
 * The page of the quick charging screen: clock and date, the battery level as a wave, the
 * charging stage (speed below 80%, continuous up to full, trickle when full) and the time to
 * full. While the page is in a window it follows the battery broadcast and the minute tick. Its
 * menu offers turning SmartLock off (QuickChargingDisableDialog; OK closes the screen). The host
 * scroll view drives doUnlockAnimation while the user slides the page up.
 */
public class ChargingPageView extends BasePage implements View.OnClickListener {

    private final View content;
    private final View unlockHint;
    private final View menuView;
    private final WaveView waveView;
    private final TextView clockText;
    private final TextView dateText;
    private final TextView percentText;
    private final TextView stageText;
    private final TextView timeLeftText;
    /**
     * Keeps onShown and onHide paired: Context throws IllegalArgumentException when asked to
     * unregister a receiver that is not registered.
     */
    private boolean receiverRegistered;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Battery broadcasts refresh the battery views; the time tick, time change and time
            // zone change broadcasts all just redraw the clock.
            if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
                updateBattery(intent);
            } else {
                updateClock();
            }
        }
    };

    public ChargingPageView(Activity activity, int layoutRes, boolean lazyInit) {
        super(activity, layoutRes, lazyInit);
        content = findViewById(R.id.layout_charging_content);
        unlockHint = findViewById(R.id.tv_charging_unlock_hint);
        menuView = findViewById(R.id.tv_charging_menu_disable);
        waveView = findViewById(WaveView.class, R.id.view_charging_wave);
        clockText = findViewById(TextView.class, R.id.tv_charging_clock);
        dateText = findViewById(TextView.class, R.id.tv_charging_date);
        percentText = findViewById(TextView.class, R.id.tv_charging_percent);
        stageText = findViewById(TextView.class, R.id.tv_charging_stage);
        timeLeftText = findViewById(TextView.class, R.id.tv_charging_time_left);
        // At least one screen tall, so the unlock hint sits where the unlock swipe starts.
        getView().setMinimumHeight(getView().getResources().getDisplayMetrics().heightPixels);
    }

    /**
     * Binds the menu clicks and fills the page once; the wave is started here and again on each
     * resume.
     */
    @Override
    protected void doInit() {
        bindClicks(new int[]{R.id.tv_charging_menu, R.id.tv_charging_menu_disable}, this);
        refresh();
        enableWaveView(true);
    }

    @Override
    public void pageOnResume() {
        super.pageOnResume();
        refresh();
        // Resetting the slide to 0 undoes any fade left over from an earlier, unfinished slide.
        doUnlockAnimation(0);
        enableWaveView(true);
    }

    /**
     * Passes VISIBLE or GONE to the wave's own visibility hook.
     */
    public void enableWaveView(boolean enable) {
        waveView.onVisibleChanged(enable ? View.VISIBLE : View.GONE);
    }

    /** Fades the page as it is slid up by scrollY pixels; 0 shows it fully again. */
    public void doUnlockAnimation(int scrollY) {
        // The fade spans 200 dp. At density 2 that is 400 px, so scrollY 100 gives fraction 0.25,
        // content alpha 0.75 and hint alpha 0.5; the hint is gone at 200 px and the content at 400
        // px.
        float distance = 200 * getView().getResources().getDisplayMetrics().density;
        float fraction = Math.max(0f, Math.min(1f, scrollY / distance));
        content.setAlpha(1f - fraction);
        unlockHint.setAlpha(Math.max(0f, 1f - 2 * fraction));
    }

    public boolean isMenuShowed() {
        return menuView.getVisibility() == View.VISIBLE;
    }

    public void hideMenu() {
        menuView.setVisibility(View.GONE);
    }

    /** The screen stays locked on back; back only closes the menu. */
    @Override
    public boolean onBackPressed() {
        if (isMenuShowed()) {
            hideMenu();
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_charging_menu:
                // The menu button toggles the visibility of the disable item.
                menuView.setVisibility(isMenuShowed() ? View.GONE : View.VISIBLE);
                break;
            case R.id.tv_charging_menu_disable:
                hideMenu();
                showDisableDialog();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onShown() {
        super.onShown();
        if (!receiverRegistered) {
            // Battery changes plus the minute tick and both clock-change broadcasts, so the clock
            // stays right after the user changes the time or zone.
            IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            filter.addAction(Intent.ACTION_TIME_TICK);
            filter.addAction(Intent.ACTION_TIME_CHANGED);
            filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
            getView().getContext().registerReceiver(receiver, filter);
            receiverRegistered = true;
        }
    }

    @Override
    protected void onHide() {
        super.onHide();
        if (receiverRegistered) {
            getView().getContext().unregisterReceiver(receiver);
            receiverRegistered = false;
        }
    }

    private void showDisableDialog() {
        // The activity is reached only through activityRef, and nothing is shown once it is gone
        // or finishing.
        Activity activity = activityRef.get();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        QuickChargingDisableDialog dialog = new QuickChargingDisableDialog(activity);
        dialog.setListener(new QuickChargingDisableDialog.ChargingDisableListener() {
            @Override
            public void onOK() {
                // Read again on OK, since the activity may have gone while the dialog was open.
                Activity host = activityRef.get();
                if (host != null) {
                    host.finish();
                }
            }

            @Override
            public void onCancel() {
            }
        });
        dialog.show();
    }

    /** Clock, and the battery from the sticky battery broadcast when there is one. */
    private void refresh() {
        updateClock();
        // Passing a null receiver only returns the last sticky battery intent without registering
        // anything; the result is null if none has been broadcast yet.
        Intent battery = getView().getContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery != null) {
            updateBattery(battery);
        }
    }

    private void updateClock() {
        Context context = getView().getContext();
        long now = System.currentTimeMillis();
        // The time follows the user's 12- or 24-hour setting; the date shows the weekday and no
        // year.
        clockText.setText(DateFormat.getTimeFormat(context).format(now));
        dateText.setText(DateUtils.formatDateTime(context, now,
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_NO_YEAR));
    }

    private void updateBattery(Intent battery) {
        int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        int status = battery.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
        int plugged = battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
        // The level is scaled to 0-100 and clamped: level 45 on scale 50 gives 90; a scale of 0 or
        // less gives 0 instead of a division by zero.
        int percent = scale > 0 ? Math.max(0, Math.min(100, level * 100 / scale)) : 0;
        boolean full = status == BatteryManager.BATTERY_STATUS_FULL || percent >= 100;
        // A battery is full by status or by a 100% reading, and charging if any source is plugged
        // or the status says so; a plugged, full battery therefore shows the trickle stage.
        boolean charging = plugged != 0 || status == BatteryManager.BATTERY_STATUS_CHARGING;

        percentText.setText(percent + "%");
        waveView.setProgress(percent);

        if (!charging) {
            stageText.setText(R.string.charging_page_not_charging);
            timeLeftText.setText("");
        } else if (full) {
            stageText.setText(R.string.charging_page_stage_trickle);
            timeLeftText.setText(R.string.charging_page_full);
        } else {
            // Below 80% the speed stage is shown, and from 80% up the continuous stage.
            stageText.setText(percent >= 80 ? R.string.charging_page_stage_continuous : R.string.charging_page_stage_speed);
            BatteryManager batteryManager = (BatteryManager) getView().getContext().getSystemService(Context.BATTERY_SERVICE);
            // computeChargeTimeRemaining returns milliseconds, or -1 when no estimate is known; a
            // missing system service is handled the same way.
            long remaining = batteryManager == null ? -1 : batteryManager.computeChargeTimeRemaining();
            if (remaining > 0) {
                // Rounded up to whole minutes: 3,630,000 ms gives 61 minutes, shown as 1 hour and
                // 1 minute.
                long minutes = (remaining + 59999) / 60000;
                timeLeftText.setText(getView().getResources().getString(R.string.charging_page_time_left,
                        (int) (minutes / 60), (int) (minutes % 60)));
            } else {
                timeLeftText.setText("");
            }
        }
    }
}
