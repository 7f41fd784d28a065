/*
 * Renders one invoice of a batch in a preview form, reading the batch from the parent view's page
 * cache. afterCreateNewData picks the bill whose sequence matches the cached index, fills the
 * position counter, then reads a preview-type setting. For "-1", writeEleData fills form fields
 * and entry grids directly; for any other value, showInvoicePdf builds a sim_vatinvoice object and
 * binds the resulting parameters to an HTML control. The parent must have cached CurrentRow, Bill
 * plus that row number, and invoiceIndex before this form is created.
 */
package kd.imc.sim.formplugin.billpreview;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.dto.BillFreightItemVo;
import kd.imc.bdm.common.dto.allelespecial.BillCoBuyerItemVo;
import kd.imc.bdm.common.dto.allelespecial.BillTravlerInfoVo;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.TaxRateUtil;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.common.billpreview.BillPreviewData;
import kd.imc.sim.common.enums.TransportTypeEnum;
import kd.imc.sim.common.helper.FilePreviewHelper;
import kd.imc.sim.formplugin.bill.originalbill.workbench.pluginworkutils.BillProcessTabUtil;
import kd.imc.sim.untrans.SimFormPluginConstellationUntrans;

import org.apache.commons.lang3.StringUtils;

public class InvoicePreviewElePlugin extends AbstractFormPlugin implements SimFormPluginConstellationUntrans {

    @Override
    public void afterCreateNewData(EventObject e) {
        // Both display panels start hidden; for the matching bill, one of them is shown below
        // depending on the preview type.
        this.getView().setVisible(false, "pdfflex", "pageflex");
        int currentRow = Integer.parseInt(this.getView().getParentView()
                .getPageCache().get("CurrentRow"));
        // The batch for the current row is stored as a JSON array under a key built from the row
        // number; for example, row 3 reads Bill3.
        List<BillPreviewData> datasList = JSON.parseArray(this.getView().getParentView().getPageCache()
                .get("Bill" + currentRow), BillPreviewData.class);
        int invoiceIndex = Integer.parseInt(this.getView().getParentView().getPageCache().get("invoiceIndex"));
        for (BillPreviewData billPreviewData : datasList) {
            if(billPreviewData.getBillSeq() == invoiceIndex){
                // invoiceIndex is zero-based while the counter is one-based, so index 0 shows as 1
                // of datasList.size().
                this.getView().getModel().setValue("index", invoiceIndex+1);
                this.getView().getModel().setValue("indextotal", datasList.size());
                String previewType = ImcConfigUtil.getValue("tempInvoicePreview", "previewType");
                if("-1".equals(previewType)) {
                    this.getView().setVisible(true, "pageflex");
                    // The title family comes from the first bill of the batch, not the matched
                    // one. The all-electronic special type gives the special-invoice title; any
                    // other type gives the ordinary one.
                    writeEleData(billPreviewData, InvoiceType.ALL_E_SPECIAL.getTypeCode().equals(datasList.get(0).getInvoicetype()) ? "数电票（增值税专用发票）" : "数电票（普通发票）");
                } else {
                    // The loading mask is hidden in finally, so it is removed even if building or
                    // binding the PDF preview throws.
                    try {
                        this.getView().showLoading(new LocaleString());
                        this.getView().setVisible(true, "pdfflex");
                        showInvoicePdf(billPreviewData);
                    } finally {
                        this.getView().hideLoading();
                    }
                }
            }
        }

    }



    /**
     * 把发票pdf渲染的html页面中
     * @param billPreviewData 预览数据
     */
    private void showInvoicePdf(BillPreviewData billPreviewData) {
        // Tax rates are normalised in place through TaxRateUtil before serialising, so the
        // converted values are what reach the invoice object.
        List<BillPreviewData.items> items = billPreviewData.getItems();
        for (BillPreviewData.items item : items) {
            item.setTaxrate(TaxRateUtil.convertTaxRate(item.getTaxrate()));
        }
        // Round-tripping through a JSON string turns the preview bean into a JSONObject, which
        // BillProcessTabUtil copies into the newly created sim_vatinvoice object.
        JSONObject invoiceJson = JSONObject.parseObject(JSONObject.toJSONString(billPreviewData));
        DynamicObject invoice = BusinessDataServiceHelper.newDynamicObject("sim_vatinvoice");
        BillProcessTabUtil.convertJsonToInvoiceOrRedInfo(invoiceJson, invoice);
        // Organisation and order number are set after the conversion, taken from orgId and
        // batchbelong of the preview data.
        invoice.set("orgid", billPreviewData.getOrgId());
        invoice.set("orderno", billPreviewData.getBatchbelong());
        Map<String, Object> params = new FilePreviewHelper().getCustomControlParam(invoice);
        ViewUtil.bindDataToHtml(this, params, "invoicepreview");
    }

