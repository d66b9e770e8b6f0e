/*
 * Acts as a process-wide singleton that authorizes the app with a backend, keeps a downloaded
 * license in the app's files directory, turns server JSON into material and group objects, and
 * hands material download and cache work to MaterialCacheManager. initialize stores the "clients"
 * SharedPreferences and the application context. authorizeWithAppId then either accepts a valid
 * stored license, re-downloading the license file on a background thread when it is missing or
 * half-fetched, or calls ApiClient.authorize. That response sets the token, persists lists, flow
 * control and config, and downloads the license when its URL changed. The methods share the static
 * ApiClient appId, appKey and token, three files (license, auth, pending license URL) and the
 * preferences.
 */
package com.sensetime.sensearsourcemanager;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.sensetime.sensearsourcemanager.api.ApiClient;
import com.sensetime.sensearsourcemanager.api.SdkInitializer;
import com.sensetime.sensearsourcemanager.constants.ProtocolKeys;
import com.sensetime.sensearsourcemanager.utils.ConfigLoader;
import com.sensetime.sensearsourcemanager.utils.IoUtils;
import com.sensetime.sensearsourcemanager.utils.JsonUtils;
import com.sensetime.sensearsourcemanager.utils.LicenseManager;
import com.sensetime.sensearsourcemanager.utils.Logger;
import com.sensetime.sensearsourcemanager.utils.StringCipher;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 素材管理服务类<br>
 *     该服务类，提供了集版权控制、素材缓存管理等功能为一体的解决方案<br>
 */
public class SenseArMaterialService {

    /**
     * Callback for fetchAllGroups; onFailure gets ApiClient's errCode when no array came back, or
     * DownloadErrorCode.UnknownError when an item fails to parse.
     */
    public interface FetchGroupsListener {

        void onSuccess(List<SenseArMaterialGroupId> groupList);
        void onFailure(int errorCode, String errorMessage);
    }

    /**
     * Shared by fetchMaterialsFromGroupId and fetchMaterialById; the by-id call always delivers a
     * one-element list on success.
     */
    public interface FetchMaterialListener {

        void onSuccess(List<SenseArMaterial> materialList);
        void onFailure(int errorCode, String errorMessage);
    }

    /**
     * Passed unchanged to MaterialCacheManager.cancelDownload, which decides when and with what
     * code it is called.
     */
    public interface CancelDownloadMaterialListener {
        void onResult(SenseArMaterial material,int errorCode, String errorMsg);
    }


    /**
     * Success is 0 and every failure code is negative; within this class only UnknownError is
     * raised directly, for JSON parse failures and an empty material id.
     */
    public interface DownloadErrorCode {
        int Success                         =       0;
        int NetworkUnAvailable              =       -1;
        int GroupNotFound                   =       -2;
        int NotAuthorized                   =       -3;
        int TokenInvalid                    =       -4;
        int UnknownError                    =       -5;
    }

    /**
     * Passed unchanged to MaterialCacheManager.download; this class never calls it itself.
     */
    public interface DownloadMaterialListener {
        void onSuccess(SenseArMaterial material);
        void onFailure(SenseArMaterial material, int errorCode, String errorMessage);
        void onProgress(SenseArMaterial material, float totalSize, int downloadSize);

    }
    /**
     * authorizeWithAppId maps a transport errCode of -302 to NETWORK_NOT_AVAILABLE, 401 to
     * KEY_NOT_MATCHED, 400 to INVALID_ARGUMENT and anything else to UNKNOWN.
     */
    public enum AuthorizeErrorCode {
        AUTHORIZE_ERROR_KEY_NOT_MATCHED(1),
        AUTHORIZE_ERROR_INVALID_ARGUMENT(2),
        AUTHORIZE_ERROR_NETWORK_NOT_AVAILABLE(3),
        AUTHORIZE_ERROR_UNKNOWN(4);

        AuthorizeErrorCode(int code) {
        }
    };

    /**
     * On the re-download paths of authorizeWithAppId this callback runs on a newly started thread,
     * so implementations must not assume the caller's thread.
     */
    public interface OnAuthorizedListener {
        /**
         * 认证成功
         */
        void onSuccess();

        /**
         * 认证失败
         * @param errorCode 错误代码.具体功能参考{@link AuthorizeErrorCode}内容
         * @param errorMessage 错误信息.文本形式提供给开发者以定位问题
         */
        void onFailure(AuthorizeErrorCode errorCode, String errorMessage);
    }

    //请求后台使用的地址类型,默认国内
    private static SenseArServerType serverType = SenseArServerType.DomesticServer;

    public static SenseArServerType getServerType() {
        return serverType;
    }

    /**
     * The value is static, so it is shared by every instance and survives release(); this class
     * only stores and returns it.
     */
    public static void setServerType(SenseArServerType serverType) {
        SenseArMaterialService.serverType = serverType;
    }

    /**
     * Cleared by release(), after which the next shareInstance call builds a fresh instance with
     * empty state.
     */
    private static SenseArMaterialService sInstance = null;

    /**
     * Creation happens under the class lock, so concurrent first calls still construct a single
     * instance.
     */
    public static SenseArMaterialService shareInstance() {
        synchronized (SenseArMaterialService.class) {
            if (sInstance == null) {
                sInstance = new SenseArMaterialService();
            }
        }

        return sInstance;
    }

