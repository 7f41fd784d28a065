/*
 * Runs a dialog where the user splits one bill's tax-inclusive total into several custom invoices,
 * one grid row of "entryentity" per invoice. Every row but the last holds a "jshj" amount the user
 * types, and the last row is locked and always carries the remainder of the cached "originamount".
 * Amount edits are rebalanced in propertyChanged, and programmatic writes set the "addrow"
 * page-cache flag so that handler ignores them. Each change schedules a "split" client callback
 * whose executeSplit call writes each returned invoice's "invoiceamount" into "bshje". Confirm
 * runs the split once more, checks each invoice against "limitamount" for invoice types that are
 * not all-electronic, and passes the result on.
 */
package kd.imc.sim.formplugin.bill.billsplit;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.imc.bdm.common.dto.split.SplitRequestDTO;
import kd.imc.bdm.common.dto.split.SplitResponseDTO;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.common.utils.MathUtils;
import kd.imc.sim.formplugin.bill.splitMerge.helper.BillSplitHelper;

/**
 * 功能说明：自定义金额拆分
 **/
public class CustomAmountSplitDialogPlugin extends AbstractHSAmountSplitPlugin {

    /**
     * 日志
     */
    private static final Log LOG = LogFactory.getLog(CustomAmountSplitDialogPlugin.class);


    @Override
    public void afterCreateNewData(EventObject e) {
        // Both payloads arrive as custom parameters and are copied into the page cache, because
        // later events such as confirm, rebalancing and split callbacks run without the show
        // parameters and read them back from there.
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        if (customParams.get("tips") != null) {
            this.getView().showTipNotification((String) customParams.get("tips"));
        }
        String args = (String) customParams.get("requestJson");
        LOG.info("自定义金额拆分 requestJson" + args);
        this.getPageCache().put("requestJson", args);
        String cacheBillStr = (String) customParams.get("cacheBill");
        LOG.info("自定义金额拆分 cacheBill" + cacheBillStr);
        this.getPageCache().put("cacheBill", cacheBillStr);
        try {
            JSONObject cacheBillJsonObject = JSON.parseObject(cacheBillStr);
            this.setLimitAmountToView(this, cacheBillStr, this.getEquipmentLimit(cacheBillJsonObject));
            // The total is rounded to two places with HALF_UP, so 1234.565 becomes 1234.57, and it
            // is cached as a string because propertyChanged compares row sums against it.
            BigDecimal originAmount = cacheBillJsonObject.getBigDecimal("totalamount").setScale(2, RoundingMode.HALF_UP);
            this.getPageCache().put("originamount", originAmount.toString());
            getModel().setValue("totaltaxamount", originAmount);
            // 金额初始化
            this.initRow(originAmount);
        } catch (MsgException m) {
            // A MsgException carries its own user-facing text; any other failure is logged and
            // replaced by a generic message, which leaves the grid without initial rows.
            this.getView().showErrorNotification(m.getErrorMsg());
        } catch (Exception ex) {
            LOG.error("按含税金额拆分异常", ex);
            this.getView().showErrorNotification(ResManager.loadKDString("按含税金额拆分异常", "CustomAmountSplitDialogPlugin_2", "imc-sim-formplugin"));
        }
    }

    /**
     * 初始化行
     *
     * @param originAmount 原始金额
     */
    private void initRow(BigDecimal originAmount) {
        // 删除所有行
        this.getModel().deleteEntryData("entryentity");
        // 新增第一行
        this.addNewRow(0);
        // 新增第二行，并且设置最后一条不可编辑，金额默认值为全额
        this.addLastRow(originAmount, 1);
        // The dialog starts as one empty editable row plus a locked last row holding the full
        // amount, so two invoices.
        this.updateTipRowSize(2);
    }

