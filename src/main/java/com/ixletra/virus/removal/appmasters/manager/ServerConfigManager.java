/*
 * Holds server-driven feature switches (rating prompt, ads, charging page refresh) and the refresh
 * interval. Construction loads them from the cached configuration in ServerConfigDao, or requests
 * fresh data when no cache exists and the last update is stale. A successful fetch parses the
 * JSON, stamps the update time and replaces the cache. Each parse that completes posts
 * ServerConfigUpdatedEvent; readers get flags from AtomicBooleans and a copied language list, so
 * they never hold the fetch thread's data directly.
 */
package com.ixletra.virus.removal.appmasters.manager;

import com.ixletra.virus.removal.appmasters.executor.TaskScheduler;
import com.ixletra.virus.removal.appmasters.helper.JsonUtils;
import com.ixletra.virus.removal.appmasters.helper.ServerConfigRequester;
import com.ixletra.virus.removal.appmasters.logging.Logger;
import com.ixletra.virus.removal.appmasters.model.dao.ServerConfigDao;
import com.ixletra.virus.removal.appmasters.model.event.ServerConfigUpdatedEvent;
import com.ixletra.virus.removal.appmasters.model.pojo.ServerConfigInfo;
import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// configurations manager of server
public class ServerConfigManager {

    private static ServerConfigManager instance = null;

    /**
     * Defaults to 2 hours (7,200,000 ms) until a parsed "update_interval" replaces it.
     */
    private long updateIntervalMs = 7200000;

    /**
     * These defaults apply until a configuration is parsed; all switches start enabled except the
     * charging page refresh.
     */
    private AtomicBoolean googleRateEnable = new AtomicBoolean(true);
    private AtomicBoolean chargingPageRefreshEnable = new AtomicBoolean(false);
    private AtomicBoolean splashAdEnable = new AtomicBoolean(true);
    private AtomicBoolean featureCardAdEnable = new AtomicBoolean(true);
    private AtomicBoolean mainCleanAdEnable = new AtomicBoolean(true);
    private AtomicBoolean mainBoostAdEnable = new AtomicBoolean(true);
    private AtomicBoolean mainSecurityAdEnable = new AtomicBoolean(true);

    private ArrayList<String> googleRateLanguages = new ArrayList<>();

    private ServerConfigManager() {
        loadConfiguration();
    }

    public static ServerConfigManager getInstance() {
        if (instance == null) {
            synchronized (ServerConfigManager.class) {
                if (instance == null) {
                    instance = new ServerConfigManager();
                }
            }
        }
        return instance;
    }

    /**
     * Returns a shallow copy taken under the same lock parseConfig fills it under, so callers can
     * iterate without racing an update.
     */
    public List<String> getGoogleRateLanguageList() {
        synchronized (googleRateLanguages) {
            return (List<String>) googleRateLanguages.clone();
        }
    }

    public boolean isGoogleRateEnable() {
        return googleRateEnable.get();
    }

    public boolean isFeatureCardAdEnable() {
        return featureCardAdEnable.get();
    }

    public boolean isSplashAdEnable() {
        return splashAdEnable.get();
    }

    public boolean isMainCleanAdEnable() {
        return mainCleanAdEnable.get();
    }

    public boolean isMainBoostAdEnable() {
        return mainBoostAdEnable.get();
    }

    public boolean isMainSecurityAdEnable() {
        return mainSecurityAdEnable.get();
    }

    public void tryRefreshServerConfig() {
        requestConfigIfStale();
    }

    /**
     * When a cached configuration exists it is parsed and no request is made here; only an empty
     * or absent cache leads to a staleness check.
     */
    private void loadConfiguration() {
        List<ServerConfigInfo> infoList = ServerConfigDao.getConfiguration();
        if (infoList == null || infoList.size() == 0) {
            requestConfigIfStale();
        } else {
            // only use the first config info item
            ServerConfigInfo info = infoList.get(0);
            parseConfig(info.dataJson);
        }
    }