    /**
     * Reset to false at the start of each authorizeWithAppId; set true when a stored license is
     * valid or after the server path reports success.
     */
    private boolean authorized = false;
    /**
     * Stays null until initialize receives a non-null context; while null, list and flow-control
     * data are parsed but not persisted.
     */
    private SharedPreferences preferences = null;
    /**
     * Set by initialize or, if still null, by authorizeWithAppId; every file helper and
     * getLicenseData dereference it, so one of those must run first.
     */
    private Context appContext;
    /**
     * 是否打开流量控制开关(针对广告主的广告)
     */
    private boolean flowControlGlobal = false;
    /**
     * Maps advertiser id to its flow-control flag; entries are added or overwritten but never
     * removed, so ids from earlier responses remain.
     */
    private HashMap<String, Integer> flowControlMap = new HashMap<>();

    /**
     * Reads the FLOW_CONTROL object from an authorize response, updates the global flag and
     * per-advertiser map, and persists the raw object; a JSONException leaves whatever map entries
     * were already written.
     */
    private void applyFlowControlConfig(JSONObject dataJson)
    {
        try {
            JSONObject remoteFlowConfigJson = dataJson.optJSONObject(ProtocolKeys.FLOW_CONTROL);
            if (remoteFlowConfigJson != null) {
                // A missing global key counts as 1, so flow control is on unless the server sends
                // another number; for example a value of 0 makes flowControlGlobal false.
                flowControlGlobal = remoteFlowConfigJson.optInt(ProtocolKeys.FLOW_CONTROL_GLOBAL, 1) == 1;
                // AD_CONTROL arrives as a JSON-encoded string, not a nested object, so it is
                // parsed a second time below.
                String ad_control_str = remoteFlowConfigJson.optString(ProtocolKeys.AD_CONTROL, null);
                if (ad_control_str != null) {
                    JSONObject ad_control_json = new JSONObject(ad_control_str);
                    Iterator<String> itor = ad_control_json.keys();
                    while (itor.hasNext()) {
                        String advertiseId = itor.next();
                        // Non-numeric or missing values fall back to 1; for a string like
                        // {"a1":0,"a2":"x"} the map gets a1→0 and a2→1.
                        int specificFlowControl = ad_control_json.optInt(advertiseId, 1);
                        if (advertiseId != null) {
                            flowControlMap.put(advertiseId, specificFlowControl);
                        }
                    }
                }
                Logger.info("SenseArMaterialService", "setFlowControlConfig global=" + flowControlGlobal + ";"+ "ad_control=" + ad_control_str);

                Iterator<String> it = flowControlMap.keySet().iterator();
                while(it.hasNext()){
                    String key = it.next();
                    Logger.info("SenseArMaterialService","key= "+ key + " and value= " + flowControlMap.get(key));
                }
                // Stored under "ad_flow_control" with commit, which writes synchronously before
                // returning.
                if (preferences != null) {
                    SharedPreferences.Editor clientsEditor = preferences.edit();
                    clientsEditor.putString("ad_flow_control", remoteFlowConfigJson.toString());
                    clientsEditor.commit();
                }
            } else {
                Logger.warn("SenseArMaterialService", "remoteFlowConfigJson is null");
            }
        } catch (JSONException e) {
        }
    }

    /**
     * Restores state from the config LicenseManager saved after a previous successful authorize; a
     * missing TOKEN throws before lists, features and ad config are applied, and flow control is
     * not re-applied on this path.
     */
    private void loadRemoteConfig(Context context) {

        JSONObject savedJson = LicenseManager.getInstance().loadConfig(context);
        if (savedJson != null) {
            try {
                ApiClient.token = savedJson.getString(ProtocolKeys.TOKEN);
                saveMaterialLists(savedJson);
                applyRemoteConfig(savedJson);
                applyAdConfig(savedJson);
            } catch (JSONException e) {
            }
        }
    }

    /**
     * Only logs the FEATURES object, reporting an error when the log feature is absent or JSON
     * null; nothing is stored.
     */
    private void applyRemoteConfig(JSONObject dataJson) {
        JSONObject featuresJson = dataJson.optJSONObject(ProtocolKeys.FEATURES);
        if (featuresJson != null) {
            if (featuresJson.isNull(ProtocolKeys.FEATURE_LOG)) {
                Log.e("SenseArMaterialService", "Remote feature for log is not valid");
            }
            featuresJson.optInt(ProtocolKeys.FEATURE_LOG, 0);
            Logger.info("SenseArMaterialService", "Set remoteConfigData: " + featuresJson.toString());
        }
    }

    /**
     * Walks each AD_CONFIG entry, passing over entries that are not JSON objects.
     */
    private void applyAdConfig(JSONObject dataJson) {
        JSONObject adConfigJson = dataJson.optJSONObject(ProtocolKeys.AD_CONFIG);
        if (adConfigJson != null) {
            Iterator<String> keyIter = adConfigJson.keys();
            while (keyIter.hasNext()) {
                String key = keyIter.next();
                JSONObject adConfig = adConfigJson.optJSONObject(key);
                if (adConfig != null) {
                    adConfig.optInt(ProtocolKeys.FEE_DISPLAY, 0);
                    adConfig.optInt(ProtocolKeys.FEE_CLICK, -1);
                }
            }
        }
    }

