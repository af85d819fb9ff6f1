/*
 * Shows the threats a security scan found in two sections, a virus list and a malware list, and
 * lets the user uninstall the selected ones one after another. loadData fills both lists from two
 * serializable intent extras, then initViews and refreshUi build the adapters, headers and fix
 * button from those lists. A problem's ignored flag is the selection state shared by the row
 * checkboxes, the tri-state header boxes and getSelectedProblems. The one-tap fix walks a snapshot
 * of selected problems by uninstallIndex, opening one uninstall screen per step and moving on in
 * onResume. PackageRemovedEvent drops uninstalled problems, and when problemCount reaches zero the
 * ad result screen replaces this one.
 */
package com.ixletra.virus.removal.appmasters.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ixletra.virus.removal.appmasters.R;
import com.ixletra.virus.removal.appmasters.logging.Logger;
import com.ixletra.virus.removal.appmasters.manager.FontHelper;
import com.ixletra.virus.removal.appmasters.manager.HotDotHelper;
import com.ixletra.virus.removal.appmasters.helper.IntentUtil;
import com.ixletra.virus.removal.appmasters.helper.PackageUtils;
import com.ixletra.virus.removal.appmasters.helper.ResourceUtils;
import com.ixletra.virus.removal.appmasters.model.dao.SecurityProblemDao;
import com.ixletra.virus.removal.appmasters.model.event.PackageRemovedEvent;
import com.ixletra.virus.removal.appmasters.model.pojo.ScanResult;
import com.ixletra.virus.removal.appmasters.model.pojo.SecurityProblemInfo;
import com.ixletra.virus.removal.appmasters.view.TriCheckBox;
import com.ixletra.virus.removal.appmasters.view.ViewFinder;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class SecurityScanResultActivity extends BaseActivity implements View.OnClickListener, TriCheckBox.StatusListener {

    private LinearLayout virusHeader;
    private LinearLayout malwareHeader;

    private ListView virusList;
    private ListView malwareList;

    //virus ssl not included
    private List<SecurityProblemInfo> virusProblems = new ArrayList<>();
    /**
     * Holds subtype 5 problems from the scan and unhandled problems whose subtype is not 0;
     * virusProblems holds the rest. Both lists are passed by reference to their adapters, so edits
     * here appear after notifyDataSetChanged.
     */
    private List<SecurityProblemInfo> malwareProblems = new ArrayList<>();

    /**
     * Toggled by tapping a section header; when false, refreshUi hides that list and turns its
     * arrow back to 0 degrees.
     */
    private boolean virusExpanded = true;
    private boolean malwareExpanded = true;

    private ProblemAdapter virusAdapter;
    private ProblemAdapter malwareAdapter;

    private TextView oneTapFixButton;

    /**
     * Starts as the number of problems read from both extras and drops by one for each
     * PackageRemovedEvent that matches a listed package.
     */
    private int problemCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_security_scan_result);
        // Data must load first, because initViews builds the adapters and sets the malware
        // header status from the lists that loadData fills.
        loadData();
        initViews();
        bindListeners();
        refreshUi();
        // Registers for PackageRemovedEvent, which onEventMainThread uses to drop problems whose package
        // name matches the event value.
        EventBus.getDefault().register(this);
        HotDotHelper.resetHotDotInfo(16);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // An index other than -1 means a one-tap fix chain is running, so returning from the
        // uninstall screen, whether or not the app was removed, moves on to the next selected
        // problem.
        if (uninstallIndex != -1) {
            processNextUninstall();
        }
    }

    @Override
    protected void logActivity() {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onBackPressed() {
        // Passing false lets leaveScreen open the back destination when needed, which the exit
        // after the ad screen skips.
        leaveScreen(false);
    }

    private void initViews() {
        virusHeader = findViewById(LinearLayout.class, R.id.layout_virus_header);
        malwareHeader = findViewById(LinearLayout.class, R.id.layout_malware_header);

        virusList = findViewById(ListView.class, R.id.lv_virus);
        malwareList = findViewById(ListView.class, R.id.lv_malware);

        oneTapFixButton = findViewById(TextView.class, R.id.tv_one_tap_fix);
        ((TextView) malwareHeader.findViewById(R.id.tv_title)).setText(R.string.malware);
        ((TriCheckBox) malwareHeader.findViewById(R.id.cb_selector)).setCheckStatus(virusProblems.size() > 0 ? 3 : 1);

        // Each adapter wraps the list object itself, so removals made in onEventMainThread reach
        // the list views.
        virusAdapter = new ProblemAdapter(virusProblems);
        malwareAdapter = new ProblemAdapter(malwareProblems);

        virusList.setAdapter(virusAdapter);
        malwareList.setAdapter(malwareAdapter);

        findViewById(R.id.layout_back_root).setBackgroundColor(ResourceUtils.getColor(R.color.color_FFE54646));
        setPageTitle(R.string.result_page_security);

        FontHelper.setFontType(((TextView) virusHeader.findViewById(R.id.tv_title)));
        FontHelper.setFontType(((TextView) malwareHeader.findViewById(R.id.tv_title)));
    }

    private void bindListeners() {
        virusHeader.setOnClickListener(this);
        malwareHeader.setOnClickListener(this);
        oneTapFixButton.setOnClickListener(this);
        ((TriCheckBox) virusHeader.findViewById(R.id.cb_selector)).setListener(this);
        ((TriCheckBox) malwareHeader.findViewById(R.id.cb_selector)).setListener(this);
    }

    /**
     * Order matters: selectAllMalware checks the virus list, so both readers must run before it.
     */
    private void loadData() {
        readScanResults();
        readUnhandledProblems();
        selectAllMalware();
    }

    private void readScanResults() {
        ArrayList<ScanResult> list = (ArrayList<ScanResult>) getIntent().getSerializableExtra("scan_result");
        // A missing extra gives null and leaves both lists as they are.
        if (list == null) {
            return;
        }
        for (ScanResult scanResult : list) {
            switch (scanResult.scanInfo) {
                case ACTION_VIRUS:
                case ACTION_SPITE_APP:
                    if (scanResult.extra != null) {
                        for (SecurityProblemInfo virusInfo : (List<SecurityProblemInfo>) scanResult.extra) {
                            // Subtype 5 goes to malware and starts unselected; any other subtype
                            // from these actions goes to the virus list preselected. For example,
                            // two virus entries and one subtype 5 entry give virusProblems size 2,
                            // malwareProblems size 1 and problemCount 3.
                            if (5 == virusInfo.subType) {
                                malwareProblems.add(virusInfo);
                                virusInfo.ignored = false;
                            } else {
                                virusProblems.add(virusInfo);
                                virusInfo.ignored = true;
                            }
                            problemCount++;
                        }
                    }
                    break;
                // These network and root results add no rows to this screen.
                case ACTION_ARP_SAFE:
                case ACTION_SSL_SAFE:
                case ACTION_WIFI_ENCRYPT:
                case ACTION_DNS_SAFE:
                case ACTION_ROOT_SAFE:
                    break;
                default:
                    // Any other action is logged as an error, and the loop carries on with the
                    // next result.
                    Logger.error(new Exception("unhandled Action Result" + scanResult.scanInfo));
                    break;
            }
        }
    }

    /**
     * Subtype 0 rows join the virus list preselected; other rows join malware with their stored
     * flag untouched. The whole list size is then added to problemCount.
     */
    private void readUnhandledProblems() {
        List<SecurityProblemInfo> list = (List<SecurityProblemInfo>) getIntent().getSerializableExtra("unHandle_problem");
        if (list == null) {
            return;
        }
        for (SecurityProblemInfo info : list) {
            if (info.subType == 0) {
                info.ignored = true;
                virusProblems.add(info);
            } else {
                malwareProblems.add(info);
            }
        }
        problemCount += list.size();
    }

    private void selectAllMalware() {
        // Preselects every malware row only when there is no virus row, so a screen with viruses
        // starts with only the viruses selected.
        if (virusProblems.size() == 0) {
            for (SecurityProblemInfo info : malwareProblems) {
                info.ignored = true;
            }
        }
    }

    /**
     * Collects flagged problems in display order, viruses first, which is the order the one-tap
     * fix uninstalls them.
     */
    private List<SecurityProblemInfo> getSelectedProblems() {
        List<SecurityProblemInfo> selected = new ArrayList<>();
        List<SecurityProblemInfo> allInfo = new ArrayList<>();
        allInfo.addAll(virusProblems);
        allInfo.addAll(malwareProblems);
        for (SecurityProblemInfo info : allInfo) {
            if (info.ignored) {
                selected.add(info);
            }
        }
        return selected;
    }

    /**
     * Snapshot taken when the fix starts, so checkbox changes made later do not alter a chain that
     * is running.
     */
    private List<SecurityProblemInfo> selectedProblems = new ArrayList<>();

    /**
     * -1 means no chain is running; otherwise it is the index of the problem whose uninstall
     * screen was last opened.
     */
    private int uninstallIndex = -1;

    private void startOneTapFix() {
        selectedProblems = getSelectedProblems();
        // Disabled so a second tap cannot start another chain; refreshUi keeps it disabled while
        // uninstallIndex is not -1.
        oneTapFixButton.setEnabled(false);
        processNextUninstall();
    }

    private void processNextUninstall() {
        // Pre-increment, so the first call moves from -1 to 0. With two selected problems, the
        // calls open indices 0 and 1, and the third call finds 2 > 1 and ends the chain.
        uninstallIndex++;
        if (uninstallIndex <= selectedProblems.size() - 1) {
            SecurityProblemInfo info = selectedProblems.get(uninstallIndex);
            // Subtypes 0 and 5 both open the uninstall screen for the problem's package; any other
            // subtype opens nothing.
            switch (info.subType) {
                case 0:
                    PackageUtils.showUninstallActivity(info.packageName);
                    break;
                case 5:
                    PackageUtils.showUninstallActivity(info.packageName);
                    break;
                default:
                    break;
            }
        } else {
            // Reset to -1 so onResume stops driving the chain.
            uninstallIndex = -1;
            selectedProblems.clear();
            // problemCount drops only through PackageRemovedEvent for removed packages. Zero means
            // everything was removed, so the result screen replaces this one.
            if (problemCount == 0) {
                showResultAd();
            } else if (getSelectedProblems().size() > 0) {
                oneTapFixButton.setEnabled(true);
            }
        }
    }

    private void refreshUi() {

        // The format string receives problemCount, so the text follows each removal.
        findViewById(TextView.class, R.id.tv_problem_desc).setText(
                String.format(
                        ResourceUtils.getString(R.string.scan_result_danger_desc_content),
                        problemCount
                )
        );

        // An empty list hides both its header and its rows.
        malwareList.setVisibility(malwareProblems.size() > 0 ? View.VISIBLE : View.GONE);
        virusList.setVisibility(virusProblems.size() > 0 ? View.VISIBLE : View.GONE);

        malwareHeader.setVisibility(malwareProblems.size() > 0 ? View.VISIBLE : View.GONE);
        virusHeader.setVisibility(virusProblems.size() > 0 ? View.VISIBLE : View.GONE);

        // A collapsed section overrides the visibility set above; the arrow turns -180 degrees
        // when open and 0 when closed.
        if (virusExpanded) {
            virusAdapter.notifyDataSetChanged();
            virusHeader.findViewById(R.id.iv_expand_status).setRotation(-180);
        } else {
            virusList.setVisibility(View.GONE);
            virusHeader.findViewById(R.id.iv_expand_status).setRotation(0);
        }

        if (malwareExpanded) {
            malwareAdapter.notifyDataSetChanged();
            malwareHeader.findViewById(R.id.iv_expand_status).setRotation(-180);
        } else {
            malwareList.setVisibility(View.GONE);
            malwareHeader.findViewById(R.id.iv_expand_status).setRotation(0);
        }

        // With 3 selected, the button reads the one_tap_solve text plus " (3)". With none
        // selected, or while a one-tap fix chain runs, it is disabled.
        int count = getSelectedProblems().size();
        oneTapFixButton.setEnabled(count > 0 && uninstallIndex == -1);
        oneTapFixButton.setText(ResourceUtils.getString(R.string.one_tap_solve) + (count > 0 ? " (" + count + ")" : ""));
    }

    private void showResultAd() {
        // Passes shouldBackToMain on to the ad screen and closes with isFromAd true, so this
        // screen does not open the back destination itself.
        Intent intent = IntentUtil.createActivityStartIntent(this, SecurityResultAdActivity.class);
        intent.putExtra("back_to_main", shouldBackToMain());
        startActivity(intent);
        leaveScreen(true);
    }

    /**
     * Renders one problem list; each row's layout is picked by subtype, 0 for virus rows and 5 for
     * malware rows.
     */
    private class ProblemAdapter extends BaseAdapter {

        private List<SecurityProblemInfo> problems;

        public ProblemAdapter(List<SecurityProblemInfo> problems) {
            this.problems = problems;
        }

        @Override
        public int getCount() {
            return problems.size();
        }

        @Override
        public Object getItem(int position) {
            return problems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Only new rows are inflated, but every row, recycled or not, is rebound so its text
            // and checkbox match its current position.
            if (convertView == null) {
                convertView = createItemView(position);
            }
            bindItemView(convertView, position);
            return convertView;
        }

        private View createItemView(int position) {
            View checkedView;
            switch (((SecurityProblemInfo) getItem(position)).subType) {
                case 0:
                    checkedView = LayoutInflater.from(SecurityScanResultActivity.this).inflate(R.layout.layout_security_virus_item, null);
                    // Copies the box's new checked state into the flag; the tag holds the row
                    // position written in bindItemView.
                    checkedView.findViewById(R.id.cb_selector).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            SecurityProblemInfo info = (SecurityProblemInfo) getItem((Integer) v.getTag());
                            info.ignored = ((CheckBox) v).isChecked();
                            onProblemChecked(info);
                        }
                    });
                    FontHelper.setFontType((TextView) checkedView.findViewById(R.id.tv_app_name));
                    break;
                case 5:
                    checkedView = LayoutInflater.from(SecurityScanResultActivity.this).inflate(R.layout.layout_security_malware_item, null);
                    checkedView.findViewById(R.id.cb_selector).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            SecurityProblemInfo info = (SecurityProblemInfo) getItem((Integer) v.getTag());
                            // This row flips the flag itself rather than reading the box, and the
                            // box is set from the flag on the next bind.
                            info.ignored = !info.ignored;
                            onProblemChecked(info);
                        }
                    });
                    FontHelper.setFontType((TextView) checkedView.findViewById(R.id.tv_app_name));
                    break;
                default:
                    checkedView = null;
                    break;
            }
            return checkedView;
        }

        private void bindItemView(View checkedView, int position) {
            SecurityProblemInfo info = (SecurityProblemInfo) getItem(position);
            switch (info.subType) {
                case 0:
                    ((ImageView) ViewFinder.get(checkedView, R.id.iv_app_icon)).setImageDrawable(PackageUtils.getPackageIcon(info.packageName));
                    ((TextView) ViewFinder.get(checkedView, R.id.tv_app_name)).setText(PackageUtils.getNameByPackage(info.packageName));
                    ((TextView) ViewFinder.get(checkedView, R.id.tv_virus_name)).setText(info.virusName);
                    ((CheckBox) ViewFinder.get(checkedView, R.id.cb_selector)).setChecked(info.ignored);
                    break;
                case 5:
                    ((ImageView) ViewFinder.get(checkedView, R.id.iv_app_icon)).setImageDrawable(PackageUtils.getPackageIcon(info.packageName));
                    ((TextView) ViewFinder.get(checkedView, R.id.tv_app_name)).setText(PackageUtils.getNameByPackage(info.packageName));
                    ((CheckBox) ViewFinder.get(checkedView, R.id.cb_selector)).setChecked(info.ignored);
                    break;
                default:
                    Logger.error(new Exception("UnHandle Security Problem type when updateView"));
                    break;
            }
            // The tag is rewritten on every bind so a recycled checkbox points at its new
            // position, which both click handlers read.
            ViewFinder.get(checkedView, R.id.cb_selector).setTag(position);
        }

    }

    private void onProblemChecked(SecurityProblemInfo info) {
        // Subtype 0 picks the virus header and any other subtype the malware header; only that
        // header is recomputed before the full refresh.
        boolean isVirus = info.subType == 0;
        LinearLayout header = isVirus ? virusHeader : malwareHeader;
        int status = getHeaderCheckStatus(isVirus);
        ((TriCheckBox) header.findViewById(R.id.cb_selector)).setCheckStatus(status);
        refreshUi();
    }

    // 3: none selected, 1: all selected, 2: partly selected
    private int getHeaderCheckStatus(boolean isVirus) {
        List<SecurityProblemInfo> problems = isVirus ? virusProblems : malwareProblems;
        int checkedNum = 0;
        for (SecurityProblemInfo info : problems) {
            if (info.ignored) {
                checkedNum++;
            }
        }
        // Example: 3 rows with 2 flagged gives 2, 3 flagged gives 1, and none gives 3. An empty
        // list also gives 3 because checkedNum stays 0.
        return checkedNum == 0 ? 3 : (checkedNum == problems.size() ? 1 : 2);
    }

    private void leaveScreen(boolean isFromAd) {
        // Every problem still listed, fixed or not, is handed to SecurityProblemDao.addProblemInfo
        // with true; uninstalled ones were already removed in onEventMainThread.
        for (SecurityProblemInfo virusInfo : virusProblems) {
            SecurityProblemDao.addProblemInfo(virusInfo, true);
        }
        for (SecurityProblemInfo malwareInfo : malwareProblems) {
            SecurityProblemDao.addProblemInfo(malwareInfo, true);
        }
        // Opens the back destination only when leaving by back press, while MainActivity is not
        // active and shouldBackToMain allows it.
        if (!isFromAd && !MainActivity.isActive && shouldBackToMain()) {
            startActivity(HotDotHelper.getBackDestIntent(this));
        }
        finish();
    }

    /**
     * Delivered on the main thread by EventBus; it removes at most one matching entry from each
     * list.
     */
    public void onEventMainThread(PackageRemovedEvent event) {
        boolean remove = false;
        SecurityProblemInfo info = null;
        for (SecurityProblemInfo virusInfo : virusProblems) {
            if (event.packageName.equals(virusInfo.packageName)) {
                remove = true;
                info = virusInfo;
                virusProblems.remove(virusInfo);
                // Breaking straight after remove keeps the for-each from continuing over a
                // modified list, which would throw ConcurrentModificationException.
                break;
            }
        }
        for (SecurityProblemInfo malwareInfo : malwareProblems) {
            if (event.packageName.equals(malwareInfo.packageName)) {
                remove = true;
                info = malwareInfo;
                malwareProblems.remove(malwareInfo);
                break;
            }
        }
        if (remove) {
            // One event lowers the count by one, and the UI is refreshed before the stored record
            // is removed with false.
            problemCount--;
            refreshUi();
            SecurityProblemDao.removeProblemInfo(info, false);
            // At zero or below, the ad result screen replaces this one.
            if (problemCount <= 0) {
                showResultAd();
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Header taps flip only the expanded flag; refreshUi then shows or hides the list and
        // turns the arrow.
        switch (v.getId()) {
            case R.id.tv_one_tap_fix:
                startOneTapFix();
                break;
            case R.id.layout_virus_header:
                virusExpanded = !virusExpanded;
                refreshUi();
                break;
            case R.id.layout_malware_header:
                malwareExpanded = !malwareExpanded;
                refreshUi();
                break;
        }
    }

    @Override
    public void onStatusChanged(TriCheckBox cbSelector, int previousStatus, int currentStatus) {
        // Status 3 clears every row in the section, and any other status selects every row.
        boolean isSelected = currentStatus != 3;
        if (virusHeader.findViewById(R.id.cb_selector) == cbSelector) {
            for (SecurityProblemInfo virusInfo : virusProblems) {
                virusInfo.ignored = isSelected;
            }
        } else {
            for (SecurityProblemInfo malwareInfo : malwareProblems) {
                malwareInfo.ignored = isSelected;
            }
            // Only the malware adapter is notified here; refreshUi then notifies whichever
            // adapters are expanded.
            malwareAdapter.notifyDataSetChanged();
        }
        refreshUi();
    }
}