    /**
     * 数电票渲染
     * @param data   页面展示的数据
     * @param title  发票的种类
     */
    private void writeEleData(BillPreviewData data, String title) {
        String specialtype = data.getSpecialtype();
        // Special type E04 swaps the regular panel for the two freight panels, and only E09 shows
        // the traveller grid. The estate, area, address and building columns start hidden and are
        // reopened per type below.
        this.getView().setVisible(!"E04".equals(specialtype), "flexpanelap13");
        this.getView().setVisible("E04".equals(specialtype), "flexpanelap131", "flexpanelap132");
        this.getView().setVisible("E09".equals(specialtype), "travelersflex");
        this.getView().setVisible(false, "estateid", "areaunit", "address", "buildingname");
        // Each case appends a suffix to the title and may toggle item columns. E03 shows address
        // and building and hides specification, unit, quantity and unit price. E05 and E06 show
        // estate id and area unit and hide quantity and unit price. Unlisted types keep the base
        // title.
        switch (specialtype) {
            case "E01":
                title = title + " --成品油";
                break;
            case "E03":
                title = title + " --建筑服务";
                this.getView().setVisible(true,  "address", "buildingname");
                this.getView().setVisible(false,  "specification", "unit","num", "unitprice");
                break;
            case "E04":
                title = title + "--货物运输服务";
                break;
            case "E06":
                title = title + " --不动产租赁服务";
                this.getView().setVisible(true, "estateid", "areaunit");
                this.getView().setVisible(false, "num", "unitprice");
                break;
            case "E05":
                title = title + " --不动产销售服务";
                this.getView().setVisible(true, "estateid", "areaunit");
                this.getView().setVisible(false, "num", "unitprice");
                break;
            case "02":
                title = title + "（收购）";
                break;
            case "E09":
                title = title + " --旅客运输服务";
                break;
            default:
                break;
        }
        this.getView().getModel().setValue("title", title);
        this.getView().getModel().setValue("buyername", data.getBuyername());
        this.getView().getModel().setValue("buyertaxno", data.getBuyertaxno());
        this.getView().getModel().setValue("totalamountpro", data.getTotalamountbig());
        this.getView().getModel().setValue("totalamount", data.getTotalamount());
        this.getView().getModel().setValue("salername", data.getSalername());
        this.getView().getModel().setValue("salertaxno", data.getSalertaxno());
        this.getView().getModel().setValue("drawer", data.getDrawer());
        this.getView().getModel().setValue("remark", data.getRemark());

        // Items are added in seq order: i runs from 0 to items size minus 1, and each item whose
        // seq string equals i is written. With three items, seqs "0", "1", "2" produce rows in
        // that order; an item whose seq falls outside that range gets no row.
        for (int i = 0; i < data.getItems().size(); i++) {
            for (BillPreviewData.items item : data.getItems()) {
                if (String.valueOf(i).equals(item.getSeq())) {
                    // E04 items go to the separate grid entryentity1, whose fields carry a 1
                    // suffix; every other type uses entryentity.
                    if ("E04".equals(specialtype)) {
                        IDataModel modelDetail = this.getView().getControl("entryentity1").getModel();
                        int itemIndex = this.getView().getModel().createNewEntryRow("entryentity1");
                        modelDetail.setValue("goodsname1", item.getGoodsname(), itemIndex);
                        modelDetail.setValue("specification1", item.getSpecification(), itemIndex);
                        modelDetail.setValue("unit1", item.getUnit(), itemIndex);
                        modelDetail.setValue("num1", item.getNum(), itemIndex);
                        modelDetail.setValue("unitprice1", item.getUnitprice(), itemIndex);
                        modelDetail.setValue("amount1", item.getAmount(), itemIndex);
                        modelDetail.setValue("taxrate1", item.getTaxrate(), itemIndex);
                        modelDetail.setValue("tax1", item.getTax(), itemIndex);
                    } else {
                        IDataModel modelDetail = this.getView().getControl("entryentity").getModel();
                        int itemIndex = this.getView().getModel().createNewEntryRow("entryentity");
                        modelDetail.setValue("goodsname", item.getGoodsname(), itemIndex);

                        // Estate id, area unit, building name and address are bill-level values
                        // repeated on every row. Their columns are visible only for the types
                        // toggled above.
                        modelDetail.setValue("estateid", data.getEstateid(), itemIndex);
                        modelDetail.setValue("specification", item.getSpecification(), itemIndex);
                        modelDetail.setValue("areaunit", data.getAreaunit(), itemIndex);

                        modelDetail.setValue("unit", item.getUnit(), itemIndex);
                        modelDetail.setValue("num", item.getNum(), itemIndex);
                        modelDetail.setValue("unitprice", item.getUnitprice(), itemIndex);

                        modelDetail.setValue("buildingname", data.getBuildingname(), itemIndex);
                        // The address cell concatenates the simple and detail address with no
                        // separator.
                        modelDetail.setValue("address", data.getSimpleaddress() + data.getDetailaddress(), itemIndex);
                        modelDetail.setValue("amount", item.getAmount(), itemIndex);
                        modelDetail.setValue("taxrate", item.getTaxrate(), itemIndex);
                        modelDetail.setValue("tax", item.getTax(), itemIndex);
                        // For sales and leasing, the bill-level estate values are overwritten by
                        // the estatesales entry at the same position as the item's seq; for
                        // example, the item with seq "1" takes estatesales.get(1). If the list is
                        // shorter, the bill-level values stay.
                        if ("E05".equals(specialtype) || "E06".equals(specialtype)) {
                            for (int j = 0; j < data.getEstatesales().size();j++) {
                                if(i == j) {
                                    modelDetail.setValue("areaunit", data.getEstatesales().get(j).getAreaunit(), itemIndex);
                                    modelDetail.setValue("estateid", data.getEstatesales().get(j).getEstateId(), itemIndex);
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }
        // Freight rows for E04 and traveller rows for E09 are filled after the items, one grid row
        // per element of the respective list.
        if ("E04".equals(specialtype)) {
            IDataModel modelDetail = this.getView().getControl("entryentity2").getModel();
            for (BillFreightItemVo freight : data.getFreights()) {
                int itemIndex = this.getView().getModel().createNewEntryRow("entryentity2");
                modelDetail.setValue("transporttype", freight.getTransportType(), itemIndex);
                modelDetail.setValue("licenseplate", freight.getLicensePlate(), itemIndex);
                modelDetail.setValue("startplace", freight.getStartPlace(), itemIndex);
                modelDetail.setValue("endplace", freight.getEndPlace(), itemIndex);
                modelDetail.setValue("transportgoods", freight.getTransportGoods(), itemIndex);
            }
        } else if ("E09".equals(specialtype)) {
            IDataModel modelDetail = this.getView().getControl("travelers").getModel();
            for (BillTravlerInfoVo traveler : data.getTravelers()) {
                int itemIndex = this.getView().getModel().createNewEntryRow("travelers");
                modelDetail.setValue("traveler", traveler.getTraveler(), itemIndex);
                // Card type and transport type codes are turned into display text, and the travel
                // date is cut from yyyy-MM-dd HH:mm:ss to yyyy-MM-dd.
                modelDetail.setValue("travelercardtype", BillCoBuyerItemVo.CoBuyerTypeEnum.formatNameByCode(traveler.getCardType()), itemIndex);
                modelDetail.setValue("travelercardno", traveler.getCardNo(), itemIndex);
                modelDetail.setValue("traveldate", DateUtils.dateFormatStringToString(traveler.getTravelDate(), "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"), itemIndex);
                modelDetail.setValue("travelerstartplace", traveler.getStartPlace(), itemIndex);
                modelDetail.setValue("travelerendplace", traveler.getEndPlace(), itemIndex);
                modelDetail.setValue("travelertransporttype", TransportTypeEnum.getDescByCode(traveler.getTransportType()), itemIndex);
                // The seat class text is preferred; the raw seat class is used only when the text
                // is blank.
                if (StringUtils.isNotBlank(traveler.getSeatClassStr())) {
                    modelDetail.setValue("travelerseatclass", traveler.getSeatClassStr(), itemIndex);
                } else {
                    modelDetail.setValue("travelerseatclass", traveler.getSeatClass(), itemIndex);
                }

            }
        }

    }
}
