/*
 * Builds and posts the app's custom status-bar notifications. Each public send method fills a
 * RemoteViews layout, wraps an activity intent in a PendingIntent, logs an analytics event between
 * a start and an end session call, and posts through the shared NotificationManager under a fixed
 * id that no other method here uses. Several methods hand their work to TaskScheduler.run instead
 * of posting on the calling thread. Some first check counters and timestamps in AppPreferences to
 * limit how often one kind of notice appears. The private build methods return null when a package
 * has no app name, and callers then post nothing. UpdateNoticeTask reads this class's context and
 * manager fields to post the update notice.
 */
package com.ixletra.virus.removal.appmasters.manager;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.widget.RemoteViews;

import com.ixletra.virus.removal.appmasters.R;
import com.ixletra.virus.removal.appmasters.activity.BatteryInstantActivity;
import com.ixletra.virus.removal.appmasters.activity.BatterySaveActivity;
import com.ixletra.virus.removal.appmasters.activity.BoostResultActivity;
import com.ixletra.virus.removal.appmasters.activity.CoolerActivity;
import com.ixletra.virus.removal.appmasters.activity.CpuUsageListActivity;
import com.ixletra.virus.removal.appmasters.activity.JunkCleanActivity;
import com.ixletra.virus.removal.appmasters.activity.NetworkStatusActivity;
import com.ixletra.virus.removal.appmasters.activity.SecurityScanActivity;
import com.ixletra.virus.removal.appmasters.app.ApplicationEx;
import com.ixletra.virus.removal.appmasters.executor.TaskScheduler;
import com.ixletra.virus.removal.appmasters.helper.Analytics;
import com.ixletra.virus.removal.appmasters.helper.AppSettings;
import com.ixletra.virus.removal.appmasters.helper.DateUtils;
import com.ixletra.virus.removal.appmasters.helper.FormatUtils;
import com.ixletra.virus.removal.appmasters.helper.IntentUtil;
import com.ixletra.virus.removal.appmasters.helper.MemoryUtils;
import com.ixletra.virus.removal.appmasters.helper.PackageUtils;
import com.ixletra.virus.removal.appmasters.helper.ResourceUtils;
import com.ixletra.virus.removal.appmasters.helper.StringUtils;
import com.ixletra.virus.removal.appmasters.helper.WifiSafetyChecker;
import com.ixletra.virus.removal.appmasters.logging.Logger;
import com.ixletra.virus.removal.appmasters.model.pojo.TaskInfo;
import com.update.sdk.model.UpdateInfo;

import java.util.List;

