/*
 * Scans for junk in five sections, lets the user check whole sections or single items, deletes the
 * chosen items one at a time, then opens a result page. onCreate either jumps straight to the
 * result page when preferences record a recent clean, or builds the views and calls startScan,
 * which replays the scan manager's cached data when it is valid and otherwise starts a live scan
 * whose callbacks, filtered by scan version, feed per-section data until onScanComplete runs.
 * Section state lives in sectionDataMap, and refreshTotalSize turns the section statuses into the
 * button label and remainingSize. Cleaning runs as a chain: startClean calls cleanNextItem, and
 * each onJunkCleanItemEnd callback drops the head of junkItemsToClean and calls it again until the
 * queue is empty. exitPage decides whether to only stop the scan or to save unselected junk back
 * to the scan manager and finish.
 */
package com.ixletra.virus.removal.appmasters.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garbage.api.JunkCleanApi;
import com.garbage.api.JunkCleanListener;
import com.garbage.api.JunkCleanManager;
import com.garbage.api.JunkScanManager;
import com.garbage.api.JunkScanManagerListener;
import com.garbage.pojo.ItemNode;
import com.garbage.pojo.JunkListModel;
import com.garbage.pojo.JunkRunningAppInfo;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.ixletra.virus.removal.appmasters.R;
import com.ixletra.virus.removal.appmasters.executor.TaskScheduler;
import com.ixletra.virus.removal.appmasters.helper.Analytics;
import com.ixletra.virus.removal.appmasters.helper.FormatUtils;
import com.ixletra.virus.removal.appmasters.helper.IntentUtil;
import com.ixletra.virus.removal.appmasters.helper.PackageUtils;
import com.ixletra.virus.removal.appmasters.logging.Logger;
import com.ixletra.virus.removal.appmasters.manager.AppPreferences;
import com.ixletra.virus.removal.appmasters.manager.FontHelper;
import com.ixletra.virus.removal.appmasters.manager.HotDotHelper;
import com.ixletra.virus.removal.appmasters.manager.JunkPreScanManager;
import com.ixletra.virus.removal.appmasters.model.event.FeatureExitEvent;
import com.ixletra.virus.removal.appmasters.view.FeatureFillView;
import com.ixletra.virus.removal.appmasters.view.TriCheckBox;
import com.ixletra.virus.removal.appmasters.view.ViewFinder;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Receives view clicks, clean callbacks and scan callbacks all on this one instance, so all three
 * share the fields below.
 */
