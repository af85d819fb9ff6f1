// Stands in for the update description of the app's updater SDK (not served by any registry); rebuilt from the
// app's callers.
package com.update.sdk.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One update description, read from JSON:
 * {"versionCode": 12, "title": "...", "description": "...", "url": "...", "isGooglePlay": true}.
 * Only versionCode is required; a missing text field reads as null.
 */
public class UpdateInfo {
    private final int versionCode;
    private final String title;
    private final String description;
    private final String url;
    private final boolean googlePlay;

    public UpdateInfo(int versionCode, String title, String description, String url, boolean googlePlay) {
        this.versionCode = versionCode;
        this.title = title;
        this.description = description;
        this.url = url;
        this.googlePlay = googlePlay;
    }

    public static UpdateInfo fromJson(String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        return new UpdateInfo(object.getInt("versionCode"),
                object.isNull("title") ? null : object.getString("title"),
                object.isNull("description") ? null : object.getString("description"),
                object.isNull("url") ? null : object.getString("url"),
                object.optBoolean("isGooglePlay", false));
    }

    public int getVersionCode() {
        return versionCode;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getUrl() {
        return url;
    }

    public boolean isGooglePlay() {
        return googlePlay;
    }
}
