/*
 * Shows the result of a batch invoice import from parameters passed in by the calling form. It
 * fills a summary line of counts, a read-only grid of per-line errors and a link to the error
 * file, all once in afterCreateNewData.
 */
package kd.imc.sim.formplugin.invoicebatch;

import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Hyperlink;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.util.CollectionUtils;
import kd.imc.bdm.common.helper.ExcelHelper;

/**
 * @desc : 发票批量导入信息反馈页面
 */
public class InvoiceBatchImportInfoPlugin extends AbstractFormPlugin {


    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String titleFormat = ResManager.loadKDString("本次共计导入%1$s条数据,成功%2$s条,失败%3$s条。", "InvoiceBatchImportInfoPlugin_1", "imc-sim-formplugin");
        Label title = this.getControl("title");
        // The counts go to String.format unchecked, so a missing count prints as "null".
        title.setText(String.format(titleFormat, customParams.get("totalline"), customParams.get("successline"), customParams.get("failline")));

        Map<String, String> errMap = (Map<String, String>) customParams.get("errMap");
        if (!CollectionUtils.isEmpty(errMap)) {
            // Rows are added in the key order of the returned LinkedHashMap.
            LinkedHashMap<String, String> orderMap = ExcelHelper.mapOrderByKey(errMap);
            IDataModel modelDetail = this.getControl("contentflex").getModel();
            // The lambda can't change a local int, so AtomicInteger counts rows from 0. The n-th
            // entry goes to row n, which lines up only while errorlist has no earlier rows.
            AtomicInteger i = new AtomicInteger();
            orderMap.forEach((key,value)->{
                modelDetail.createNewEntryRow("errorlist");
                modelDetail.setValue("fileline", key, i.get());
                modelDetail.setValue("failmsg", value, i.get());
                i.getAndIncrement();
            });
        }

        Hyperlink errorfilelink = this.getView().getControl("errorfilelink");
        // A missing "url" parameter makes toString throw NullPointerException.
        errorfilelink.setUrl(customParams.get("url").toString());
        // Disabling comes after filling, so the filled grid stays read-only.
        this.getView().setEnable(Boolean.FALSE, "contentflex");
    }
}
