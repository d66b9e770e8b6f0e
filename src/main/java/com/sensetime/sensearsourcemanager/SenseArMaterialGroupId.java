package com.sensetime.sensearsourcemanager;

import java.util.Map;

/**
 * 素材分组
 */
public class SenseArMaterialGroupId {

    // 分组id
    public String mId;

    // 分组名称
    public String mName;

    // 分组图标URL
    public String mIconURL;

    // 分组扩展信息
    public Map<String, String> mExtendInfo;
}
