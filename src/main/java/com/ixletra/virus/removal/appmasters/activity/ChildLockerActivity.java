/*
 * Lets the user choose installed apps to lock behind a password, and shows each app's lock state
 * and its latest recorded illegal access. At start-up it either shows login or password setup
 * through PasswordViewController, or loads data at once. Loading reads the stored records and
 * starts a background scan, which posts a CategorizedApp for each launchable app and then an
 * AppScanDoneEvent over EventBus. Main-thread handlers batch these into recommended, other and
 * system lists; an AppListAdapter draws each list, sorted with locked apps first. A lock that
 * waits on permission or a password is kept in pendingLockPackage and completed in
 * onActivityResult or onPasswordViewHide.
 */
package com.ixletra.virus.removal.appmasters.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixletra.virus.removal.appmasters.R;
import com.ixletra.virus.removal.appmasters.app.ApplicationEx;
import com.ixletra.virus.removal.appmasters.executor.TaskScheduler;
import com.ixletra.virus.removal.appmasters.helper.Analytics;
import com.ixletra.virus.removal.appmasters.helper.DimenConst;
import com.ixletra.virus.removal.appmasters.helper.FormatUtils;
import com.ixletra.virus.removal.appmasters.helper.PackageUtils;
import com.ixletra.virus.removal.appmasters.helper.ScreenUtils;
import com.ixletra.virus.removal.appmasters.helper.StringUtils;
import com.ixletra.virus.removal.appmasters.logging.Logger;
import com.ixletra.virus.removal.appmasters.manager.AppInfoManager;
import com.ixletra.virus.removal.appmasters.manager.FontHelper;
import com.ixletra.virus.removal.appmasters.manager.UsageAccessHelper;
import com.ixletra.virus.removal.appmasters.model.dao.IllegalAccessDao;
import com.ixletra.virus.removal.appmasters.model.dao.LockerAppDao;
import com.ixletra.virus.removal.appmasters.model.event.CategorizedApp;
import com.ixletra.virus.removal.appmasters.model.event.RefreshMonitorEvent;
import com.ixletra.virus.removal.appmasters.model.event.AuthorityGuideEvent;
import com.ixletra.virus.removal.appmasters.model.event.IllegalAccessEvent;
import com.ixletra.virus.removal.appmasters.model.event.AppScanDoneEvent;
import com.ixletra.virus.removal.appmasters.model.pojo.IllegalAccessInfo;
import com.ixletra.virus.removal.appmasters.password.PasswordViewController;
import com.ixletra.virus.removal.appmasters.view.ListViewForScrollView;
import com.ixletra.virus.removal.appmasters.view.ViewFinder;
import com.ixletra.virus.removal.appmasters.view.dialogs.LockerEmailDialog;

import de.greenrobot.event.EventBus;

