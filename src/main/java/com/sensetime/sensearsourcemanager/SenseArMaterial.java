/*
 * Holds one material record as public, directly set fields: ids, type, thumbnail and package URLs,
 * ad text and link, trigger actions and a cached file path. Being Serializable, the record and its
 * nested TriggerAction objects can be passed as serialized data; toString flattens the fields into
 * semicolon-separated key=value text.
 */
package com.sensetime.sensearsourcemanager;

import java.io.Serializable;

public class SenseArMaterial implements Serializable{

    // 素材id
    public String id;

    // 素材文件id
    public String materialFileId;

    // 素材分组id
    public String groupId;

    // 素材类型
    public int type;

    // 素材操作指引
    public String materialInstructions;

    // 素材缩略图URL
    public String thumbnail;

    // 素材包 URL
    public String materials;

    // 贴纸名称
    public String name;

    // 绑定素材的动作
    public static class TriggerAction implements Serializable{
        public int actionId; //动作id
        public String actionTip; //动作提示
    }
    /**
     * May be null; toString then prints no action entries.
     */
    public TriggerAction[] triggerActions;

    // 请求id
    public String requestId;

    public String ideaId;
    // ad slogan
    public String adSlogan;
    // 广告链接
    public String adLink;
    public String extend_info;
    public String extend_info2;

    // 缓存文件路径
    public String cachedPath;

    /**
     * requestId and cachedPath are not printed, and adSlogan comes before ideaId, unlike the field
     * order.
     */
    @Override
    public String toString(){
        StringBuffer sb = new StringBuffer();

        // A null String field appears as "null"; for example, id "a1" with type 2 yields
        // "id=a1;...type=2;".
        sb.append("id=").append(id).append(";")
                .append("materialFileId=").append(materialFileId).append(";")
                .append("groupId=").append(groupId).append(";")
                .append("type=").append(type).append(";")
                .append("materialInstructions=").append(materialInstructions).append(";")
                .append("thumbnail=").append(thumbnail).append(";")
                .append("materials=").append(materials).append(";")
                .append("name=").append(name).append(";")
                .append("adSlogan=").append(adSlogan).append(";")
                .append("ideaId=").append(ideaId).append(";")
                .append("extend_info=").append(extend_info).append(";")
                .append("extend_info2=").append(extend_info2).append(";")
                .append("adLink=").append(adLink).append(";");


        // Both a null array and an empty array add nothing after adLink.
        if ( triggerActions != null )
        {
            for (int i = 0; i < triggerActions.length; i++ ) {
                // Each action adds two indexed entries, such as
                // "triggerAction[0].actionId=3;triggerAction[0].actionTip=...;".
                sb.append("triggerAction[").append(i).append("].actionId=").append(triggerActions[i].actionId).append(";")
                        .append("triggerAction[").append(i).append("].actionTip=").append(triggerActions[i].actionTip).append(";");
            }
        }

        return sb.toString();
    }
}
