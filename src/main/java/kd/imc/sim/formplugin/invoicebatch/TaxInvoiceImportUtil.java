/*
 * Records an Excel import of tax-bureau invoices as a new "sim_his_inv_data_import" entry for the
 * current organization and user. The entry holds the file URL and name, import method "2" and
 * execution status "0". It is saved immediately and returned; no processing happens here.
 */
package kd.imc.sim.formplugin.invoicebatch;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.model.SaleInfo;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.bdm.common.util.UUID;

/**
 * 税局发票 Excel 导入：登记为历史发票数据同步（文件导入）任务，由同步任务处理
 */
public class TaxInvoiceImportUtil {

    /** 文件导入 */
    public static final String IMPORT_FILE = "2";

    /** 登记一次导入：当前组织、文件地址与名称，待执行 */
    public DynamicObject insertDataImport(String excelUrl, String excelName) {
        long orgId = RequestContext.get().getOrgId();
        DynamicObject task = BusinessDataServiceHelper.newDynamicObject("sim_his_inv_data_import");
        task.set("billno", "HIS" + UUID.next());
        task.set("org", orgId);
        SaleInfo saleInfo = TaxUtils.getSaleInfoByOrg(orgId);
        // The enterprise link and seller tax number are set only when the organization has sale
        // info; otherwise the entry is saved without them.
        if (saleInfo != null) {
            task.set("epinfo", TaxUtils.getEnterpriseDynamicObjectByOrg(orgId));
            task.set("salertaxno", saleInfo.getSaleTaxNo());
        }
        task.set("datatype", "1");
        task.set("importmethod", IMPORT_FILE);
        task.set("executionstatus", "0");
        task.set("fileurl", excelUrl);
        task.set("filename", excelName);
        task.set("creator", RequestContext.get().getCurrUserId());
        task.set("createtime", new Date());
        ImcSaveServiceHelper.save(task);
        return task;
    }
}
