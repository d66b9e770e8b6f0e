package com.sensetime.sensearsourcemanager.utils;

import android.content.Context;
import android.text.TextUtils;

import com.sensetime.sensearsourcemanager.constants.ProtocolKeys;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Keeps the config that the server answers authorize with, in the app's private storage, and tells whether
 * its token still holds. The token's expiry time is in seconds since the epoch.
 */
public class LicenseManager {

    private static final String CONFIG_FILE = "material_config.json";
    /** a token that expires within this time is refreshed */
    private static final long REFRESH_MARGIN_MS = 60 * 60 * 1000L;

    private static LicenseManager sInstance;

    private JSONObject licenseInfo;

    public static synchronized LicenseManager getInstance() {
        if (sInstance == null) {
            sInstance = new LicenseManager();
        }
        return sInstance;
    }

    public synchronized void saveConfig(Context context, JSONObject config) {
        try (OutputStream out = new FileOutputStream(new File(context.getFilesDir(), CONFIG_FILE))) {
            out.write(config.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Logger.error("LicenseManager", "save config failed: " + e);
        }
        // The in-memory config is replaced even when writing the file failed.
        licenseInfo = config;
    }

    /**
     * @return the saved config, or null when there is none
     */
    public synchronized JSONObject loadConfig(Context context) {
        // Cleared first, so a missing or unreadable file leaves null rather than the earlier
        // config.
        licenseInfo = null;
        File file = new File(context.getFilesDir(), CONFIG_FILE);
        if (file.exists()) {
            byte[] bytes = IoUtils.readBytes(file.getPath());
            try {
                licenseInfo = bytes == null ? null : new JSONObject(new String(bytes, StandardCharsets.UTF_8));
            } catch (JSONException e) {
                Logger.error("LicenseManager", "config is not valid: " + e);
            }
        }
        return licenseInfo;
    }

    public synchronized JSONObject getLicenseInfo() {
        return licenseInfo;
    }

    public synchronized boolean isValid() {
        return licenseInfo != null && !TextUtils.isEmpty(licenseInfo.optString(ProtocolKeys.TOKEN))
                && expireTimeMs() > System.currentTimeMillis();
    }

    public synchronized boolean needsRefresh() {
        // Example: expire_time 7200 s is 7200000 ms, so a refresh is due once the clock reaches
        // 3600000 ms.
        return licenseInfo == null || expireTimeMs() - REFRESH_MARGIN_MS <= System.currentTimeMillis();
    }

    private long expireTimeMs() {
        // A missing expire_time counts as 0, so isValid is false and needsRefresh is true.
        return licenseInfo.optLong(ProtocolKeys.EXPIRE_TIME, 0) * 1000L;
    }
}
