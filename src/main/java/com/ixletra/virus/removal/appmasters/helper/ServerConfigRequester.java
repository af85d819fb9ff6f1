package com.ixletra.virus.removal.appmasters.helper;

import com.ixletra.virus.removal.appmasters.data.config.AppConfig;
import com.ixletra.virus.removal.appmasters.logging.Logger;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Fetches the remote configuration (a JSON text) from AppConfig's config URL.
 */
public class ServerConfigRequester {
    private static final String TAG = "ServerConfigRequester";

    public interface ServerConfigCallback {
        /**
         * @param failed     true when no answer was had
         * @param dataString the answer's body, null when failed
         */
        void onDataUpdated(boolean failed, String dataString);
    }

    /**
     * Posts the request and waits for the answer, so it must run off the main thread; the
     * callback is called on the same thread.
     */
    public static void sendUpdateRequestPost(ServerConfigCallback callback) {
        Request request = new Request.Builder()
                .url(AppConfig.getConfigUrl())
                .post(RequestBody.create(null, new byte[0]))
                .build();
        String body = null;
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            if (response.isSuccessful() && response.body() != null) {
                body = response.body().string();
            } else {
                Logger.e(TAG, "config request: HTTP " + response.code());
            }
        } catch (IOException e) {
            Logger.error(e);
        }
        callback.onDataUpdated(body == null, body);
    }
}