    /**
     * True when the downloaded license file exists in getFilesDir; content is not checked.
     */
    private boolean hasLicenseFile() {
        File licenseFile = new File(appContext.getFilesDir().getAbsolutePath() + File.separator + ProtocolKeys.LICENSE_FILE);
        if (licenseFile.exists()) {
            return true;
        }
        return false;
    }
    /**
     * The auth file holds the encrypted URL of the last license that finished downloading, or is
     * empty after the server sent no license URL.
     */
    private boolean hasAuthFile() {
        File authFile = new File(appContext.getFilesDir().getAbsolutePath() + File.separator + ProtocolKeys.AUTH_FILE);
        if (authFile.exists()) {
            return true;
        }
        return false;
    }
    /**
     * The license-URL file is a pending-download marker: downloadLicense writes it before fetching
     * and deletes it after the copy finishes.
     */
    private boolean hasLicenseUrlFile() {
        File licenseUrlFile = new File(appContext.getFilesDir().getAbsolutePath() + File.separator + ProtocolKeys.LICENSE_URL_FILE);
        if (licenseUrlFile.exists()) {
            return true;
        }
        return false;
    }
    /**
     * Joins all lines with no separator, then decrypts with ApiClient.appKey; a missing, empty or
     * undecryptable file yields "", which later makes downloadLicense fail because "" is not a
     * valid URL.
     */
    private String readLicenseUrl() {
        String licenseUrlEncrypt = "";
        File licenseUrlFile = new File(appContext.getFilesDir().getAbsolutePath() + File.separator + ProtocolKeys.LICENSE_URL_FILE);
        if (licenseUrlFile.exists()) {
            try {
                FileInputStream fis = new FileInputStream(licenseUrlFile);
                BufferedReader streamReader = new BufferedReader(new InputStreamReader(fis));
                String inputStr;
                while ((inputStr = streamReader.readLine()) != null) {
                    licenseUrlEncrypt += inputStr;
                }

                if (!TextUtils.isEmpty(licenseUrlEncrypt)) {
                    String licenseUrl = StringCipher.decrypt(licenseUrlEncrypt,ApiClient.appKey);
                    return licenseUrl;
                }

            }catch (Exception e) {
                return "";
            }
        }

        return "";
    }