    /**
     * 新增最后一行，金额不可编辑
     *
     * @param originAmount 最后一条金额初始值，默认全额
     * @param index        行索引
     */
    private void addLastRow(BigDecimal originAmount, int index) {
        // Unlike addNewRow, this row gets its "jshj" disabled, so the user can never type into the
        // remainder row.
        this.getModel().createNewEntryRow("entryentity");
        this.getModel().setValue("rowname", String.format(ResManager.loadKDString("自定义发票%1$s:", "CustomAmountSplitDialogPlugin_12", "imc-sim-formplugin"), index + 1), index);
        // 设置金额不可编辑
        ViewUtil.setEntryRowEnable(this.getView(), "jshj", false, index);
        // 设置金额初始值
        this.getModel().setValue("jshj", originAmount, index);
    }

    /**
     * 新增一行
     */
    private void addNewRow(int index) {
        // The label is written by index, so callers must pass the index the new row actually lands
        // on.
        this.getModel().createNewEntryRow("entryentity");
        this.getModel().setValue("rowname", String.format(ResManager.loadKDString("自定义发票%1$s:", "CustomAmountSplitDialogPlugin_12", "imc-sim-formplugin"), index + 1), index);
    }


    @Override
    public void registerListener(EventObject e) {
        // "addrow" and "delrow" are handled in itemClick through the toolbar listener, while click
        // only acts on "confirm" and "cancel".
        this.addClickListeners("cancel", "confirm", "addrow", "delrow");
        this.addItemClickListeners("advcontoolbarap");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        if ("addrow".equals(key)) {
            this.addRow();
        } else if ("delrow".equals(key)) {
            this.delRow();
        }
    }

    /**
     * 删除行
     */
    private void delRow() {
        // A grid of one or two rows is left untouched, so the dialog never drops below two
        // invoices this way.
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        // 不超过两行时不允许删除
        if (entryEntity.size() == 1 || entryEntity.size() == 2) {
            return;
        }
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        int[] rows = entryGrid.getSelectRows();
        if (rows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要删除的行。", "CustomAmountSplitDialogPlugin_4", "imc-sim-formplugin"));
            return;
        }
        // 选中行的金额
        BigDecimal selectRowAmount = entryEntity.get(rows[0]).getBigDecimal("jshj");
        // 最后一条不能删除
        if (rows[0] == entryEntity.size() - 1) {
            return;
        }
        // 删除选中行
        this.getModel().deleteEntryRow("entryentity", rows[0]);
        // The deleted row's amount is moved onto the last row so the grid still totals the
        // original amount; with 1000 split as [300, 200, 500], deleting 200 gives [300, 700]. The
        // size is read after the delete to address the new last row, and the flag stops
        // propertyChanged from rebalancing this write.
        if (!MathUtils.isZero(selectRowAmount)) {
            // 原行的金额加上最后一条的金额
            DynamicObject lastItem = entryEntity.get(entryEntity.size() - 1);
            // 给最后一条追加金额
            BigDecimal newAmount = lastItem.getBigDecimal("jshj").add(selectRowAmount);
            this.getPageCache().put("addrow", "addrow");
            // 设置明细最后一条值
            this.getModel().setValue("jshj", newAmount, entryEntity.size() - 1);
            this.getPageCache().remove("addrow");
        }
        // 拆分
        this.getView().addClientCallBack("split", 200);
        // The split callback is queued even when the deleted amount was zero, and rows are
        // renumbered because labels were fixed when each row was added.
        this.updateTipRowSize(entryEntity.size());
        // 行重新编号
        for (int i = 0; i < entryEntity.size(); i++) {
            this.getModel().setValue("rowname", String.format(ResManager.loadKDString("自定义发票%d:", "CustomAmountSplitDialogPlugin_5", "imc-sim-formplugin"), i + 1), i);
        }
    }

