/*
 * Fills a tax-invoice preview form for one bill of a batch cached by the parent view.
 * afterCreateNewData locates the bill whose sequence equals the cached invoiceIndex and derives a
 * title from the first bill's invoice type code. It hands both to writeSkData, which writes item
 * rows and then header fields into the model.
 */
package kd.imc.sim.formplugin.billpreview;

import com.alibaba.fastjson.JSON;

import java.util.EventObject;
import java.util.List;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.sim.common.billpreview.BillPreviewData;

public class InvoicePreviewSkPlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        int currentRow = Integer.parseInt(this.getView().getParentView()
                .getPageCache().get("CurrentRow"));
        // The parent cache must hold CurrentRow, the JSON array under Bill plus that row, and
        // invoiceIndex; a missing number makes parseInt throw.
        List<BillPreviewData> datasList = JSON.parseArray(this.getView().getParentView().getPageCache()
                .get("Bill" + currentRow), BillPreviewData.class);
        int invoiceIndex = Integer.parseInt(this.getView().getParentView().getPageCache().get("invoiceIndex"));

        for (BillPreviewData billPreviewData : datasList) {
            if (billPreviewData.getBillSeq() != invoiceIndex) {
                continue;
            }
            //税票
            switch (datasList.get(0).getInvoicetype()) {
                case "004":
                    writeSkData(billPreviewData, "增值税纸质专用发票", invoiceIndex, datasList.size());
                    break;
                case "028":
                    writeSkData(billPreviewData, "电子发票（增值税专用发票）", invoiceIndex, datasList.size());
                    break;
                case "007":
                    writeSkData(billPreviewData, "增值税纸质普通发票", invoiceIndex, datasList.size());
                    break;
                case "025":
                    writeSkData(billPreviewData, "增值税普通发票（卷票）", invoiceIndex, datasList.size());
                    break;
                case "026":
                    writeSkData(billPreviewData, "电子发票（普通发票）", invoiceIndex, datasList.size());
                    break;
                default:
                    break;
            }
            break;
        }
    }

    /**
     * 税票渲染
     * @param data            页面数据
     * @param title           发票种类
     * @param index           发票展示序号
     * @param num             发票数量
     */
    private void writeSkData(BillPreviewData data, String title, int index, int num) {
        // The grid model is fetched once and reused for every row written below.
        IDataModel modelDetail = this.getView().getControl("entryentity").getModel();

        // Rows are created in seq order: for each i from 0 to items size minus 1, items whose seq
        // string equals i are appended. For example, seqs "1", "0" yield the seq-0 item first.
        for (int i = 0; i < data.getItems().size(); i++) {
            for (BillPreviewData.items item : data.getItems()) {
                if (String.valueOf(i).equals(item.getSeq())) {
                    int itemIndex = this.getView().getModel().createNewEntryRow("entryentity");
                    modelDetail.setValue("goodsname", item.getGoodsname(), itemIndex);
                    modelDetail.setValue("specification", item.getSpecification(), itemIndex);
                    modelDetail.setValue("unit", item.getUnit(), itemIndex);
                    modelDetail.setValue("num", item.getNum(), itemIndex);
                    modelDetail.setValue("unitprice", item.getUnitprice(), itemIndex);
                    modelDetail.setValue("amount", item.getAmount(), itemIndex);
                    modelDetail.setValue("taxrate", item.getTaxrate(), itemIndex);
                    modelDetail.setValue("tax", item.getTax(), itemIndex);
                }
            }
        }
        // Header values are written after the item rows; title, index and count come from the
        // caller, and the rest come from the bill.
        this.getView().getModel().setValue("title", title);
        // index is shifted by one, so a zero-based invoiceIndex of 0 reads as 1 of num.
        this.getView().getModel().setValue("index", index+1);
        this.getView().getModel().setValue("indextotal", num);
        this.getView().getModel().setValue("buyername", data.getBuyername());
        this.getView().getModel().setValue("buyertaxno", data.getBuyertaxno());
        this.getView().getModel().setValue("buyeraddr", data.getBuyeraddr());
        this.getView().getModel().setValue("buyerbank", data.getBuyerbank());
        this.getView().getModel().setValue("buyerphone", data.getBuyerphone());
        this.getView().getModel().setValue("buyeremail", data.getBuyeremail());
        this.getView().getModel().setValue("totalamountpro", data.getTotalamountbig());
        this.getView().getModel().setValue("totalamount", data.getTotalamount());
        this.getView().getModel().setValue("salername", data.getSalername());
        this.getView().getModel().setValue("salertaxno", data.getSalertaxno());
        this.getView().getModel().setValue("saleraddr", data.getSaleraddr());
        this.getView().getModel().setValue("salerbank", data.getSalerbank());
        this.getView().getModel().setValue("payee", data.getPayee());
        this.getView().getModel().setValue("reviewer", data.getReviewer());
        this.getView().getModel().setValue("drawer", data.getDrawer());
        // A bill property of -1 gets a remark composed by BillPreviewData.remarkSkFormat from the
        // bill; any other value shows the stored remark as is.
        if (data.getBillproperties() == -1) {
            this.getView().getModel().setValue("remark",BillPreviewData.remarkSkFormat(data));
        } else {
            this.getView().getModel().setValue("remark", data.getRemark());
        }
    }

}
