package kd.imc.bdm.common.constant;

/** Replacement of the base-data module (kd.imc.bdm): permission items (id, name) checked by the invoice plug-ins. */
public enum ImcPermItemEnum {
    BDM_TITLE_IMPORT("bdm_title_import", "抬头引入"),
    BTN_DOWNLOAD("btn_download", "下载"),
    BTN_RE_SEND("btn_re_send", "重新发送"),
    IMC_BGD_COLLECT("imc_bgd_collect", "报关单采集"),
    IMC_BILL_WITHDRAW("imc_bill_withdraw", "单据回撤"),
    IMC_CLOSEBILLS("imc_closebills", "关闭单据"),
    IMC_COPY_ISSUE("imc_copy_issue", "复制开票"),
    IMC_IMPORT("imc_import", "引入"),
    IMC_NEXT_QUERY("imc_next_query", "下查"),
    IMC_REOPEN("imc_reopen", "重开"),
    IMC_RE_ISSUE("imc_re_issue", "重新开具"),
    IMC_SIM_ADDRELATEINVOICE("imc_sim_addrelateinvoice", "关联发票"),
    IMC_SIM_BILL_PRATIQUES_PART("imc_sim_bill_pratiques_part", "部分红冲"),
    IMC_SIM_BILL_PROCESS("imc_sim_bill_process", "单据处理"),
    IMC_SIM_BILL_TEMP_SAVE_PREVIEW("imc_sim_bill_temp_save_preview", "暂存预览"),
    IMC_SIM_CANCELRELATEINVOICE("imc_sim_cancelrelateinvoice", "取消关联发票"),
    IMC_SIM_CANCEL_INVOICE("imc_sim_cancel_invoice", "作废发票"),
    IMC_SIM_INVOICE("imc_sim_invoice", "开票"),
    IMC_SIM_OPEN_INVOICE("imc_sim_open_invoice", "开具发票"),
    IMC_SIM_QUERYINVOICES("imc_sim_queryinvoices", "查询发票"),
    IMC_SIM_RED_INFO_EDIT_ORG("imc_sim_red_info_edit_org", "修改组织"),
    IMC_SIM_ROLLBACK_1("imc_sim_rollback_1", "回退"),
    IMC_SIM_SHOW_INVOICE("imc_sim_show_invoice", "查看发票"),
    INVOICE_PRINT("invoice_print", "发票打印"),
    INVOICE_STATUS_SYNC("invoice_status_sync", "发票状态同步"),
    INVOICE_SYNC("invoice_sync", "发票同步"),
    INV_ABOLISH("inv_abolish", "发票作废"),
    ITEMS_IMPORT("items_import", "明细引入"),
    ITEM_DOWNLOAD("item_download", "下载"),
    ITEM_EDIT("item_edit", "修改"),
    ITEM_NEW("item_new", "新增"),
    ITEM_QUERY("item_query", "查询"),
    ITEM_SAVE("item_save", "保存"),
    ITEM_VIEW("item_view", "查看"),
    RETRY_COMPARE("retry_compare", "重新比对"),
    SIM_BATCH_IMPORT("sim_batch_import", "批量导入"),
    SIM_BDM_DERIVE("sim_bdm_derive", "导出"),
    SIM_RED("sim_red", "红冲"),
    SIM_RED_REOPEN("sim_red_reopen", "红冲重开"),
    SUMMARY_CANCEL("summary_cancel", "汇总取消"),
    SUMMARY_CONFIRM("summary_confirm", "汇总确认"),
    SUMMARY_QUERY("summary_query", "汇总查询");

    private final String permId;
    private final String description;

    ImcPermItemEnum(String permId, String description) {
        this.permId = permId;
        this.description = description;
    }

    public String getPermId() { return permId; }
    public String getDescription() { return description; }
}
