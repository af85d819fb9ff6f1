/*
 * Draws a full-screen lock overlay over chosen apps and removes it once the user enters the stored
 * PIN or pattern. Foreground-app events from the EventBus drive everything: each event reloads the
 * locked-app list, builds the cover once, and adds or removes it from the WindowManager. The
 * lockedPackage field ties it together, because an empty string means no cover is attached. The
 * password and pattern listeners call checkPassword or checkPattern, which either hide the cover
 * or count a failure toward a countdown dialog. Password recovery is an event chain: the retrieve
 * panel posts SendPasswordMailEvent, the mail is sent, and a ConnectResult event updates and then
 * dismisses the progress dialog.
 */
package com.ixletra.virus.removal.appmasters.manager;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.ixletra.virus.removal.appmasters.R;
import com.ixletra.virus.removal.appmasters.ads.AdManager;
import com.ixletra.virus.removal.appmasters.ads.DefaultAdConfig;
import com.ixletra.virus.removal.appmasters.app.ApplicationEx;
import com.ixletra.virus.removal.appmasters.data.config.AppConfig;
import com.ixletra.virus.removal.appmasters.executor.TaskScheduler;
import com.ixletra.virus.removal.appmasters.helper.MemoryUtils;
import com.ixletra.virus.removal.appmasters.helper.PackageUtils;
import com.ixletra.virus.removal.appmasters.helper.ResourceUtils;
import com.ixletra.virus.removal.appmasters.helper.ScreenUtils;
import com.ixletra.virus.removal.appmasters.helper.StringUtils;
import com.ixletra.virus.removal.appmasters.model.dao.IllegalAccessDao;
import com.ixletra.virus.removal.appmasters.model.dao.LockerAppDao;
import com.ixletra.virus.removal.appmasters.model.event.ConnectResult;
import com.ixletra.virus.removal.appmasters.model.event.ScreenOffEvent;
import com.ixletra.virus.removal.appmasters.model.event.ForegroundAppEvent;
import com.ixletra.virus.removal.appmasters.model.event.LockerChangedEvent;
import com.ixletra.virus.removal.appmasters.model.event.LockSettingsChangedEvent;
import com.ixletra.virus.removal.appmasters.model.event.SendPasswordMailEvent;
import com.ixletra.virus.removal.appmasters.view.ViewFinder;
import com.ixletra.virus.removal.appmasters.view.dialogs.CountdownDialog;
import com.ixletra.virus.removal.appmasters.view.dialogs.LockerEmailDialog;
import com.ixletra.virus.removal.appmasters.view.dialogs.LockerProgressDialog;
import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import thirdparty.locker.util.EmailImageUtils;
import thirdparty.locker.util.LockSettings;
import thirdparty.locker.util.MailSender;
import thirdparty.locker.util.PrefsEditor;
import thirdparty.locker.view.PasswordDotText;
import thirdparty.locker.view.PasswordView;
import thirdparty.locker.view.PatternView;

public class AppLockCoverView implements View.OnKeyListener {
    /**
     * Wall-clock time of the most recent hideCover call, so it records when a cover was last taken
     * down rather than when one was shown.
     */
    public long lastLockTime;
    /**
     * Guarded by lock because the async LockerChangedEvent handler and the main-thread foreground
     * handler both reassign and read it.
     */
    private List<String> lockedApps;
    private Object lock = new Object();
    /**
     * Package currently behind the cover, or the empty string when no cover is attached; hideCover
     * resets it to the empty string.
     */
    private String lockedPackage = "";
    private boolean disabled = false;
    private boolean active = false;






    /**
     * Wrong entries since the cover was last hidden; hideCover resets it, and onWrongPassword
     * reads it to size the countdown.
     */
    private int failedAttempts;



    private RelativeLayout coverView;
    private ViewGroup lockContainer;
    private WindowManager.LayoutParams coverLayoutParams;
    private PasswordView passwordView;
    private PasswordListener passwordListener;

    private PatternView patternView;

    private PasswordDotText passwordDotText;
    private LockerProgressDialog emailDialog;
    private LinearLayout rootLayout, footerLayout, appInfoLayout;





