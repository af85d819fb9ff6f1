/*
 * Shows a full-screen charging page, a ChargingPageView inside a scroll view, that the user
 * dismisses by swiping up. When a drag ends past 100dp after the scroll has settled, the page
 * slides off and the activity finishes. A shorter drag snaps the page back. The activity also
 * finishes on an "action_finish_quick_charging" broadcast or on a LongPressFlag event that is not
 * pressed. The receiver and the EventBus registration are made in onCreate and undone in
 * onDestroy.
 */
package com.ixletra.virus.removal.appmasters.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;

import com.ixletra.virus.removal.appmasters.R;
import com.ixletra.virus.removal.appmasters.executor.TaskScheduler;
import com.ixletra.virus.removal.appmasters.helper.AppSettings;
import com.ixletra.virus.removal.appmasters.helper.ScreenUtils;
import com.ixletra.virus.removal.appmasters.logging.CallerInfo;
import com.ixletra.virus.removal.appmasters.logging.Logger;
import com.ixletra.virus.removal.appmasters.model.event.LongPressFlag;
import com.ixletra.virus.removal.appmasters.model.event.ScreenOnEvent;
import com.ixletra.virus.removal.appmasters.ui.charging.ChargingPageView;
import com.ixletra.virus.removal.appmasters.view.ObservableScrollView;

import de.greenrobot.event.EventBus;

public class QuickChargingActivity extends BaseActivity {