import thirdparty.locker.util.PrefsEditor;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class ChildLockerActivity extends BaseActivity implements OnClickListener, PasswordViewController.PasswordViewListener,
        LockerEmailDialog.EmailSetListener {
    /**
     * One formatter, shared by every row, that renders the last illegal access time as "yyyy-MM-dd
     * HH:mm:ss" in the default time zone.
     */
    private final static DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Source lists of the three sections. Each AppListAdapter starts out holding the same list
     * object, so packages added here appear in the adapter without reassigning it. This holds
     * until a non-empty search swaps in a filtered copy.
     */
    private List<String> recommendPackages;
    private List<String> otherPackages;
    private List<String> systemPackages;
    /**
     * Packages received from the scan but not yet sorted into a section; flushPendingPackages
     * empties it.
     */
    private List<String> pendingPackages;
    /**
     * Packages that are currently locked, read from LockerAppDao and replaced on each load. The
     * comparator, the rows and toggleLock all read this field, so each of them sees the latest
     * list.
     */
    private List<String> lockedPackages;
    private ListViewForScrollView recommendListView;
    private ListViewForScrollView otherListView;
    private ListViewForScrollView systemListView;

    private AppListAdapter recommendAdapter;
    private AppListAdapter otherAdapter;
    private AppListAdapter systemAdapter;
    /**
     * Counts the entries waiting in pendingPackages; when it reaches refreshThreshold, the batch
     * is flushed and redrawn.
     */
    private int pendingCount;
    /**
     * Batch size for redraws during a scan. scanInstalledApps replaces it with one thirtieth of
     * the package count, never below 5.
     */
    private int refreshThreshold = 5;
    private EditText searchEditText;
    private PasswordViewController passwordView;
    /**
     * The package whose lock was asked for while the permission or password was missing; null when
     * nothing waits. onActivityResult clears an empty value without locking anything.
     */
    private String pendingLockPackage;
    private LockStateComparator appComparator;
    /**
     * Packages already sorted into a section; a CategorizedApp for one of them is ignored. Cleared
     * only when the lists are rebuilt in loadLockerData.
     */
    Set<String> handledPackages = new HashSet<>();
    /**
     * Apps that the guide flow locks, taken from the showImportAppList intent extra.
     */
    private ArrayList<String> importAppList;
    private List<IllegalAccessInfo> illegalAccessInfos;
    /**
     * Guards the swap of illegalAccessInfos and the merge into lastIllegalAccessTimes. These run
     * from loadLockerData on the main thread and from onEventAsync on a background thread.
     */
    private Object illegalAccessLock = new Object();
    // Written by onEventAsync off the main thread while rows read it.
    private ConcurrentHashMap<String, Long> lastIllegalAccessTimes = new ConcurrentHashMap<>();
    private int refreshCount = 0;
    /**
     * Lowercased search text; empty means no filter.
     */
    private String searchKeyword = "";
    /**
     * Set once the first load has started the scan. Later loadLockerData calls then skip the
     * rebuild, and the search box only redraws after this point.
     */
    private boolean dataLoaded = false;
    /**
     * True while the other-apps list is collapsed; changeViewVisable flips it.
     */
    private AtomicBoolean otherListCollapsed = new AtomicBoolean(false);
    private AtomicBoolean recommendListCollapsed = new AtomicBoolean(false);
    /**
     * True during the guide flow started from the locker card. While it is set,
     * checkAccessPermission records no pending package and, on Lollipop and later, requests no
     * permission. A granted permission or a closed password view then locks importAppList instead
     * of pendingLockPackage.
     */
    private AtomicBoolean guideMode = new AtomicBoolean(false);
    private AtomicBoolean passwordJustSet = new AtomicBoolean(false);
    private Dialog guideDialog;
    private Button guideConfirmButton;
    private AtomicBoolean systemListCollapsed = new AtomicBoolean(false);


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_child_locker);

        application = ApplicationEx.getInstance();
        recommendPackages = new ArrayList<String>();
        otherPackages = new ArrayList<String>();
        systemPackages = new ArrayList<String>();
        pendingPackages = new ArrayList<String>();
        lockedPackages = new ArrayList<String>();

        appComparator = new LockStateComparator();
        importAppList = new ArrayList<>();
        // Replaces the empty list made above with the stored locked apps, so the comparator and
        // the rows start from the saved state.
        lockedPackages = LockerAppDao.getLockerAppList();
        // Registration comes before loadLockerData starts the scan, so no CategorizedApp or
        // AppScanDoneEvent is missed; the check prevents a second registration.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        initViews();
        bindClickListeners();

        // checkLoginRequired returns true when a password view is on screen; onPasswordViewHide
        // then loads the data once the view closes. Otherwise the data loads here at once.
        if (!checkLoginRequired()) {
            loadLockerData();
        }
        Intent intent = getIntent();
        // The guide paths below read this list, so a launch from the locker card is expected to
        // supply the extra.
        importAppList = intent.getStringArrayListExtra("showImportAppList");
        // A launch from the locker card enters guide mode. With a password already stored, the
        // dialog opens only when main_cardview_open_guide_dialog is set; without a password it
        // always opens.
        if (intent.getBooleanExtra("comeFromlockerCard", false)) {
            lockedPackages = LockerAppDao.getLockerAppList();
            guideMode.set(true);
            if (PasswordViewController.isPasswordStored(this)) {
                if (intent.getBooleanExtra("main_cardview_open_guide_dialog", false)) {
                    showGuideDialog();
                }
            } else {
                showGuideDialog();
            }
        }
    }

    /**
     * @description 展示应用锁导入时的导入框，在本类中调用
     */
    private void showGuideDialog() {
        View guideDialogView = this.getLayoutInflater().inflate(R.layout.dialog_locker_guide, null);
        FontHelper.setFontTypeTransation(guideDialogView, new int[]{R.id.tv_locker_guide_title, R.id.tv_locker_guide_content});
        guideConfirmButton = (Button) guideDialogView.findViewById(R.id.btn_locker_guide_confirm);
        // Shows every icon when there are up to four apps, otherwise three icons plus a "more"
        // icon. For example, 4 apps give 4 icons, and 6 apps give 3 icons followed by the more
        // icon.
        int maxNum = importAppList.size() > 4 ? 3 : importAppList.size();
        LinearLayout featrueFillLockerApps = (LinearLayout) guideDialogView.findViewById(R.id.layout_featrue_fill_locker_apps);
        LayoutInflater inflater = this.getLayoutInflater();

        for (int i = 0; i < maxNum; i++) {
            RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.layout_guide_locker_item, null).getRootView();
            // The icon is taken as the first child of the item layout's root.
            ImageView imageView = (ImageView) layout.getChildAt(0);
            imageView.setImageBitmap(PackageUtils.getPackageBitmapIcon(importAppList.get(i)));
            // Each icon, the more icon included, is a 40dp square with a 24dp gap on its right.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ScreenUtils.dp2Px(40), ScreenUtils.dp2Px(40));
            params.rightMargin = ScreenUtils.dp2Px(24);
            layout.setLayoutParams(params);
            featrueFillLockerApps.addView(layout);
        }
        if (importAppList.size() > 4) {
            ImageView moreImage = new ImageView(ApplicationEx.getInstance());
            moreImage.setBackgroundResource(R.drawable.ico_more);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ScreenUtils.dp2Px(40), ScreenUtils.dp2Px(40));
            params.rightMargin = ScreenUtils.dp2Px(24);
            moreImage.setLayoutParams(params);
            featrueFillLockerApps.addView(moreImage);
        }

        guideDialog = new Dialog(ChildLockerActivity.this, R.style.dialog);
        guideDialog.setCanceledOnTouchOutside(true);
        guideDialog.setContentView(guideDialogView);
        // Any dismissal, a tap outside included, ends guide mode; the confirm handler in onClick
        // sets it again after a delay.
        guideDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                guideMode.set(false);
            }
        });
        guideDialog.getWindow().setWindowAnimations(R.style.lokerGuideDialogWindowAnim);
        guideDialog.show();

        // The confirm button is routed to the activity's onClick under btn_locker_guide_confirm.
        guideConfirmButton.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        // Back first closes a change-password view and hides the input-switch ripple. If that does
        // not apply, it clears the search focus, and only otherwise finishes. A login or
        // set-password view is not closed here.
        if (null != passwordView
                && passwordView.currentMode() == PasswordViewController.Mode.CHANGE_PASSWORD) {
            passwordView.hidePasswordView();
            findViewById(R.id.switch_input_panel_ripple).setVisibility(View.GONE);
        } else if (searchEditText.isFocused()) {
            searchEditText.clearFocus();
        } else {
            this.finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (EventBus.getDefault().isRegistered(this)) {
            // Unregister after super.onDestroy() so no further CategorizedApp, AppScanDoneEvent or
            // IllegalAccessEvent reaches this finished activity; the isRegistered check keeps a second
            // call from failing.
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // For request code 4096, only usage access is rechecked and resultCode is ignored; the
            // code then either completes the guide or completes a pending lock.
            if (4096 == requestCode) {
                if (guideMode.get()) {
                    if (UsageAccessHelper.isStatAccessPermissionAllow(this, false)) {
                        if (PasswordViewController.isPasswordStored(this)) {
                            // toggleLock flips each app, so an import app that is already locked
                            // ends up unlocked. Going through recommendAdapter works for any
                            // section, because lock state lives in the shared lockedPackages.
                            for (int i = 0; i < importAppList.size(); i++) {
                                recommendAdapter.toggleLock(importAppList.get(i));
                                recommendAdapter.notifyDataSetChanged();
                            }
                            guideMode.set(false);
                        } else {
                            // The permission is granted but no password exists yet, so the setup
                            // view opens and onPasswordViewHide completes the guide.
                            Analytics.logEvent("应用锁-授权-成功");
                            openPasswordView(PasswordViewController.Mode.SET_PASSWORD);
                        }
                    } else {
                        // The permission is still denied, so the guide ends here.
                        guideMode.set(false);
                    }

                } else {
                    if (UsageAccessHelper.isStatAccessPermissionAllow(this, false)) {
                        // With no waiting package this branch does nothing, not even the monitor
                        // refresh.
                        if (null != pendingLockPackage) {
                            if (PasswordViewController.isPasswordStored(this)) {
                                if (!StringUtils.isEmpty(pendingLockPackage)) {
                                    // The lock goes through the adapter of the section that shows
                                    // the package, checked against the currently filtered lists. A
                                    // package found in neither the recommended nor the system list
                                    // goes to otherAdapter.
                                    if (recommendAdapter.packages.contains(pendingLockPackage)) {
                                        recommendAdapter.toggleLock(pendingLockPackage);
                                    } else if (systemAdapter.packages.contains(pendingLockPackage)) {
                                        // A system app needs the recovery e-mail first, as a tap on its row does.
                                        String emailaddr = new PrefsEditor(ApplicationEx.getInstance()).getString(R.string.pref_key_lock_emailaddr);
                                        if (StringUtils.isEmpty(emailaddr)) {
                                            LockerEmailDialog dlg = new LockerEmailDialog(ChildLockerActivity.this);
                                            dlg.setCanceledOnTouchOutside(true);
                                            dlg.setData(pendingLockPackage);
                                            dlg.setListener(ChildLockerActivity.this);
                                            dlg.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                                                    | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
                                            dlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                                            dlg.show();
                                        } else {
                                            systemAdapter.toggleLock(pendingLockPackage);
                                        }
                                    } else {
                                        otherAdapter.toggleLock(pendingLockPackage);
                                    }
                                }
                                // Cleared only when a password is stored, so the lock is not
                                // repeated; without a password the package stays pending for
                                // onPasswordViewHide.
                                pendingLockPackage = null;
                            } else {
                                Analytics.logEvent("应用锁-授权-成功");
                                openPasswordView(PasswordViewController.Mode.SET_PASSWORD);
                            }
                            // Posted whenever a package was waiting, whether or not its lock
                            // happened yet.
                            EventBus.getDefault().post(new RefreshMonitorEvent());
                        }
                    }
                }
            } else if (8192 == requestCode) {
                // Result code 1 from the menu activity, started in onMenuClicked, opens the
                // change-password view.
                if (1 == resultCode) {
                    openPasswordView(PasswordViewController.Mode.CHANGE_PASSWORD);
                }
            }
        } catch(Exception e) {
            // Any exception in these flows is logged and swallowed, leaving guideMode and
            // pendingLockPackage as they were when it was thrown.
            Logger.error(e);
        }
    }

    /**
     * Resets the shared inputStarted flag and sets the switch icon to match the current input type
     * before showing the view in the given mode.
     */
    private void openPasswordView(PasswordViewController.Mode mode) {
        PasswordViewController.inputStarted = false;
        if (PasswordViewController.InputType.DIGITS4 == PasswordViewController.inputType) {
            findViewById(ImageView.class, R.id.switch_input_panel).setBackgroundResource(R.drawable.switch_shoushi);
        } else {
            findViewById(ImageView.class, R.id.switch_input_panel).setBackgroundResource(R.drawable.switch_jianpan);
        }

        passwordView.showPasswordView(mode);
    }

    /**
     * Tapping the container removes focus from the search box, which onBackPressed also checks.
     */
    public void onContainerClicked(View v) {
        searchEditText.clearFocus();
    }

    public void onMenuClicked(View v) {
        // Request code 8192 routes the menu's result back to onActivityResult.
        Intent intent = new Intent(this, ChildLockerMenuActivity.class);
        startActivityForResult(intent, 8192);
    }

    /**
     * initiate the user interface of this activity
     */
    private void initViews() {
        searchEditText = (EditText) findViewById(R.id.et_app_filter);
        recommendListView = (ListViewForScrollView) findViewById(R.id.recomendgamelist);
        otherListView = (ListViewForScrollView) findViewById(R.id.otherappsList);
        systemListView = (ListViewForScrollView) findViewById(R.id.system_app_list);

        int[] fontTransationViews = new int[] {R.id.tv_locker_title, R.id.tv_important_app,
                R.id.tv_app_others, R.id.tv_app_sys};
        FontHelper.setFontTypeTransation(getWindow().getDecorView(), fontTransationViews);

        // List types are 1 for recommended, 3 for other and 2 for system; only type 2 asks for a
        // recovery e-mail before toggling a lock.
        recommendAdapter = new AppListAdapter(this, recommendListView,
                recommendPackages, 1);
        recommendListView.setAdapter(recommendAdapter);
        otherAdapter = new AppListAdapter(this, otherListView, otherPackages,
                3);
        otherListView.setAdapter(otherAdapter);
        systemAdapter = new AppListAdapter(this, systemListView, systemPackages,
                2);
        systemListView.setAdapter(systemAdapter);

        passwordView = new PasswordViewController(this, this);

        // Set the page title and the settings icon on the right top.
        setPageTitle(R.string.page_app_locker);
        findViewById(ImageView.class, R.id.img_right_titile).setBackgroundResource(R.drawable.ic_settings);

        searchEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The lowercased keyword is matched with String.contains against each cached app
                // name. Each adapter then gets either its source list or a filtered copy.
                searchKeyword = (s + "").toLowerCase();
                // do search filter
                recommendAdapter.packages = filterByKeyword(recommendPackages);
                otherAdapter.packages = filterByKeyword(otherPackages);
                systemAdapter.packages = filterByKeyword(systemPackages);
                // do UI refresh
                if (dataLoaded) {
                    refreshUi();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

    }

    private void bindClickListeners() {
        // The activity's onClick handles these five views.
        bindClicks(new int[] { R.id.img_right_titile, R.id.switch_input_panel,
                R.id.otherapps, R.id.recommendgames,R.id.system_apps }, this);
    }

    /**
     * Returns true when a password view was put on screen. With a stored password this is login,
     * and the result of showPasswordView is returned. Without one, on KitKat and later, setup is
     * shown when usage access is allowed. Returns false before KitKat without a password, or when
     * access is missing, so onCreate loads data immediately.
     */
    private boolean checkLoginRequired() {
        boolean result = true;
        if (PasswordViewController.isPasswordStored(this)) {
            Log.d("pwd", "password isn't empty, have to log in...");
            result = passwordView.showPasswordView(PasswordViewController.Mode.LOG_IN);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                if (UsageAccessHelper.isStatAccessPermissionAllow(this, true)) {
                    passwordView.showPasswordView(PasswordViewController.Mode.SET_PASSWORD);
                } else {
                    result = false;
                }
            } else {
                result = false;
            }
        }
        return result;
    }

    /**
     * Returns origList itself when the keyword is empty, otherwise a new list in the same order.
     * For example, the keyword "cam" keeps a package whose cached name is "camera".
     */
    private List<String> filterByKeyword(List<String> origList) {
        if (!StringUtils.isEmpty(searchKeyword)) {
            List<String> result = new ArrayList<String>();
            for (String packageName : origList) {
                if (AppInfoManager.getInstance().getAppNameFromCache(packageName)
                        .contains(searchKeyword)) {
                    result.add(packageName);
                }
            }
            return result;
        } else {
            return origList;
        }
    }

    /**
     * Returns true when a lock may go ahead. Before Lollipop only a stored password is needed;
     * without one the setup view opens, and packageName is kept as pending unless in guide mode.
     * From Lollipop on only usage access is checked; without it, and outside guide mode, an
     * analytics session is logged and the permission screen is requested. Callers pass "" just to
     * run these prompts.
     */
    private boolean checkAccessPermission(String packageName) {
        boolean rc = true;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            if (!PasswordViewController.isPasswordStored(this)) {
                if (!guideMode.get()) {
                    pendingLockPackage = packageName;
                }
                openPasswordView(PasswordViewController.Mode.SET_PASSWORD);
                rc = false;
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (!UsageAccessHelper.isStatAccessPermissionAllow(this, true)) {
                if (!guideMode.get()) {
                    Analytics.onStartSession(ApplicationEx.getInstance());
                    Analytics.logEvent("应用锁-授权");
                    Analytics.onEndSession(ApplicationEx.getInstance());
                    UsageAccessHelper.requestStatAccessPermission(this);
                }

                rc = false;
            }
        }
        return rc;
    }

    private void loadLockerData() {
        // With a password stored, every call shows the settings icon and tells monitors to
        // refresh.
        if (PasswordViewController.isPasswordStored(this)) {
            findViewById(R.id.img_right_titile).setVisibility(View.VISIBLE);
            EventBus.getDefault().post(new RefreshMonitorEvent());
        }

        // The lists are rebuilt and the scan is started at most once, because dataLoaded is never
        // cleared in this class; later calls from onPasswordViewHide skip this part.
        if (!dataLoaded) {
            handledPackages.clear();
            recommendPackages.clear();
            otherPackages.clear();
            systemPackages.clear();
            lockedPackages = LockerAppDao.getLockerAppList();
            // Reading the records and merging the times under the lock keeps onEventAsync from
            // swapping the list in the middle of the merge.
            synchronized (illegalAccessLock) {
                illegalAccessInfos = IllegalAccessDao.getIllegalAccessInfoList();
                updateIllegalAccessTimes();
            }
            // The scan delivers results later through events; dataLoaded is already true before
            // any of them arrive.
            scanInstalledApps();
            dataLoaded = true;
        }
    }

    /**
     * Update the visibility, sorting and counts of the three app lists.
     */
    private void refreshUi() {
        Logger.d("ChildLockerActivity", "updateUI start");
        // An empty section hides its header. Otherwise the section's list is sorted in place, and
        // its size goes into the count label; with no active search that list is the source list
        // itself.
        if (0 == recommendAdapter.packages.size()) {
            findViewById(R.id.recommendgames).setVisibility(View.GONE);
        } else {
            findViewById(R.id.recommendgames).setVisibility(View.VISIBLE);
            Collections.sort(recommendAdapter.packages, appComparator);
            findViewById(TextView.class, R.id.tv_recommendgamescount).setText(
                    FormatUtils.formatLocaleInteger(recommendAdapter.packages.size()));
        }
        recommendAdapter.notifyDataSetChanged();

        if (0 == otherAdapter.packages.size()) {
            findViewById(R.id.otherapps).setVisibility(View.GONE);
        } else {
            findViewById(R.id.otherapps).setVisibility(View.VISIBLE);
            Collections.sort(otherAdapter.packages, appComparator);
            findViewById(TextView.class, R.id.tv_otherAppCount).setText(
                    FormatUtils.formatLocaleInteger(otherAdapter.packages.size()));
        }

        if (0 == systemAdapter.packages.size()) {
            findViewById(R.id.system_apps).setVisibility(View.GONE);
        } else {
            findViewById(R.id.system_apps).setVisibility(View.VISIBLE);
            Collections.sort(systemAdapter.packages, appComparator);
            findViewById(TextView.class, R.id.tv_sys_app_count).setText(
                    FormatUtils.formatLocaleInteger(systemAdapter.packages.size()));
        }
        // The other and system adapters are notified only after all three headers and counts are
        // updated.
        otherAdapter.notifyDataSetChanged();
        systemAdapter.notifyDataSetChanged();

        refreshCount = 0;
        Logger.d("ChildLockerActivity", "updateUI end");
    }

    /**
     * Keeps the latest timestamp per package, across the record list and across earlier runs.
     * Records (a, 100) and (a, 250) leave 250, and a later run that sees only (a, 100) still keeps
     * 250. Entries are never removed. The caller must hold illegalAccessLock.
     */
    private void updateIllegalAccessTimes() {
        for (IllegalAccessInfo info : illegalAccessInfos) {
            if (lastIllegalAccessTimes.containsKey(info.packageName)) {
                final long lastTs =
                        lastIllegalAccessTimes.get(info.packageName).longValue();
                if (info.timeStamp > lastTs) {
                    lastIllegalAccessTimes.put(info.packageName, info.timeStamp);
                }
            } else {
                lastIllegalAccessTimes.put(info.packageName, info.timeStamp);
            }
        }
    }

    /**
     * EventBus runs onEventAsync on a background thread, so the database read stays off the main
     * thread. Rows show the new time the next time they are bound.
     */
    public void onEventAsync(IllegalAccessEvent event) {
        synchronized (illegalAccessLock) {
            illegalAccessInfos = IllegalAccessDao.getIllegalAccessInfoList();
            updateIllegalAccessTimes();
        }
    }

    /**
     * Scan results that arrive while the activity is finishing are dropped.
     */
    public void onEventMainThread(CategorizedApp categorizedApp) {
        if (isFinishing()) {
            return;
        }
        // Only these four Android packages of category SYS go to the system list. Every other
        // system app falls through to flushPendingPackages and lands in the recommended or other
        // list.
        if (!handledPackages.contains(categorizedApp.packageName)) {
            if (categorizedApp.category == CategorizedApp.AppCategory.SYS
                    && (categorizedApp.packageName.equals("com.android.systemui")
                    || categorizedApp.packageName.equals("com.android.dialer")
                    || categorizedApp.packageName.equals("com.android.settings")
                    || categorizedApp.packageName.equals("com.android.packageinstaller"))) {
                systemPackages.add(categorizedApp.packageName);
            }
            // Every new package, system ones included, is queued. Redraws happen in batches of
            // refreshThreshold, for example every 10 packages when 300 are scanned.
            pendingPackages.add(categorizedApp.packageName);
            ++pendingCount;
            if (pendingCount >= refreshThreshold) {
                flushPendingPackages();
                refreshUi();
            }
        }
    }

    public void onEventMainThread(AppScanDoneEvent event) {
        if (isFinishing()) {
            return;
        }
        // The AppScanDoneEvent is queued after every CategorizedApp post in scanInstalledApps, so it
        // arrives after the scan and flushes the last partial batch that never reached
        // refreshThreshold.
        if (pendingCount > 0) {
            flushPendingPackages();
            refreshUi();
        }
    }

    /**
     * Marks each queued package as handled, then empties the queue and zeroes its count so the
     * next batch starts fresh.
     */
    private void flushPendingPackages() {
        for (int i = 0; i < pendingPackages.size(); ++i) {
            // if it's a system package, we don't care whether it's in recommend list,
            // but for the non-system packages, we need to put them into either recommend
            // or other list.
            String packageName = pendingPackages.get(i);
            if (!systemPackages.contains(packageName)) {
                // Whether a non-system package counts as recommended is decided only by
                // DimenConst.SUGGESTED_LOCK_PACKAGES.
                if (DimenConst.SUGGESTED_LOCK_PACKAGES.contains(packageName)) {
                    recommendPackages.add(packageName);
                } else {
                    otherPackages.add(packageName);
                    Log.d("app", packageName);
                }
            }
            handledPackages.add(packageName);
        }
        pendingPackages.clear();
        pendingCount = 0;
    }

    private void scanInstalledApps() {
        // The scan starts after a 500 ms delay through TaskScheduler.
        TaskScheduler.schedule(500L, new Runnable() {
            @Override
            public void run() {
                Logger.d("ChildLockerActivity", "start parseApps");
                List<PackageInfo> packages =
                        AppInfoManager.getInstance().getPackageInfoList(false);

                // One thirtieth of the package count, but at least 5: 300 packages give 10, while
                // 90 give 3, which becomes 5.
                refreshThreshold = Math.max(packages.size() / 30, 5);
                for (int i = 0; i < packages.size(); i++) {
                    // Stops queueing once the activity is finishing. Posts already queued still go
                    // out, but the main-thread handlers drop them.
                    if (isFinishing()) {
                        break;
                    }
                    final PackageInfo pi = packages.get(i);
                    final String packageName = pi.packageName;
                    // Only apps with a launch intent are offered, and this app itself is left out.
                    if (getPackageManager().getLaunchIntentForPackage(pi.packageName) != null
                            && !pi.packageName.equals(getPackageName())) {
                        // Each post goes through scheduleInQueue, the same queue that later gets
                        // the done event, so the done event comes after all of them.
                        TaskScheduler.scheduleInQueue(new Runnable() {
                            @Override
                            public void run() {
                                // An app with FLAG_SYSTEM set is posted as SYS; all others go out
                                // as NOTDECISION and are placed by flushPendingPackages.
                                if ((pi.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) > 0) {
                                    EventBus.getDefault().post(
                                        new CategorizedApp(packageName, CategorizedApp.AppCategory.SYS));
                                } else {
                                    EventBus.getDefault().post(
                                        new CategorizedApp(packageName, CategorizedApp.AppCategory.NOTDECISION));
                                }
                            }
                        });
                    }
                }
                TaskScheduler.scheduleInQueue(new Runnable() {
                    @Override
                    public void run() {
                        EventBus.getDefault().post(new AppScanDoneEvent());
                    }
                });
                Logger.d("ChildLockerActivity", "end parseApps");
            }
        });
    }


    /**
     * The flag is true while the list is collapsed. Each call toggles both the visibility and the
     * arrow.
     */
    public void changeViewVisable(ListView lv, ImageView iv, AtomicBoolean collapsed) {
        // Collapsing sets the arrow rotation to 0; expanding sets it to 180.
        if (!collapsed.get()) {
            lv.setVisibility(View.GONE);
            iv.setRotation(0);
            collapsed.set(true);
        } else {
            iv.setRotation(180);
            lv.setVisibility(View.VISIBLE);
            collapsed.set(false);
        }
    }


    /**
     * Puts locked packages first, then orders by cached app name. A locked "Zoo" sorts before an
     * unlocked "Atlas", and two unlocked apps compare by name. A missing package or name compares
     * as equal, so Collections.sort, being stable, keeps their current order.
     */
    public class LockStateComparator implements Comparator<String> {

        @Override
        public int compare(String lhs, String rhs) {
            boolean leftLocked = lockedPackages.contains(lhs);
            boolean rightLocked = lockedPackages.contains(rhs);

            int rc = 0;
            if (leftLocked || rightLocked) {
                if (leftLocked != rightLocked) {
                    rc = leftLocked ? -1 : 1;
                    return rc;
                } else {
                    // if both of them are locked, proceed to step 2;
                }
            }

            // step 2 sort by names
            String leftName = AppInfoManager.getInstance().getAppNameFromCache(lhs);
            String rightName = AppInfoManager.getInstance().getAppNameFromCache(rhs);
            if (lhs != null && rhs != null && leftName != null && rightName != null) {
                rc = leftName.compareTo(rightName);
            } else {
                rc = 0;
            }
            return rc;
        }

    }


    /**
     * Draws one section from packages, which the search box may replace. Row positions therefore
     * index the current filtered list, not the source list.
     */
    private class AppListAdapter extends BaseAdapter {
        private ListView listView;
        private List<String> packages;
        private int listType;

        /**
         * Finds the package's index in the current list and rebinds the list child at that index.
         * If getChildAt returns null, nothing is redrawn.
         */
        private void refreshItemByPackage(String packageName) {
            int pos = -1;
            for (int i = 0; i < packages.size(); i++) {
                if (packages.get(i).equals(packageName)) {
                    pos = i;
                    break;
                }
            }
            if (pos != -1) {
                View child = listView.getChildAt(pos);
                if (null != child) {
                    bindItemView(child, pos);
                }
            }
        }

        /**
         * Flips the lock state in memory and redraws the row at once. The stored change and the
         * RefreshMonitorEvent happen on a background task.
         */
        private void toggleLock(final String packageName) {
            boolean removed = false;
            // The in-memory list changes first on the calling thread, so the redraw below already
            // shows the new state before the DAO write runs.
            if (lockedPackages.contains(packageName)) {
                lockedPackages.remove(packageName);
                removed = true;
            } else {
                lockedPackages.add(packageName);
                removed = false;
                Analytics.logEvent("应用锁-加锁成功");
            }
            refreshItemByPackage(packageName);
            final boolean unlocked = removed;
            // unlocked captures the outcome for the background task that stores it.
            TaskScheduler.run(new Runnable() {
                @Override
                public void run() {
                    if (unlocked) {
                        //如果获取已完成加锁的应用，进行移除
                        LockerAppDao.removeLockerApp(packageName);
                    } else {
                        LockerAppDao.addLockerApp(packageName);
                    }
                    EventBus.getDefault().post(new RefreshMonitorEvent());
                }
            });
        }

        public AppListAdapter(Context context, ListView listView,
                              List<String> packages, int listType) {
            this.listView = listView;
            this.packages = packages;
            this.listType = listType;
        }

        /**
         * Fills in the icon, name, lock icon and illegal-access text for the package at position.
         * It then tags the lock button with that position, so the click listeners can find the
         * package later.
         */
        private void bindItemView(View rowView, int position) {
            String packageName = packages.get(position);
            ImageView iconImage = ViewFinder.get(rowView, R.id.process_icon);
            iconImage.setImageDrawable(PackageUtils.getPackageIcon(packageName));

            String appName = AppInfoManager.getInstance().getAppNameFromCache(packageName);
            TextView appNameText = ViewFinder.get(rowView, R.id.tv_processname);
            appNameText.setText(appName);

            if (lockedPackages.contains(packageName)) {
                ImageView addBtn = ViewFinder.get(rowView, R.id.addBtn);
                addBtn.setImageResource(R.drawable.app_locked);
            } else {
                ImageView addBtn = ViewFinder.get(rowView, R.id.addBtn);
                addBtn.setImageResource(R.drawable.app_unlock);
            }

            // set the last illegal access time
            if (lastIllegalAccessTimes.containsKey(packageName)) {
                String tipsStr =
                        getResources().getString(R.string.illegal_access_last_time_info);
                // The stored millisecond value is formatted with dateFormat and placed into the
                // string resource's format pattern.
                String ts = dateFormat.format(new Date(
                        lastIllegalAccessTimes.get(packageName)));
                ((TextView) ViewFinder.get(rowView, R.id.tv_illegal_access_count))
                        .setText(String.format(tipsStr, ts));
            } else {
                ((TextView) ViewFinder.get(rowView, R.id.tv_illegal_access_count))
                        .setText(R.string.no_illegal_access_tips);
            }

            ImageView addBtn = ViewFinder.get(rowView, R.id.addBtn);
            addBtn.setTag(Integer.valueOf(position));
        }

        @Override
        public int getCount() {
            // Reports no rows once the activity is finishing, so the list stops binding rows.
            return isFinishing() ? 0 : packages.size();
        }

        @Override
        public Object getItem(int position) {
            return packages.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            // Listeners are attached only when a row is first inflated. A recycled row keeps them,
            // and they read the tag set by bindItemView, so they act on the row's current
            // position.
            if (null == rowView) {
                rowView = getLayoutInflater().inflate(R.layout.app_locker_list_item, parent,
                        false);
                FontHelper.setFontTypeTransation(rowView, new int[] { R.id.tv_processname });
                ImageView addBtn = ViewFinder.get(rowView, R.id.addBtn);
                addBtn.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int pos = (Integer) v.getTag();
                        String pkg = packages.get(pos);
                        // Only locking, not unlocking, logs this analytics event.
                        if (!lockedPackages.contains(pkg)) {
                            Analytics.logEvent("应用锁-加锁");
                        }

                        if (checkAccessPermission(pkg)) {
                            String emailaddr = new PrefsEditor(ApplicationEx.getInstance()).getString(R.string.pref_key_lock_emailaddr);
                            // A system-list app needs a recovery e-mail first, whether it is being
                            // locked or unlocked. onEmailSetSuc then toggles it through
                            // systemAdapter.
                            if (2 == listType && StringUtils.isEmpty(emailaddr)) {
                                LockerEmailDialog dlg = new LockerEmailDialog(ChildLockerActivity.this);
                                dlg.setCanceledOnTouchOutside(true);
                                dlg.setData(pkg);
                                dlg.setListener(ChildLockerActivity.this);
                                dlg.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                                        | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
                                dlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                                dlg.show();
                            } else {
                                toggleLock(pkg);
                            }
                        } else {
                            // On Lollipop and later, checkAccessPermission has already requested
                            // access. The package then waits for onActivityResult, and
                            // AuthorityGuideEvent is posted 500 ms later on the UI thread. Before
                            // Lollipop, checkAccessPermission itself sets the pending package.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                pendingLockPackage = pkg;
                                TaskScheduler.scheduleTaskOnUiThread(500L, new Runnable() {
                                    @Override
                                    public void run() {
                                        EventBus.getDefault().post(new AuthorityGuideEvent());
                                    }
                                });
                            }
                        }
                    }
                });

                FrameLayout itemRoot = ViewFinder.get(rowView, R.id.layout_root);
                itemRoot.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The row's own click finds its package through the lock button's tag.
                        ImageView iv = ViewFinder.get(v, R.id.addBtn);
                        int pos = (Integer) iv.getTag();
                        String pkg = packages.get(pos);
                        if (lastIllegalAccessTimes.containsKey(pkg)) {
                        }
                    }
                });
            }

            bindItemView(rowView, position);

            return rowView;
        }
    }

    /**
     * Runs when the password view closes. It shows the settings icon and calls loadLockerData,
     * which scans only the first time, then completes the guide or a pending lock.
     */
    @Override
    public void onPasswordViewHide() {
        findViewById(R.id.img_right_titile).setVisibility(View.VISIBLE);
        loadLockerData();
        // In guide mode with a password now stored, the import apps are toggled and the guide
        // ends; without a password, guide mode stays on.
        if (guideMode.get()) {
            if (PasswordViewController.isPasswordStored(this)) {
                for (int i = 0; i < importAppList.size(); i++) {
                    recommendAdapter.toggleLock(importAppList.get(i));
                    recommendAdapter.notifyDataSetChanged();
                }
                passwordJustSet.set(true);
                guideMode.set(false);
            }
            // Runs the prompts with "" to request usage access if it is still missing. In guide
            // mode without a password, no request is made.
            checkAccessPermission("");
        } else {
            if (null != pendingLockPackage) {
                // Without a stored password, the pending package is kept for a later close of the
                // view.
                if (PasswordViewController.isPasswordStored(this)) {
                    // Uses the same section routing as onActivityResult: recommended first, then
                    // system with the e-mail check, otherwise other.
                    if (recommendAdapter.packages.contains(pendingLockPackage)) {
                        recommendAdapter.toggleLock(pendingLockPackage);
                    } else if (systemAdapter.packages.contains(pendingLockPackage)) {
                        String emailaddr = new PrefsEditor(ApplicationEx.getInstance()).getString(R.string.pref_key_lock_emailaddr);
                        if (StringUtils.isEmpty(emailaddr)) {
                            LockerEmailDialog dlg = new LockerEmailDialog(ChildLockerActivity.this);
                            dlg.setCanceledOnTouchOutside(true);
                            dlg.setData(pendingLockPackage);
                            dlg.setListener(ChildLockerActivity.this);
                            dlg.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                                    | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
                            dlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                            dlg.show();
                        } else {
                            systemAdapter.toggleLock(pendingLockPackage);
                        }
                    } else {
                        otherAdapter.toggleLock(pendingLockPackage);
                    }
                    pendingLockPackage = null;
                }
            }
            checkAccessPermission("");
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // If access is already fine, a launch flagged main_cardview_open_guide_dialog with a
            // stored password locks the import apps now; every other case opens password setup.
            case R.id.btn_locker_guide_confirm:
                boolean guideDone = false;
                if (checkAccessPermission("")) {
                    Intent intent = getIntent();
                    if (intent.getBooleanExtra("main_cardview_open_guide_dialog", false)) {
                        if (PasswordViewController.isPasswordStored(this)) {
                            for (int i = 0; i < importAppList.size(); i++) {
                                recommendAdapter.toggleLock(importAppList.get(i));
                                recommendAdapter.notifyDataSetChanged();
                            }
                            guideMode.set(false);
                            guideDone = true;
                        } else {
                            openPasswordView(PasswordViewController.Mode.SET_PASSWORD);
                        }
                    } else {
                        openPasswordView(PasswordViewController.Mode.SET_PASSWORD);
                    }
                } else {
                    // From Lollipop on, access is requested here, because checkAccessPermission
                    // skips the request in guide mode; AuthorityGuideEvent follows 500 ms later.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                        Analytics.logEvent("应用锁-授权");
                        UsageAccessHelper.requestStatAccessPermission(this);
                        TaskScheduler.scheduleTaskOnUiThread(500L, new Runnable() {
                            @Override
                            public void run() {
                                EventBus.getDefault().post(new AuthorityGuideEvent());
                            }
                        });
                    }
                }
                // The dismiss listener clears guideMode, so it is set again after a delay to keep
                // the guide flow alive for the permission or password result; a guide already
                // done here stays off, or the next password view would toggle its apps off again.
                guideDialog.dismiss();
                if (!guideDone) {
                    TaskScheduler.scheduleTaskOnUiThread(500L, new Runnable() {
                        @Override
                        public void run() {
                            guideMode.set(true);
                        }
                    });
                }
                break;
            case R.id.img_right_titile:
                onMenuClicked(v);
                break;
            case R.id.switch_input_panel:
                Log.d("pwd", "switch input panel.");
                // Switches PasswordViewController's shared input type between four digits and
                // pattern, then updates the switch icon. It reopens the view in change mode when a
                // password exists, or in setup mode otherwise.
                if (PasswordViewController.InputType.DIGITS4 == PasswordViewController.inputType) {
                    PasswordViewController.inputType = PasswordViewController.InputType.PATTERN;
                } else {
                    PasswordViewController.inputType = PasswordViewController.InputType.DIGITS4;
                }
                PasswordViewController.inputStarted = false;
                if (PasswordViewController.InputType.DIGITS4 == PasswordViewController.inputType) {
                    findViewById(ImageView.class, R.id.switch_input_panel).setBackgroundResource(R.drawable.switch_shoushi);
                } else {
                    findViewById(ImageView.class, R.id.switch_input_panel).setBackgroundResource(R.drawable.switch_jianpan);
                }
                passwordView.showPasswordView(PasswordViewController.isPasswordStored(this)
                        ? PasswordViewController.Mode.CHANGE_PASSWORD : PasswordViewController.Mode.SET_PASSWORD);
                break;

            // Each header toggles only its own list and arrow, using that section's collapsed
            // flag.
            case R.id.recommendgames:
                changeViewVisable(recommendListView, (ImageView)findViewById(R.id.iv_recommend_arrow), recommendListCollapsed);
                break;
            case R.id.otherapps:
                Log.d("pwd", "otherapps clicked.");
                changeViewVisable(otherListView, (ImageView) findViewById(R.id.iv_other_arrow), otherListCollapsed);
                break;
            case R.id.system_apps:
                Log.d("pwd", "system clicked.");
                changeViewVisable(systemListView, (ImageView) findViewById(R.id.iv_sys_arrow), systemListCollapsed);
                break;
            default:
                break;
        }
    }

    /**
     * Listener callback of LockerEmailDialog, which received the package through setData. The
     * package is toggled through systemAdapter, since every path here that opens the dialog
     * concerns a system-list package.
     */
    @Override
    public void onEmailSetSuc(String packageName) {
        systemAdapter.toggleLock(packageName);
    }
}