    private ApplicationEx app;
    private WindowManager windowManager;
    private LockSettings lockSettings;
    private PrefsEditor prefs;
    private static AppLockCoverView instance;
    /**
     * Smaller and larger display dimensions in pixels, read once in the constructor, so they do
     * not depend on the orientation at event time.
     */
    private int shortSide, longSide;












    /**
     * Lazily creates the single instance with double-checked locking; constructing it also
     * registers it on the default EventBus.
     */
    public static AppLockCoverView getInstance() {
        if (instance == null) {
            synchronized (AppLockCoverView.class) {
                if (instance == null) {
                    instance = new AppLockCoverView();
                }
            }
        }

        return instance;
    }

    @Override
    protected void finalize() throws Throwable {
        EventBus.getDefault().unregister(this);
        super.finalize();
    }

    /**
     * Private so that getInstance is the only way in. Registering here means event delivery starts
     * as soon as the first instance exists.
     */
    private AppLockCoverView() {
        EventBus.getDefault().register(this);
        app = ApplicationEx.getInstance();
        windowManager = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = app.getResources().getDisplayMetrics();
        shortSide = Math.min(dm.widthPixels, dm.heightPixels);
        longSide = Math.max(dm.widthPixels, dm.heightPixels);
        lockSettings = new LockSettings(app);
        prefs = new PrefsEditor(ApplicationEx.getInstance());
    }

    private void refreshLockedApps() {
        synchronized (lock) {
            lockedApps = LockerAppDao.getLockerAppList();
        }
    }