	/**
	 * Registered in onCreate and unregistered in onDestroy. The two calls must stay paired,
	 * because unregistering a receiver that was never registered throws IllegalArgumentException.
	 */
	private FinishReceiver finishReceiver = new FinishReceiver();
	private ChargingPageView chargingView;
	private LinearLayout rootLayout;
	private ObservableScrollView scrollView;
	/**
	 * True while a touch that began in the bottom 72dp of the screen is in progress. It is cleared
	 * on ACTION_UP.
	 */
	private boolean unlocking;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_quickcharge_screensaver);
		initViews();
		IntentFilter filter = new IntentFilter();
		filter.addAction("action_finish_quick_charging");
		registerReceiver(finishReceiver, filter);
		EventBus.getDefault().register(QuickChargingActivity.this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Logger.d("memory_detect", this.getClass().getName() + "-" + CallerInfo._FUNC_());
	}

	@Override
	protected void onResume() {
		super.onResume();

		try {
			 // Immersive mode is reapplied on each resume. Any failure is ignored so the page
			 // still resumes.
			 hideSystemUiBarFromView(getWindow().getDecorView());

		} catch (Exception e) {

		}

		chargingView.pageOnResume();

	}

	private void initViews() {

		// Turkish uses its own page layout, and every other language uses the default.
		int layoutRes = AppSettings.get().getLanguage().equals("tr") ? R.layout.layout_quick_charging_page_tr : R.layout.layout_quick_charging_page;
		chargingView = new ChargingPageView(this, layoutRes, false);

		rootLayout = findViewById(LinearLayout.class, R.id.layout_root);
		rootLayout.addView(chargingView.getView(), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		scrollView = findViewById(ObservableScrollView.class, R.id.layout_scroll);
		scrollView.setSmoothScrollingEnabled(true);
		scrollView.setScrollViewListener(new ObservableScrollView.ScrollListener() {
			@Override
			public void onScrollChanged(ObservableScrollView scrollView, int l, int t, int oldl, int oldt, MotionEvent ev, int state) {
				// Scroll changes that come without a touch event, such as the programmatic snap
				// back, are ignored.
				if (ev == null) {
					return;
				}
				switch (ev.getAction()) {
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL: {
						// state 4: the scroll has finished
						if (t >= ScreenUtils.dp2Px(100) && 4 == state) {
							Animation animation = new TranslateAnimation(0, 0, 0, -(QuickChargingActivity.this.scrollView.getHeight() - t));
							animation.setDuration(300);
							animation.setFillAfter(true);
							animation.setAnimationListener(new Animation.AnimationListener() {
								@Override
								public void onAnimationStart(Animation animation) {

								}

								@Override
								public void onAnimationEnd(Animation animation) {
									QuickChargingActivity.this.finish();
								}

								@Override
								public void onAnimationRepeat(Animation animation) {

								}
							});
							QuickChargingActivity.this.scrollView.clearAnimation();
							QuickChargingActivity.this.scrollView.startAnimation(animation);
							chargingView.enableWaveView(false);
						} else {
							TaskScheduler.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									QuickChargingActivity.this.scrollView.smoothScrollTo(0, 0);
									chargingView.doUnlockAnimation(0);
								}
							});
						}
						break;
					}
					case MotionEvent.ACTION_MOVE: {
						// While dragging, the unlock animation follows the current scroll offset
						// t.
						chargingView.doUnlockAnimation(t);
						break;
					}
				}
			}
		});
		// Hides the menu on any touch. Returning true consumes the event, so the scroll view
		// scrolls only for gestures that start near the bottom. At a density of 3 on a 1920px
		// screen, only a DOWN with y at or above 1704 (1920 - 216) sets unlocking and returns
		// false. A DOWN anywhere else falls through to default and is consumed. An unlocking UP
		// returns false so the scroll view can finish the gesture.
		scrollView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (chargingView.isMenuShowed()) {
					chargingView.hideMenu();
				}
				boolean returnFlag = false;
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						if (!unlocking) {
							if (event.getY() >= ScreenUtils.getScreenHeight() - ScreenUtils.dp2Px(72)) {
								unlocking = true;
								break;
							}
						}
					default:
						break;
					case MotionEvent.ACTION_UP:
						returnFlag = unlocking;
						unlocking = false;
						break;
				}
				if (MotionEvent.ACTION_UP == event.getAction()) {
					return !returnFlag;
				} else {
					return !unlocking;
				}
			}
		});
	}

	/**
	 * Works only when IMMERSIVE_STICKY is not yet set, which is what (flag | current) != current
	 * tests. It adds low-profile, stable, hide-navigation and fullscreen layout flags and
	 * immersive mode, then hides navigation from API 14, sets fullscreen from API 16 and adds
	 * sticky from API 18.
	 */
	public void hideSystemUiBarFromView(View view) {
		try {
			int currVisibl = view.getSystemUiVisibility();
			if ((View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | currVisibl) != currVisibl) {
				currVisibl = currVisibl | View.SYSTEM_UI_FLAG_LOW_PROFILE |
						View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
						View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
						View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
						View.SYSTEM_UI_FLAG_IMMERSIVE;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					currVisibl = currVisibl | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
				}
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					currVisibl = currVisibl | View.SYSTEM_UI_FLAG_FULLSCREEN;
				}
				view.setSystemUiVisibility(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2
						? currVisibl | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY : currVisibl);
			}
		} catch (Exception ignore) {
		}

	}

	/**
	 * Finishes the activity on any broadcast it receives. The filter in onCreate limits that to
	 * "action_finish_quick_charging".
	 */
	class FinishReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			QuickChargingActivity.this.finish();
		}
	}

	public void onEventMainThread(ScreenOnEvent event) {

	}

	/**
	 * Ends the page once the long-press flag reports that it is no longer pressed.
	 */
	public void onEventMainThread(LongPressFlag event) {
		if (!event.longPressed) {
			QuickChargingActivity.this.finish();
		}
	}

	@Override
	protected void onDestroy() {
		// Both unregistrations run before super.onDestroy, matching the registrations made in
		// onCreate.
		unregisterReceiver(finishReceiver);
		EventBus.getDefault().unregister(QuickChargingActivity.this);
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onBackPressed() {

		// Back is passed to the charging view, and the activity itself is not finished here.
		if (this.chargingView != null) {
			this.chargingView.onBackPressed();
		}
	}
}