    /**
     * Example: with the default interval, a last update at T allows a new request only from T +
     * 7,200,000 ms. A missing timestamp of 0 always counts as stale.
     */
    private void requestConfigIfStale() {
        long nowTime = System.currentTimeMillis();
        long lastTime = AppPreferences.getLong("config_update_last_time", 0);
        if (nowTime - lastTime >= updateIntervalMs) {
            // The request runs off the caller's thread; parsing and saving then happen wherever
            // the callback is invoked.
            TaskScheduler.run(new Runnable() {
                @Override
                public void run() {
                    ServerConfigRequester.sendUpdateRequestPost(new ServerConfigRequester.ServerConfigCallback() {
                        @Override
                        public void onDataUpdated(boolean failed, String dataString) {

                            // On failure the timestamp is not updated, so the next call retries at
                            // once.
                            if (failed) {
                                Logger.d("ServerConfigManager", "getConfigFromServer fail");
                            } else {
                                Logger.d("ServerConfigManager", "getConfigFromServer Suc");
                                // Parses before saving, so the cache and timestamp are replaced
                                // even if parsing hit a JSON error partway through.
                                parseConfig(dataString);
                                AppPreferences.setLong("config_update_last_time", System.currentTimeMillis());
                                ServerConfigDao.removeConfigurationInfo();
                                ServerConfigDao.saveConfiguration(dataString);
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Any JSON error, including a missing "data" object, leaves fields set before it as they are
     * and skips the ServerConfigUpdatedEvent post.
     */
    private void parseConfig(String dataString) {
        try {
            JSONObject jsonObj = new JSONObject(dataString);

            // getJSONObject throws when "data" is absent, which goes straight to the catch block.
            JSONObject dataJsonObj = jsonObj.getJSONObject("data");

            JSONObject rateObj = JsonUtils.getJSONObject(dataJsonObj, "google_play_rate", null);
            if (rateObj != null) {
                // No "lang" array leaves the language list empty.
                JSONArray langArr = JsonUtils.getJSONArray(rateObj, "lang", new JSONArray());
                // Filled on the fetch's thread while others may copy it.
                synchronized (googleRateLanguages) {
                    this.googleRateLanguages.clear();
                    for (int i = 0; i < langArr.length(); ++i) {
                        googleRateLanguages.add(langArr.getString(i));
                    }
                }
                // The rating prompt is on only for an "enable" of exactly 1; a missing key
                // defaults to 1.
                int enabled = JsonUtils.getInt(rateObj, "enable", 1);
                this.googleRateEnable.set(enabled == 1);
            }

            // Hours are converted to milliseconds, e.g. 6 gives 21,600,000. A value of 0 or less
            // keeps the previous interval.
            int updateHours = JsonUtils.getInt(dataJsonObj, "update_interval", 2);
            if (updateHours > 0) {
                updateIntervalMs = updateHours * 3600000L;
            }

            // Each switch is true only when its integer is exactly 1, so 2 or -1 turns it off; the
            // defaults keep the same enabled/disabled split as the field initializers.
            chargingPageRefreshEnable.set(JsonUtils.getInt(dataJsonObj, "charging_page_screen_on_refresh", 0) == 1);
            splashAdEnable.set(JsonUtils.getInt(dataJsonObj, "splash_page_advertisement", 1) == 1);
            featureCardAdEnable.set(JsonUtils.getInt(dataJsonObj, "feature_card_ad", 1) == 1);
            mainCleanAdEnable.set(JsonUtils.getInt(dataJsonObj, "main_clean_ad", 1) == 1);
            mainBoostAdEnable.set(JsonUtils.getInt(dataJsonObj, "main_boost_ad", 1) == 1);
            mainSecurityAdEnable.set(JsonUtils.getInt(dataJsonObj, "main_security_ad", 1) == 1);

            EventBus.getDefault().post(new ServerConfigUpdatedEvent());
        } catch (JSONException je) {
            Logger.error(je);
        }
    }

}