public class NotificationHelper {
	/**
	 * The field is volatile so that the double-checked locking in getInstance publishes a fully
	 * built object; once set, it is never replaced.
	 */
	private static volatile NotificationHelper instance = null;
	/**
	 * Both fields are set once, when the single instance is built. Every send method reads them,
	 * and so does UpdateNoticeTask, which reaches them through package access.
	 */
	Context context = ApplicationEx.getInstance();
	NotificationManager notificationManager = (NotificationManager) ApplicationEx.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);

	/**
	 * The first null test skips the lock on every call after creation. The second test, inside the
	 * lock, stops two threads that both saw null from each building an instance.
	 */
	public static NotificationHelper getInstance() {
		if (null == instance) {
			synchronized (NotificationHelper.class) {
				if (null == instance) {
					instance= new NotificationHelper();
				}
			}
		}
		return instance;
	}

	public void sendBoostNotification() {
		// The whole build-and-post runs inside the Runnable given to TaskScheduler.run, so this
		// method returns without waiting for the notice to be posted.
		TaskScheduler.run(new Runnable() {
			@Override
			public void run() {
				Intent intent = IntentUtil.createActivityStartIntent(context, BoostResultActivity.class);
				intent.putExtra("parent_type", "加速页面-通知栏");
				intent.putExtra("back_to_main", true);
				// The request code is the clock cut to an int, so each call gets its own
				// PendingIntent rather than updating one made earlier for an equal intent.
				// FLAG_ONE_SHOT lets that intent be sent only once. Every method here builds its
				// PendingIntent the same way.
				PendingIntent pendingIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
				// This call comes before any ResourceUtils string lookup below, so the texts are
				// read after whatever locale update it makes.
				AppSettings.updateLocaleIfNeed(ApplicationEx.getInstance());
				RemoteViews contentView = new RemoteViews(ApplicationEx.getInstance().getPackageName(), R.layout.layout_notify_common_two_line);
				contentView.setImageViewResource(R.id.iv_icon, R.drawable.ico_notify_boost);
				contentView.setTextViewText(R.id.tv_title, ResourceUtils.getString(R.string.notify_boost_title));
				contentView.setTextColor(R.id.tv_title, ResourceUtils.getColor(R.color.color_E04E586A));
				int size = MemoryCleaner.getInstance().getCanCleanList(true, true).size();
				// The number shown is the count of cleanable entries, but never below 5. For
				// example, two entries show 5, eight show 8, and an empty list still shows 5.
				int boostSize = Math.max(5, size);
				// The format string goes through Html.fromHtml, so markup in the resource styles
				// the text, while the number itself is formatted for the locale by FormatUtils.
				contentView.setTextViewText(R.id.tv_content, Html.fromHtml(String.format(ResourceUtils.getString(R.string.notify_boost_content), FormatUtils.formatLocaleInteger(boostSize))));
				setViewBackground(contentView, R.id.tv_action, R.drawable.btn_red_selector_round100dp);
				contentView.setTextViewText(R.id.tv_action, ResourceUtils.getString(R.string.boost_do_boost));
				NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context).setSmallIcon(R.drawable.ico_notify_small).setAutoCancel(true).setContent(contentView).setContentIntent(pendingIntent);
				Analytics.onStartSession(ApplicationEx.getInstance());
				Analytics.logEvent("通知栏显示-加速");
				Analytics.onEndSession(ApplicationEx.getInstance());
				// Posting again under id 16 replaces a boost notice that is still showing instead
				// of adding a second one.
				notificationManager.notify(16, mBuilder.build());
			}
		});
	}

	/**
	 * Runs on the calling thread and has no rate limit. Each call posts under id 32 and replaces
	 * any earlier notice of this kind.
	 */
	public void sendOneTapSaveBattery() {
		Intent intent = IntentUtil.createActivityStartIntent(context, BatterySaveActivity.class);
		intent.putExtra("parent_type", "省电页面-通知栏-一键省电");
		intent.putExtra("back_to_main", true);
		PendingIntent pendingIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
		AppSettings.updateLocaleIfNeed(ApplicationEx.getInstance());
		RemoteViews contentView = new RemoteViews(ApplicationEx.getInstance().getPackageName(), R.layout.layout_notify_common_one_line);
		contentView.setTextViewText(R.id.tv_notification_content, ResourceUtils.getString(R.string.notify_save_battery_content));
		contentView.setTextViewText(R.id.tv_action, ResourceUtils.getString(R.string.notify_save_battery_action));
		contentView.setImageViewResource(R.id.iv_icon, R.drawable.ico_notify_battery);
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context).setSmallIcon(R.drawable.ico_notify_small).setAutoCancel(true).setContent(contentView).setContentIntent(pendingIntent);
		Analytics.onStartSession(ApplicationEx.getInstance());
		Analytics.logEvent("通知栏显示-一键省电");
		Analytics.onEndSession(ApplicationEx.getInstance());
		notificationManager.notify(32, mBuilder.build());
	}

	/**
	 * The temperature only appears in the text; the two-hour gate inside the task decides whether
	 * anything is posted at all.
	 */
	public void sendHighTemperatureNotification(final int temperature) {
		TaskScheduler.run(new Runnable() {
			@Override
			public void run() {
				// A notice is posted only when more than 7,200,000 ms (2 × 60 × 60 × 1000, two
				// hours) have passed since the stored time. When nothing is stored, the default 0
				// lets the first call through.
				long lastTime = AppPreferences.getLong("high_temperature_time", 0);
				//间隔两小时不能重复推送
				if (System.currentTimeMillis() - lastTime > 2 * 60 * 60 * 1000) {
					Intent intent = IntentUtil.createActivityStartIntent(context, CoolerActivity.class);
					intent.putExtra("parent_type", "降温頁面-通知栏");
					intent.putExtra("back_to_main", true);
					PendingIntent pendingIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
					AppSettings.updateLocaleIfNeed(ApplicationEx.getInstance());
					RemoteViews contentView = new RemoteViews(ApplicationEx.getInstance().getPackageName(), R.layout.layout_notify_common_one_line);
					contentView.setImageViewResource(R.id.iv_icon, R.drawable.ico_notify_temperature);
					contentView.setTextViewText(R.id.tv_notification_content, Html.fromHtml(String.format(ResourceUtils.getString(R.string.notify_cooler_content), FormatUtils.formatLocaleInteger(temperature))));
					contentView.setTextViewText(R.id.tv_action, ResourceUtils.getString(R.string.notify_cooler_action));
					NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context).setSmallIcon(R.drawable.ico_notify_small).setAutoCancel(true).setContent(contentView).setContentIntent(pendingIntent);
					Analytics.onStartSession(ApplicationEx.getInstance());
					Analytics.logEvent("通知栏显示-降温通知");
					Analytics.onEndSession(ApplicationEx.getInstance());
					notificationManager.notify(64, mBuilder.build());
					// The time is saved only after a notice is posted, so calls that are skipped
					// do not move the two-hour window.
					AppPreferences.setLong("high_temperature_time", System.currentTimeMillis());
				}
			}
		});
	}

	/**
	 * Allows at most three notices per calendar day, counted in AppPreferences, and does all of
	 * its work on the calling thread.
	 */
	public void sendWifiSecurityCheckNotification(String wifiName) {
		long lastTime = AppPreferences.getLong("last_notification_wifi_check_time", 0);
		// When the last notice fell on an earlier day, the counter is set back to 0 before it is
		// read, which starts a new day's allowance.
		if (!DateUtils.isToday(lastTime)) {
			AppPreferences.setInt("notification_wifi_check_count", 0);
		}
		int hasShowCount = AppPreferences.getInt("notification_wifi_check_count", 0);
		// Stored counts 0, 1 and 2 pass and become 1, 2 and 3. Once the count is 3, the test 3 > 2
		// blocks further notices until the date changes.
		if (hasShowCount > 2) {
			return;
		}
		hasShowCount++;
		// The count and time are stored before anything is built or posted.
		AppPreferences.setInt("notification_wifi_check_count", hasShowCount);
		AppPreferences.setLong("last_notification_wifi_check_time", System.currentTimeMillis());
		Logger.d("wifi", "send notify now ...");
		Intent intent = IntentUtil.createActivityStartIntent(context, SecurityScanActivity.class);
		intent.putExtra("scan_type", 1);
		intent.putExtra("parent_type", "安全扫描-WIFI接入通知点击");
		intent.putExtra("back_to_main", true);
		RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.layout_notify_common_two_line);
		contentView.setImageViewResource(R.id.iv_icon, R.drawable.ico_notify_wifi);
		// Names longer than 20 characters keep only their first 20 plus "...", so a 25-character
		// name becomes 23 characters.
		String name = WifiSafetyChecker.convertValidString(wifiName);
		if (name.length() > 20) {
			name = name.substring(0, 20) + "...";
		}
		contentView.setTextViewText(R.id.tv_title, Html.fromHtml(String.format(ResourceUtils.getString(R.string.notify_wifi_check_title), name)));
		contentView.setTextColor(R.id.tv_title, ResourceUtils.getColor(R.color.color_E04E586A));
		contentView.setTextViewText(R.id.tv_content, ResourceUtils.getString(R.string.notify_wifi_check_content));
		contentView.setTextViewText(R.id.tv_action, ResourceUtils.getString(R.string.notify_wifi_check));
		setViewBackground(contentView, R.id.tv_action, R.drawable.btn_red_selector_round100dp);
		PendingIntent pendingIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context).setSmallIcon(R.drawable.ico_notify_small).setAutoCancel(true).setContent(contentView).setContentIntent(pendingIntent);
		Analytics.onStartSession(ApplicationEx.getInstance());
		Analytics.logEvent("通知栏显示-WIFI安全扫描");
		Analytics.onEndSession(ApplicationEx.getInstance());
		notificationManager.notify(8, mBuilder.build());
	}

	/**
	 * Builds the same kind of view as sendOneTapSaveBattery but with different texts. It posts
	 * under id 128 rather than 32, so both battery notices can show at the same time.
	 */
	public void sendBatteryLowPowerNotification() {
		Intent intent = IntentUtil.createActivityStartIntent(context, BatterySaveActivity.class);
		intent.putExtra("parent_type", "省电页面-通知栏-低电量通知");
		intent.putExtra("back_to_main", true);
		PendingIntent pendingIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
		AppSettings.updateLocaleIfNeed(ApplicationEx.getInstance());
		RemoteViews contentView = new RemoteViews(ApplicationEx.getInstance().getPackageName(), R.layout.layout_notify_common_one_line);
		contentView.setTextViewText(R.id.tv_notification_content, ResourceUtils.getString(R.string.notify_low_battery_content));
		contentView.setTextViewText(R.id.tv_action, ResourceUtils.getString(R.string.notify_low_battery_action));
		contentView.setImageViewResource(R.id.iv_icon, R.drawable.ico_notify_battery);
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context).setSmallIcon(R.drawable.ico_notify_small).setAutoCancel(true).setContent(contentView).setContentIntent(pendingIntent);
		Analytics.onStartSession(ApplicationEx.getInstance());
		Analytics.logEvent("通知栏显示-低电量通知");
		Analytics.onEndSession(ApplicationEx.getInstance());
		notificationManager.notify(128, mBuilder.build());
	}

	public void sendInstalledAppSecurityCheckNotification(final String packageName) {
		TaskScheduler.run(new Runnable() {
			@Override
			public void run() {
				Intent intent = IntentUtil.createActivityStartIntent(context, SecurityScanActivity.class);
				intent.putExtra("scan_type", 16);
				intent.putExtra("package_name", packageName);
				intent.putExtra("parent_type", "安全扫描-新装APP通知点击");
				intent.putExtra("back_to_main", true);
				PendingIntent pendingIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
				// When buildAppCheckView finds no app name for the package, nothing is posted or
				// logged.
				RemoteViews contentView = buildAppCheckView(packageName);
				if (contentView != null) {
					NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context).setSmallIcon(R.drawable.ico_notify_small).setAutoCancel(true).setContent(contentView).setContentIntent(pendingIntent);
					Analytics.onStartSession(ApplicationEx.getInstance());
					Analytics.logEvent("通知栏显示-新装APP安全扫描");
					Analytics.onEndSession(ApplicationEx.getInstance());
					notificationManager.notify(2048, mBuilder.build());
				}
			}
		});
	}

	public void sendJunkCleanNotification(final long junkSize) {
		TaskScheduler.run(new Runnable() {
			@Override
			public void run() {
				Intent intent = IntentUtil.createActivityStartIntent(context, JunkCleanActivity.class);
				intent.putExtra("parent_type", "垃圾清理-预扫描通知点击");
				intent.putExtra("back_to_main", true);
				PendingIntent pendingIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
				// Sizes of zero or less make buildJunkCleanView return null, so no notice is
				// posted for them.
				RemoteViews contentView = buildJunkCleanView(junkSize);
				if (contentView != null) {
					NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context).setSmallIcon(R.drawable.ico_notify_small).setAutoCancel(true).setContent(contentView).setContentIntent(pendingIntent);
					Analytics.onStartSession(ApplicationEx.getInstance());
					Analytics.logEvent("通知栏显示-预扫描通知");
					Analytics.onEndSession(ApplicationEx.getInstance());
					notificationManager.notify(8192, mBuilder.build());
				}
			}
		});
	}

	/**
	 * Hands the update notice to UpdateNoticeTask, which posts it.
	 */
	public void sendAppUpdateNotification(UpdateInfo updateInfo) {
		// The task is given this helper so it can use the package-access context and
		// notificationManager fields.
		TaskScheduler.run(new UpdateNoticeTask(this, updateInfo));
	}

	/**
	 * Uses the same three-per-day limit as the Wi-Fi notice, kept under its own keys. The limit is
	 * checked and the count spent on the calling thread, while the view is built inside the
	 * scheduled task.
	 */
	public void sendBatteryDrainFastNotification(final String packageName) {
		long lastTime = AppPreferences.getLong("last_notification_battery_drain_time", 0);
		if (!DateUtils.isToday(lastTime)) {
			AppPreferences.setInt("notification_battery_drain_count", 0);
		}
		int oldCount = AppPreferences.getInt("notification_battery_drain_count", 0);
		if (oldCount > 2) {
			return;
		}
		oldCount++;
		AppPreferences.setInt("notification_battery_drain_count", oldCount);
		// Because the count is spent here, a call whose package later turns out to have no app
		// name still uses up one of the day's three slots.
		AppPreferences.setLong("last_notification_battery_drain_time", System.currentTimeMillis());
		TaskScheduler.run(new Runnable() {
			@Override
			public void run() {
				Intent intent = IntentUtil.createActivityStartIntent(context, BatteryInstantActivity.class);
				intent.putExtra("parent_type", "实时耗电-快速耗电通知点击");
				intent.putExtra("back_to_main", true);
				PendingIntent pendingIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
				// buildBatteryDrainView also stores the package name and the current time in
				// AppPreferences, and does so only when the app has a name.
				RemoteViews contentView = buildBatteryDrainView(packageName);
				if (contentView != null) {
					NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context).setSmallIcon(R.drawable.ico_notify_small).setAutoCancel(true).setContent(contentView).setContentIntent(pendingIntent);
					Analytics.onStartSession(ApplicationEx.getInstance());
					Analytics.logEvent("通知栏显示-快速耗电通知");
					Analytics.onEndSession(ApplicationEx.getInstance());
					notificationManager.notify(512, mBuilder.build());
				}
			}
		});
	}

	/**
	 * Uses the same three-per-day limit as the other per-app notices, under network keys, and
	 * spends the count before the task runs.
	 */
	public void sendNetWorkOccupantNotification(final String packageName) {
		long lastTime = AppPreferences.getLong("last_notification_network_high_time", 0);
		if (!DateUtils.isToday(lastTime)) {
			AppPreferences.setInt("notification_network_high_count", 0);
		}
		int oldCount = AppPreferences.getInt("notification_network_high_count", 0);
		if (oldCount > 2) {
			return;
		}
		oldCount++;
		AppPreferences.setInt("notification_network_high_count", oldCount);
		AppPreferences.setLong("last_notification_network_high_time", System.currentTimeMillis());

		TaskScheduler.run(new Runnable() {
			@Override
			public void run() {
				Intent intent = IntentUtil.createActivityStartIntent(context, NetworkStatusActivity.class);
				intent.putExtra("parent_type", "实时网速-消耗网络带宽通知点击");
				intent.putExtra("back_to_main", true);
				// These two values are stored before the name check below, so they change even
				// when no notice follows.
				AppPreferences.setString("network_high_use_package_name", packageName);
				AppPreferences.setLong("last_high_network_use_time", System.currentTimeMillis());
				PendingIntent pendingIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
				RemoteViews contentView = buildNetworkOccupantView(packageName);
				// No view (the app has no name) means nothing to show.
				if (contentView == null) {
					return;
				}
				NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context).setSmallIcon(R.drawable.ico_notify_small).setAutoCancel(true).setContent(contentView).setContentIntent(pendingIntent);
				Analytics.onStartSession(ApplicationEx.getInstance());
				Analytics.logEvent("通知栏显示-消耗网络带宽通知");
				Analytics.onEndSession(ApplicationEx.getInstance());
				notificationManager.notify(1024, mBuilder.build());
			}
		});

	}

	/**
	 * Picks the cleanable non-system app that uses the most memory and, if one is found, posts a
	 * notice naming it. It records the time and the package only after posting.
	 */
	public void responseHighCpuAlarm() {
		TaskScheduler.run(new Runnable() {
			@Override
			public void run() {
				List<TaskInfo> tasks = MemoryCleaner.getInstance().getCanCleanList(true, true);
				if (tasks.size() == 0) {
					return;
				}
				long maxMemory = 0;
				String packageName = "";
				// For example, with non-system apps reporting 0, 120 and 80, the first is passed
				// over, the second sets maxMemory to 120, and the third loses, so the second app
				// is named.
				for (TaskInfo info : tasks) {
					if (PackageUtils.isSystemApp(info.name)) {
						continue;
					}
					// The size is looked up by process id and written back into the TaskInfo held
					// in the list, replacing any value it had.
					info.memorySize = MemoryUtils.getMemorySizebyPid(ApplicationEx.getInstance(), info.pid);
					// Because maxMemory starts at 0 and the comparison is strict, apps that report 0
					// memory are never chosen. Ties keep the first app found.
					if (info.memorySize > maxMemory) {
						maxMemory = info.memorySize;
						packageName = info.name;
					}

				}
				// If every entry is a system app or reports no memory, packageName stays empty and
				// nothing is posted.
				if (StringUtils.isEmpty(packageName)) {
					return;
				}

				Intent intent = IntentUtil.createActivityStartIntent(context, CpuUsageListActivity.class);
				intent.putExtra("parent_type", "实时cpu-cpu高耗通知点击");
				intent.putExtra("back_to_main", true);
				PendingIntent pendingIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
				RemoteViews contentView = buildCpuHarmfulView(packageName);
				// No view (the app has no name) means nothing to show or record.
				if (contentView == null) {
					return;
				}
				NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context).setSmallIcon(R.drawable.ico_notify_small).setAutoCancel(true).setContent(contentView).setContentIntent(pendingIntent);
				Analytics.onStartSession(ApplicationEx.getInstance());
				Analytics.logEvent("通知栏显示-cpu高耗通知");
				Analytics.onEndSession(ApplicationEx.getInstance());
				notificationManager.notify(16384, mBuilder.build());
				// These values are written only after the notice is posted, unlike the network
				// method, which stores its package before the name check.
				AppPreferences.setLong("last_cpu_much_usage_time", System.currentTimeMillis());
				AppPreferences.setString("cpu_high_use_package_name", packageName);
			}
		});

	}

	/**
	 * Returns null when the package has no app name; otherwise it fills the two-line layout with
	 * the app name in the title.
	 */
	private RemoteViews buildAppCheckView(String packageName) {
		String appName = PackageUtils.getNameByPackage(packageName, false);
		if (StringUtils.isEmpty(appName)) {
			return null;
		}
		RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.layout_notify_common_two_line);
		contentView.setImageViewResource(R.id.iv_icon, R.drawable.ico_notify_security);
		contentView.setTextViewText(R.id.tv_title, Html.fromHtml(String.format(ResourceUtils.getString(R.string.notify_app_check_title),appName)));
		contentView.setTextViewText(R.id.tv_content, ResourceUtils.getString(R.string.notify_app_check_content));
		contentView.setTextColor(R.id.tv_content, ResourceUtils.getColor(R.color.color_8F4E586A));
		contentView.setTextViewText(R.id.tv_action, ResourceUtils.getString(R.string.notify_security_check));
		// This bitmap replaces the drawable set on iv_icon above, because RemoteViews applies its
		// actions in order and the later one wins.
		contentView.setImageViewBitmap(R.id.iv_icon, PackageUtils.getPackageBitmapIcon(packageName));
		return contentView;
	}

	/**
	 * Returns null for zero or negative sizes, which the caller treats as nothing to post.
	 */
	private RemoteViews buildJunkCleanView(long junkSize) {
		if (junkSize <= 0) {
			return null;
		}
		AppSettings.updateLocaleIfNeed(ApplicationEx.getInstance());
		RemoteViews contentView = new RemoteViews(ApplicationEx.getInstance().getPackageName(), R.layout.layout_notify_common_two_line);
		contentView.setTextColor(R.id.tv_title, ResourceUtils.getColor(R.color.color_E04E586A));
		contentView.setImageViewResource(R.id.iv_icon, R.drawable.ico_notify_cleaner);
		contentView.setTextViewText(R.id.tv_action, ResourceUtils.getString(R.string.clean));
		setViewBackground(contentView, R.id.tv_action, R.drawable.btn_green_selector_round100dp);
		contentView.setTextViewText(R.id.tv_title, Html.fromHtml(String.format(ResourceUtils.getString(R.string.notify_junk_pre_scan), FormatUtils.formatFileSize(context, junkSize, true))));
		contentView.setTextColor(R.id.tv_content, ResourceUtils.getColor(R.color.color_8F4E586A));
		contentView.setTextViewText(R.id.tv_content, ResourceUtils.getString(R.string.notify_junk_pre_scan_content));
		return contentView;
	}

	/**
	 * Besides building the view, this method stores the package name and the current time in
	 * AppPreferences, but only after the name check passes.
	 */
	private RemoteViews buildBatteryDrainView(String packageName) {
		AppSettings.updateLocaleIfNeed(ApplicationEx.getInstance());
		String appName = PackageUtils.getNameByPackage(packageName, false);
		if (StringUtils.isEmpty(appName)) {
			return null;
		}
		AppPreferences.setString("draining_fast_package_name", packageName);
		AppPreferences.setLong("last_drain_fast_time", System.currentTimeMillis());
		RemoteViews contentView = new RemoteViews(ApplicationEx.getInstance().getPackageName(), R.layout.layout_notify_common_two_line);
		contentView.setTextViewText(R.id.tv_title, ResourceUtils.getString(R.string.notify_battery_harmful_title));
		contentView.setTextColor(R.id.tv_title, ResourceUtils.getColor(R.color.color_E04E586A));
		contentView.setTextViewText(R.id.tv_content, Html.fromHtml(String.format(ResourceUtils.getString(R.string.notification_battery_harmful_app_tips), appName)));
		contentView.setTextColor(R.id.tv_content, ResourceUtils.getColor(R.color.color_8F4E586A));
		contentView.setImageViewBitmap(R.id.iv_icon, PackageUtils.getPackageBitmapIcon(packageName));
		contentView.setTextViewText(R.id.tv_action, ResourceUtils.getString(R.string.stop));
		setViewBackground(contentView, R.id.tv_action, R.drawable.btn_red_selector_round100dp);
		return contentView;
	}

	/**
	 * Built the same way as the battery-drain view but with no preference writes. The button
	 * background is set through setInt directly, which is the same call setViewBackground makes.
	 */
	private RemoteViews buildNetworkOccupantView(String packageName) {
		AppSettings.updateLocaleIfNeed(ApplicationEx.getInstance());
		String appName = PackageUtils.getNameByPackage(packageName, false);
		if (StringUtils.isEmpty(appName)) {
			return null;
		}
		RemoteViews contentView = new RemoteViews(ApplicationEx.getInstance().getPackageName(), R.layout.layout_notify_common_two_line);
		contentView.setTextViewText(R.id.tv_title, ResourceUtils.getString(R.string.notify_network_harmful_title));
		contentView.setTextColor(R.id.tv_title, ResourceUtils.getColor(R.color.color_E04E586A));
		contentView.setTextViewText(R.id.tv_content, Html.fromHtml(String.format(ResourceUtils.getString(R.string.notify_network_harmful_app_tips), appName)));
		contentView.setTextColor(R.id.tv_content, ResourceUtils.getColor(R.color.color_8F4E586A));
		contentView.setImageViewBitmap(R.id.iv_icon, PackageUtils.getPackageBitmapIcon(packageName));
		contentView.setTextViewText(R.id.tv_action, ResourceUtils.getString(R.string.stop));
		contentView.setInt(R.id.tv_action, "setBackgroundResource", R.drawable.btn_red_selector_round100dp);
		return contentView;
	}

	/**
	 * Unlike the other per-app views, the icon is a fixed CPU drawable rather than the app's own
	 * bitmap.
	 */
	private RemoteViews buildCpuHarmfulView(String packageName) {
		AppSettings.updateLocaleIfNeed(ApplicationEx.getInstance());
		String appName = PackageUtils.getNameByPackage(packageName, false);
		if (StringUtils.isEmpty(appName)) {
			return null;
		}
		RemoteViews contentView = new RemoteViews(ApplicationEx.getInstance().getPackageName(), R.layout.layout_notify_common_two_line);
		contentView.setTextViewText(R.id.tv_title, ResourceUtils.getString(R.string.notify_cpu_harmful_title));
		contentView.setTextColor(R.id.tv_title, ResourceUtils.getColor(R.color.color_E04E586A));
		contentView.setTextViewText(R.id.tv_content, Html.fromHtml(String.format(ResourceUtils.getString(R.string.notify_cpu_harmful_app_tips), appName)));
		contentView.setTextColor(R.id.tv_content, ResourceUtils.getColor(R.color.color_8F4E586A));
		contentView.setImageViewResource(R.id.iv_icon, R.drawable.ico_notify_cpu);
		contentView.setTextViewText(R.id.tv_action, ResourceUtils.getString(R.string.stop));
		contentView.setInt(R.id.tv_action, "setBackgroundResource", R.drawable.btn_red_selector_round100dp);
		return contentView;
	}

	/**
	 * RemoteViews calls the named method on the target view when the layout is applied.
	 * setBackgroundResource is a method RemoteViews allows to be called this way.
	 */
	private void setViewBackground(RemoteViews remoteViews, int viewId, int resId) {
		remoteViews.setInt(viewId, "setBackgroundResource", resId);
	}

}
