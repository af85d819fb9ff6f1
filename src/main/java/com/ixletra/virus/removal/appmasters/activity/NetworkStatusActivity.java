/*
 * Shows live per-app network speeds, their up and down totals and the name of the current network,
 * with banner ads. onCreate sets the layout, loads the banner and runs init, which wires the
 * views, starts the AdManager and calls loadNetworkSpeed to fetch the app list off the UI thread.
 * After that, EventBus events drive updates: an AppFileList replaces the list and totals, and a
 * NetworkItem changes the network label. The activity registers with EventBus in onCreate and
 * unregisters in onDestroy.
 */
package com.ixletra.virus.removal.appmasters.activity;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.ixletra.virus.removal.appmasters.R;
import com.ixletra.virus.removal.appmasters.ads.AdManager;
import com.ixletra.virus.removal.appmasters.ads.DefaultAdConfig;
import com.ixletra.virus.removal.appmasters.executor.TaskScheduler;
import com.ixletra.virus.removal.appmasters.helper.Analytics;
import com.ixletra.virus.removal.appmasters.helper.FormatUtils;
import com.ixletra.virus.removal.appmasters.helper.IntentUtil;
import com.ixletra.virus.removal.appmasters.helper.NetworkTypeNames;
import com.ixletra.virus.removal.appmasters.helper.NetworkUtil;
import com.ixletra.virus.removal.appmasters.helper.PackageUtils;
import com.ixletra.virus.removal.appmasters.helper.ResourceUtils;
import com.ixletra.virus.removal.appmasters.helper.ScreenUtils;
import com.ixletra.virus.removal.appmasters.helper.SpeedFormatter;
import com.ixletra.virus.removal.appmasters.logging.Logger;
import com.ixletra.virus.removal.appmasters.manager.AppPreferences;
import com.ixletra.virus.removal.appmasters.manager.HotDotHelper;
import com.ixletra.virus.removal.appmasters.manager.NetSpeedManager;
import com.ixletra.virus.removal.appmasters.model.event.AppFileList;
import com.ixletra.virus.removal.appmasters.model.event.NetworkItem;
import com.ixletra.virus.removal.appmasters.model.pojo.AppEntry;
import com.ixletra.virus.removal.appmasters.view.ViewFinder;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NetworkStatusActivity extends BaseActivity{	
	/**
	 * Renders one row per AppEntry, with its icon, app label, down and up speed, and an action
	 * button. Both the row and the button open the app detail page.
	 */
	public class SpeedAdapter extends BaseAdapter {

		private ArrayList<AppEntry> items;

		public SpeedAdapter(Context c, ArrayList<AppEntry> items) {
			// Keeps the list it is given, so the activity builds a new adapter whenever it swaps
			// in a new list.
			this.items = items;
		}

		@Override
		public int getCount() {
			// A null list shows as zero rows instead of throwing.
			return this.items != null ? items.size() : 0;
		}

		@Override
		public Object getItem(int i) {
			return items.get(i);
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {	
			// Click listeners are set only when a row is first inflated. Rows get recycled, so the
			// listeners read the position from the view's tag, which is set on every bind, and
			// never capture pos.
			if (convertView == null) {
				convertView = LayoutInflater.from(NetworkStatusActivity.this).inflate(
						R.layout.layout_network_speed_item, null);	
				
				LinearLayout itemLayout = (LinearLayout)ViewFinder.get(convertView, R.id.id_netspeed_item);
				itemLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The tag is the position stored at the end of getView for the row now
						// shown in this view.
						int position = (Integer) v.getTag();
						AppEntry entry = (AppEntry) getItem(position);
						Logger.d("speed", "item: " + entry.name);
						IntentUtil.showAppDetailPage(NetworkStatusActivity.this, 2, entry.name, false, "App\u8be6\u60c5\u9875-\u4ece\u5b9e\u65f6\u7f51\u7edc\u8fdb\u5165");
					}
				});
				
				TextView actionTv = (TextView) ViewFinder.get(convertView, R.id.tv_action);
				actionTv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						int position = (Integer) v.getTag();
						AppEntry entry = (AppEntry) getItem(position);
						IntentUtil.showAppDetailPage(NetworkStatusActivity.this, 2, entry.name, false, "App\u8be6\u60c5\u9875-\u4ece\u5b9e\u65f6\u7f51\u7edc\u8fdb\u5165");
					}
				});
			}
			
			// The entry's name is used as a package name for the icon and label lookups.
			AppEntry item = (AppEntry) getItem(pos);
			ImageView icon = (ImageView) ViewFinder.get(convertView, R.id.id_netspeed_icon);
			icon.setImageDrawable(PackageUtils.getPackageIcon(item.name));
			
			TextView title = (TextView) ViewFinder.get(convertView, R.id.id_netspeed_title);
			title.setText(PackageUtils.getNameByPackage(item.name));
			
			TextView downSpeed = (TextView) ViewFinder.get(convertView, R.id.id_netspeed_down_speed);
			downSpeed.setText(SpeedFormatter.speedToString(item.downSpeed));
			
			TextView upSpeed = (TextView) ViewFinder.get(convertView, R.id.id_netspeed_up_speed);
			upSpeed.setText(SpeedFormatter.speedToString(item.upSpeed));
				
			TextView action = (TextView) ViewFinder.get(convertView, R.id.tv_action);
			// The row whose package matches the stored high-use package gets a red button, and all
			// others get green. init clears that stored name once it is 30 minutes old.
			if (item.name.equals(AppPreferences.getString("network_high_use_package_name", ""))) {
				action.setBackgroundResource(R.drawable.btn_red_selector_round4dp);
			} else {
				action.setBackgroundResource(R.drawable.btn_green_ff00c858_selector_round4dp);
			}
			
			LinearLayout itemLayout = (LinearLayout)ViewFinder.get(convertView, R.id.id_netspeed_item);
			// The tags must be rewritten on every bind, because a recycled view may still hold the
			// position of an earlier row.
			itemLayout.setTag(pos);
			action.setTag(pos);			

			return convertView;
		}
	}
	
	/**
	 * Ad placement settings for this page: 16dp padding on each side, with the AdMob width cut by
	 * 16dp to match.
	 */
	private class AdBanner extends DefaultAdConfig
	{
		public AdBanner(View containerView, String fbKey, String admobKey,
						int admobType, String placement, boolean isBanner) {
			super(containerView, fbKey, admobKey, admobType, placement, isBanner);
		}

		@Override
		public void onRefreshClicked() {
			// adManager is assigned in init right after this object is built, so the callbacks can
			// only reach it after that.
			adManager.forceRefreshAD(true);
		}

		@Override
		public void onAdClicked(boolean isFacebookAd) {
		}

		@Override
		public int getAdViewPaddingLeft() {
			return ScreenUtils.dp2Px(16);
		}

		@Override
		public int getAdViewPaddingRight() {
			return ScreenUtils.dp2Px(16);
		}

		@Override
		public int getAdmobWidth() {
			// For example, with a base width of 1080px and a density of 3, dp2Px(16) is 48, so the
			// width becomes 1032px.
			return super.getAdmobWidth() - ScreenUtils.dp2Px(16);
		}

		@Override
		public void onAdShow() {
			super.onAdShow();

			// The divider under the ad is shown only once an ad is actually displayed.
			View divideLine = NetworkStatusActivity.this.findViewById(R.id.ad_separator_bottom);
			divideLine.setVisibility(View.VISIBLE);
		}
	}

	private AdManager adManager;

	/*网络信息*/
	public TextView networkNameView;
	
	// 当前显示列表
	public  ArrayList<AppEntry> showList = new ArrayList<AppEntry>();
	
	// Adapter
	public SpeedAdapter adapter;
	
	public TextView downSpeedView;
	
	public TextView upSpeedView;

	private TextView downUnitView;

	private TextView upUnitView;

	/**
	 * The sums of the per-app down and up speeds, shown with a "/s" unit suffix.
	 */
	private long totalDownBytes;
	
	private long totalUpBytes;
	
	/**
	 * 新建或者窗口变化时回调
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// setContentView must come first, because both iniAdsBanner and init look up views from
		// this layout.
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_network_status);
        iniAdsBanner();
        init();
        // The check avoids a second registration. onDestroy unregisters.
        if(!EventBus.getDefault().isRegistered(this)) {
        	EventBus.getDefault().register(this);
        }
	}

	/**
	 * Loads the AdView from the layout with a default request. This runs separately from the
	 * AdManager set up in init.
	 */
	public void iniAdsBanner() {
        AdView mAdView = (AdView) findViewById(R.id.bannerAdView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		if (EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().unregister(this);
		}
	}
	
    @Override
    public void onBackPressed() {
		exitPage();
    }
    private void exitPage() {
		// When MainActivity is not active and shouldBackToMain holds, the activity starts the
		// back-destination intent before it finishes.
		if(!MainActivity.isActive) {
			if (shouldBackToMain()) {
				startActivity(HotDotHelper.getBackDestIntent(this));
			}
		}
		finish();
		Analytics.endTimedEvent("\u7ed3\u679c\u9875\u505c\u7559\u65f6\u95f4");
    }
	public void init() {
		// A 0 default means a name that was never saved always counts as stale. For example, a
		// time saved 10 minutes ago (600000 ms) is kept, while one from 31 minutes ago is cleared.
		long lastTime = AppPreferences.getLong("last_high_network_use_time", 0L);
		long nowTime = System.currentTimeMillis();
	    
		if(nowTime - lastTime >= 1800000L){   //30MIN
			AppPreferences.setString("network_high_use_package_name", "");
			AppPreferences.setLong("last_high_network_use_time", 0L);
		}
		
		setPageTitle(R.string.page_network);
		networkNameView = (TextView) findViewById(R.id.tv_network_name);

		// Starts over the empty showList. Real data arrives later from loadNetworkSpeed or an
		// AppFileList event.
		adapter = new SpeedAdapter(this, showList);

		downSpeedView = (TextView) findViewById(R.id.tv_network_down);
		upSpeedView = (TextView) findViewById(R.id.tv_network_up);
		downUnitView = (TextView) findViewById(R.id.tv_network_down_unit);
		upUnitView = (TextView) findViewById(R.id.tv_network_up_unit);
		networkList = (ListView) findViewById(R.id.block_list);
		networkList.setAdapter(adapter);

		// The decor view serves as the ad container, so the ad views are looked up anywhere in the
		// window.
		adManager = new AdManager(new AdBanner(getWindow().getDecorView(), "", "ca-app-pub-banner",
										  0,
										  "", true));
		adManager.setRefreshInterval(300000L); // 5分钟刷新一次广告
		adManager.setRefreshWhenClicked(false);
		adManager.refreshAD();

		// This must run last, because it uses networkList, adapter and networkNameView, which are
		// assigned above.
		loadNetworkSpeed();
	}
	
	public 	ListView			networkList;

    /**
     * Reads the show list from NetSpeedManager on a worker thread, then posts back to the UI
     * thread to store it, total it and refresh the views. The network label is set right away from
     * the intent extra, apart from the background task.
     */
    private void loadNetworkSpeed(){	
    	TaskScheduler.run(new Runnable() {
		 		@Override
		 		public void run() {
				final ArrayList<AppEntry> showList = NetSpeedManager.instance().getShowList();
				TaskScheduler.runOnUiThread(new Runnable() {
				 		@Override
				 		public void run() {
					 		try {
					 			NetworkStatusActivity.this.showList = showList;
	
					 			// The totals are reset before summing so repeated loads don't add
					 			// up. For example, entries with down speeds of 100 and 300 give
					 			// totalDownBytes = 400.
					 			totalDownBytes = totalUpBytes = 0;
	
								// A null list throws inside the try. The catch then leaves the
								// totals at zero and skips the view refresh.
								for(AppEntry item : NetworkStatusActivity.this.showList) {
									totalDownBytes += item.downSpeed;
									totalUpBytes += item.upSpeed;
								}
								
								refreshSpeedTexts();
								onListDataChanged();
						    } catch (Exception e) {
							    if (showList != null && NetworkStatusActivity.this.showList != null) {
								    
							    }
						    }
					 	}
				 	});
		 		}
		 	});
	    	String state = getIntent().getStringExtra("network_currnet_status");
    	networkNameView.setText(state);
      }

    /**
     * Builds a fresh adapter over the current showList. It is attached only when the list is
     * non-null, so otherwise the ListView keeps its previous adapter.
     */
    public void onListDataChanged(){
   		adapter = new SpeedAdapter(this, showList);
    	if(showList != null) {
  			networkList.setAdapter(adapter);
  		}
    }

	/**
	 * formatSizeByteToArray returns the number at index 0 and the unit at index 1, and "/s" is
	 * appended to the unit.
	 */
	private void refreshSpeedTexts() {
		String[] formatedDown = FormatUtils.formatSizeByteToArray(this, totalDownBytes, true);
		String[] formatedUp = FormatUtils.formatSizeByteToArray(this, totalUpBytes, true);

		downSpeedView.setText(formatedDown[0]);
		downUnitView.setText(formatedDown[1] + "/s");

		upSpeedView.setText(formatedUp[0]);
		upUnitView.setText(formatedUp[1] + "/s");
	}

	/**
	 * EventBus calls this on the main thread. Unlike loadNetworkSpeed, it takes the totals
	 * straight from the event and does not sum the items.
	 */
	public void onEventMainThread(AppFileList event) {
		Logger.d("Speedxx", "OnNetworkSpeedDataUpdated: "+ event.totalUpSpeed + " " + event.totalDownSpeed);

		// The list is cloned so that later changes by the sender to items don't change the
		// shown list. The clone is shallow, so the AppEntry objects are still shared.
		showList = (ArrayList<AppEntry>) event.items.clone();
		totalDownBytes = event.totalDownSpeed;
		totalUpBytes = event.totalUpSpeed;
		refreshSpeedTexts();
		onListDataChanged();
	}

	/**
	 * Sets the network label from the event's connect type. Types not listed here leave the label
	 * unchanged.
	 */
	public void onEventMainThread(NetworkItem event) {
		switch (event.getNetworkConnectType()) {
			case "default" : {
				// A network type that is missing from the name map is shown as disconnected.
				if(NetworkTypeNames.typeNames.containsKey(event.getNetworkType())) {
		            networkNameView.setText(NetworkTypeNames.typeNames.get(event.getNetworkType()));
				}
				else {
					networkNameView.setText(R.string.network_disconnect);
				}
				break;
			}
			case "connected": {
				if (!event.getInfo().isConnected()) {
					networkNameView.setText(ResourceUtils.getString(R.string.connect_fail_network));
				} else {
					// Wi-Fi shows the event's title, and other types show the name from
					// NetworkUtil.
					if (event.getNetworkType() == ConnectivityManager.TYPE_WIFI) {
						networkNameView.setText(event.getTitle());
					} else {
						networkNameView.setText(NetworkUtil.getNetWorkTypeName(this, event.getNetworkType()));
					}
				}
				break;
			}
			case "connecting": {
				networkNameView.setText(ResourceUtils.getString(R.string.connect_network));
				break;
			}
			case "scaning": {
				networkNameView.setText(ResourceUtils.getString(R.string.scanning));
				break;
			}
		}
	}

    /**
     * Returns the text between the first and the last double quote, because .* is greedy. For
     * example, "\"Home\"" gives Home, and "\"a\" \"b\"" gives a" "b. With no quotes, find fails
     * and group throws IllegalStateException, so the raw input comes back. A null input fails in
     * matcher and returns null through the Throwable catch.
     */
    public static String extractSSIDString(String rawSSID) {
		try {
			Pattern pattern = Pattern.compile("\"(.*)\"");
			Matcher matcher = pattern.matcher(rawSSID);
			matcher.find();

			return matcher.group(1);
		} catch (IllegalStateException ise) {
			return rawSSID;
		} catch (Throwable e) {
			return rawSSID;
		}
    }
}
