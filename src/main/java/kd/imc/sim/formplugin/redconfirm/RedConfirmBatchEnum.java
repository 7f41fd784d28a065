/*
 * Maps red confirmation bill operation keys to the in-progress status text shown while they run,
 * and maps that text back to keys. Batch keys (batch_*) and single-button keys (btn_*) share
 * status texts. A lookup by status text can therefore return two keys, while a lookup by key
 * returns at most one text.
 */
package kd.imc.sim.formplugin.redconfirm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 红字确认单 批量操作列表
 **/
public enum RedConfirmBatchEnum {

    /**
     * 确认
     */
    CONFIRMING("batch_confirm", "确认中"),

    /**
     * 拒绝
     */
    REFURUSING("batch_refuse", "拒绝中"),

    /**
     * 撤销
     */
    REVOKING("batch_revoke", "撤销中"),

    /**
     * 录入
     */
    UPLOADING("batch_submit", "录入中"),

    /**
     * 确认
     */
    CONFIRM("btn_confirm", "确认中"),

    /**
     * 拒绝
     */
    REFURUSE("btn_refuse", "拒绝中"),

    /**
     * 撤销
     */
    REVOKE("btn_revoke", "撤销中"),

    /**
     * 录入
     */
    UPLOADE("btn_submit", "录入中"),

    /**
     * 红冲
     */
    RED("btn_red", "红冲中");

    RedConfirmBatchEnum(String opKey, String statusDescription) {
        this.opKey = opKey;
        this.statusDescription = statusDescription;
    }


    private final String opKey;

    private final String statusDescription;

    public String getOpKey() {
        return opKey;
    }

    public String getStatusDescription() {
        return statusDescription;
    }



    /**
     * Collects every constant whose status text equals the argument, in declaration order; for
     * example, "确认中" yields batch_confirm and then btn_confirm. An unmatched or null argument
     * gives an empty list, because equals on a non-null text is never true for null.
     */
    public static List<String> getOpKeyByStatusDescription(String statusDescription) {
        RedConfirmBatchEnum[] values = RedConfirmBatchEnum.values();
        List<String> opKeys = new ArrayList<>(4);
        for (RedConfirmBatchEnum value : values) {
            if (value.getStatusDescription().equals(statusDescription)) {
                opKeys.add(value.getOpKey());
            }
        }
        return opKeys;
    }

    /**
     * Takes the first match only, though each key appears once here; an unknown or null key gives
     * an empty string rather than null.
     */
    public static String getStatusDescriptionByOpKey(String opKey) {
        return Arrays.stream(RedConfirmBatchEnum.values())
                // 过滤出 opKey 与目标 opKey 匹配的元素
                .filter(e -> e.getOpKey().equals(opKey))
                // 匹配成功后取出描述
                .map(RedConfirmBatchEnum::getStatusDescription)
                // 取第一个匹配结果
                .findFirst()
                // 未匹配到则返回默认值
                .orElse("");
    }
}