    /**
     * True only when the auth file exists and reads as empty; a missing or unreadable file gives
     * false, which is why callers pair it with hasAuthFile.
     */
    private boolean isAuthFileEmpty() {
        String licenseUrlEncrypt = "";
        File authLicenseUrlFile = new File(appContext.getFilesDir().getAbsolutePath() + File.separator + ProtocolKeys.AUTH_FILE);
        if (authLicenseUrlFile.exists()) {
            try {
                FileInputStream fis = new FileInputStream(authLicenseUrlFile);
                BufferedReader streamReader = new BufferedReader(new InputStreamReader(fis));
                String inputStr;
                while ((inputStr = streamReader.readLine()) != null) {
                    licenseUrlEncrypt += inputStr;
                }

                boolean ret = TextUtils.isEmpty(licenseUrlEncrypt);
                if (ret) {
                    return true;
                }

            }catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        return false;
    }


    /**
     * Returns the decrypted license URL stored in the auth file, read the same way as
     * readLicenseUrl, or "" when absent, empty or undecryptable.
     */
    private String readAuthToken() {
        String authLicenseUrlEncrypt = "";
        File authLicenseUrlFile = new File(appContext.getFilesDir().getAbsolutePath() + File.separator + ProtocolKeys.AUTH_FILE);
        if (authLicenseUrlFile.exists()) {
            try {
                FileInputStream fis = new FileInputStream(authLicenseUrlFile);
                BufferedReader streamReader = new BufferedReader(new InputStreamReader(fis));
                String inputStr;
                while ((inputStr = streamReader.readLine()) != null) {
                    authLicenseUrlEncrypt += inputStr;
                }

                if (!TextUtils.isEmpty(authLicenseUrlEncrypt)) {
                    String licenseUrl = StringCipher.decrypt(authLicenseUrlEncrypt,ApiClient.appKey);
                    return licenseUrl;
                }

            }catch (Exception e) {
                return "";
            }
        }

        return "";
    }

    /**
     * Decides from the server's LICENSE_URL whether the license must be fetched again. With a URL
     * and an existing license file it refreshes only when the URL differs from the one in the auth
     * file; for example stored A and server B gives true, stored A and server A gives false. With
     * a URL but no license file it always refreshes. With no URL the auth file is recreated empty
     * and false is returned.
     */
    private boolean shouldRefreshLicense(JSONObject dataJson) {
        boolean shouldRefresh = false;
        String configLicenseUrl = dataJson.optString(ProtocolKeys.LICENSE_URL);

        if (!TextUtils.isEmpty(configLicenseUrl)) {
            File licenseFile = new File(appContext.getFilesDir().getAbsolutePath() + File.separator + ProtocolKeys.LICENSE_FILE);
            if (licenseFile.exists()) {

                try {
                    shouldRefresh = !(configLicenseUrl.equals(readAuthToken()));

                } catch (Exception e) {

                }
            } else {
                shouldRefresh = true;
            }
        } else {

            File file = new File(appContext.getFilesDir().getAbsolutePath() + File.separator + ProtocolKeys.AUTH_FILE);
            try {
                file.delete();
                file.createNewFile();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // When no refresh is due, any pending marker is dropped so a later authorize does not
        // resume a stale download.
        if (!shouldRefresh) {
            File licenseUrlFile = new File(appContext.getFilesDir().getAbsolutePath() + File.separator + ProtocolKeys.LICENSE_URL_FILE);
            licenseUrlFile.delete();
        }
        return shouldRefresh;
    }

    /**
     * Synchronized so the background re-download and the server-callback download cannot write the
     * same files at once. Returns false on any exception, including a malformed or empty URL.
     */
    private synchronized boolean downloadLicense(String licenseUrl) {
        boolean ret = true;
        try {
            // The encrypted URL is written first as a pending marker; if the process dies
            // mid-download, authorizeWithAppId finds it and retries.
            File licenseUrlFile = new File(appContext.getFilesDir().getAbsolutePath() + File.separator + ProtocolKeys.LICENSE_URL_FILE);
            licenseUrlFile.delete();
            licenseUrlFile.createNewFile();
            FileWriter licenseUrlFileWriter = new FileWriter(licenseUrlFile);
            licenseUrlFileWriter.write(StringCipher.encrypt(licenseUrl,ApiClient.appKey));
            licenseUrlFileWriter.close();
            URL url = new URL(licenseUrl);
            InputStream remoteSource = url.openConnection().getInputStream();
            // The license is written straight over the existing file, so a failed copy can leave a
            // partial license behind while the marker stays in place.
            FileOutputStream localSource = new FileOutputStream(appContext.getFilesDir().getAbsolutePath() + File.separator + ProtocolKeys.LICENSE_FILE);
            IoUtils.copy(remoteSource, localSource);
            remoteSource.close();
            localSource.close();
            // The marker is removed only after the copy and both stream closes succeed.
            licenseUrlFile.delete();

            File authLicenseUrlFile = new File(appContext.getFilesDir().getAbsolutePath() + File.separator + ProtocolKeys.AUTH_FILE);
            // FileWriter truncates the auth file, so it always holds exactly the URL just
            // downloaded, which shouldRefreshLicense compares against.
            FileWriter authLicenseUrlFileWriter = new FileWriter(authLicenseUrlFile);
            authLicenseUrlFileWriter.write(StringCipher.encrypt(licenseUrl,ApiClient.appKey));
            authLicenseUrlFileWriter.close();
        } catch (Exception e) {
            ret = false;
        }

        return ret;
    }

    /**
     * CLIENTS is a JSON string whose LISTS field is itself a JSON-encoded array; that array's text
     * is saved under "lists" in the preferences.
     */
    private void saveMaterialLists(JSONObject dataJson) {
        String clientsString = dataJson.optString(ProtocolKeys.CLIENTS, null);

        if (clientsString != null) {
            try {
                JSONObject clientsJson = new JSONObject(clientsString);
                String listsString = clientsJson.optString(ProtocolKeys.LISTS, null);
                if (listsString != null) {
                    JSONArray lists = new JSONArray(listsString);
                    if (preferences != null) {
                        SharedPreferences.Editor clientsEditor = preferences.edit();
                        clientsEditor.putString("lists", lists.toString());
                        clientsEditor.commit();
                    } else {
                        for (int i = 0; i < lists.length(); i++) {
                            JSONObject listItem = lists.getJSONObject(i);
                            if (listItem != null) {
                                String listId = listItem.optString(ProtocolKeys.NAME, null);
                                int materialType = listItem.optInt(ProtocolKeys.MATERIAL_TYPE, 0);
                            }
                        }
                    }
                }
            } catch (JSONException e) {
            }
        }
    }

    /**
     * getString makes MATERIAL_ID, FILE_ID and MATERIALS required, so a missing one throws and the
     * caller drops the whole response; other fields become null, or "" for adLink, and type
     * defaults to -1.
     */
    private SenseArMaterial parseMaterial(JSONObject jsonObject) throws Exception {
        String materialId = jsonObject.getString(ProtocolKeys.MATERIAL_ID);
        String thumbnailUrl = jsonObject.optString(ProtocolKeys.THUMBNAIL, null);
        String fileId = jsonObject.getString(ProtocolKeys.FILE_ID);
        String requestId = jsonObject.optString(ProtocolKeys.REQUEST_ID, null);
        String url = jsonObject.getString(ProtocolKeys.MATERIALS);
        String adLink = jsonObject.optString(ProtocolKeys.AD_LINK);
        SenseArMaterial senseArMaterial = new SenseArMaterial();
        senseArMaterial.id = materialId;
        senseArMaterial.materialFileId = fileId;
        senseArMaterial.requestId = requestId;
        senseArMaterial.type = jsonObject.optInt(ProtocolKeys.TYPE, -1);
        senseArMaterial.thumbnail = thumbnailUrl;
        senseArMaterial.materials = url;
        senseArMaterial.adLink = adLink;

        //jsonObject ->  非空列表
        JSONArray srcArr = jsonObject.optJSONArray(ProtocolKeys.TRIGGER_ACTIONS);
        // triggerActions ends up null both when the key is absent and when the array is empty,
        // never as a zero-length array.
        if(null != srcArr)
        {
            int arrLen = srcArr.length();
            if(arrLen > 0)
            {
                senseArMaterial.triggerActions = new SenseArMaterial.TriggerAction[arrLen];
                for (int i = 0; i < arrLen; i++) {
                    senseArMaterial.triggerActions[i] = new SenseArMaterial.TriggerAction();
                    // Each trigger item needs an integer ACTION_ID and an ACTION_TIP; a bad item
                    // throws out of parseMaterial rather than being skipped.
                    senseArMaterial.triggerActions[i].actionId = srcArr.getJSONObject(i).getInt(ProtocolKeys.ACTION_ID);
                    senseArMaterial.triggerActions[i].actionTip = srcArr.getJSONObject(i).getString(ProtocolKeys.ACTION_TIP);
                }
            }
            else
            {
                senseArMaterial.triggerActions = null;
            }
        }
        else
        {
            senseArMaterial.triggerActions = null;
        }

        senseArMaterial.name = jsonObject.optString(ProtocolKeys.MATERIAL_NAME, null);
        senseArMaterial.adSlogan = jsonObject.optString(ProtocolKeys.AD_SLOGAN, null);
        senseArMaterial.ideaId = jsonObject.optString(ProtocolKeys.IDEA_ID, null);
        senseArMaterial.materialInstructions = jsonObject.optString(ProtocolKeys.MATERIAL_INSTRUCTIONS, null);
        senseArMaterial.extend_info = jsonObject.optString(ProtocolKeys.EXTEND_INFO, null);
        String encodedExtInfo2 = null;
        // The isNull check skips keys that are missing or hold JSON null, so only real text is
        // decoded.
        if (!jsonObject.isNull(ProtocolKeys.EXTEND_INFO2)) { encodedExtInfo2 = jsonObject.optString(ProtocolKeys.EXTEND_INFO2); }
        // Decoded text uses the platform default charset; for example "aGk=" becomes "hi", and
        // invalid Base64 leaves extend_info2 null.
        if (encodedExtInfo2 != null && encodedExtInfo2.length() > 0)
        {
            try
            {
                //base64解码
                senseArMaterial.extend_info2 = new String(Base64.decode(encodedExtInfo2.getBytes(), Base64.DEFAULT));
            }
            catch (Exception e)
            {
            }
        }
        return senseArMaterial;
    }

    /**
     * 初始化
     * @param context 安卓平台上下文对象
     */
	public void initialize(Context context) {
        // A null context is ignored without error, leaving preferences and appContext unset.
        if (context != null) {
            // Private store that later holds the "lists" and "ad_flow_control" entries.
            preferences = context.getSharedPreferences("clients", Context.MODE_PRIVATE);
            appContext = context.getApplicationContext();
            // SDK setup and config loading run on every call, not only the first.
            SdkInitializer.init(context);
            ConfigLoader.load(context);
        }
    }

    /**
     * 认证接口
     * @param context 安卓平台上下文对象
     * @param appId app的id
     * @param appKey app ID对应的密钥
     * @param listener 回调对象
     */
	public void authorizeWithAppId(final Context context, String appId, String appKey, final OnAuthorizedListener listener) {
        // Stored before the null-context check because every encrypt and decrypt of the license
        // files uses appKey as the key.
        ApiClient.appId = appId;
        ApiClient.appKey = appKey;

        if (context == null) {
            if (listener != null) {
                listener.onFailure(AuthorizeErrorCode.AUTHORIZE_ERROR_UNKNOWN, "context is NULL");
            }
            return;
        }


        // An appContext set earlier by initialize is kept rather than replaced.
        if (appContext == null) {
            appContext = context.getApplicationContext();
        }

        authorized = false;

        // If LicenseManager already holds license info, only its validity is checked; otherwise
        // the saved config is loaded first and then checked the same way.
        if (LicenseManager.getInstance().getLicenseInfo() != null) {
            if(LicenseManager.getInstance().isValid())
            {
                authorized = true;
            }
        } else {

            loadRemoteConfig(context);

            if(LicenseManager.getInstance().getLicenseInfo() != null)
            {
                if (LicenseManager.getInstance().isValid())
                {
                    authorized = true;
                }
            }
        }

        // Fast path: a valid license that needs no refresh skips the server. Auth file non-empty
        // but license missing re-downloads from the auth URL; a pending marker resumes that
        // download; otherwise success is reported at once.
        if (authorized && !LicenseManager.getInstance().needsRefresh())
        {
            Logger.info("SenseArMaterialService", "Token valid, no authentication required", new Object[0]);

            //认证文件存在且非空但lic文件缺失时,按认证文件中的url重新下载lic
            if(hasAuthFile() && !isAuthFileEmpty() && !hasLicenseFile())
            {
                (new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Runs on its own thread, so the listener is called from that thread,
                        // after authorizeWithAppId has returned.
                        if (downloadLicense(readAuthToken())) {
                            if (listener != null) {
                                listener.onSuccess();
                            }
                        } else {
                            if (listener != null) {
                                listener.onFailure(AuthorizeErrorCode.AUTHORIZE_ERROR_UNKNOWN, "pull lic failed!");
                            }
                        }
                    }
                })).start();
            }
            else //存在未完成下载的lic url文件时,重新下载lic
            if(hasLicenseUrlFile()){
                (new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Resumes an interrupted download using the marker's URL; an unreadable
                        // marker yields "", making the download fail and onFailure fire.
                        if (downloadLicense(readLicenseUrl())) {
                            if (listener != null) {
                                listener.onSuccess();
                            }
                        } else {
                            if (listener != null) {
                                listener.onFailure(AuthorizeErrorCode.AUTHORIZE_ERROR_UNKNOWN, "pull lic failed!");
                            }
                        }
                    }
                })).start();
            } else //其他情况
            {
                // Called synchronously on the caller's thread before returning.
                if (listener != null) {
                    listener.onSuccess();
                }
            }
            return;
        }
        else
        {
            // Reaching here means either no valid license or a refresh is due, so the server is
            // contacted below.
            authorized = false;
        }

        ApiClient.getInstance().authorize(new ApiClient.ApiCallback() {
            @Override
            public void onResponse(JSONObject resultJson, int errCode) {

                if (resultJson != null) {
                    try {
                        // getString throws when STATUS is missing; the catch below reports that as
                        // UNKNOWN with the exception text.
                        String status = resultJson.getString(ProtocolKeys.STATUS);
                        boolean needLocalDownload = false;
                        if (status.equals("OK")) {
                            // DATA is a JSON-encoded string that is parsed again; an empty one
                            // skips all saving and the license step.
                            String dataString = resultJson.optString(ProtocolKeys.DATA);
                            if (!TextUtils.isEmpty(dataString)) {
                                JSONObject dataJson = new JSONObject(dataString);
                                // Replaces the static token used by later ApiClient requests; a
                                // missing TOKEN throws and ends up in the catch.
                                ApiClient.token = dataJson.getString(ProtocolKeys.TOKEN);
                                // RESPONSE_INFO is copied into the data object before saveConfig
                                // so it is persisted with the rest.
                                dataJson.put(ProtocolKeys.RESPONSE_INFO, resultJson.optString(ProtocolKeys.RESPONSE_INFO, null));

                                // Lists and flow control are persisted before saveConfig, and
                                // saveConfig runs before shouldRefreshLicense, so later
                                // loadRemoteConfig calls see the new config even if the license
                                // download then fails.
                                saveMaterialLists(dataJson);
                                applyFlowControlConfig(dataJson);
                                LicenseManager.getInstance().saveConfig(context, dataJson);
                                needLocalDownload = true;
                                applyRemoteConfig(dataJson);
                                applyAdConfig(dataJson);

                                // needLocalDownload stays true when no refresh is due; for example
                                // an unchanged license URL gives success with no download, while a
                                // changed one makes success depend on downloadLicense.
                                if (needLocalDownload && shouldRefreshLicense(dataJson)) {
                                    String licUrl = dataJson.optString(ProtocolKeys.LICENSE_URL);
                                    needLocalDownload = downloadLicense(licUrl);
                                }
                            }

                            // Reports only while authorized is still false; on success it becomes
                            // true after onSuccess returns.
                            if (!authorized) {
                                if (needLocalDownload) {
                                    if (listener != null) {
                                        listener.onSuccess();
                                    }
                                    authorized = true;
                                } else {
                                    if (listener != null) {
                                        // An empty DATA string and a failed license download both
                                        // report UNKNOWN, told apart only by this message.
                                        String failMesg = TextUtils.isEmpty(dataString) ? "server data is empty" : "pull lic failed";
                                        listener.onFailure(AuthorizeErrorCode.AUTHORIZE_ERROR_UNKNOWN, failMesg);
                                    }
                                }
                            }
                        } else {
                            if (listener != null) {
                                if (status == null) {
                                    status = "status is NOT OK";
                                }
                                listener.onFailure(AuthorizeErrorCode.AUTHORIZE_ERROR_UNKNOWN, status);
                                if (errCode == 401) {
                                    listener.onFailure(AuthorizeErrorCode.AUTHORIZE_ERROR_KEY_NOT_MATCHED, "Key and Id not matched");
                                } else if (errCode == 400) {
                                    listener.onFailure(AuthorizeErrorCode.AUTHORIZE_ERROR_INVALID_ARGUMENT, "Invalid request argument");
                                } else {
                                    listener.onFailure(AuthorizeErrorCode.AUTHORIZE_ERROR_UNKNOWN, "Unknown error");
                                }
                            }
                        }
                    }catch (JSONException e){
                        e.printStackTrace();
                        if (listener != null) {
                            listener.onFailure(AuthorizeErrorCode.AUTHORIZE_ERROR_UNKNOWN, e.toString());
                        }
                    }
                } else {
                    // With no response body the transport errCode alone picks the error, using the
                    // same mapping as AuthorizeErrorCode.
                    if (listener != null) {
                        if (errCode == -302) {
                            listener.onFailure(AuthorizeErrorCode.AUTHORIZE_ERROR_NETWORK_NOT_AVAILABLE, "Network not available");
                        } else if (errCode == 401) {
                            listener.onFailure(AuthorizeErrorCode.AUTHORIZE_ERROR_KEY_NOT_MATCHED, "Key and Id not matched");
                        } else if (errCode == 400) {
                            listener.onFailure(AuthorizeErrorCode.AUTHORIZE_ERROR_INVALID_ARGUMENT, "Invalid request argument");
                        } else {
                            listener.onFailure(AuthorizeErrorCode.AUTHORIZE_ERROR_UNKNOWN, "Unknown error");
                        }
                    }
                }
            }
        });
    }


    /**
     * This function should only be called after authorizeWithAppId; it returns NULL if no license file exists.
     */
    public byte[] getLicenseData() {
        byte[] ret = null;

        // Reads the whole file through IoUtils; appContext must already be set by initialize or
        // authorizeWithAppId.
        File licenseFile = new File(appContext.getFilesDir().getAbsolutePath() + File.separator + ProtocolKeys.LICENSE_FILE);
        if (licenseFile.exists()) {
            ret = IoUtils.readBytes(licenseFile.getPath());
        }
        return ret;
    }

    /**
     * 释放接口
     */
	public void release() {
        // Only the singleton reference is dropped; files, preferences, serverType and ApiClient's
        // static id, key and token stay as they are, and existing references to the old instance
        // keep working.
        sInstance = null;
    }

    /**
     * 获取某个组对应的所有素材
     * @param requestKey 请求键
     * @param groupId 组id (由fetchAllGroups方法返回)
     * @param listener 回调对象
     */
    public void fetchMaterialsFromGroupId(String requestKey, final String groupId, SenseArMaterialType materialType, final FetchMaterialListener listener) {
        // A null or empty requestKey is sent as "".
        ApiClient.getInstance().getMaterialsByGroup((!TextUtils.isEmpty(requestKey))?requestKey:"", groupId, materialType, new ApiClient.ApiArrayCallback() {
            @Override
            public void onResponse(JSONArray resultJson, int errCode) {
                if(resultJson == null) {
                    Logger.error("SenseArMaterialService", "No material list");
                    if (listener != null) {
                        listener.onFailure(errCode, "No Material List");
                    }
                    return;
                }

                List<SenseArMaterial> materialList = new ArrayList<>();
                // One malformed item aborts the whole call with UnknownError; no partial list is
                // delivered.
                for(int i = 0; i < resultJson.length(); i++) {

                    try {
                        JSONObject jsonObject = resultJson.getJSONObject(i);
                        SenseArMaterial senseArMaterial = parseMaterial(jsonObject);
                        // parseMaterial never sets groupId, so it is filled here from the
                        // requested group.
                        senseArMaterial.groupId = groupId;
                        materialList.add(senseArMaterial);
                    }catch (Exception e){
                        e.printStackTrace();
                        if (listener != null) {
                            listener.onFailure(DownloadErrorCode.UnknownError, "JSON EXCEPTION");
                        }
                        return;
                    }
                }
                if (listener != null) {
                    listener.onSuccess(materialList);
                }
            }
        });
    }

    public void fetchMaterialById(String requestKey, String materialId, final FetchMaterialListener listener)
    {
        // A null or empty id fails at once with UnknownError and no request is sent.
        if (materialId == null || materialId.length() == 0)
        {
            listener.onFailure(DownloadErrorCode.UnknownError, "Empty Id");
            return;
        }
        ApiClient.getInstance().getMaterialById((!TextUtils.isEmpty(requestKey))?requestKey:"", materialId, new ApiClient.ApiCallback() {
            @Override
            public void onResponse(JSONObject resultJson, int errCode) {
                if(resultJson == null) {
                    Logger.error("SenseArMaterialService", "No material");
                    if (listener != null) {
                        listener.onFailure(errCode, "No Material");
                    }
                    return;
                }
                // Wrapped in a list so the same listener type serves both fetch methods.
                List<SenseArMaterial> materialList = new ArrayList<>();
                try {
                    SenseArMaterial senseArMaterial = parseMaterial(resultJson);
                    materialList.add(senseArMaterial);
                } catch (Exception e) {
                    e.printStackTrace();
                    if (listener != null) {
                        listener.onFailure(DownloadErrorCode.UnknownError, "JSON EXCEPTION");
                    }
                    return;
                }
                if (listener != null) {
                    listener.onSuccess(materialList);
                }
            }
        });
    }

    /**
     * 获取所有的素材组id
     * @param listener 回调对象
     */
	public void fetchAllGroups(final FetchGroupsListener listener) {

        ApiClient.getInstance().getGroups(new ApiClient.ApiArrayCallback() {
            @Override
            public void onResponse( JSONArray resultJson, int errCode) {

                if(resultJson == null) {
                    Logger.error("SenseArMaterialService", "No group list");
                    if (listener != null) {
                        listener.onFailure(errCode,"GROUP LIST IS NULL");
                    }
                    return;
                }

                List<SenseArMaterialGroupId> groupList = new ArrayList<>();
                try {
                    // Items lacking GROUP_ID or NAME are skipped silently; for example [{id g1,
                    // name A}, {id g2}] yields one group. Only a JSONException aborts the list.
                    for (int i = 0; i < resultJson.length(); i++) {
                        SenseArMaterialGroupId senseArMaterialGroupId = new SenseArMaterialGroupId();
                        JSONObject jsonObject = resultJson.getJSONObject(i);
                        String id = jsonObject.optString(ProtocolKeys.GROUP_ID, null);
                        if(id != null) {
                            senseArMaterialGroupId.mId = id;
                            String name = jsonObject.optString(ProtocolKeys.NAME, null);
                            if (name != null) {
                                senseArMaterialGroupId.mName = name;
                                senseArMaterialGroupId.mIconURL = jsonObject.optString(ProtocolKeys.ICON_URL, null);
                                // The extend-info field arrives as a string and is handed to
                                // JsonUtils.parse.
                                senseArMaterialGroupId.mExtendInfo = JsonUtils.parse(jsonObject.optString(ProtocolKeys.GROUP_EXTEND_INFO, null));
                                groupList.add(senseArMaterialGroupId);
                            }
                        }
                    }
                }catch (JSONException e){
                    e.printStackTrace();
                    if (listener != null) {
                        listener.onFailure(DownloadErrorCode.UnknownError, "JSON EXCEPTION");
                    }
                    return;
                }

                if(listener != null) {
                    listener.onSuccess(groupList);
                }
            }
        });
    }

    /**
     * 是否已经下载过此素材
     * @param context 安卓平台上下文对象
     * @param material 查询的素材对象(由fetchMaterialsFromGroupId方法返回)
     * @return 结果
     */
	public boolean isMaterialDownloaded(Context context, SenseArMaterial material)
    {
        // Cache entries are keyed by materialFileId, so two materials sharing a file id share one
        // cache entry.
        if(material == null || material.materialFileId == null)
            return false;

        return MaterialCacheManager.getInstance(context).isDownloaded(material.materialFileId);
    }

    /**
     * 查询某个素材已经下载的具体缓存路径
     * @param context 安卓平台上下文对象
     * @param material 查询的素材对象(由fetchMaterialsFromGroupId方法返回)
     * @return 素材缓存的具体路径
     */
    public String getMaterialCachedPath(Context context, SenseArMaterial material)
    {
        // A null material or file id gives null without touching the cache manager.
        if(material == null || material.materialFileId == null)
            return null;

        return MaterialCacheManager.getInstance(context).getCachedPath(material.materialFileId);
    }
    /**
     * 是否有在下载该素材
     * @param context 安卓平台上下文对象
     * @param material 查询的素材对象(由fetchMaterialsFromGroupId方法返回)
     * @return 结果
     */
	public boolean isMaterialDownloading(Context context, SenseArMaterial material) {

        // A null material or file id gives false before the cache manager is consulted.
        if(material == null || material.materialFileId == null)
            return false;

        return MaterialCacheManager.getInstance(context).isDownloading(material.materialFileId);
    }

    /**
     * 下载素材
     * @param context 安卓平台上下文对象
     * @param material 查询的素材对象(由fetchMaterialsFromGroupId方法返回)
     * @param listener 回调对象
     */
	public void downloadMaterial(Context context, SenseArMaterial material, DownloadMaterialListener listener) {
        // No null checks here; material and listener go straight to the cache manager.
        MaterialCacheManager.getInstance(context).download(material, listener);
    }


    /**
     * 取消下载素材
     * @param context 安卓平台上下文对象
     * @param material 查询的素材对象(由fetchMaterialsFromGroupId方法返回)
     * @param listener 回调对象
     */
    public void cancelDownloadingMaterial(Context context, SenseArMaterial material, CancelDownloadMaterialListener listener) {
        // Cancellation results reach the caller only through the listener.
        MaterialCacheManager.getInstance(context).cancelDownload(material,listener);
    }
    /**
     * 设置缓存
     * @param context 安卓平台上下文对象
     * @param sizeInMb 期望的本地缓存大小 单位：Mega byte
     */
	public void setMaterialCacheSize(Context context, int sizeInMb) {
        // The size is given in megabytes, while getMaterialCacheSize reports bytes.
        MaterialCacheManager.getInstance(context).setCacheSize(sizeInMb);
    }

    /**
     * 查询当前本地缓存的素材大小。
     * @param context 安卓平台上下文对象
     * @return 本地缓存的素材大小. 单位：byte
     */
	public long getMaterialCacheSize(Context context) {
        // Returns the cache manager's current usage, in bytes per the method's contract.
        return MaterialCacheManager.getInstance(context).getCacheSize();
    }

    /**
     * 清除目标素材缓存
     * @param context 安卓平台上下文对象
     * @param targetMaterial 要清除缓存的目标素材
     * @return 是否成功
     */
	public boolean clearMaterialCache(Context context, SenseArMaterial targetMaterial) {
        // A null target counts as success because there is nothing to clear.
        boolean result = true;
        if (targetMaterial != null) {
            result = MaterialCacheManager.getInstance(context).deleteCache(targetMaterial.materialFileId);
        }
        return result;
    }

    /**
     * 清空素材缓存
     * @param context 安卓平台上下文对象
     */
	public void clearCache(Context context) {
        // Removes every cached material through the cache manager, regardless of which group it
        // came from.
        MaterialCacheManager.getInstance(context).clearAll();
    }

}