    /**
     * 添加行
     */
    private void addRow() {
        // Adding is refused while any row is zero, so the user must fill every invoice before
        // asking for another.
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        // 价税合计校验，价税全部行不能为0
        for (DynamicObject dynamicObject : entryEntity) {
            BigDecimal bigDecimal = dynamicObject.getBigDecimal("jshj");
            if (MathUtils.isZero(bigDecimal)) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("%s价税合计不能为0。", "CustomAmountSplitDialogPlugin_6", "imc-sim-formplugin"), dynamicObject.getString("rowname")));
                return;
            }
        }
        // 默认在最后一条添加
        int rowSize = entryEntity.size();
        // 最后一条的索引
        int lastIndex = rowSize - 1;
        // 最后一条的金额
        BigDecimal lastJSHJ = (BigDecimal) this.getModel().getValue("jshj", lastIndex);
        BigDecimal copyJSHJ;
        // 已有多行
        if (rowSize > 1) {
            EntryGrid entryGrid = this.getView().getControl("entryentity");
            // 选中行
            int[] rows = entryGrid.getSelectRows();
            // 默认复制倒数第二行的金额
            if (rows.length == 0 || rows[0] == lastIndex) {
                copyJSHJ = (BigDecimal) this.getModel().getValue("jshj", rowSize - 2);
            } else {
                // 选中行的金额
                copyJSHJ = (BigDecimal) this.getModel().getValue("jshj", rows[0]);
            }
            // 新增空行
            rowSize = addRowEmpty(rowSize, lastJSHJ);
            // 设置每行金额
            if (copyJSHJ.compareTo(lastJSHJ) < 0) {
                this.getPageCache().put("addrow", "addrow");
                // 设置倒数第二行的金额
                this.getModel().setValue("jshj", copyJSHJ, rowSize - 2);
                // 设置最后一条金额
                this.getModel().setValue("jshj", lastJSHJ.subtract(copyJSHJ), rowSize - 1);
                this.getPageCache().remove("addrow");
                // 拆分
                this.getView().addClientCallBack("split", 200);
            }
        } else {
            // 新增空行
            rowSize = addRowEmpty(rowSize, lastJSHJ);
        }
        // This selects the newly inserted editable row, which sits just before the rebuilt last
        // row, so the next amount edit applies to it.
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        // 选中新增行的前一行
        entryGrid.selectRows(rowSize - 2);
        this.updateTipRowSize(entryEntity.size());
    }

    /**
     * The callback name is not checked, so any client callback reaches this dialog's split
     * refresh.
     */
    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        // 方法是分发回调时执行
        this.executeSplit();
    }

    /**
     * 增加自定义发票的空行
     *
     * @param rowSize  行大小
     * @param lastJSHJ 最后一行的价税合计
     * @return 新的行大小
     */
    private int addRowEmpty(int rowSize, BigDecimal lastJSHJ) {
        // 删除最后一条
        this.getModel().deleteEntryRow("entryentity", rowSize - 1);
        // The locked last row is removed and rebuilt so the new editable row is inserted before
        // it. The return value is one more than the size passed in, and the flag keeps these
        // writes from triggering rebalancing.
        rowSize--;
        this.getPageCache().put("addrow", "addrow");
        // 新增一行
        this.addNewRow(rowSize);
        rowSize++;
        // 设置最后一行
        this.addLastRow(lastJSHJ, rowSize);
        this.getPageCache().remove("addrow");
        rowSize++;
        return rowSize;
    }


    @Override
    public void click(EventObject evt) {
        Control source = (Control) evt.getSource();
        if ("confirm".equals(source.getKey())) {
            // 获取缓存的数据
            String billStr = this.getPageCache().get("cacheBill");
            String args = this.getPageCache().get("requestJson");
            JSONObject requestJson = JSON.parseObject(args);
            // 拆分后的原始单据
            DynamicObject originBill = BusinessDataServiceHelper.newDynamicObject("sim_original_bill");
            // 构造拆分接口请求对象
            SplitRequestDTO splitRequestDTO = buildSplitRequestDTOData(billStr, requestJson, originBill);
            // A null request means validation already showed a tip, so nothing further happens.
            if (splitRequestDTO != null) {
                SplitResponseDTO splitResponseDTO = BillSplitHelper.splitBill(splitRequestDTO);
                // 如果不是全电发票
                if (!InvoiceUtils.isAllEInvoice(originBill.getString("invoicetype"))) {
                    // Invoice i is matched to grid row i for the message, which assumes the split
                    // returns invoices in row order; the first invoice over the limit stops the
                    // confirm.
                    BigDecimal limitAmount = new BigDecimal(this.getPageCache().get("limitamount"));
                    for (int i = 0; i < splitResponseDTO.getInvoices().size(); i++) {
                        if (splitResponseDTO.getInvoices().get(i).getBigDecimal("invoiceamount").compareTo(limitAmount) > 0) {
                            this.getView().showTipNotification(String.format(ResManager.loadKDString("%s不含税金额超过“设备限额”，请调整“价税合计”。", "CustomAmountSplitDialogPlugin_13", "imc-sim-formplugin"), this.getModel().getValue("rowname", i)));
                            return;
                        }
                    }
                }

                sendSplitDataToCustomView(requestJson, originBill, splitResponseDTO);
            }
        } else if ("cancel".equals(source.getKey())) {
            this.getView().close();
        }
    }

    /**
     * 构造拆分接口请求对象
     *
     * @param billStr      原始单据字符串
     * @param requestJson  原始参数
     * @param originBill   原始单据
     * @return 接口请求对象
     */
    private SplitRequestDTO buildSplitRequestDTOData(String billStr, JSONObject requestJson, DynamicObject originBill) {
        // The request is built only after every row is validated; the amounts list follows grid
        // order, and originBill is handed through so the caller can read "invoicetype" from it
        // afterwards.
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        if (entryEntity.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("自定义金额拆分至少需要一张自定义发票。", "CustomAmountSplitDialogPlugin_8", "imc-sim-formplugin"));
            return null;
        }
        // 拆分金额
        List<BigDecimal> amounts = new ArrayList<>();
        // 价税合计校验，价税全部行不能为0
        for (DynamicObject dynamicObject : entryEntity) {
            BigDecimal bigDecimal = dynamicObject.getBigDecimal("jshj");
            if (MathUtils.isZero(bigDecimal)) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("%s价税合计不能为0。", "CustomAmountSplitDialogPlugin_6", "imc-sim-formplugin"), dynamicObject.getString("rowname")));
                return null;
            }
            amounts.add(bigDecimal);
        }
        return buildSplitRequestDTO(billStr, requestJson, originBill, amounts);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Edits only count when a row is selected, and the selected row is taken as the edited
        // one.
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        // 获取选中行
        int[] rows = entryGrid.getSelectRows();
        if (rows.length == 0) {
            return;
        }
        // 编辑的行索引
        int editIndex = rows[0];
        // A set flag means the change came from this plugin's own setValue calls, so it is ignored
        // to avoid recursive rebalancing.
        if (!StringUtils.isEmpty(this.getPageCache().get("addrow"))) {
            return;
        }
        // 价税合计改变
        if ("jshj".equals(e.getProperty().getName())) {
            BigDecimal editRowJSHJ = (BigDecimal) this.getModel().getValue("jshj", editIndex);
            // 当前编辑行的金额为0，不进行拆分
            if (MathUtils.isZero(editRowJSHJ)) {
                this.getModel().setValue("bshje", 0, editIndex);
                return;
            }
            // 原总价税金额
           BigDecimal originJSHJ = new BigDecimal(this.getPageCache().get("originamount"));
            // This sums every row except the edited row and the locked last row. For 1000 as [300,
            // 200, last], editing row 1 to 250 sums 300, which is below the total, so the last row
            // becomes 1000 − 550 = 450.
            BigDecimal addBigDecimal = BigDecimal.ZERO;
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
            for (int i = 0; i < entryEntity.size() - 1; i++) {
                if (i != editIndex) {
                    addBigDecimal = addBigDecimal.add(entryEntity.get(i).getBigDecimal("jshj"));
                }
            }
            // 如果选中行大于总价
            if (addBigDecimal.add(editRowJSHJ).compareTo(originJSHJ) > 0) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("%s价税合计超额。", "CustomAmountSplitDialogPlugin_14", "imc-sim-formplugin"), this.getModel().getValue("rowname", editIndex)));
                // 当前行的金额设置为0
                this.updateRowJSHJZero(editIndex);
                this.getPageCache().put("addrow", "addrow");
                // 最后一条的设置为原始金额减去之前的
                this.getModel().setValue("jshj", originJSHJ.subtract(addBigDecimal), entryEntity.size() - 1);
                this.getPageCache().remove("addrow");
                return;
            }
            // 之前的行 + 当前编辑的行 = 原发票价税合计
            if (editRowJSHJ.add(addBigDecimal).compareTo(originJSHJ) == 0) {
                // 只有两条就将最后一条设置为当前编辑的行，也就是当前行和最后一行设置相同的金额
                if (entryEntity.size() == 2) {
                    // 如果编辑的行金额 == 全额说明是第一行修改了全额，那么就需要给最后一行也设置相同的金额。第二行也是全额的时候，不进进入这个
                    if (editRowJSHJ.compareTo(originJSHJ) == 0) {
                        this.getPageCache().put("addrow", "addrow");
                        // 设置明细最后一条值
                        this.getModel().setValue("jshj", editRowJSHJ, entryEntity.size() - 1);
                        this.getPageCache().remove("addrow");
                    }
                    // 当前编辑此的金额设置为0
                    updateRowJSHJZero(editIndex);
                } else {
                    // 删除最后一行
                    int lastRowIndex = entryEntity.size() - 1;
                    this.getModel().deleteEntryRow("entryentity", lastRowIndex);
                    ViewUtil.setEntryRowEnable(this.getView(), "jshj", false, lastRowIndex - 1);
                }
                this.updateTipRowSize(entryEntity.size());
                // 拆分
                this.getView().addClientCallBack("split", 200);
            } else {
                // Ordinary case: the last row absorbs the difference and a split refresh is
                // queued.
                this.getPageCache().put("addrow", "addrow");
                // 最后一行金额设置为 原金额-上述计算的金额
               BigDecimal subtract = originJSHJ.subtract(addBigDecimal.add(editRowJSHJ));
                // 设置明细最后一条值
                this.getModel().setValue("jshj", subtract, entryEntity.size() - 1);
                this.getPageCache().remove("addrow");
                // 拆分
                this.getView().addClientCallBack("split", 200);
            }
        }
    }

    /**
     * 获取拆分结果，设置每行不含税金额
     *
     */
    private void executeSplit() {
        // 获取缓存的数据
        String billStr = this.getPageCache().get("cacheBill");
        // This mirrors confirm but only writes the previews: "invoiceamount" of invoice i goes
        // into "bshje" of row i. If validation fails, the previous previews stay as they were.
        String args = this.getPageCache().get("requestJson");
        JSONObject requestJson = JSON.parseObject(args);
        // 拆分后的原始单据
        DynamicObject originBill = BusinessDataServiceHelper.newDynamicObject("sim_original_bill");
        // 构造拆分接口请求对象
        SplitRequestDTO splitRequestDTO = buildSplitRequestDTOData(billStr, requestJson, originBill);
        if (splitRequestDTO != null) {
            SplitResponseDTO splitResponseDTO = BillSplitHelper.splitBill(splitRequestDTO);
            List<DynamicObject> invoices = splitResponseDTO.getInvoices();
            // 设置每行的拆分金额
            for (int i = 0; i < invoices.size(); i++) {
                this.getModel().setValue("bshje", invoices.get(i).getBigDecimal("invoiceamount"), i);
            }
        }
    }

 
    /**
     * 改变当前编辑行的金额为0
     *
     * @param editIndex 编辑的行索引
     */
    private void updateRowJSHJZero(int editIndex) {
        // Both amounts are zeroed under the flag so propertyChanged does not treat the write as a
        // user edit.
        this.getPageCache().put("addrow", "addrow");
        this.getModel().setValue("jshj", 0, editIndex);
        this.getModel().setValue("bshje", 0, editIndex);
        this.getPageCache().remove("addrow");
    }

    /**
     * Both titles take the row count, and the second names that same number as the automatically
     * computed invoice, since the last row is the remainder.
     */
    private void updateTipRowSize(int size) {
        this.getModel().setValue("rowsizetitle", String.format(ResManager.loadKDString("共拆分为%d张发票", "CustomAmountSplitDialogPlugin_10", "imc-sim-formplugin"), size));
        this.getModel().setValue("lasttitle", String.format(ResManager.loadKDString("第%d张发票金额自动计算", "CustomAmountSplitDialogPlugin_11", "imc-sim-formplugin"), size));
    }
}
