package com.sensetime.sensearsourcemanager.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.sensetime.sensearsourcemanager.SenseArServerType;

import java.util.EnumMap;
import java.util.Map;

/**
 * Reads each server type's base address from the app manifest's meta-data, named as the type:
 * {@code <meta-data android:name="DomesticServer" android:value="https://..."/>}.
 */
public final class ConfigLoader {

    /**
     * load swaps in a whole new map, so a reader on another thread sees the old map or the new
     * one, never a partly filled one.
     */
    private static volatile Map<SenseArServerType, String> addresses = new EnumMap<>(SenseArServerType.class);

    private ConfigLoader() {
    }

    public static void load(Context context) {
        Map<SenseArServerType, String> loaded = new EnumMap<>(SenseArServerType.class);
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            for (SenseArServerType type : SenseArServerType.values()) {
                // metaData is null when the manifest declares no meta-data.
                String address = metaData == null ? null : metaData.getString(type.name());
                if (address != null) {
                    loaded.put(type, address);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error("ConfigLoader", "no application info: " + e);
        }
        // A type the manifest lacks maps to null, and ApiClient then reports -302 for it.
        addresses = loaded;
    }

    /**
     * @return the base address of that server type, or null when the manifest names none
     */
    public static String getAddress(SenseArServerType type) {
        return addresses.get(type);
    }
}
