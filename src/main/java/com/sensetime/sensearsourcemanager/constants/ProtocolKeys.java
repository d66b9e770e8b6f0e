/*
 * Shared string constants, so the requests ApiClient builds and the data read from replies use the
 * same field names. Some keys share one text, such as NAME and MATERIAL_NAME, because they name
 * fields of different objects.
 */
package com.sensetime.sensearsourcemanager.constants;

/**
 * Names of the server protocol's JSON fields and of the licence files kept in the app's private storage.
 */
public final class ProtocolKeys {

    private ProtocolKeys() {
    }

    // answer envelope
    public static final String STATUS = "status";
    /**
     * ApiClient unwraps this field for groups and materials; authorize hands the reply on with it
     * inside.
     */
    public static final String DATA = "data";
    public static final String RESPONSE_INFO = "response_info";
    public static final String REQUEST_ID = "request_id";

    // request fields
    public static final String APP_ID = "app_id";
    /**
     * Only authorize sends this, together with PACKAGE_NAME.
     */
    public static final String APP_KEY = "app_key";
    public static final String PACKAGE_NAME = "package_name";
    public static final String REQUEST_KEY = "request_key";

    // authorize data
    public static final String TOKEN = "token";
    /**
     * Seconds since the epoch; LicenseManager multiplies it by 1000 before comparing it with the
     * clock.
     */
    public static final String EXPIRE_TIME = "expire_time";
    public static final String LICENSE_URL = "license_url";
    public static final String CLIENTS = "clients";
    public static final String LISTS = "lists";
    public static final String MATERIAL_TYPE = "material_type";
    public static final String FLOW_CONTROL = "flow_control";
    public static final String FLOW_CONTROL_GLOBAL = "global";
    public static final String AD_CONTROL = "ad_control";
    public static final String FEATURES = "features";
    public static final String FEATURE_LOG = "log";
    public static final String AD_CONFIG = "ad_config";
    public static final String FEE_DISPLAY = "fee_display";
    public static final String FEE_CLICK = "fee_click";

    // groups
    public static final String GROUP_ID = "group_id";
    public static final String NAME = "name";
    public static final String ICON_URL = "icon_url";
    public static final String GROUP_EXTEND_INFO = "extend_info";

    // materials
    public static final String MATERIAL_ID = "id";
    public static final String FILE_ID = "file_id";
    /**
     * The materials request puts a SenseArMaterialType value here, e.g. 1 for Effect.
     */
    public static final String TYPE = "type";
    public static final String THUMBNAIL = "thumbnail";
    public static final String MATERIALS = "materials";
    public static final String MATERIAL_NAME = "name";
    public static final String MATERIAL_INSTRUCTIONS = "instructions";
    public static final String TRIGGER_ACTIONS = "trigger_actions";
    public static final String ACTION_ID = "action_id";
    public static final String ACTION_TIP = "action_tip";
    public static final String AD_SLOGAN = "ad_slogan";
    public static final String AD_LINK = "ad_link";
    public static final String IDEA_ID = "idea_id";
    /**
     * Same text as GROUP_EXTEND_INFO; the two name the same field in different objects.
     */
    public static final String EXTEND_INFO = "extend_info";
    public static final String EXTEND_INFO2 = "extend_info2";

    // files in the app's private storage
    public static final String LICENSE_FILE = "material.lic";
    public static final String AUTH_FILE = "material_lic.auth";
    public static final String LICENSE_URL_FILE = "material_lic.url";
}
