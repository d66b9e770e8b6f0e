package com.sensetime.sensearsourcemanager.api;

import android.content.Context;

import com.sensetime.sensearsourcemanager.SenseArMaterialService;
import com.sensetime.sensearsourcemanager.SenseArMaterialType;
import com.sensetime.sensearsourcemanager.constants.ProtocolKeys;
import com.sensetime.sensearsourcemanager.utils.ConfigLoader;
import com.sensetime.sensearsourcemanager.utils.IoUtils;
import com.sensetime.sensearsourcemanager.utils.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Sends the service's requests, each as a JSON POST on a background thread, to the address of the current
 * server type, and calls back on that thread: with the answer, or with null and the HTTP status, or with null
 * and -302 when there is no address or the server can't be reached.
 */
public class ApiClient {

    public static String appId;
    public static String appKey;
    public static String token;

    private static final int ERROR_NETWORK = -302;
    private static final int TIMEOUT_MS = 15000;

    public interface ApiCallback {
        void onResponse(JSONObject resultJson, int errCode);
    }

    public interface ApiArrayCallback {
        void onResponse(JSONArray resultJson, int errCode);
    }

    private static ApiClient sInstance;

    private Context appContext;

    public static synchronized ApiClient getInstance() {
        if (sInstance == null) {
            sInstance = new ApiClient();
        }
        return sInstance;
    }

    void setContext(Context context) {
        appContext = context;
    }

    /**
     * Hands on the whole answer: status, data and response_info.
     */
    public void authorize(ApiCallback callback) {
        JSONObject body = new JSONObject();
        try {
            body.put(ProtocolKeys.APP_KEY, appKey);
            body.put(ProtocolKeys.PACKAGE_NAME, appContext == null ? null : appContext.getPackageName());
        } catch (JSONException e) {
            // keys are never null
        }
        post("auth", body, callback);
    }

    public void getGroups(final ApiArrayCallback callback) {
        post("groups", new JSONObject(), (answer, errCode) ->
                callback.onResponse(answer == null ? null : answer.optJSONArray(ProtocolKeys.DATA), errCode));
    }

    public void getMaterialsByGroup(String requestKey, String groupId, SenseArMaterialType type, final ApiArrayCallback callback) {
        JSONObject body = new JSONObject();
        try {
            body.put(ProtocolKeys.REQUEST_KEY, requestKey);
            body.put(ProtocolKeys.GROUP_ID, groupId);
            body.put(ProtocolKeys.TYPE, type.getValue());
        } catch (JSONException e) {
            // keys are never null
        }
        post("materials", body, (answer, errCode) ->
                callback.onResponse(answer == null ? null : answer.optJSONArray(ProtocolKeys.DATA), errCode));
    }

    public void getMaterialById(String requestKey, String materialId, final ApiCallback callback) {
        JSONObject body = new JSONObject();
        try {
            body.put(ProtocolKeys.REQUEST_KEY, requestKey);
            body.put(ProtocolKeys.MATERIAL_ID, materialId);
        } catch (JSONException e) {
            // keys are never null
        }
        post("material", body, (answer, errCode) ->
                callback.onResponse(answer == null ? null : answer.optJSONObject(ProtocolKeys.DATA), errCode));
    }

    private void post(final String path, final JSONObject body, final ApiCallback callback) {
        final String address = ConfigLoader.getAddress(SenseArMaterialService.getServerType());
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (address == null) {
                    Logger.error("ApiClient", "no address for " + SenseArMaterialService.getServerType());
                    callback.onResponse(null, ERROR_NETWORK);
                    return;
                }
                JSONObject answer = null;
                int code = ERROR_NETWORK;
                try {
                    body.put(ProtocolKeys.APP_ID, appId);
                    body.put(ProtocolKeys.TOKEN, token);
                    HttpURLConnection connection = (HttpURLConnection) new URL(address + "/" + path).openConnection();
                    connection.setConnectTimeout(TIMEOUT_MS);
                    connection.setReadTimeout(TIMEOUT_MS);
                    connection.setRequestMethod("POST");
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    connection.setDoOutput(true);
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                    }
                    code = connection.getResponseCode();
                    if (code / 100 == 2) {
                        try (InputStream in = connection.getInputStream()) {
                            ByteArrayOutputStream text = new ByteArrayOutputStream();
                            IoUtils.copy(in, text);
                            answer = new JSONObject(text.toString("UTF-8"));
                        }
                    }
                    connection.disconnect();
                } catch (IOException e) {
                    Logger.error("ApiClient", path + " failed: " + e);
                    code = ERROR_NETWORK;
                } catch (JSONException e) {
                    Logger.error("ApiClient", path + " answer is not JSON: " + e);
                }
                callback.onResponse(answer, code);
            }
        }).start();
    }
}
