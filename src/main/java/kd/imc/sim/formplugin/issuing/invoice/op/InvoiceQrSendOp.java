/*
 * Handles the QR code delivery operation. It loads the invoice type, the invoice number and the
 * three file address fields. It then rejects each invoice that is not a fully digital invoice or
 * whose files are not ready. The type check differs for the sim_vatinvoice_vehicles entity. Once
 * the invoice's own ofd, pdf and xml addresses pass, every sim_vatinvoice_file record with the
 * same invoice number and a non-JPG file type must report status 1 for its callback route.
 */
package kd.imc.sim.formplugin.issuing.invoice.op;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.constant.FileType;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.PropertieUtil;

/**
 * <p>
 * Description:发票二维码交付操作插件
 * <p>
 */
public class InvoiceQrSendOp extends AbstractOperationServicePlugIn{


	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// The validator reads exactly these fields, so they are requested here before it runs.
		e.getFieldKeys().add("invoicetype");
		e.getFieldKeys().add("invoiceno");
        e.getFieldKeys().add("fileurl");
        e.getFieldKeys().add("pdffileurl");
        e.getFieldKeys().add("xmlfileurl");
    }
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		// Errors are added per data entity instead of thrown, so each failing invoice is reported
		// against its own row and the rest are still checked.
		e.addValidator(new AbstractValidator() {
			@Override
			public void validate() {
				for (ExtendedDataEntity dataEntity : this.dataEntities) {
					DynamicObject invoice = dataEntity.getDataEntity();
					String invoiceNo = invoice.getString("invoiceno");
					// 机动车发票单独判断是否为数电票
                    if ("sim_vatinvoice_vehicles".equals(invoice.getDataEntityType().getName())) {
                        if ( !InvoiceUtils.isAllEVehicleOrAllEUsedCar(invoice.getString("invoicetype"))) {
                            this.addErrorMessage(dataEntity, String.format(
                                ResManager.loadKDString("发票号码“%s”，只有“数电票”才可以二维码交付。", "InvoiceQrSendOp_0", "imc-sim-formplugin"), invoiceNo));
                            // Each continue stops checking that invoice after its first error, so
                            // an invoice that is not fully digital never also reports missing
                            // files.
                            continue;
                        }
                    } else {
                        if ( !InvoiceUtils.isAllEInvoice(invoice.getString("invoicetype"))) {
                            this.addErrorMessage(dataEntity, String.format(
                                ResManager.loadKDString("发票号码“%s”，只有“数电票”才可以二维码交付。", "InvoiceQrSendOp_0", "imc-sim-formplugin"), invoiceNo));
                            continue;
                        }
                    }
					// The three addresses are checked in the order ofd, pdf, xml, and only the
					// first blank one is reported.
					if (StringUtils.isBlank(invoice.getString("fileurl"))) {
						this.addErrorMessage(dataEntity, String.format(
								ResManager.loadKDString("发票号码“%s”，ofd文件未生成。", "InvoiceQrSendOp_1", "imc-sim-formplugin"), invoiceNo));
                        continue;
                    }
                    if (StringUtils.isBlank(invoice.getString("pdffileurl"))) { 
						this.addErrorMessage(dataEntity, String.format(
								ResManager.loadKDString("发票号码“%s”，pdf文件未生成。", "InvoiceQrSendOp_2", "imc-sim-formplugin"), invoiceNo));
                        continue;
                    }
                    if (StringUtils.isBlank(invoice.getString("xmlfileurl"))) {
                        this.addErrorMessage(dataEntity, String.format(
                            ResManager.loadKDString("发票号码“%s”，xml文件未生成。", "InvoiceQrSendOp_3", "imc-sim-formplugin"), invoiceNo));
                        continue;
                    }
					//查询发票关联文件
					DynamicObjectCollection invoiceFiles = QueryServiceHelper.query("sim_vatinvoice_file",
                            PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice_file"),
                            new QFilter("invoiceno", "=", invoiceNo).and("filetype", "!=", FileType.JPG.getFileExtension()).toArray());
                    // An invoice with no non-JPG file records passes on its addresses alone.
                    if ( invoiceFiles.size() == 0){
						continue;
					}
					// Unlike the checks above, this loop does not stop at the first failure, so
					// one message is added for each file record that is not ready, e.g. for both
					// pdf and ofd.
					for ( DynamicObject invoiceFile :invoiceFiles ){
						String fileType = invoiceFile.getString("filetype");
						// Records whose callbacktype is local are judged by localfilestatus, and
						// every other callbacktype, including blank, by remotefilestatus; only the
						// value 1 counts as generated.
						if ("local".equals(invoiceFile.getString("callbacktype"))){
							if (!"1".equals(invoiceFile.getString("localfilestatus"))){
								this.addErrorMessage(dataEntity, String.format(
										ResManager.loadKDString("发票号码“%1$s”，“%2$s”文件未生成。", "InvoiceQrSendOp_4", "imc-sim-formplugin"), invoiceNo,fileType));
							}
						} else {
							if (!"1".equals(invoiceFile.getString("remotefilestatus"))){
								this.addErrorMessage(dataEntity, String.format(
										ResManager.loadKDString("发票号码“%1$s”，“%2$s”文件未生成。", "InvoiceQrSendOp_4", "imc-sim-formplugin"), invoiceNo,fileType));
							}
						}
					}
				}
			}
		});
	}

}
