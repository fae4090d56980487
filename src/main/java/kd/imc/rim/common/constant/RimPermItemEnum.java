/*
 * Permission items for the invoice-receiving module, each pairing the permission id passed to
 * checks with its display name.
 */
package kd.imc.rim.common.constant;

/**
 * 收票权限项
 */
public enum RimPermItemEnum {
    ITEM_VIEW("47150e89000000ac", "查看"),
    ITEM_NEW("ITEM_NEW", "新增"),
    ITEM_DELETE("4715e1f1000000ac", "删除"),
    ITEM_ENABLE("ITEM_ENABLE", "启用"),
    ITEM_DISABLE("ITEM_DISABLE", "禁用"),
    ITEM_UPLOAD("ITEM_UPLOAD", "引入"),
    RIM_BILL_MATCH_START("RIM_BILL_MATCH_START", "开始匹配"),
    RIM_BILL_MATCH_WITHDRAW("RIM_BILL_MATCH_WITHDRAW", "撤回匹配"),
    RIM_BILL_MATCH_MODIFY_MATCH_STATUS("RIM_BILL_MATCH_MODIFY_MATCH_STATUS", "修改匹配状态"),
    RIM_BILL_MATCH_HAND("RIM_BILL_MATCH_HAND", "手工匹配"),
    RIM_BILL_MATCH_HAND_SAVE("RIM_BILL_MATCH_HAND_SAVE", "手工匹配保存"),
    RIM_BILL_MATCH_START_WITHDRAW("RIM_BILL_MATCH_START_WITHDRAW", "匹配工作台撤回"),
    RIM_BILL_CONFIRM_MATCH_RESULT("RIM_BILL_CONFIRM_MATCH_RESULT", "确认匹配结果"),
    RIM_BILL_CANCEL_CONFIRM("RIM_BILL_CANCEL_CONFIRM", "取消确认"),
    RIM_BILL_MATCH_LOG("RIM_BILL_MATCH_LOG", "匹配日志"),
    RIM_FAIL_RETRY("RIM_FAIL_RETRY", "失败重试"),
    RIM_MANUAL_SYNC("RIM_MANUAL_SYNC", "手工同步"),
    RIM_SYNC_STOP("RIM_SYNC_STOP", "停止同步");

    private final String permId;
    private final String name;

    /**
     * Ids are kept exactly as given. Some are opaque ids and others equal the constant's own name,
     * so a permission id cannot be derived from the enum name and getPermId must be used.
     */
    RimPermItemEnum(String permId, String name) {
        this.permId = permId;
        this.name = name;
    }

    public String getPermId() {
        return permId;
    }

    public String getName() {
        return name;
    }
}
