/*
 * Each call is a path plus name-value fields handed to post. post reads the address on the calling
 * thread. Then, on a new thread, it builds a JSON body with appId and token, posts it to
 * address/path and parses a 2xx reply. getGroups and getMaterialsByGroup unwrap the reply's data
 * array through dataArray, and getMaterialById unwraps its data object. authorize passes the reply
 * on whole. setContext must run before authorize for the package name to be sent.
 */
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

    /**
     * appId and token are read as each request body is built on its thread, so a change reaches
     * every request built afterwards.
     */
    public static String appId;
    public static String appKey;
    public static String token;

    /**
     * Reported for a missing address and for any I/O failure, even one that happens after the
     * status was read.
     */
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

    /**
     * SdkInitializer passes the application context in here.
     */
    void setContext(Context context) {
        appContext = context;
    }

    /**
     * Hands on the whole answer: status, data and response_info.
     */
    public void authorize(ApiCallback callback) {
        post("auth", callback, ProtocolKeys.APP_KEY, appKey,
                ProtocolKeys.PACKAGE_NAME, appContext == null ? null : appContext.getPackageName());
    }

    public void getGroups(ApiArrayCallback callback) {
        post("groups", dataArray(callback));
    }

    public void getMaterialsByGroup(String requestKey, String groupId, SenseArMaterialType type, ApiArrayCallback callback) {
        // type is sent as its int value, e.g. 1 for Effect.
        post("materials", dataArray(callback), ProtocolKeys.REQUEST_KEY, requestKey,
                ProtocolKeys.GROUP_ID, groupId, ProtocolKeys.TYPE, type.getValue());
    }

    public void getMaterialById(String requestKey, String materialId, final ApiCallback callback) {
        // A reply without a data object gives null while errCode is still the 2xx status.
        post("material", (answer, errCode) ->
                callback.onResponse(answer == null ? null : answer.optJSONObject(ProtocolKeys.DATA), errCode),
                ProtocolKeys.REQUEST_KEY, requestKey, ProtocolKeys.MATERIAL_ID, materialId);
    }

    private static ApiCallback dataArray(final ApiArrayCallback callback) {
        return (answer, errCode) -> callback.onResponse(answer == null ? null : answer.optJSONArray(ProtocolKeys.DATA), errCode);
    }

    /**
     * @param fields the request's own fields, as name, value, name, value...
     */
    private void post(final String path, final ApiCallback callback, final Object... fields) {
        // Read on the caller's thread, so changing the server type afterwards doesn't redirect a
        // request already started.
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
                    // org.json drops a key put with null, so a missing appId, token or package
                    // name leaves that field out of the body.
                    JSONObject body = new JSONObject().put(ProtocolKeys.APP_ID, appId).put(ProtocolKeys.TOKEN, token);
                    // fields come in pairs: a name at each even index and its value at the next
                    // one.
                    for (int i = 0; i < fields.length; i += 2) {
                        body.put((String) fields[i], fields[i + 1]);
                    }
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
                    // For a non-2xx status, answer stays null and code stays the status, e.g. null
                    // with 404.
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
                    // Overwrites any status already read: a 200 whose body fails to arrive still
                    // reports -302.
                    code = ERROR_NETWORK;
                } catch (JSONException e) {
                    // A 2xx body that isn't JSON gives a null answer with the 2xx code, so callers
                    // must check answer, not only code.
                    Logger.error("ApiClient", path + " answer is not JSON: " + e);
                }
                // Reached after either catch, so I/O and JSON failures still answer the callback
                // on this background thread.
                callback.onResponse(answer, code);
            }
        }).start();
    }
}