public class JunkCleanActivity extends BaseActivity implements
    View.OnClickListener, JunkCleanListener, JunkScanManagerListener {

  /**
   * Set in onCreate and cleared in onDestroy, so it reads true for as long as any instance exists,
   * including one that went straight to the result page.
   */
  public static boolean isShowing = false;

  /**
   * Set by stopScan. While true, the action button ignores clicks. onScanComplete clears it.
   */
  private boolean stopRequested;
  /**
   * Set by startClean. It makes exitPage save the remaining junk, and it makes saveRemainingJunk
   * leave out the checked items.
   */
  private boolean cleanStarted;
  /**
   * Set each time the result page is started, so exitPage does not also launch the back-to-main
   * intent.
   */
  private boolean resultLaunched;

  // intermediate data
  private List<ItemNode<JunkListModel>> junkItemsToClean = new ArrayList<ItemNode<JunkListModel>>();
  /**
   * Computed once the clean queue is empty. It is true when any section is not fully checked, and
   * it selects which preference timestamp openResultPage writes.
   */
  private boolean partialClean;
  /**
   * True from startNewScan until stopScan or onScanComplete. While true, the action button means
   * stop and section checkbox changes do not update the section status.
   */
  private AtomicBoolean scanning = new AtomicBoolean(false);
  /**
   * Set only when stopScan interrupts a live scan. It stops onScanComplete from opening the result
   * page on zero junk, and it stops a clean from counting as complete.
   */
  private AtomicBoolean scanStoppedByUser = new AtomicBoolean(false);
  /**
   * The cached path adds section sizes into it. In the live path onJunkDataUpdate overwrites it
   * with the manager's total. exitPage subtracts preCleanSize from it.
   */
  private AtomicLong totalJunkSize = new AtomicLong(0);
  /**
   * Stays -1 until refreshTotalSize first runs. It is sent to the result page as intent_data, so
   * the early exit in onCreate sends -1.
   */
  private long lastJunkSize = -1;
  private long preCleanSize;
  private SparseArray<ListView> sectionListViews = new SparseArray<ListView>();
  private ListView junkListView;
  // section keys: 1 cache, 2 apk, 3 residual, 4 ad, 5 memory
  private SparseArray<SectionData> sectionDataMap = new SparseArray<SectionData>() {
    {
      // SparseArray keeps its keys sorted, so index i here and in sectionListViews both refer to
      // section key i + 1. onScanComplete relies on this when it mixes the two arrays by index.
      put(1, new SectionData());
      put(2, new SectionData());
      put(3, new SectionData());
      put(4, new SectionData());
      put(5, new SectionData());
    }
  };
  /**
   * Header title string per section key, read once in initViews.
   */
  private SparseArray<Integer> sectionTitleIds = new SparseArray<Integer>() {
    {
      put(1, R.string.section_cache);
      put(2, R.string.section_apk);
      put(3, R.string.section_residual);
      put(4, R.string.section_ad);
      put(5, R.string.section_memory);
    }
  };
  /**
   * Starts at 50 and is raised by onSucScanOnePath to at most 95, so the divisor 100 - progress in
   * onScanComplete stays between 5 and 50. For example, at 50 the delay is 2000 / 50 = 40.
   */
  private AtomicInteger scanProgress = new AtomicInteger(50);
  /**
   * Zero means no scanned path has been reported yet. onSucScanOnePath then only records the time.
   */
  private AtomicLong lastProgressTime = new AtomicLong(0);
  private int cleanTotalCount = 0;
  /**
   * refreshTotalSize sets it to the selected total. cleanNextItem lowers it by each item's size as
   * that item starts and floors it at zero.
   */
  private long remainingSize = 0;
  /**
   * Filled from cached section data in showCachedResults. scanPathUpdater drains it one entry per
   * tick.
   */
  public List<ItemNode<JunkListModel>> scanningItems = new ArrayList<ItemNode<JunkListModel>>();
  /**
   * Non-zero while the timed analytics event for the clean is open. onDestroy ends the event only
   * in that case and then resets it, so the event ends once.
   */
  private long cleanStartTime;
  /**
   * Non-zero while the timed scan event is open. onScanComplete or onDestroy ends it, whichever
   * runs first, and resets it to zero.
   */
  private long scanStartTime;

  /**
   * Either skips straight to the result page or sets up the scanning page. isShowing is set on
   * both paths.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    isShowing = true;

    // The window is 2 * 60 * 60 * 1000 = 7,200,000 ms, so a full clean within the last two hours
    // skips the scan.
    boolean internalOptimize =
        System.currentTimeMillis() - AppPreferences.getLong("last_junk_clean", 0) < 2 * 60 * 60 * 1000;
    boolean externalOptimize =
        System.currentTimeMillis() - AppPreferences.getLong("last_half_junk_clean", 0) < 2 * 60 * 60 * 1000;

    // A partial clean within the window skips the scan only when the last pre-scan found no junk.
    if (internalOptimize || (externalOptimize && JunkPreScanManager.getInstance().getLastPreScanJunkSize() == 0)) {
      Intent intent = IntentUtil.createActivityStartIntent(this, JunkCleanResultActivity.class);
      // refreshTotalSize has not run at this point, so lastJunkSize is still -1.
      intent.putExtra("intent_data", lastJunkSize);
      intent.putExtra("back_to_main", shouldBackToMain());
      startActivity(intent);
      resultLaunched = true;
      // junkItemsToClean is empty and no scan is running, so exitPage stops nothing.
      // resultLaunched blocks the back-to-main intent, and the page finishes.
      exitPage();
    } else {
      setContentView(R.layout.activity_junk_clean);
      // The banner is loaded before initViews and the scan start. It needs the layout set just
      // above, because it looks up bannerAdView.
      iniAdsBanner();
      initViews();
      startScan();
    }
  }

  /**
   * Builds a default AdRequest and loads it into the layout's banner view. It must run after
   * setContentView.
   */
  public void iniAdsBanner() {
    AdView mAdView = (AdView) findViewById(R.id.bannerAdView);
    AdRequest adRequest = new AdRequest.Builder().build();
    mAdView.loadAd(adRequest);
  }

  /**
   * Posts the exit event with the feature id from the launching intent (0 when absent) and then
   * tries to leave. During a scan that already found junk, exitPage only stops the scan, so a
   * second back press is needed to finish.
   */
  @Override
  public void onBackPressed() {
    if (scanning.get()) {
      Analytics.logEvent("垃圾清理点击back键次数");
    }
    EventBus.getDefault().post(new FeatureExitEvent(true, getIntent().getIntExtra(FeatureFillView.EXTRA_FEATURE_ID, 0)));
    exitPage();
  }

  /**
   * Ends any open timed events, removes scanPathUpdater so it stops firing, and closes the clean
   * API before the superclass tears down.
   */
  @Override
  protected void onDestroy() {
    if (scanStartTime != 0) {
      Analytics.endTimedEvent("垃圾清理扫描时间");
      scanStartTime = 0;
    }
    if (cleanStartTime != 0) {
      Analytics.endTimedEvent("垃圾清理清理时间");
      cleanStartTime = 0;
    }
    TaskScheduler.removeScheduledTask(scanPathUpdater);
    JunkCleanApi.getInstance(this).close();
    isShowing = false;
    super.onDestroy();
  }

  /**
   * The action button stops a running scan and otherwise starts the clean. A section header click
   * toggles that section, whose key is stored as the view tag.
   */
  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.btn_action:
        // Once a stop is requested, further presses are ignored until onScanComplete clears the
        // flag.
        if (stopRequested) {
          break;
        }
        if (scanning.get()) {
          Analytics.logEvent("垃圾清理点击stop键次数");
          stopScan();
        } else {
          startClean();
        }
        break;
      case R.id.layout_list_view_header:
        toggleSectionExpanded((Integer) v.getTag());
        break;
    }
  }

  /**
   * Acts only when no items are queued for cleaning, so while a clean still has items left, a back
   * press leaves the page open.
   */
  private void exitPage() {
    if (junkItemsToClean.size() <= 0) {
      // Read before stopScan, because stopScan sets scanning to false.
      boolean hasValidResult = scanning.get() && JunkScanManager.getInstance(this).getTotalJunkSize() > 0;
      stopScan();

      // a running scan that already found junk only stops; the page stays open
      if (hasValidResult) {
        return;
      }

      if (!resultLaunched && !MainActivity.isActive && shouldBackToMain()) {
        startActivity(HotDotHelper.getBackDestIntent(this));
      }

      // The manager's cache is rewritten only after an interrupted scan or a clean, so a later
      // visit sees what is left.
      if (scanStoppedByUser.get() || cleanStarted) {
        saveRemainingJunk();
      }

      finish();

      // Stores the junk still left for the pre-scan: the scanned total minus the amount selected
      // at clean start, floored at 0. For example, 300 MB found with 200 MB selected stores 100
      // MB, and with no clean the full total is stored.
      JunkPreScanManager.getInstance().setPreScanDataSize(Math.max(0, totalJunkSize.get() - preCleanSize));

    }
  }

  /**
   * Opens the timed scan event, then either copies each section's items and size from the
   * manager's valid cache and replays them, or starts a live scan.
   */
  private void startScan() {
    JunkScanManager junkManager = JunkScanManager.getInstance(this);

    scanStartTime = System.currentTimeMillis();
    Analytics.logEvent("垃圾清理扫描时间", true);

    if (junkManager.hasValidCache()) {
      for (int i = 0; i < sectionDataMap.size(); i++) {
        sectionDataMap.valueAt(i).sectionItems = junkManager.getSectionJunkData(sectionDataMap.keyAt(i));
        sectionDataMap.valueAt(i).sectionSize = junkManager.getSectionJunkSize(sectionDataMap.keyAt(i));
      }
      showCachedResults();
    } else {
      startNewScan();
    }
  }

  private void applyFontTypes() {
    FontHelper.setFontTypeTransation(getWindow().getDecorView(),
        new int[] {
            R.id.tv_junk_total_size_unit,
            R.id.btn_action,
        });
  }

  /**
   * Each section list gets one header tagged with its section key. The header's TriCheckBox
   * carries the key too. The header starts non-clickable with the expand icon hidden until
   * refreshSection finds data.
   */
  private void initViews() {
    setPageTitle(R.string.page_junk_clean);

    sectionListViews.append(1, findViewById(ListView.class, R.id.lv_cache_junk));
    sectionListViews.append(2, findViewById(ListView.class, R.id.lv_apk_junk));
    sectionListViews.append(3, findViewById(ListView.class, R.id.lv_residual_junk));
    sectionListViews.append(4, findViewById(ListView.class, R.id.lv_ad_junk));
    sectionListViews.append(5, findViewById(ListView.class, R.id.lv_memory_junk));
    junkListView = findViewById(ListView.class, R.id.lv_junk_to_clean);
    junkListView.setAdapter(new JunkListAdapter());

    LayoutInflater inflater = LayoutInflater.from(this);
    for (int i = 0; i < sectionListViews.size(); i++) {
      View headerView = inflater.inflate(R.layout.layout_section_header_view, sectionListViews.valueAt(i), false);
      headerView.setTag(sectionListViews.keyAt(i));
      headerView.setOnClickListener(this);
      headerView.findViewById(R.id.iv_expand_status).setVisibility(View.INVISIBLE);
      headerView.findViewById(R.id.check_junk_section).setTag(sectionListViews.keyAt(i));
          TriCheckBox section_cb = (TriCheckBox) headerView.findViewById(R.id.check_junk_section);
      section_cb.setTag(sectionListViews.keyAt(i));
      // Status 1 checks the whole section. Any other new status unchecks it.
      section_cb.setListener(new TriCheckBox.StatusListener() {
        @Override
        public void onStatusChanged(TriCheckBox checkBox, int oldStatus, int newStatus) {
          setSectionChecked((Integer) checkBox.getTag(), newStatus == 1);
        }
      });
      headerView.setClickable(false);
      ((TextView) headerView.findViewById(R.id.tv_title)).setText(sectionTitleIds.get(sectionListViews.keyAt(i)));
      ((TextView) headerView.findViewById(R.id.tv_title)).setGravity(Gravity.LEFT);
      // The header is added before setAdapter, so getAdapter returns a HeaderViewListAdapter,
      // which getSectionAdapter unwraps.
      sectionListViews.valueAt(i).addHeaderView(headerView);
      SectionItemAdapter sectionItemAdapter = new SectionItemAdapter(sectionListViews.keyAt(i));
      sectionListViews.valueAt(i).setAdapter(sectionItemAdapter);

      FontHelper.setFontTypeTransation(headerView, new int[] {R.id.tv_title, R.id.tv_junk_size});
    }

    findViewById(R.id.btn_action).setOnClickListener(this);

    applyFontTypes();
  }

  /**
   * Adds each section's size into totalJunkSize, then posts onJunkDataUpdate with the manager's
   * current scan version so its version check passes. It fills scanningItems and derives each
   * section's checkbox status. After one second it runs onScanComplete, as a live scan would.
   */
  private void showCachedResults() {
    scanningItems.clear();
    for (int i = 0; i < sectionDataMap.size(); i++) {
      totalJunkSize.set(totalJunkSize.get() + sectionDataMap.valueAt(i).sectionSize);
      // The loop index is copied to a final local so the posted runnable can read it.
      final int index = i;
      TaskScheduler.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          onJunkDataUpdate(JunkScanManager.getInstance(JunkCleanActivity.this).getScanVersion(), sectionDataMap.keyAt(index));
        }
      });
      scanningItems.addAll(JunkScanManager.getInstance(this).getSectionJunkData(sectionDataMap.keyAt(i)));
      // For cached data the section status comes from the items' own check flags rather than the
      // default of 1.
      updateSectionCheckBox(sectionDataMap.keyAt(i));
      refreshTotalSize();
    }
    showScanPath(true);
    TaskScheduler.scheduleTaskOnUiThread(1000, new Runnable() {
      @Override
      public void run() {
        onScanComplete();
      }
    });
  }

  /**
   * scanning is set before the manager starts, so callbacks and onClick already treat the page as
   * scanning. The argument 29 is passed through as it stands.
   */
  private void startNewScan() {
    scanning.set(true);
    JunkScanManager.getInstance(this).startScan(29, this);

    // If a stop was requested before this point, stopAllJob is posted to the UI thread so the scan
    // just started is halted.
    if (stopRequested) {
      TaskScheduler.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          JunkScanManager.getInstance(JunkCleanActivity.this).stopAllJob();
          Logger.d("JunkCleanActivity", "stop allJob");
        }
      });
    }
  }

  /**
   * The scan counts as stopped by the user only when a live scan was interrupted. Calling it with
   * no scan running just sets stopRequested.
   */
  private void stopScan() {
    stopRequested = true;
    if (scanning.get()) {
      JunkScanManager.getInstance(this).stopAllJob();
      scanStoppedByUser.set(true);
    }
    scanning.set(false);
  }

  /**
   * Switches the page from the section lists to the clean list, disables the button, queues the
   * selected items, records their count and starts the delete chain.
   */
  private void startClean() {
    cleanStarted = true;
    // Remember the selected total so that exitPage can later subtract it from the scanned
    // total.
    preCleanSize = remainingSize;
    findViewById(R.id.btn_action).setEnabled(false);
    findViewById(R.id.layout_section_container).setVisibility(View.GONE);
    findViewById(R.id.lv_junk_to_clean).setVisibility(View.VISIBLE);
    // Collected before the clean list is refreshed, so its first render already shows the queue.
    collectSelectedItems();
    ((JunkListAdapter) junkListView.getAdapter()).notifyDataSetChanged();
    cleanTotalCount = junkItemsToClean.size();

    cleanStartTime = System.currentTimeMillis();
    Analytics.logEvent("垃圾清理清理时间", true);
    cleanNextItem();
  }

  /**
   * Section 5 is always queued whole whatever its status. Other sections are queued whole at
   * status 1, by checked nodes at status 2, and not at all at status 3.
   */
  private void collectSelectedItems() {
    junkItemsToClean.clear();
    for (int i = 0; i < sectionDataMap.size(); i++) {
      if (sectionDataMap.keyAt(i) == 5
          || sectionDataMap.valueAt(i).sectionStatus == 1) {
        junkItemsToClean.addAll(sectionDataMap.valueAt(i).sectionItems);
      } else if (sectionDataMap.valueAt(i).sectionStatus == 2) {
        for (ItemNode<JunkListModel> node : sectionDataMap.valueAt(i).sectionItems) {
          if (node.checkStatus) {
            junkItemsToClean.add(node);
          }
        }
      }
    }
  }

  /**
   * Clears the manager's junk cache, then writes back each section's surviving items, so sections
   * with nothing left are stored as empty lists.
   */
  private void saveRemainingJunk() {
    JunkScanManager.getInstance(this).clearJunkCacheInfo();
    for (int i = 0; i < sectionDataMap.size(); i++) {
      List<ItemNode<JunkListModel>> remainingItems = new ArrayList<ItemNode<JunkListModel>>();
      int section = sectionDataMap.keyAt(i);
      // This mirrors collectSelectedItems: it keeps what was not cleaned. Without a clean every
      // section is kept whole; after one, fully unchecked sections are kept whole, partial
      // sections keep their unchecked items, and section 5 is always kept.
      if (section == 5 || !cleanStarted
          || sectionDataMap.valueAt(i).sectionStatus == 3) {
        remainingItems.addAll(sectionDataMap.valueAt(i).sectionItems);
      } else if (sectionDataMap.valueAt(i).sectionStatus == 2) {
        for (ItemNode<JunkListModel> node : sectionDataMap.valueAt(i).sectionItems) {
          if (!node.checkStatus) {
            remainingItems.add(node);
          }
        }
      }
      JunkScanManager.getInstance(this).setSectionData(section, remainingItems);
    }
  }

  /**
   * The head item is removed only in onJunkCleanItemEnd, so each doJunkClean ends before the next
   * one starts. The displayed size drops as each item starts. For example, 150 MB remaining and a
   * 200 MB item gives -50, which is clamped to 0.
   */
  private void cleanNextItem() {
    if (junkItemsToClean.size() == 0) {
      // With the queue empty, the clean counts as full only when the scan was not stopped by the
      // user and every section was fully checked.
      TaskScheduler.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          partialClean = hasUncheckedSections();
          openResultPage(!scanStoppedByUser.get() && !partialClean);
        }
      });
    } else {
      ItemNode<JunkListModel> item = junkItemsToClean.get(0);
      JunkCleanManager.getInstance(this).doJunkClean(item,
        JunkScanManager.getInstance(this).getScanVersion(), true, this);
      remainingSize -= item.getContent().size;
      if (remainingSize < 0) {
        remainingSize = 0;
      }
      String[] formatSize = FormatUtils.formatSizeByteToArray(this, remainingSize, true);
      findViewById(TextView.class, R.id.tv_junk_total_size).setText(formatSize[0]);
      findViewById(TextView.class, R.id.tv_junk_total_size_unit).setText(formatSize[1]);
    }
    ((JunkListAdapter) junkListView.getAdapter()).notifyDataSetChanged();
  }

  /**
   * Returns true for any section at status 2 or 3. This includes an empty section that
   * updateSectionCheckBox marked as 3.
   */
  private boolean hasUncheckedSections() {
    for (int i = 0; i < sectionDataMap.size(); i++) {
      if (sectionDataMap.valueAt(i).sectionStatus != 1) {
        return true;
      }
    }
    return false;
  }

  /**
   * A full clean stamps last_junk_clean and a partial one stamps last_half_junk_clean, the two
   * timestamps onCreate checks for its two-hour skip. When isAllTask and partialClean are both
   * false, as in the zero-junk call from onScanComplete, no timestamp is written.
   */
  private void openResultPage(boolean isAllTask) {
    if (isAllTask) {
      AppPreferences.setLong("last_junk_clean", System.currentTimeMillis());
    } else if (partialClean) {
      AppPreferences.setLong("last_half_junk_clean", System.currentTimeMillis());
    }

    Intent intent = IntentUtil.createActivityStartIntent(this, JunkCleanResultActivity.class);
    intent.putExtra("intent_data", lastJunkSize);
    intent.putExtra("back_to_main", shouldBackToMain());
    startActivity(intent);
    resultLaunched = true;
    EventBus.getDefault().post(new FeatureExitEvent(false, getIntent().getIntExtra(FeatureFillView.EXTRA_FEATURE_ID, 0)));
    // By now junkItemsToClean is empty and resultLaunched is true, so exitPage finishes without
    // the back-to-main intent.
    exitPage();
  }

  /**
   * Closes the scan event and clears scanning and stopRequested, so the action button now means
   * clean. It refreshes every section, expands the first one with items, and opens the result page
   * when nothing was found.
   */
  private void onScanComplete() {
    if (scanStartTime != 0) {
      Analytics.endTimedEvent("垃圾清理扫描时间");
      scanStartTime = 0;
    }
    scanning.set(false);
    stopRequested = false;
    long updateDelay = 2000 / (100 - scanProgress.get());

    int firstSectionToExpand = -1;
    // Index i addresses both sectionListViews and sectionDataMap. This works because both use the
    // same sorted keys 1 to 5.
    for (int i = 0; i < sectionListViews.size(); i++) {
      if (firstSectionToExpand == -1 && sectionDataMap.valueAt(i).sectionItems.size() > 0) {
        firstSectionToExpand = sectionDataMap.keyAt(i);
      }
      refreshSection(sectionListViews.keyAt(i));
    }
    findViewById(R.id.btn_action).setEnabled(true);
    if (firstSectionToExpand != -1) {
      // Toggling flips the adapter's expanded flag from its initial true to false, which is the
      // state in which getCount returns the rows. So the first non-empty section shows its items.
      toggleSectionExpanded(firstSectionToExpand);
    }

    // An empty result from a scan that was not stopped goes straight to the result page.
    if (totalJunkSize.get() == 0 && !scanStoppedByUser.get()) {
      openResultPage(false);
    }

    showScanPath(false);
    // Runs after the button was enabled above, so the button stays enabled only when the selected
    // total is above zero.
    refreshTotalSize();
  }

  /**
   * Hides the section's progress bar and reloads its items and size from the manager. An empty
   * section keeps a non-clickable header with its checkbox hidden. A section with data shows its
   * stored status and the expand icon at rotation 0.
   */
  private void refreshSection(int sectionType) {
    sectionListViews.get(sectionType).findViewById(R.id.pb_scanning).setVisibility(View.INVISIBLE);
    JunkScanManager junkManager = JunkScanManager.getInstance(this);
    sectionDataMap.get(sectionType).sectionItems =
        junkManager.getSectionJunkData(sectionType);
    sectionDataMap.get(sectionType).sectionSize = junkManager.getSectionJunkSize(sectionType);
    if (sectionDataMap.get(sectionType).sectionSize <= 0) {
      sectionListViews.get(sectionType).findViewById(R.id.layout_list_view_header).setClickable(false);
      sectionListViews.get(sectionType).findViewById(R.id.check_junk_section).setVisibility(View.INVISIBLE);
    } else {
      sectionListViews.get(sectionType).findViewById(R.id.layout_list_view_header).setClickable(true);
      sectionListViews.get(sectionType).findViewById(R.id.check_junk_section).setVisibility(View.VISIBLE);
      ((TriCheckBox) sectionListViews.get(sectionType).findViewById(R.id.check_junk_section))
          .setCheckStatus(sectionDataMap.get(sectionType).sectionStatus);
      sectionListViews.get(sectionType).findViewById(R.id.iv_expand_status).setVisibility(View.VISIBLE);
      sectionListViews.get(sectionType).findViewById(R.id.iv_expand_status).setRotation(0);
    }
  }

  /**
   * Each section list's adapter is wrapped because of its header view, so the cast unwraps it to
   * reach the SectionItemAdapter.
   */
  private SectionItemAdapter getSectionAdapter(int section) {
    return ((SectionItemAdapter) ((HeaderViewListAdapter) sectionListViews.get(section).getAdapter()).getWrappedAdapter());
  }

  /**
   * The icon sits at rotation 0 while expanded is true, when the rows are hidden, and at 180 when
   * the rows are shown.
   */
  private void toggleSectionExpanded(int sectionType) {
    SectionItemAdapter adapter = getSectionAdapter(sectionType);
    adapter.expanded = !adapter.expanded;
    adapter.notifyDataSetChanged();
    sectionListViews.get(sectionType).findViewById(R.id.iv_expand_status).setRotation(adapter.expanded ? 0 : 180);
  }

  private void updateSectionStatus(int sectionType, boolean allChecked) {
    // During a scan the item flags still change in setSectionChecked, but the section status and
    // the total stay as they were.
    if (scanning.get()) {
      return;
    }
    sectionDataMap.get(sectionType).sectionStatus = allChecked ? 1 : 3;
    refreshTotalSize();
  }

  /**
   * Items are updated before the status so refreshTotalSize, called from updateSectionStatus, sees
   * the new flags.
   */
  private void setSectionChecked(int sectionType, boolean checked) {
    setSectionItemsChecked(sectionType, checked);
    updateSectionStatus(sectionType, checked);
  }

  /**
   * Called from a row checkbox. It recomputes the section's tri-state from its items, then the
   * total.
   */
  private void onItemCheckChanged(int sectionType) {
    updateSectionCheckBox(sectionType);
    refreshTotalSize();
  }

  /**
   * Section 5 sums memorySize over the selected running apps inside its single node. Other
   * sections sum the size of checked nodes. For example, a checked 10 MB node plus an unchecked 5
   * MB node gives 10 MB.
   */
  private long calculateSelectedSize(int sectionType) {
    long selectedSize = 0;
    if (sectionType == 5) {
      for (JunkRunningAppInfo info : sectionDataMap.get(sectionType).sectionItems.get(0).getContent().memoryJunkList) {
        selectedSize += info.hasSelect ? info.memorySize : 0;
      }
    } else {
      for (ItemNode<JunkListModel> item : sectionDataMap.get(sectionType).sectionItems) {
        selectedSize += item.checkStatus ? item.getContent().size : 0;
      }
    }
    return selectedSize;
  }

  /**
   * Status 1 adds the whole section size, status 2 adds only the selected part, and status 3 adds
   * nothing. For example, 100 MB of cache at status 1 plus 30 MB selected of 50 MB of APKs at
   * status 2 gives 130 MB. The result sets the label, lastJunkSize and remainingSize.
   */
  private void refreshTotalSize() {
    long totalSize = 0;
    for (int i = 0; i < sectionDataMap.size(); i++) {
      SectionData sectionData = sectionDataMap.valueAt(i);
      int sectionType = sectionDataMap.keyAt(i);
      if (sectionData.sectionStatus == 1) {
        totalSize += sectionDataMap.valueAt(i).sectionSize;
      } else if (sectionData.sectionStatus == 2) {
        totalSize += calculateSelectedSize(sectionType);
      }
    }

    String stringSize = FormatUtils.formatFileSize(this, totalSize, true, "0B");
    String junkToClean = String.format(getString(R.string.junk_to_clean), stringSize);
    findViewById(Button.class, R.id.btn_action).setText(junkToClean);
    lastJunkSize = totalSize;
    remainingSize = totalSize;
    // With nothing selected, the clean button is disabled.
    findViewById(Button.class, R.id.btn_action).setEnabled(remainingSize > 0);
  }

  /**
   * Section 5 toggles each running app's hasSelect inside its single node. Other sections set each
   * node's check status. The section adapter is then refreshed so the rows redraw.
   */
  private void setSectionItemsChecked(int sectionType, boolean selected) {
    List<ItemNode<JunkListModel>> sectionItems = sectionDataMap.get(sectionType).sectionItems;

    if (sectionType == 5) {
      List<JunkRunningAppInfo> memoryList = sectionItems.isEmpty() ? null : sectionItems.get(0).getContent().memoryJunkList;
      // With no memory node or list there is nothing to toggle, and the adapter is not refreshed.
      if (memoryList == null) {
        return;
      }
      Iterator<JunkRunningAppInfo> iterator = memoryList.iterator();
      while (iterator.hasNext()) {
        iterator.next().hasSelect = selected;
      }
    } else {
      for (ItemNode<JunkListModel> item : sectionItems) {
        item.setCheckStatus(selected);
      }
    }

    getSectionAdapter(sectionType).notifyDataSetChanged();
  }

  /**
   * Derives the tri-state from item flags: none checked gives 3, some checked gives 2, and all
   * checked gives 1. For example, 2 of 3 checked gives 2. A non-memory section with no items gets
   * 3, because its count stays 0.
   */
  private void updateSectionCheckBox(int sectionType) {
    List<ItemNode<JunkListModel>> sectionItems = sectionDataMap.get(sectionType).sectionItems;
    int status = 3;
    int checkedCount = 0;

    if (sectionType == 5) {
      List<JunkRunningAppInfo> memoryList = sectionItems.isEmpty() ? null : sectionItems.get(0).getContent().memoryJunkList;
      // With no memory node or list, the stored status and the checkbox are left untouched.
      if (memoryList == null) {
        return;
      }
      for (JunkRunningAppInfo info : memoryList) {
        checkedCount += info.hasSelect ? 1 : 0;
      }
      if (checkedCount <= 0) {
        status = 3;
      } else if (checkedCount < memoryList.size()) {
        status = 2;
      } else {
        status = 1;
      }
    } else {
      for (ItemNode<JunkListModel> item : sectionItems) {
        checkedCount += item.checkStatus ? 1 : 0;
      }
      if (checkedCount > 0) {
        if (checkedCount < sectionItems.size()) {
          status = 2;
        } else {
          status = 1;
        }
      }
    }
    sectionDataMap.get(sectionType).sectionStatus = status;
    ((TriCheckBox) sectionListViews.get(sectionType).findViewById(R.id.layout_list_view_header).findViewById(R.id.check_junk_section)).setCheckStatus(status);
  }

  @Override
  public void onJunkDeletePath(int scanVersion, String path) {
    if (JunkScanManager.getInstance(this).getScanVersion() != scanVersion) {
      return;
    }
  }

  /**
   * A callback from an older scan version returns without removing an item or advancing the chain.
   */
  @Override
  public void onJunkCleanItemEnd(int scanVersion) {
    if (JunkScanManager.getInstance(this).getScanVersion() != scanVersion) {
      return;
    }
    if (junkItemsToClean.size() > 0) {
      junkItemsToClean.remove(0);
    }
    Logger.d("JunkCleanActivity", "clean item finish");
    cleanNextItem();
  }

  @Override
  public void onScanStart(int scanVersion) {
  }

  /**
   * Raises the progress by one at most once per 111 ms, up to 95. For example, a call 150 ms after
   * the last step with progress at 60 moves it to 61.
   */
  @Override
  public void onSucScanOnePath(int scanVersion, String pkgName) {
    if (JunkScanManager.getInstance(this).getScanVersion() != scanVersion) {
      return;
    }

    long currentTime = System.currentTimeMillis();
    if (lastProgressTime.get() == 0) {
      lastProgressTime.set(currentTime);
    } else if (currentTime - lastProgressTime.get() > 111 && scanProgress.get() < 95) {
      scanProgress.getAndIncrement();
      lastProgressTime.set(currentTime);
    }

    Logger.d("JunkCleanActivity", "scan path finish");
  }

  /**
   * Updates the section's size label, replaces its items and size with the manager's current data
   * and redraws its rows. It then takes the overall total from the manager and splits the
   * formatted value into number and unit labels.
   */
  @Override
  public void onJunkDataUpdate(int scanVersion, int sectionType) {
    if (JunkScanManager.getInstance(this).getScanVersion() != scanVersion) {
      return;
    }
    ((TextView) sectionListViews.get(sectionType).findViewById(R.id.tv_junk_size))
        .setText(FormatUtils.formatFileSize(
            this, JunkScanManager.getInstance(this).getSectionJunkSize(sectionType), true, "0B"));
    sectionDataMap.get(sectionType).sectionItems =
        JunkScanManager.getInstance(this).getSectionJunkData(sectionType);
    sectionDataMap.get(sectionType).sectionSize = JunkScanManager.getInstance(this).getSectionJunkSize(sectionType);
    getSectionAdapter(sectionType).notifyDataSetChanged();

    totalJunkSize.set(JunkScanManager.getInstance(this).getTotalJunkSize());
    String[] formatSize = FormatUtils.formatSizeByteToArray(this, totalJunkSize.get(), true);
    findViewById(TextView.class, R.id.tv_junk_total_size).setText(formatSize[0]);
    findViewById(TextView.class, R.id.tv_junk_total_size_unit).setText(formatSize[1]);
    Logger.d("JunkCleanActivity", "section data change");
  }

  /**
   * Called per section as the scan finishes it, so each section shows its final state before the
   * whole scan ends.
   */
  @Override
  public void onScanSectionEnd(int scanVersion, int sectionType) {
    if (JunkScanManager.getInstance(this).getScanVersion() != scanVersion) {
      return;
    }
    refreshSection(sectionType);
    Logger.d("JunkCleanActivity", "scan section finish");
  }

  /**
   * Only the current scan version may finish the page's scan state.
   */
  @Override
  public void onScanEnd(int scanVersion) {
    if (JunkScanManager.getInstance(this).getScanVersion() != scanVersion) {
      return;
    }
    Logger.d("JunkCleanActivity", "scan end");
    onScanComplete();
  }

  @Override
  public void onScanInterrupted(int scanVersion) {
  }

  private class SectionData {
    /**
     * Size for the whole section as reported by the scan manager. refreshTotalSize adds it when
     * the section is fully checked.
     */
    public long sectionSize;
    // 1 = all checked, 2 = partly checked, 3 = unchecked
    public int sectionStatus = 1;
    /**
     * For section 5 this holds one node whose content carries memoryJunkList. The adapter and the
     * check logic read that list through get(0).
     */
    public List<ItemNode<JunkListModel>> sectionItems =
        new ArrayList<ItemNode<JunkListModel>>();
  }

  /**
   * Rows mirror junkItemsToClean, so each removal in onJunkCleanItemEnd followed by
   * notifyDataSetChanged shrinks the list.
   */
  private class JunkListAdapter extends BaseAdapter {

    @Override
    public int getCount() {
      return junkItemsToClean.size();
    }

    @Override
    public Object getItem(int position) {
      return junkItemsToClean.get(position);
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      // A row is inflated only when no recycled view is passed in, and the font is applied once at
      // that point.
      if (convertView == null) {
        convertView = LayoutInflater.from(JunkCleanActivity.this).inflate(R.layout.layout_junk_section_item,
            null);
        FontHelper.setFontTypeTransation(convertView, new int[] {
          R.id.tv_title
        }
        );
      }

      ItemNode<JunkListModel> node = (ItemNode<JunkListModel>) getItem(position);
      JunkListModel model = node.getContent();
      // Type 10 rows show the ad icon and the model's appName. Others show the icon and name
      // looked up by package name.
      if (model.mJunkType == 10) {
        ViewFinder.<ImageView>get(convertView, R.id.iv_icon).setImageResource(R.drawable.ico_junk_ad);
        ViewFinder.<TextView>get(convertView, R.id.tv_title).setText(model.appName);
      } else {
        ViewFinder.<ImageView>get(convertView, R.id.iv_icon).setImageDrawable(
            PackageUtils.getPackageIcon(model.packageName));
        ViewFinder.<TextView>get(convertView, R.id.tv_title).setText(
            PackageUtils.getNameByPackage(model.packageName));
      }
      ViewFinder.<TextView>get(convertView, R.id.tv_junk_size).setText(
          FormatUtils.formatFileSize(JunkCleanActivity.this, model.size, true, "0B"));
      return convertView;
    }
  }

  /**
   * Lists one section's items, or, for section 5, the running apps inside its single node. Row
   * checkboxes write back into those items.
   */
  private class SectionItemAdapter extends BaseAdapter {

    protected int sectionId;
    /**
     * Starts true. While it is true, getCount returns 0 and the section's rows are hidden.
     */
    protected boolean expanded = true;

    public SectionItemAdapter(int sectionId) {
      this.sectionId = sectionId;
    }

    @Override
    public int getCount() {
      // Section 5 counts the running apps in its first node, and returns 0 when it has no node.
      if (sectionId == 5) {
        List<ItemNode<JunkListModel>> memoryList = sectionDataMap.get(sectionId).sectionItems;
        return expanded ? 0 : (memoryList.size() == 0 ? 0 : memoryList.get(0).getContent().memoryJunkList.size());
      } else {
        return expanded ? 0 : sectionDataMap.get(sectionId).sectionItems.size();
      }
    }

    @Override
    public Object getItem(int position) {
      if (sectionId == 5) {
        return sectionDataMap.get(sectionId).sectionItems.get(0).getContent().memoryJunkList.get(position);
      } else {
        return sectionDataMap.get(sectionId).sectionItems.get(position);
      }
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      if (convertView == null) {
        convertView = LayoutInflater.from(JunkCleanActivity.this).inflate(R.layout.layout_junk_section_item,
            null);
        FontHelper.setFontTypeTransation(convertView, new int[] {
          R.id.tv_title
        });

        // The listener is attached once per inflated view and reads the row position from the
        // checkbox tag, because the view is reused for other positions.
        ViewFinder.<TriCheckBox>get(convertView, R.id.cb_junk_item_selector).setListener(new TriCheckBox.StatusListener() {
          @Override
          public void onStatusChanged(TriCheckBox checkBox, int oldStatus, int newStatus) {
            int index = (Integer) checkBox.getTag();
            if (sectionId == 5) {
              ((JunkRunningAppInfo) getItem(index)).hasSelect = newStatus == 1;
            } else {
              ((ItemNode<JunkListModel>) getItem(index)).setCheckStatus(newStatus == 1);
            }
            onItemCheckChanged(sectionId);
          }
        });
      }
      if (sectionId == 5) {
        JunkRunningAppInfo info = (JunkRunningAppInfo) getItem(position);
        ViewFinder.<TextView>get(convertView, R.id.tv_title).setText(
                PackageUtils.getNameByPackage(info.packageName, true));
        ViewFinder.<ImageView>get(convertView, R.id.iv_icon).setImageDrawable(
                PackageUtils.getPackageIcon(info.packageName, true));
        ViewFinder.<TextView>get(convertView, R.id.tv_junk_size).setText(
                FormatUtils.formatFileSize(JunkCleanActivity.this, info.memorySize, true, "0B"));
        ViewFinder.<TriCheckBox>get(convertView, R.id.cb_junk_item_selector).setCheckStatus(
                info.hasSelect ? 1 : 3);
      } else {
        ItemNode<JunkListModel> node = (ItemNode<JunkListModel>) getItem(position);
        JunkListModel model = node.getContent();
        ViewFinder.<TextView>get(convertView, R.id.tv_title).setText(model.appName);
        ViewFinder.<TextView>get(convertView, R.id.tv_junk_size).setText(
            FormatUtils.formatFileSize(JunkCleanActivity.this, model.size, true, "0B"));
        // Ad and residual sections use fixed icons. The other sections load the package icon.
        if (sectionId == 4) {
          ViewFinder.<ImageView>get(convertView, R.id.iv_icon).setImageResource(R.drawable.ico_junk_ad);
        } else if (sectionId == 3){
          ViewFinder.<ImageView>get(convertView, R.id.iv_icon).setImageResource(R.drawable.ico_junk_record);
        } else {
          ViewFinder.<ImageView>get(convertView, R.id.iv_icon).setImageDrawable(
              PackageUtils.getPackageIcon(model.packageName, true));
        }
        ViewFinder.<TriCheckBox>get(convertView, R.id.cb_junk_item_selector).setCheckStatus(
                node.checkStatus ? 1 : 3);
      }
      // The tag is updated on every bind, so the shared listener acts on the row's current
      // position.
      ViewFinder.get(convertView, R.id.cb_junk_item_selector).setTag(position);
      return convertView;
    }
  }

  // drops one scanned item per tick and unschedules itself once the list is empty
  Runnable scanPathUpdater = new Runnable() {
    // The list is changed on the UI thread, the same thread where showCachedResults fills it and
    // showScanPath clears it.
    @Override
    public void run() {
      TaskScheduler.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          if (scanningItems.size() == 0) {
            TaskScheduler.removeScheduledTask(scanPathUpdater);
          } else {
            scanningItems.remove(0);
          }
        }
      });
    }
  };

  /**
   * Starting schedules scanPathUpdater with no delay every 100 ms. Stopping removes it and empties
   * scanningItems. Any exception from scheduling is printed and not passed on.
   */
  public void showScanPath(boolean isStart) {
    try {
      if (isStart) {
        TaskScheduler.scheduleTaskAtFixedRateIgnoringTaskRunningTime(0, 100, scanPathUpdater);
      } else {
        TaskScheduler.removeScheduledTask(scanPathUpdater);
        scanningItems.clear();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