    /**
     * EventBus runs onEventAsync handlers off the main thread, which is why the list swap goes
     * through the shared lock.
     */
    public void onEventAsync(LockerChangedEvent event) {
        refreshLockedApps();
    }
    @SuppressWarnings("unused")
    public void onEventMainThread(LockSettingsChangedEvent event) {
        // Rebuilding LockSettings picks up the new lock type, password, pattern and button
        // options; they take effect the next time showPasswordLock or showPatternLock runs.
        lockSettings = new LockSettings(app);
    }
    @SuppressWarnings("unused")
    public void onEventMainThread(ScreenOffEvent event) {
    }
    /**
     * Main-thread handler that decides whether the cover must be shown, moved to another app, or
     * removed for the package that just came to the foreground.
     */
    @SuppressWarnings("unused")
    public void onEventMainThread(final ForegroundAppEvent event) {
        // When disabled is set, foreground changes are ignored entirely, including removing a
        // cover that is already showing.
        if (disabled) {
            return;
        }
        refreshLockedApps();
        // The cover is inflated and wired only once; later events reuse the same view tree and
        // just re-add it to the window. Any exception during setup is swallowed, and coverView
        // stays whatever the cast produced.
        if (coverView == null) {
            try {
                coverView = (RelativeLayout) ((LayoutInflater) app.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                        .inflate(R.layout.layout_app_lock_cover_view, null);
                coverView.setFocusableInTouchMode(true);
                ((AdView) coverView.findViewById(R.id.bannerAdView)).loadAd(new AdRequest.Builder().build());
                adManager = new AdManager(new LockerAdConfig(coverView,"","ca-app-pub-banner",2,"",false));
                // 300000 ms is a five-minute ad refresh interval.
                adManager.setRefreshInterval(300000L);
                rootLayout = ((LinearLayout) coverView.findViewById(R.id.layout_root));
                footerLayout = ((LinearLayout) coverView.findViewById(R.id.lock_tv_footer_content1));
                appInfoLayout = (LinearLayout) coverView.findViewById(R.id.layout_app_info);
                coverView.findViewById(R.id.layout_app_lock_cover_more).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        findCoverView(R.id.layout_retrieve).setVisibility(View.VISIBLE);
                    }
                });
                findCoverView(R.id.layout_retrieve).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        findCoverView(R.id.layout_retrieve).setVisibility(View.GONE);
                        // With no recovery address saved, the user is asked for one in a
                        // system-alert dialog. Otherwise a SendPasswordMailEvent is posted, which
                        // onEventMainThread(SendPasswordMailEvent) handles.
                        if (StringUtils.isEmpty((prefs.getString(R.string.pref_key_lock_emailaddr)))) {
                            LockerEmailDialog dialog = new LockerEmailDialog(app);
                            dialog.setMode(LockerEmailDialog.EmailMode.COVER_VIEW);
                            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                            dialog.setCanceledOnTouchOutside(true);
                            // Clearing these two flags lets the dialog take focus, so the soft
                            // keyboard requested on the next line can appear for email entry.
                            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                            dialog.show();
                        } else {
                            EventBus.getDefault().post(new SendPasswordMailEvent(v));
                        }

                    }
                });
                // Tapping anywhere on the cover closes the retrieve panel if it is open.
                findCoverView(R.id.layout_coverView).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (findCoverView(R.id.layout_retrieve).getVisibility() == View.VISIBLE) {
                            findCoverView(R.id.layout_retrieve).setVisibility(View.GONE);
                        }
                    }
                });
                applyCoverFonts();
            }
            catch (Exception ignored) {
            }
        }


        // The lock UI is rebuilt on every foreground event, so a lock-type change from
        // LockSettingsChangedEvent shows up on the next cover. If the type is neither password nor
        // pattern, neither builder runs.
        if (LockSettings.TYPE_PASSWORD == lockSettings.lockType) {
            showPasswordLock();
        } else if (LockSettings.TYPE_PATTERN == lockSettings.lockType) {
            showPatternLock();
        }

        // Built once and reused. TYPE_PHONE puts the cover in an overlay window above other apps.
        // FLAG_NOT_TOUCH_MODAL and FLAG_WATCH_OUTSIDE_TOUCH let touches outside the window's
        // bounds pass through, and the window still receives an outside-touch notice.
        if (coverLayoutParams == null) {
            coverLayoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                            | WindowManager.LayoutParams.FLAG_FULLSCREEN
                            | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
                            | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                    PixelFormat.TRANSLUCENT);
        }

        boolean inLockList;
        synchronized (lock) {
            inLockList = lockedApps.contains(event.packageName);
        }

        // hasLocked means the cover already guards this exact package; locked means a cover is
        // attached for some package.
        boolean hasLocked = lockedPackage.equals(event.packageName);
        boolean locked = !lockedPackage.isEmpty();

        Log.d("locker", "inLockList = " + inLockList + ". event.packageName = " + event.packageName
                + ". hasLocked = " + hasLocked);

        // Cases: a locked app that is already covered is left alone. A locked app that is not yet
        // covered gets the cover, first removing the cover of a different app. An app that is not
        // in the list removes any existing cover.
        if (inLockList) {
            if (!hasLocked) {
                if (locked) {
                    hideCover();
                }

                showAppInfo(event.packageName);
                // In landscape the root switches to a side-by-side layout. For example, on a
                // 1920x1080 display the footer and lock area get 960 px width, the lock area 864
                // px height (1080*4/5), and the dot text 860 px.
                if (ScreenUtils.isScreenLandscape()) {
                    rootLayout.setOrientation(LinearLayout.HORIZONTAL);
                    rootLayout.setGravity(Gravity.CENTER_VERTICAL);
                    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) footerLayout.getLayoutParams();
                    lp.width = longSide / 2;
                    footerLayout.setLayoutParams(lp);
                    ViewGroup.LayoutParams params = lockContainer.getLayoutParams();
                    params.width = longSide / 2;
                    params.height = shortSide * 4 / 5;
                    lockContainer.setLayoutParams(params);
                    if (passwordDotText != null)
                        passwordDotText.setWidth(lp.width - 100);
                } else {
                    // Portrait stacks the views vertically at full width, with a 272 dp tall lock
                    // area and a 200 dp dot text.
                    try {
                        rootLayout.setOrientation(LinearLayout.VERTICAL);
                        rootLayout.setGravity(Gravity.CENTER_HORIZONTAL);
                        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) footerLayout.getLayoutParams();
                        lp.width = LinearLayout.LayoutParams.MATCH_PARENT;
                        lp.topMargin = 0;
                        footerLayout.setLayoutParams(lp);
                        ViewGroup.LayoutParams params = lockContainer.getLayoutParams();
                        params.width = LinearLayout.LayoutParams.MATCH_PARENT;
                        params.height = ScreenUtils.dp2Px(272);
                        lockContainer.setLayoutParams(params);
                        if (passwordDotText != null)
                            passwordDotText.setWidth(ScreenUtils.dp2Px(200));
                    } catch (Exception e) {
                    }
                }
                ((TextView) findCoverView(R.id.tv_menu_findPassWord)).setText(ResourceUtils.getString(R.string.retrieve_password));
                // The view is added before lockedPackage is set. hideCover relies on that order,
                // since it removes coverView whenever lockedPackage is non-empty.
                windowManager.addView(coverView, coverLayoutParams);
                lockedPackage = event.packageName;
            }
        } else if (locked) {
            hideCover();
        }
    }

    /**
     * Fills both the top and bottom name/icon slots. If either the icon or the label cannot be
     * resolved, the launcher icon and this app's own name are shown instead.
     */
    private void showAppInfo(String pkg) {
        Drawable icon = PackageUtils.getPackageIcon(pkg);
        String name = PackageUtils.getNameByPackage(pkg);
        if (icon != null && !StringUtils.isEmpty(name)) {
            ((ImageView) ViewFinder.get(coverView, R.id.iv_app_icon)).setImageDrawable(icon);
            ((ImageView) ViewFinder.get(coverView, R.id.iv_app_icon_bottom)).setImageDrawable(icon);
            ((TextView) ViewFinder.get(coverView, R.id.tv_app_name)).setText(name);
            ((TextView) ViewFinder.get(coverView, R.id.tv_app_name_bottom)).setText(name);
        } else {
            ((ImageView) ViewFinder.get(coverView, R.id.iv_app_icon))
                    .setImageResource(R.drawable.ic_launcher);
            ((ImageView) ViewFinder.get(coverView, R.id.iv_app_icon_bottom))
                    .setImageResource(R.drawable.ic_launcher);
            ((TextView) ViewFinder.get(coverView, R.id.tv_app_name)).setText(R.string.app_name);
            ((TextView) ViewFinder.get(coverView, R.id.tv_app_name_bottom))
                    .setText(R.string.app_name);
        }
    }

    /**
     * Uses lockedPackage as the attached flag, so calling this with no cover showing does nothing.
     */
    private void hideCoverIfShown() {
        if (!lockedPackage.isEmpty()) {
            hideCover();
        }
    }

    /**
     * Detaches the cover synchronously, timestamps the hide in lastLockTime, and resets the
     * entered PIN, guarded package and failure count for the next lock.
     */
    private void hideCover() {
        windowManager.removeViewImmediate(coverView);
        lastLockTime = System.currentTimeMillis();
        if (passwordView != null) {
            passwordView.clearPassword();
        }
        lockedPackage = "";
        failedAttempts = 0;
    }

    private View findCoverView(int id) {
        return coverView.findViewById(id);
    }

    /**
     * Replaces the lock container's contents with a fresh 3x3 pattern grid and hides any password
     * widgets left from a previous password lock. Setting the key listener routes hardware keys to
     * onKey.
     */
    private void showPatternLock() {
        lockContainer = (ViewGroup) findCoverView(R.id.lock_lionlockview);
        if (passwordDotText != null) {
            passwordDotText.setText("");
            passwordDotText.clearAnimation();
            passwordDotText.setVisibility(View.GONE);
        }
        if (passwordView != null) {
            passwordView.setVisibility(View.GONE);
        }
        lockContainer.removeAllViews();
        // Inflation attaches a new PatternView each time, so patternView always points at the grid
        // that is currently shown.
        LayoutInflater.from(app).inflate(R.layout.view_lock_pattern_applock, lockContainer, true);

        patternView = (PatternView) lockContainer.findViewById(R.id.passwordPatternView);
        patternView.setSize(3);
        patternView.setVisibility(View.VISIBLE);

        patternView.setOnPatternListener(new PatternListener());

        patternView.clearPattern();
        coverView.setOnKeyListener(AppLockCoverView.this);
    }

    /**
     * Mirror of showPatternLock for numeric PINs: it inflates a new keypad, styles it from
     * lockSettings, and resets both the keypad and the dot display to empty.
     */
    private void showPasswordLock() {
        // Show keyboard for password-based lock
        if (patternView != null) {
            patternView.setVisibility(View.GONE);
        }
        lockContainer = (ViewGroup) findCoverView(R.id.lock_lionlockview);

        lockContainer.removeAllViews();
        LayoutInflater.from(app).inflate(R.layout.view_lock_number, lockContainer, true);

        passwordView = (PasswordView) lockContainer.findViewById(R.id.passwordView);
        passwordView.setButtonTextColors(R.color.color_E0FFFFFF);
        passwordView.setButtonBackgrounds(R.color.color_transparent);
        passwordDotText = (PasswordDotText) findCoverView(R.id.tv_password);
        passwordDotText.setTextColor(app.getResources().getColor(R.color.white));
        passwordView.setTactileFeedbackEnabled(lockSettings.tactileFeedback);
        passwordView.setSwitchButtons(lockSettings.switchButtons);

        passwordView.setBackSpaceButtonBackground(R.drawable.ic_arrow_back);
        passwordView.setVisibility(View.VISIBLE);

        passwordListener = new PasswordListener();
        passwordView.setListener(passwordListener);
        passwordView.setPassword("");
        passwordDotText.setText("");
        passwordDotText.setVisibility(View.VISIBLE);
        passwordView.clearPassword();

        coverView.setOnKeyListener(AppLockCoverView.this);
    }

    /**
     * The first three failures only show a toast. From the fourth on, each failure opens a
     * countdown dialog whose length grows with the count.
     */
    private void onWrongPassword() {
        failedAttempts++;
        if (failedAttempts > 3) {
            int countdownSeconds = getCountdownSeconds();

            CountdownDialog dialog = new CountdownDialog(app);
            dialog.setTitle(app.getResources().getString(R.string.illegal_access_warning));
            dialog.setContent(String.format(app.getResources().getString(R.string.illegal_access_countdown_message), failedAttempts, countdownSeconds));
            dialog.setCountdownTime(countdownSeconds);
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            dialog.show();
            if (passwordView != null) {
                passwordView.setPassword("");
            }
        }
    }

    /**
     * Only reached when failedAttempts is above 3. For example, 4 failures give 5 s, 5 give 7 s,
     * and 9 or more are capped at 15 s (10 would give 17, which is clamped).
     */
    private int getCountdownSeconds() {
        return Math.min(15, 3 + (failedAttempts - 3) * 2);
    }

    private void goHome() {
        MemoryUtils.goHomeLauncher();
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        boolean result = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    if (findCoverView(R.id.layout_retrieve).getVisibility() == View.VISIBLE) {
                        result = false;
                        findCoverView(R.id.layout_retrieve).setVisibility(View.GONE);
                    } else {
                        goHome();
                    }
                }
                break;
            default:
                break;
        }
        return result;
    }

    private class PasswordListener implements PasswordView.OnButtonListener {
        @Override
        public void onStart() {
        }

        @Override
        public void onNumberButton(String numberPressed) {
            // When the fourth digit arrives, the PIN is checked right away; a PIN stored with a
            // different length can never match at this point.
            if (numberPressed.length() > 0) {
                showPasswordDots(numberPressed);
                passwordDotText.setTextColor(app.getResources().getColor(R.color.text_first_level_color));
            }

            if (numberPressed.length() == 4) {
                checkPassword();
            }

            // Posting the redraw lets checkPassword clear the PIN first, so after a check the dots
            // show the now-empty password rather than the four digits.
            TaskScheduler.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showPasswordDots(passwordView.getPassword());
                }
            });

        }

        @Override
        public void onOkButton() {
        }

        @Override
        public void onOkButtonLong() {

        }

        @Override
        public void onBackButton() {
            // Redraws from the keypad's own buffer after a deletion, because the listener receives
            // no digits here.
            showPasswordDots(passwordView.getPassword());
        }

        @Override
        public void onBackButtonLong() {
            showPasswordDots(passwordView.getPassword());
        }
    }

    private class PatternListener implements PatternView.OnPatternListener {
        @Override
        public void onPatternStart() {

        }

        @Override
        public void onPatternCleared() {

        }

        @Override
        public void onPatternCellAdded() {

        }

        @Override
        public void onPatternDetected() {
            // Only a completed pattern is checked; start, clear and cell-added events are ignored.
            checkPattern();
        }
    }

    /**
     * Sends the recovery mail to the saved address. A pattern lock is rendered as an image file
     * and attached only if the file exists, while a PIN lock sends the stored password string.
     */
    private class EmailPasswordClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            String address = prefs.getString(R.string.pref_key_lock_emailaddr);
            MailSender.setServer(AppConfig.SMTP_HOST, AppConfig.SMTP_PORT);
            if (lockSettings.lockType == LockSettings.TYPE_PATTERN) {
                // Create a bitmap for the password-pattern
                String patternString = lockSettings.pattern;
                char[] pattern = patternString.toCharArray();

                String filePath = EmailImageUtils
                        .createImageForEmail(ApplicationEx.getInstance(), pattern,
                                360);

                File file = new File(filePath);
                if (file.exists() && file.isFile()) {
                    MailSender.sendEmail(address, file);
                }
            } else {
                String passwordString = lockSettings.password;
                MailSender.sendEmail(address, passwordString);
            }
        }
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(ConnectResult result) {
        // Acts only when a progress dialog was opened by the SendPasswordMailEvent handler. It
        // masks the address, shows success or failure, and closes the dialog after 3 s.
        if (emailDialog != null) {
            String address = prefs.getString(R.string.pref_key_lock_emailaddr);
            String[] splitAddr = address.split("@");
            String cutAddr = null;
            if (splitAddr[0].length() > 3) {
                cutAddr = splitAddr[0].substring(0, splitAddr[0].length() - 2) + "***" + "@" + splitAddr[1];
            } else {
                char[] star = new char[splitAddr[0].length()];
                Arrays.fill(star, '*');
                cutAddr = new String(star) + "@" + splitAddr[1];
            }
            emailDialog.setDialogEmail(String.format(ResourceUtils.getString(R.string.send_password_suc_tips), cutAddr));
            // Only SUCCCESS counts as success; every other state, named or not, shows the failure
            // status.
            if (ConnectResult.ConnectState.SUCCCESS == result.state) {
                emailDialog.showStatus(LockerProgressDialog.STATE_SUCCESS);
            } else if (ConnectResult.ConnectState.HANGON == result.state) {
                emailDialog.showStatus(LockerProgressDialog.STATE_FAIL);
            } else if (ConnectResult.ConnectState.UNCONNECTED == result.state) {
                emailDialog.showStatus(LockerProgressDialog.STATE_FAIL);
            } else {
                emailDialog.showStatus(LockerProgressDialog.STATE_FAIL);
            }
            TaskScheduler.scheduleTaskOnUiThread(3000L, new Runnable() {
                @Override
                public void run() {
                    if (emailDialog != null) {
                        emailDialog.dismiss();
                    }
                }
            });
        }
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(SendPasswordMailEvent event) {
        // The mail is started before the progress dialog exists, and the dialog is then assigned
        // to emailDialog so that the later ConnectResult event can find it.
        new EmailPasswordClickListener().onClick(event.view);
        emailDialog = new LockerProgressDialog(app);
        emailDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        emailDialog.setCanceledOnTouchOutside(true);
        emailDialog.show();
    }

    /**
     * A correct PIN stores the unlock time in preferences and removes the cover. A wrong one marks
     * the dots in the error colour, logs the access attempt for the locked package, and advances
     * the failure counter.
     */
    private void checkPassword() {

        if (passwordView.getPassword().equals(lockSettings.password)) {
            // password correct!!!

            long currentTime = System.currentTimeMillis();
            PrefsEditor prefs = new PrefsEditor(app);
            prefs.put(R.string.pref_key_powerclean_unlocktime, currentTime);
            prefs.apply();

            passwordView.clearPassword();

            hideCoverIfShown();
        } else {
            // password incorrect!!!
            passwordDotText.setTextColor(app.getResources().getColor(R.color.patch_err));
            Toast.makeText(app, R.string.locker_invalid_password, Toast.LENGTH_SHORT).show();

            passwordView.clearPassword();

            IllegalAccessDao.addIllegalAccessInfo(lockedPackage);

            // Handle failed attempts
            onWrongPassword();
        }
    }

    /**
     * Same outcome as checkPassword, but it compares the pattern string with the stored pattern.
     */
    private void checkPattern() {

        if (patternView.getPatternString().equals(lockSettings.pattern)) {
            // password correct!!!

            long currentTime = System.currentTimeMillis();
            PrefsEditor prefs = new PrefsEditor(app);
            prefs.put(R.string.pref_key_powerclean_unlocktime,
                    currentTime);
            prefs.apply();

            patternView.clearPattern();
            hideCoverIfShown();

        } else {
            // password incorrect!!!
            patternView.disableInput();
            patternView.setDisplayMode(PatternView.DisplayMode.Wrong);
            patternView.invalidate();
            // The wrong pattern stays drawn for a second; the main thread must not sleep meanwhile.
            final PatternView wrongView = patternView;
            TaskScheduler.scheduleTaskOnUiThread(1000L, new Runnable() {
                @Override
                public void run() {
                    wrongView.enableInput();
                    wrongView.clearPattern();
                }
            });
            Toast.makeText(app, R.string.locker_invalid_password, Toast.LENGTH_SHORT).show();

            IllegalAccessDao.addIllegalAccessInfo(lockedPackage);

            // Handle failed attempts
            onWrongPassword();
        }
    }

    private void applyCoverFonts() {
        FontHelper.setFontTypeTransation(coverView, new int[]{R.id.nativeAdTitle, R.id.nativeAdCallToAction, R.id.tv_app_name_bottom, R.id.tv_app_name});
    }

    /**
     * The dot display never shows more than four characters, so "12345" is shown as "1234".
     */
    private void showPasswordDots(String password) {
        if (password.length() > 4) {
            password = password.substring(0, 4);
        }
        passwordDotText.setText(password);
    }

    private AdManager adManager;

    /**
     * Ad settings for the cover: every margin and padding is zero, and the big locker layout is
     * used for the Facebook ad view.
     */
    private class LockerAdConfig extends DefaultAdConfig {

        public LockerAdConfig(View containerView, String fbKey, String admobKey, int admobType, String placement, boolean isBanner) {
            super(containerView, fbKey, admobKey, admobType, placement, isBanner);
        }

        @Override
        public void onRefreshClicked() {
            adManager.forceRefreshAD(true);
        }

        /**
         * Once an ad is visible, the app icon and name move from the top block to the bottom
         * block, leaving room for the ad.
         */
        @Override
        public void onAdShow() {
            super.onAdShow();
            findCoverView(R.id.layout_app_info).setVisibility(View.GONE);
            findCoverView(R.id.layout_app_info_bottom).setVisibility(View.VISIBLE);
        }

        @Override
        public int getMediaViewPaddingLeft() {
            return 0;
        }

        @Override
        public int getMediaViewPaddingRight() {
            return 0;
        }

        @Override
        public int getFbViewRes() {
            return R.layout.layout_facebook_ad_big_locker;
        }

        @Override
        public int getAdViewMarginRight() {
            return 0;
        }

        @Override
        public int getAdViewMarginLeft() {
            return 0;
        }

        @Override
        public int getAdViewPaddingLeft() {
            return 0;
        }

        @Override
        public int getAdViewPaddingRight() {
            return 0;
        }
    }

}
