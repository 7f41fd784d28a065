/*
 * Imports invoice-application detail rows from an uploaded Excel sheet into the parent form, and
 * exports a saved bill's details back into the same template layout. An upload runs uploadFile. It
 * reads data rows from the third sheet row onward, turns display labels into codes in fillInData,
 * and validates every row in parallel in checkOriginalBill. It then either returns the rows built
 * by createNewList to the parent and closes, or hands the marked-up workbook to ExcelHelper as an
 * error result. All checks share the row maps and write normalized values back into them, and the
 * instance fields holding the last file path and the first row's tax-inclusive flag carry over
 * between uploads. Export writes one sheet row per stored detail, starting at the same row index
 * the import reads from, and adds the detail ID column only in update mode.
 */
package kd.imc.sim.formplugin.bill.originalbill;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.constant.CommonConstant;
import kd.imc.bdm.common.constant.ImcPermItemEnum;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.table.BdmIssueInvSettingConstant;
import kd.imc.bdm.common.dto.TotalTaxWC;
import kd.imc.bdm.common.helper.ExcelHelper;
import kd.imc.bdm.common.helper.IssueInvSettingHelper;
import kd.imc.bdm.common.helper.PermissionHelper;
import kd.imc.bdm.common.helper.ReducedHelper;
import kd.imc.bdm.common.helper.cache.TaxClassCodeCheckHelper;
import kd.imc.bdm.common.model.FileField;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.GBKUtils;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.MaterialInfoUtil;
import kd.imc.sim.common.constant.InvoiceConstant;
import kd.imc.sim.common.helper.ExecutorServiceHelper;
import kd.imc.sim.common.helper.MaterialToGoodsInfoHelp;
import kd.imc.sim.common.helper.cache.GoodsInfoCacheHelper;
import kd.imc.sim.common.helper.issueinvoice.PriceHelper;
import kd.imc.sim.common.helper.issueinvoice.UnitPriceHelper;
import kd.imc.sim.untrans.SimFormPluginConstellationUntrans;

import org.apache.commons.collections.CollectionUtils;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 开票申请单 导入明细
 */
public class OriginalBillItemsImportPlugin extends AbstractOriginalBillImportPlugin implements SimFormPluginConstellationUntrans {

    private static final Log LOGGER = LogFactory.getLog(OriginalBillItemsImportPlugin.class);
    /**
     * Classpath folder that holds both the column-definition JSON and the Excel template used for
     * download and export.
     */
    private static final String TEMPLATE_DIR = "excel_templates";
    /**
     * Column-definition file read by uploadFile to map header cells to field codes, and also
     * passed to the inherited downloadTemplate overload.
     */
    private static final String TEMPLATE_JSON_NAME = "originalBillItems.json";
    public static final int GOODSNAME_LENGTH = 92;
    /**
     * Upper limit on a unit's GBK length, checked by both length-check methods; longer units are
     * cut or flagged depending on the issue-invoice setting.
     */
    public static final int UNIT_LENGTH = 22;
    /**
     * Upper limit on a specification's GBK length, used only when the bill is not all-electronic;
     * the all-electronic path uses a 150-character limit instead.
     */
    public static final int SPECIFICATION_LENGTH = 40;
    /**
     * Map key and template field code of the detail ID column; update-mode imports must carry it,
     * and exportData writes it at column 22.
     */
    private static final String ITEM_PK = "itempk";

    /** 记录上传导入文件的路径与文件名 */
    private String InputFilePath = null;
    /** 是否换模板或者选择文件 */
    private boolean isChangeHSBZ = false;
    /** 第一行的 含税标志 */
    private String FirstRowHSBZ = null;

    @Override
    public void registerListener(EventObject e) {
        // Each button key registered here is handled in click; the upload listener on the image
        // control is how a chosen file reaches the upload handling.
        this.addClickListeners(new String[]{"btn_data_export","btn_download_template", "btn_reset_file", "btn_upload", "btn_cancel"});
        Image fileUploadImage = this.getControl("btn_file_upload");
        fileUploadImage.addUploadListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // 隐藏文件面板
        this.getView().setVisible(Boolean.FALSE, new String[]{"filepanel"});
    }

    /**
     * 上传Excel文件, 将Excel中的数据读取出来
     *
     * @param filepath    文件全路径
     * @param inputStream 输入流
     */
    protected void uploadFile(String filepath, InputStream inputStream, Workbook workbook) {
        // The baseline tax-inclusive flag is re-captured only when a different path arrives, so
        // uploading the same path again keeps the baseline from the earlier upload.
        if(!filepath.equals(InputFilePath)){
            // 换文件了
            InputFilePath = filepath;
            this.isChangeHSBZ = true;
        }

        // 0.获取参数
        Object orgId = this.getView().getFormShowParameter().getCustomParam("orgId");
        // All three values come from the parameters the opening form passed in, so this plugin
        // only works when opened with orgId and invoicetype set.
        Object invoiceType = this.getView().getFormShowParameter().getCustomParam("invoicetype");
        Object isElePaperStr = this.getView().getFormShowParameter().getCustomParam("iselepaper");
        // True when the invoice type is all-electronic or the caller passes iselepaper "1"; it
        // later selects the 150-character specification limit instead of the 40-byte GBK one.
        boolean isElePaper = InvoiceUtils.isAllEInvoice((String) invoiceType) || "1".equals(isElePaperStr);

        // 1.判断是否有【开票申请单】导入权限
        PermissionHelper.checkPermission("sim", "sim_original_bill", DynamicObjectUtil.getDynamicObjectLongValue(orgId), ImcPermItemEnum.IMC_IMPORT);

        // The suffix keeps its leading dot; a path with no dot makes lastIndexOf return -1, and
        // substring(-1) throws before any parsing.
        String suffix = filepath.substring(filepath.lastIndexOf('.'));
        String errFileName = ExcelHelper.getErrorExcelFileName(filepath, suffix);
        // A file whose suffix is not recognized as Excel ends the method with no message and no
        // data returned.
        if (ExcelHelper.isExcelFile(suffix)) {
            //明细起始行
            int startRow = 2;
            // Rows 0 and 1 are the template's header rows, so with getLastRowNum() equal to 101
            // the sheet has 101 - 2 + 1 = 100 data rows.
            int dataNum = workbook.getSheetAt(0).getLastRowNum() - startRow + 1;

            if (dataNum < 1) {
                this.getView().showTipNotification(ResManager.loadKDString("请填充数据再引入", "OriginalBillItemsImportPlugin_0", "imc-sim-formplugin", new Object[]{}), CommonConstant.SHOW_TIPNOTIFICATION_TIME);
                return;
            }

            // The 5000-row limit is checked on the raw sheet before any parsing, so blank trailing
            // rows still count toward it.
            if (dataNum > 5000) {
                this.getView().showTipNotification(ResManager.loadKDString("一次最多引入5000行“明细信息”。", "OriginalBillItemsImportPlugin_1", "imc-sim-formplugin", new Object[]{}), CommonConstant.SHOW_TIPNOTIFICATION_TIME);
                return;
            }

            // 2.读取表头
            List<FileField> fileFieldList = ExcelHelper.readTemplate(TEMPLATE_DIR, TEMPLATE_JSON_NAME);
            ExcelHelper.replaceFieldName(fileFieldList, "sim_original_bill");
            // Column titles are matched from sheet row index 1, the row directly above the first
            // data row.
            List<FileField> fileFields = ExcelHelper.getFileFields(workbook.getSheetAt(0).getRow(startRow - 1), fileFieldList);
            // If two headers map to the same field code, the merge function keeps the first one
            // instead of throwing.
            Map<String, FileField> fieldMap = fileFields.stream().collect(Collectors.toMap(FileField::getFieldCode, t -> t, (v1, v2) -> v1));

            // 3.初始化数据并校验字段长度
            Map<String, String> errMap = new ConcurrentHashMap<>(dataNum >> 1);
            //读取行数据
            List<Map<String, Object>> list = ExcelHelper.doParse(workbook, fileFields, startRow, true, errMap);

            // The sheet can have rows while the parser still yields nothing, for example when
            // every data row is empty, so this second emptiness check is separate from the dataNum
            // test.
            if (CollectionUtils.isEmpty(list)) {
                this.getView().showTipNotification(ResManager.loadKDString("请填充数据再引入", "OriginalBillItemsImportPlugin_0", "imc-sim-formplugin", new Object[]{}), CommonConstant.SHOW_TIPNOTIFICATION_TIME);
                return;
            }

            // 对数据进行额外处理
            fillInData(list);

            // 4.校验数据
            Map<String, Object> returnMap = checkOriginalBill(list, fieldMap, errMap, isElePaper);
            // checkOriginalBill stores an AtomicInteger under this key, so the count is read back
            // through toString and parsed.
            int successSize = Integer.parseInt(returnMap.get("successSize").toString());
            LOGGER.info(String.format("OriginalBillItemsImportPlugin uploadFile successSize:%s,listSize:%s", successSize, list.size()));
            // The success path is taken when every row was counted as passing, or when no error
            // message was recorded at all.
            if (successSize == list.size() || errMap.size() <= 0) {
                // The uploaded file is reset before the rows go back, so the dialog does not keep
                // the file once the parent has the data.
                super.resetFile();
                // 5.重置文件, 把数据返回给父界面
                List<Map<String, Object>> result = createNewList(list);
                this.getView().returnDataToParent(result);
                this.getView().close();
            } else {
                // 6.返回错误文件, 提示错误信息
                ExcelHelper.showErrorResult(workbook, list.size(), successSize, errMap, errFileName, this,"sim_original_bill_import","sim_inv_import_result");
            }
        }
    }

    /**
     * Runs on the calling thread in row order before validation, so every row it reaches can rely
     * on the row above already being normalized.
     */
    private void fillInData(List<Map<String, Object>> list) {

        for (int i = 0; i < list.size(); i++) {
            Map<String, Object> currentRow = list.get(i);

            //对数据进行格式化处理
            String itemAmount = (String) currentRow.get("amount");
            // Amounts are rounded to two places half-up, so "12.345" becomes "12.35"; text that is
            // not a number is left as typed for the checks to reject.
            if (StringUtils.isNotBlank(itemAmount) && BigDecimalUtil.isNumber(itemAmount)) {
                String amountStr = new BigDecimal(itemAmount).setScale(2, RoundingMode.HALF_UP).toPlainString();
                currentRow.put("amount", amountStr);
            }
            String itemTax = (String) currentRow.get("tax");
            if (StringUtils.isNotBlank(itemTax) && BigDecimalUtil.isNumber(itemTax)) {
                String itemTaxStr = new BigDecimal(itemTax).setScale(2, RoundingMode.HALF_UP).toPlainString();
                currentRow.put("tax", itemTaxStr);
            }
            String taxAmount = (String) currentRow.get("taxamount");
            if (StringUtils.isNotBlank(taxAmount) && BigDecimalUtil.isNumber(taxAmount)) {
                String taxAmountStr = new BigDecimal(taxAmount).setScale(2, RoundingMode.HALF_UP).toPlainString();
                currentRow.put("taxamount", taxAmountStr);
            }

            // These are the raw cell values, read before the label-to-code mapping below replaces
            // them in the map.
            Object currentRowType = currentRow.get("rowtype");
            Object policyLogo = currentRow.get("policylogo");
            Object hsbz = currentRow.get("hsbz");
            // 行性质
            if ("折扣行".equals(currentRowType)) {
                currentRow.put("rowtype", "1");
            } else if ("普通商品行".equals(currentRowType) || StringUtils.isBlank(currentRowType)) {
                currentRow.put("rowtype", "2");
            }
            // Re-read so the discount branch below sees the code "1"; a row-type label other than
            // the two known ones stays as typed and is rejected later as a wrong row type.
            currentRowType = currentRow.get("rowtype");

            // 优惠政策标志
            if (StringUtils.isBlank(policyLogo)) {
                // A blank flag becomes an empty string, "享受" becomes "1" and "不享受" becomes "0";
                // any other text stays unchanged.
                currentRow.put("policylogo", "");
            } else if ("享受".equals(policyLogo)) {
                currentRow.put("policylogo", "1");
            } else if ("不享受".equals(policyLogo)) {
                currentRow.put("policylogo", "0");
            }

            // 含税标志
            if (StringUtils.isBlank(hsbz) || "不含税".equals(hsbz)) {
                // A blank or "不含税" flag becomes "0" and "含税" becomes "1"; any other text stays and
                // later fails the "1"/"0" test in checkPriceNum.
                currentRow.put("hsbz", "0");
            } else if ("含税".equals(hsbz)) {
                currentRow.put("hsbz", "1");
            }


            // Re-read after normalization, so the blank test below sees "" instead of an unmapped
            // label.
            policyLogo = currentRow.get("policylogo");
            Object policyContants = currentRow.get("policycontants");
            //折扣行默认带出上一行的值（当上一行为“普通商品行”时默认带出被折扣行的税率和商品编码）
            if ("1".equals(currentRowType)) {
                Object currentRowTaxRate = currentRow.get("taxrate");
                Object currentRowGoodsCode = currentRow.get("goodscode");
                // 折扣行 判断上一行是否是普通商品行
                if (i != 0) {
                    // The previous row was normalized in the last iteration, so its rowtype is
                    // already "1" or "2" when it used a known label.
                    Map<String, Object> lastRow = list.get(i - 1);
                    Object lastRowType = lastRow.get("rowtype");
                    Object discountAmount = lastRow.get("discountamount");
                    Object discountRate = lastRow.get("discountrate");
                    Object lastRowPolicyLogo = lastRow.get("policylogo");
                    Object lastRowPolicyConstant = lastRow.get("policycontants");

                    // 1、折扣行未填写优惠政策时，带出上一行的优惠政策标志和内容
                    if (StringUtils.isBlank(policyLogo)) {
                        // Policy flag and content are copied independently, so a discount row that
                        // fills in only one of them inherits the other from the row above.
                        currentRow.put("policylogo", lastRowPolicyLogo);
                    }
                    if (StringUtils.isBlank(policyContants)) {
                        currentRow.put("policycontants", lastRowPolicyConstant);
                    }
                    //（1）当上一行是普通商品行，且没有折扣金额 和折扣率，默认带出上一行的（含税）税率和商品编码 ；
                    //        所以这里校验上一行是普通商品行，且没有折扣金额 和折扣率才会带出
                    if ((StringUtils.isBlank(lastRowType) || "2".equals(lastRowType))
                            && StringUtils.isBlank(discountAmount) && StringUtils.isBlank(discountRate)) {
                        // 默认带入 含税税率
                        if (StringUtils.isBlank(currentRowTaxRate)) {
                            // Defaults are taken only when the row above is a plain goods row with
                            // no discount amount or rate, because such a row gets its own
                            // generated discount line later.
                            currentRow.put("taxrate", lastRow.get("taxrate"));
                        }
                        // 默认带入 商品编码
                        if (StringUtils.isBlank(currentRowGoodsCode)) {
                            currentRow.put("goodscode", lastRow.get("goodscode"));
                        }
                    }
                }
            }
        }
    }

    /**
     * 此方法专门处理新建的发票明细行
     *
     * @param list
     * @return
     */
    private List<Map<String, Object>> createNewList(List<Map<String, Object>> list) {

        // Builds the list handed to the parent: each source row, with its discount fields cleared,
        // plus a generated discount row after any goods row whose discount amount or rate is
        // filled in.
        LinkedList<Map<String, Object>> result = new LinkedList<>();
        int size = list.size();
        for (int i = 0; i < size; i++) {
            Map<String, Object> row = list.get(i);

            Object rowType = row.get("rowtype");
            String disCountAmount = (String) row.get("discountamount");
            String disCountRate = (String) row.get("discountrate");
            // Tax mode is read per row; validation has already required every row to match the
            // first row's flag.
            boolean isIncludeTax = "1".equals(row.get("hsbz"));
            // 计算出实际折扣金额
            if (StringUtils.isBlank(disCountAmount) && StringUtils.isNotBlank(disCountRate)) {
                // A rate without an amount is turned into an amount. With rate 0.1 and a
                // tax-exclusive amount of 200, the discount is 0.1 × 200 = 20.00; in tax-inclusive
                // mode taxamount is the base instead.
                String amount = (String) row.get("amount");
                String taxAmount = (String) row.get("taxamount");
                if (isIncludeTax) {
                    disCountAmount = new BigDecimal(disCountRate).multiply(new BigDecimal(taxAmount)).setScale(2, RoundingMode.HALF_UP).toPlainString();
                } else {
                    disCountAmount = new BigDecimal(disCountRate).multiply(new BigDecimal(amount)).setScale(2, RoundingMode.HALF_UP).toPlainString();
                }
            }
            // 清空折扣金额和折扣率
            row.put("discountamount",null);
            // Both discount fields are cleared on the returned row so the parent form never sees
            // them; the local disCountAmount keeps the value for the generated row.
            row.put("discountrate",null);
            // 剩余有效金额
            if (isIncludeTax) {
                // The remaining uninvoiced amount starts at the full row value, using the
                // tax-inclusive total when the row is in tax-inclusive mode.
                row.put("remainvalidamount", row.get("taxamount"));
            } else {
                row.put("remainvalidamount", row.get("amount"));
            }
            // 原名称
            row.put("origoodsname", row.get("goodsname"));
            // 原规格型号
            row.put("orispecification", row.get("specification"));
            // 原数量
            row.put("orinum", row.get("num"));
            // 原含税金额
            row.put("oritaxamount", row.get("taxamount"));
            // 原始单位
            row.put("oriunit", row.get("unit"));
            // 未开票税额
            row.put("remainvalidtax", row.get("tax"));
            // 未开票数量
            row.put("remainvalidnum", row.get("num"));

            // The row is added before the discount check below, so a generated discount row always
            // lands directly after its goods row.
            result.add(row);
            // Discount rows from the file keep only their amounts, tax rate, codes and policy;
            // per-unit fields such as unit, quantity and price are emptied.
            if ("1".equals(row.get("rowtype"))) {
                // 折扣行
                clearItemData(row);
            }

            // A goods row followed by an explicit discount row gets no generated one, because the
            // file already supplies the discount line.
            if (i + 1 < size) {
                // 当前行是普通商品行，且下一行不是折扣行，则生成折扣行
                if ("2".equals(rowType) && !"1".equals(list.get(i + 1).get("rowtype")) && StringUtils.isNotBlank(disCountAmount)) {
                    result.add(createNewDiscount(row, disCountAmount, isIncludeTax));
                }
            } else {
                // On the last row there is no next row to inspect, so any goods row with a
                // discount amount gets its discount line.
                if ("2".equals(rowType) && StringUtils.isNotBlank(disCountAmount)) {
                    result.add(createNewDiscount(row, disCountAmount, isIncludeTax));
                }
            }
        }
        return result;
    }

    /**
     * 复制商品行并生成对应的折扣行
     *
     * @param row
     * @param disCountAmount
     * @param isIncludeTax
     * @return
     */
    private Map<String, Object> createNewDiscount(Map<String, Object> row, String disCountAmount, boolean isIncludeTax) {
        // Starts as a shallow copy of the goods row, so goods name, codes, tax rate and policy
        // fields carry over unchanged.
        HashMap<String, Object> discountMap = new HashMap<>();

        for (Map.Entry<String, Object> entry : row.entrySet()) {
            discountMap.put(entry.getKey(), entry.getValue());
        }

        // The goods row's tax rate is used as a plain decimal, so it must already be in a form
        // BigDecimal can parse.
        String taxRate = (String) row.get("taxrate");
        //折扣行
        discountMap.put("rowtype", "1");
        // 根据折扣金额，计算出新折扣行的 金额、含税金额、税额
        BigDecimal discountTaxAmountValue;
        BigDecimal discountAmountValue;
        BigDecimal discountTax;
        if (isIncludeTax) {
            // Tax-inclusive example: a discount of 11.30 at rate 0.13 gives taxamount -11.30,
            // amount -11.30 / 1.13 = -10.00 and tax -1.30.
            discountTaxAmountValue = new BigDecimal(disCountAmount).negate();
            discountAmountValue = discountTaxAmountValue.divide(BigDecimal.ONE.add(new BigDecimal(taxRate)), 2, RoundingMode.HALF_UP);
            discountTax = discountTaxAmountValue.subtract(discountAmountValue);
        } else {
            // Tax-exclusive example: a discount of 20 at rate 0.13 gives amount -20, tax -2.60 and
            // taxamount -22.60.
            discountAmountValue = new BigDecimal(disCountAmount).negate();
            discountTax = new BigDecimal(taxRate).multiply(discountAmountValue).setScale(2, RoundingMode.HALF_UP);
            discountTaxAmountValue = discountAmountValue.add(discountTax);
        }
        discountMap.put("tax", discountTax.toPlainString());
        discountMap.put("amount", discountAmountValue.toPlainString());
        discountMap.put("taxamount", discountTaxAmountValue.toPlainString());
        // 原始含税金额
        discountMap.put("oritaxamount", discountMap.get("taxamount"));
        // 剩余有效金额
        discountMap.put("remainvalidamount", isIncludeTax ? discountTaxAmountValue : discountAmountValue);
        // 未开票税额
        discountMap.put("remainvalidtax", discountTax.toPlainString());
        // 折扣金额清空
        discountMap.put("discountamount", null);
        discountMap.put("discountrate", null);

        // discountMap中的数据处理
        clearItemData(discountMap);
        // The returned row already has its unit, quantity, price and discount fields emptied, the
        // same way as discount rows that come from the file.
        return discountMap;
    }

    /**
     * 这里只是判断商品行、折扣行
     *
     * @param itemList
     * @param fieldMap
     * @param errMap
     * @return
     */
    private Map<String, Object> checkOriginalBill(List<Map<String, Object>> itemList, Map<String, FileField> fieldMap, Map<String, String> errMap, boolean isAllEle) {
        /** 按商品名称暂存已匹配的商品编码 */
        Map<String, String> checkGoodsCodeMap = new ConcurrentHashMap<>();
        /** 是否允许截取长度 */
        DynamicObject issueInvSetting = IssueInvSettingHelper.getIssueInvSetting(RequestContext.get().getOrgId());
        // 字段超长处理方式
        boolean isSplit = BdmIssueInvSettingConstant.FieldToLongValueEnum.TO_LONG_SPLIT.getValue().equals(issueInvSetting.getString("fieldtolong"));
        // Both flags come from the same field-too-long setting; when neither matches, over-long
        // unit and goods-name values pass unchanged.
        boolean isHint = BdmIssueInvSettingConstant.FieldToLongValueEnum.TO_LONG_HINT.getValue().equals(issueInvSetting.getString("fieldtolong"));
        // 是否按照含税单价计算商品明细行
        boolean taxUnitPriceCalcMode = "1".equals(ImcConfigUtil.getValue("sim_original_bill", "taxUnitPriceCalcMode"));

        //* *****************商品匹配规则******************** */
        Object orgIdParam = this.getView().getFormShowParameter().getCustomParam("orgId");
        // The organization for goods matching comes from the form parameter, while the
        // issue-invoice setting above is read for the request context's organization.
        long orgId = DynamicObjectUtil.getDynamicObjectLongValue(orgIdParam);
        // 明细商品是否匹配开票项
        boolean goodsInfoSwitch = getGoodsInfoSwitch(orgId);
        // 判断是否开启物料发票要素自动补全
        boolean isCompletion = MaterialToGoodsInfoHelp.getCompletion(orgId);
        //是否截取规格
        boolean isCutSpec = InvoiceUtils.isCutSpecification(orgId);

        // Goods data is loaded only when matching or auto-completion is on, and the loaded maps
        // are used only inside this block.
        if (goodsInfoSwitch || isCompletion) {
            // 收集查询用的编码、名称、物料类型
            Set<String> codeSet = Sets.newHashSet();
            Set<String> nameSet = Sets.newHashSet();
            Set<String> materialTypeSet = Sets.newHashSet();
            // 初始化 查询编码名称集合
            MaterialToGoodsInfoHelp.intiQuerySet(codeSet, nameSet, materialTypeSet, itemList);
            // Both lookups are keyed by the looked-up value and return a list, because one code or
            // one name can match several goods records.
            Map<String, List<DynamicObject>> goodsCodeMap = GoodsInfoCacheHelper.getGoodsInfoList("number", RequestContext.get().getOrgId(), codeSet);
            Map<String, List<DynamicObject>> goodsNameMap = GoodsInfoCacheHelper.getGoodsInfoList("name", RequestContext.get().getOrgId(), nameSet);
            // 初始化物料信息集合
            MaterialInfoUtil.getInstance(orgId, nameSet, codeSet, materialTypeSet, false);

            /** 明细匹配开票项 */
            if (goodsInfoSwitch) {
                // Matching runs before completion, so completion works on rows whose codes may
                // already have been filled in by matching.
                matchingOriginalBillItems(itemList, goodsCodeMap, goodsNameMap);
            }

            if (isCompletion) {
                // Whether completion also fills the policy flag is a separate per-organization
                // setting.
                boolean isCompletionPolicylogo = MaterialToGoodsInfoHelp.getCompletionPolicylogo(orgId);
                for (Map<String, Object> detail : itemList) {
                    fillInGoodsInfo(detail, goodsNameMap, goodsCodeMap, true, isCompletionPolicylogo);
                    // 检查明细行是否有匹配上开票项并进行错误信息抛出
                    String goodsCode = (String) detail.get("spbm");
                    String goodsName = (String) detail.get("goodsname");
                    // A match on code takes priority; the name lookup is used only when there is
                    // no entry for the code.
                    List<DynamicObject> objs = goodsCodeMap.get(goodsCode) == null ? goodsNameMap.get(goodsName) : goodsCodeMap.get(goodsCode);
                    DynamicObject obj = filterGoodsInfoByTaxRate(objs, detail);
                    // A row with no goods record left after the tax-rate filter is not flagged
                    // here.
                    if (null == obj) {
                        continue;
                    }
                    String goodsInfoTaxRate = obj.getString("taxrate");
                    String taxRate = (String) detail.get("taxrate");
                    // A value that either side cannot parse leaves this false and is reported as a
                    // mismatch; "0.13" and "0.130" compare as equal.
                    boolean isEquals = false;
                    try {
                        BigDecimal goodsInfoTaxRateValue = new BigDecimal(goodsInfoTaxRate);
                        BigDecimal inputValue = new BigDecimal(taxRate);
                        // 都是小数
                        isEquals = inputValue.compareTo(goodsInfoTaxRateValue) == 0;
                    } catch (Exception ignored) {
                    }
                    if (!isEquals) {
                        Row row = (Row) detail.get("row");
                        ExcelHelper.setErrorMessage(row, fieldMap.get("taxrate"), ResManager.loadKDString("该行明细税率与匹配到的开票项的税率不一致。", "OriginalBillItemsImportPlugin_99", "imc-sim-formplugin", new Object[]{}), errMap);
                    }
                }
            }
        }

        // Each task increments this counter only when its row passed every check, so it can be
        // compared with the row count afterwards.
        AtomicInteger successSize = new AtomicInteger();
        ExecutorService executorService = ExecutorServiceHelper.newFixedExcecutorService();
        // One count per row; every task counts down in its finally block, including the early
        // return in update mode, so await cannot stall on a failed row.
        CountDownLatch countDownLatch = new CountDownLatch(itemList.size());
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        // The "UPDATE_ITEM" parameter switches to update mode, which checks only IDs, order and
        // lengths and skips the amount and tax checks.
        Object updateItemValue = params.get("UPDATE_ITEM");
        //true:更新明细  false:重新导入
        boolean updateItem = "UPDATE_ITEM".equals(updateItemValue);
        //特殊票种，E12 为自产农产品销售
        String specialType = (String) params.get("specialtype");
        //异步前获取租户上下文
        RequestContext requestContext = RequestContext.get();
        // Running total of per-row tax differences shared by all tasks; checkPriceNum updates it
        // under a lock.
        TotalTaxWC totalTaxWC = new TotalTaxWC(BigDecimal.ZERO);
        boolean isFarmSaleTaxRateCode = false;
        boolean billFarmSaleTaxRateCode = isFarmSaleTaxRateCode;
        // 各行在异步校验前的原始税率
        List<Object> rawTaxRates = itemList.stream().map(m -> m.get("taxrate")).collect(Collectors.toList());

        // This loop runs on the calling thread and submits one task per row. rawTaxRates above
        // keeps the Excel-form rates, because tasks rewrite taxrate in place and a neighbour task
        // could otherwise see either form.
        for (int i = 0; i < itemList.size(); i++) {
            final int index = i;
            Map<String, Object> item = itemList.get(i);
            if (StringUtils.isBlank(item.get("policylogo"))) {
                // A blank policy flag becomes "0" before its task starts, so every check treats it
                // as not applying the preferential policy.
                item.put("policylogo", "0");
            }
            // 在开始校验之前 换模板 或者 重新选择文件 则获取第一行的含税标志作为基准
            if (this.isChangeHSBZ && i == 0) {
                Map<String, Object> firstMap = itemList.get(index);
                // Set on the calling thread before the first task is submitted, so every task
                // compares against the same baseline; any value other than "1" counts as "0".
                FirstRowHSBZ = "1".equals(firstMap.get("hsbz")) ? "1" : "0";
                this.isChangeHSBZ = false;
            }
            // Tasks share the row maps and may read the row above while its own task is still
            // rewriting it.
            executorService.execute(() -> {
                // Pool threads do not carry the caller's request context, so the captured one is
                // installed before any helper that needs it runs.
                RequestContext.copyAndSet(requestContext);
                Map<String, Object> originalItemMap = itemList.get(index);
                Row row = (Row) originalItemMap.get("row");

                try {
                    // Every failing check clears this flag and records its message but lets the
                    // remaining checks run, so one row can collect several errors.
                    boolean checkFlag = true;
                    // 控制是否校验单价、数量、金额
                    boolean isItemAmountCheck = false;

                    // The detail ID is read from the map as the parser left it.
                    Object itemPk = originalItemMap.get(ITEM_PK);
                    // 当前行的含税标识
                    String currentHSBZ = "1".equals(originalItemMap.get("hsbz")) ? "1" : "0";

                    // In update mode each row must carry the exported detail ID, because rows are
                    // matched to existing details by that ID.
                    if (updateItem && StringUtils.isBlank(itemPk)) {
                        ExcelHelper.setErrorMessage(row, fieldMap.get(ITEM_PK), ResManager.loadKDString("明细ID为空，针对已经有推到下游的单据，只能做更新操作。请先导出明细数据后再导入明细数据。", "OriginalBillItemsImportPlugin_8", "imc-sim-formplugin", new Object[]{}), errMap);
                        checkFlag = false;
                    }

                    // 增加校验 若后续行 含税标志 与 第一行不一致 则报错
                    if (!FirstRowHSBZ.equals(currentHSBZ)) {
                        // Every row must use the same tax-inclusive flag as the baseline taken
                        // from the first row.
                        ExcelHelper.setErrorMessage(row, fieldMap.get("hsbz"), ResManager.loadKDString("含税标志有误。", "OriginalBillItemsImportPlugin_9", "imc-sim-formplugin", new Object[]{}), errMap);
                        checkFlag = false;
                    }

                    // 商品编码
                    String goodsCodeValue = (String) originalItemMap.get("goodscode");
                    String invoiceType = (String) params.get("invoicetype");
                    // 行备注
                    if (!checkRowMark(originalItemMap, fieldMap, errMap)) {
                        checkFlag = false;
                    }
                    //获取对应的正确编码
                    if (goodsInfoSwitch) {
                        //先从已匹配的编码缓存中按商品名称获取
                        Object goodsNameKey = originalItemMap.get("goodsname");
                        // Rows with the same goods name share one code; the first task to resolve
                        // a name stores it in the shared map for the others.
                        String mergerCode = checkGoodsCodeMap.get(goodsNameKey);
                        // 2.商品编码：为空
                        if (StringUtils.isBlank(mergerCode)) {
                            // No cached code yet, so the helper resolves it and is given the
                            // shared map, which it can update for later rows.
                            MaterialToGoodsInfoHelp.setGoodsInfoByInstitute(originalItemMap, checkGoodsCodeMap);
                        } else {
                            // 从全局的goodscode中获取值
                            originalItemMap.put("goodscode", mergerCode);
                        }
                    }

                    // Left unassigned here because the update-mode branch returns before any tax
                    // classification code is looked up.
                    DynamicObject taxClassCode;

                    if (updateItem) {
                        //校验id和行顺序是否一致
                        if (!checkPk(index, itemPk, originalItemMap, fieldMap, errMap)) {
                            checkFlag = false;
                        } else if (!checkItemCommonSimple(originalItemMap, fieldMap, errMap, isHint, isSplit, isCutSpec, isAllEle)) {
                            // 检查规格型号/单位长度
                            checkFlag = false;
                        }
                        // The parent passes the expected detail ID under the row's zero-based
                        // index as a string, so reordering, inserting or deleting rows makes this
                        // comparison fail.
                        Object pk = params.get(String.valueOf(index));
                        if (!String.valueOf(itemPk).equals(String.valueOf(pk))) {
                            ExcelHelper.setErrorMessage(row, fieldMap.get(ITEM_PK), ResManager.loadKDString("请确认id或行顺序调整或则行新增等，请重新导出明细后导入", "OriginalBillItemsImportPlugin_10", "imc-sim-formplugin", new Object[]{}), errMap);
                            checkFlag = false;
                        }
                        // Update mode counts a row as passing after only the ID, order and length
                        // checks; none of the checks below run for it.
                        if (checkFlag) {
                            successSize.getAndIncrement();
                        }
                        // Returning inside try still runs the finally block, so the latch is
                        // counted down for this row.
                        return;
                    }

                    // 行性质
                    if (!(Boolean) originalItemMap.get("flag")) {
                        // The row's "flag" entry is unboxed directly; a missing entry throws and
                        // is reported by the catch block below as a row exception.
                        checkFlag = false;
                    }
                    String rowType = (String) originalItemMap.get("rowtype");
                    // A discount row cannot be the first row, and cannot follow another discount
                    // row.
                    if ("1".equals(rowType)) {
                        if (index == 0) {
                            // 折扣行的上一行一定是商品行
                            checkFlag = false;
                            ExcelHelper.setErrorMessage(row, fieldMap.get("rowtype"), ResManager.loadKDString("“折扣行”的上一行应为“普通商品行”。", "OriginalBillItemsImportPlugin_11", "imc-sim-formplugin", new Object[]{}), errMap);
                        } else {
                            if ("1".equals(itemList.get(index - 1).get("rowtype"))) {
                                // 折扣行的上一行一定是商品行
                                checkFlag = false;
                                ExcelHelper.setErrorMessage(row, fieldMap.get("rowtype"), ResManager.loadKDString("“折扣行”的上一行应为“普通商品行”。", "OriginalBillItemsImportPlugin_11", "imc-sim-formplugin", new Object[]{}), errMap);
                            }
                        }
                        // The row above is passed as null for the first row, which
                        // checkDiscountRow reports as having no goods row above it.
                        Map<String, Object> lastRowMap = null;
                        if (index > 0) {
                            lastRowMap = itemList.get(index - 1);
                        }
                        if (!checkDiscountRow(lastRowMap, originalItemMap, fieldMap, errMap)) {
                            checkFlag = false;
                        }
                        if (null != lastRowMap) {
                            String lastRowDiscountRate = (String) lastRowMap.get("discountrate");
                            String disCountAmount = (String) lastRowMap.get("discountamount");
                            // A goods row with its own discount amount or rate already gets a
                            // generated discount line, so an explicit discount row after it is
                            // rejected.
                            if (StringUtils.isNotBlank(lastRowDiscountRate) || StringUtils.isNotBlank(disCountAmount)) {
                                ExcelHelper.setErrorMessage(row, fieldMap.get("rowtype"), ResManager.loadKDString("上一行有“折扣金额”或“折扣率”的商品行，当前行不能为“折扣行”。", "OriginalBillItemsImportPlugin_12", "imc-sim-formplugin", new Object[]{}), errMap);
                                checkFlag = false;
                            }
                        }
                    } else if (!"2".equals(rowType)) {
                        // Any row type other than "1" or "2", for example a label that fillInData
                        // did not recognize, ends here.
                        checkFlag = false;
                        // 既不是折扣行 也不是商品行
                        ExcelHelper.setErrorMessage(row, fieldMap.get("rowtype"), ResManager.loadKDString("行性质有误。", "OriginalBillItemsImportPlugin_13", "imc-sim-formplugin", new Object[]{}), errMap);
                    }

                    // Length checks can shorten unit, specification and goods name in place when
                    // the issue-invoice setting allows cutting.
                    if (!checkItemCommon(originalItemMap, fieldMap, errMap, isHint, isSplit, isCutSpec, isAllEle)) {
                        // 检查商品名称/规格型号/单位长度
                        checkFlag = false;
                    }

                    // Re-read from the map rather than reusing rowType, so the discount checks
                    // below use the value now stored.
                    String currentRowType = (String) originalItemMap.get("rowtype");

                    // 当前行为折扣行并且商品编码为空,查找上一行的商品编码
                    if (index > 0 && "1".equals(currentRowType) && StringUtils.isBlank(goodsCodeValue)) {
                        // goodsCodeValue was read before goods matching could replace goodscode; a
                        // blank value on a discount row falls back to the row above.
                        goodsCodeValue = (String) itemList.get(index - 1).get("goodscode");
                    }

                    // Reset for every row so a blank code always ends in the "summary item or does
                    // not exist" error below.
                    taxClassCode = null;
                    if (StringUtils.isNotBlank(goodsCodeValue)) {
                        taxClassCode = TaxClassCodeCheckHelper.geTaxCode(goodsCodeValue);
                    }

                    // 商品编码 有效性
                    if (null == taxClassCode) {
                        // All tax-rate and policy checks are skipped for this row, so
                        // isItemAmountCheck stays false and checkPriceNum is not run.
                        checkFlag = false;
                        ExcelHelper.setErrorMessage(row, fieldMap.get("goodscode"), ResManager.loadKDString("税收分类编码为汇总项或不存在", "OriginalBillItemsImportPlugin_14", "imc-sim-formplugin", new Object[]{}), errMap);
                    } else {
                        // The pk is stored first; once the tax rate passes its format check the
                        // key is set again below, this time to the classification object itself.
                        originalItemMap.put("taxratecodeid", taxClassCode.getPkValue());
                        originalItemMap.put("goodssimplename", taxClassCode.getString("simplename"));
                        // 获取优惠政策内容
                        String policyContants = String.valueOf(originalItemMap.get("policycontants"));
                        // 获取税率
                        String dbTaxRate = (String) originalItemMap.get("taxrate");

                        // The tax rate has to be in the recognized Excel format before it is
                        // converted and before any policy or amount check runs.
                        if (ExcelHelper.isNormalTaxRate(dbTaxRate)) {
                            // excel中的税率转换为管理后台的税率
                            dbTaxRate = ExcelHelper.getDBTaxRate(dbTaxRate);
                            // From here on the map holds the stored-form rate; later checks and
                            // neighbour tasks that read this key see the converted value.
                            originalItemMap.put("taxrate", dbTaxRate);
                            taxClassCode.getBigDecimal("taxrate");

                            // 是否享受过政策
                            String policyLogo = (String) originalItemMap.get("policylogo");

                            // 不享受优惠政策的情况下是不做校验的
                            // 上一行为享受优惠政策的商品行且当前行未填政策标志时，按享受处理
                            boolean noUsePolicy = StringUtils.isBlank(policyLogo) || "0".equals(policyLogo);

                            // 拿上一行的税率，与现在的折扣行进行税率比较
                            Object lastRowTaxRate = null;
                            // The row above decides two things: its tax rate for the discount
                            // comparison, and whether an unflagged row counts as applying the
                            // policy.
                            if (index > 0) {
                                Map<String, Object> lastRow = itemList.get(index - 1);
                                Object lastRowType = lastRow.get("rowtype");
                                Object discountRate = lastRow.get("discountrate");
                                Object discountAmount = lastRow.get("discountamount");
                                Object lastPolicyLogo = lastRow.get("policylogo");
                                // The rate comes from the snapshot and is converted the same way
                                // as this row's, so both sides of the comparison use the stored
                                // form no matter which task finished first.
                                String lastRawTaxRate = (String) rawTaxRates.get(index - 1);
                                lastRowTaxRate = ExcelHelper.isNormalTaxRate(lastRawTaxRate) ? ExcelHelper.getDBTaxRate(lastRawTaxRate) : lastRawTaxRate;

                                // Inheritance applies only after a plain goods row with no
                                // discount amount or rate, the same condition fillInData uses for
                                // carrying values down.
                                if ("2".equals(lastRowType)
                                        && StringUtils.isBlank(discountRate)
                                        && StringUtils.isBlank(discountAmount)) {
                                    if ("1".equals(lastPolicyLogo) && StringUtils.isBlank(policyLogo)) {
                                        noUsePolicy = false;
                                    }
                                }
                            }

                            // 如果当前行是折扣行
                            if ("1".equals(currentRowType)) {
                                // 检查折扣行的 税率 和 上一行的税率必须相同
                                if (!String.valueOf(dbTaxRate).equals(lastRowTaxRate)) {
                                    // The rates are compared as strings after conversion, so both
                                    // rows must convert to the same text, not just the same
                                    // number.
                                    ExcelHelper.setErrorMessage(row, fieldMap.get("taxrate"), ResManager.loadKDString("折扣行的“税率”应和上一行“税率”一致。", "OriginalBillItemsImportPlugin_15", "imc-sim-formplugin", new Object[]{}), errMap);
                                    checkFlag = false;
                                }
                            }

                            // 享受优惠政策且政策内容为特殊减按类型时, 税率 和 政策对应的税率 必须匹配
                            if (!noUsePolicy && policyContants.contains(ReducedHelper.REDUCED_PRIVILEGE_TYPE_SPECIAL)) {
                                // For reduced-rate policy content, the rate implied by the content
                                // must equal the row's rate numerically.
                                BigDecimal policyTaxRate = ReducedHelper.getReducedTaxRate(policyContants);
                                // 比较税率
                                if (new BigDecimal(dbTaxRate).compareTo(policyTaxRate) != 0) {
                                    ExcelHelper.setErrorMessage(row, fieldMap.get("taxrate"), ResManager.loadKDString("“税率”和“优惠政策内容”不匹配。", "OriginalBillItemsImportPlugin_16", "imc-sim-formplugin", new Object[]{}), errMap);
                                    checkFlag = false;
                                }
                            }

                            // Replaces the pk stored earlier, so rows that reach this point carry
                            // the whole classification object under this key.
                            originalItemMap.put("taxratecodeid", taxClassCode);

                            // 校验 政策标识 和 政策内容 以及 税率
                            Map<String, Object> lastRowMap = null;
                            if (index > 0) {
                                lastRowMap = itemList.get(index - 1);
                            }

                            // Amount checks run only for rows whose tax rate and policy are
                            // consistent, because they compute tax from that rate.
                            if (!checkTaxpremarkAndTaxRate(originalItemMap, fieldMap, errMap, lastRowMap)) {
                                checkFlag = false;
                            } else {
                                isItemAmountCheck = true;
                            }
                        } else {
                            // A rate in an unrecognized format also skips the policy and amount
                            // checks for this row.
                            checkFlag = false;
                            ExcelHelper.setErrorMessage(row, fieldMap.get("taxrate"), ResManager.loadKDString("税率格式有误。", "OriginalBillItemsImportPlugin_17", "imc-sim-formplugin", new Object[]{}), errMap);
                        }
                    }

                    if ("E12".equals(specialType)) {
                        // For this special ticket type only one error is reported per row;
                        // checkItems keeps the last rule that failed.
                        Map<String, String> errorMsg = checkItems(originalItemMap);
                        if (errorMsg.size() > 0) {
                            checkFlag = false;
                            ExcelHelper.setErrorMessage(row, fieldMap.get(errorMsg.get("key")), errorMsg.get("description"), errMap);
                        }
                    }

                    // 检查 折扣 金额和折扣率
                    if (!checkDiscountData(originalItemMap, fieldMap, errMap)) {
                        // The discount check runs for every row type; it may replace discountrate
                        // with its parsed form for createNewList.
                        checkFlag = false;
                    }
                    // 校验 单价、数量、金额
                    if (isItemAmountCheck && !checkPriceNum(originalItemMap, fieldMap, errMap, totalTaxWC, isAllEle, taxUnitPriceCalcMode)) {
                        // The running tax-difference total is shared, so the row that first pushes
                        // it over the limit depends on which task runs first.
                        checkFlag = false;
                    }

                    if (checkFlag) {
                        successSize.getAndIncrement();
                    }
                } catch (Exception e1) {
                    // Any runtime failure in this row, such as a null or unparsable number, is
                    // reported against the goods-name column and the row is not counted.
                    ExcelHelper.setErrorMessage(row, fieldMap.get("goodsname"), String.format(ResManager.loadKDString("该行明细校验出异常：%s。", "OriginalBillItemsImportPlugin_64", "imc-sim-formplugin", new Object[]{}), e1.getMessage()), errMap);
                    LOGGER.error("明细导入出错", e1);
                } finally {
                    countDownLatch.countDown();
                }

            });
        }

        try {
            // Blocks until every row's task has finished, so successSize and errMap are complete
            // before they are read.
            countDownLatch.await();
            // The pool is shut down only after the wait succeeds; an interruption is turned into a
            // business exception instead.
            executorService.shutdown();
        } catch (Exception e) {
            throw new KDBizException(e.toString());
        }

        // The map holds the AtomicInteger itself, which uploadFile reads back as text.
        Map<String, Object> returnMap = Maps.newHashMapWithExpectedSize(2);
        returnMap.put("successSize", successSize);
        return returnMap;
    }

    /**
     * 检查明细是否满足自产农产品销售发票明细要求
     * 1、优惠政策标识必须为：享受
     * 2、优惠政策必须为：免税
     * 3、税率必须为0
     *
     * @param originalItemMap 单据明细
     *
     * @return
     */
    private Map<String, String> checkItems(Map<String, Object> originalItemMap) {
        // 获取政策标志
        Object policyLogo = originalItemMap.get("policylogo");
        // 获取税率
        String taxRate = (String) originalItemMap.get("taxrate");
        // 获取优惠政策内容
        Object policyConstant = originalItemMap.get("policycontants");

        // 错误信息
        Map<String, String> result = new HashMap<>();
        // Starts as ten so that a tax rate that cannot be parsed fails the zero-rate rule.
        BigDecimal taxRateDecimalValue = BigDecimal.TEN;
        try {
            taxRateDecimalValue = new BigDecimal(taxRate);
        } catch (Exception ignored) {
        }
        // The three rules write to the same two keys, so when several fail only the last one is
        // kept; with all three failing, only the tax-rate message is returned.
        if (!"1".equals(policyLogo)) {
            result.put("key", "policylogo");
            result.put("description", ResManager.loadKDString("优惠政策标识必须为：享受", "OriginalBillItemsImportPlugin_67", "imc-sim-formplugin", new Object[]{}));
        }
        if (!"免税".equals(policyConstant)) {
            result.put("key", "policycontants");
            result.put("description", ResManager.loadKDString("自产农产品销售发票明细优惠政策标识应为“免税”。", "OriginalBillItemsImportPlugin_68", "imc-sim-formplugin", new Object[]{}));
        }
        if (taxRateDecimalValue.compareTo(BigDecimal.ZERO) != 0) {
            result.put("key", "taxrate");
            result.put("description", ResManager.loadKDString("自产农产品销售发票税率必须为0", "OriginalBillItemsImportPlugin_69", "imc-sim-formplugin", new Object[]{}));
        }
        // An empty map means the row satisfies all three rules.
        return result;
    }

    /**
     * Fills goods data on rows that are not already complete, then logs whether the code or the
     * name found a goods record.
     */
    private void matchingOriginalBillItems(List<Map<String, Object>> itemList, Map<String, List<DynamicObject>> goodsCodeMap, Map<String, List<DynamicObject>> goodsNameMap) {
        for (Map<String, Object> detail : itemList) {
            String spbm = (String) detail.get("spbm");
            String goodsName = (String) detail.get("goodsname");
            // A row that checkGoodsInfo accepts as complete is left untouched and only logged.
            if (checkGoodsInfo(detail)) {
                LOGGER.info(String.format("编号：%s，名称：%s数据已完整，不需要进行开票项映射", spbm, goodsName));
                continue;
            }
            // 填充数据
            fillInGoodsInfo(detail, goodsNameMap, goodsCodeMap, false, false);
            // The outcome is judged by the lookup maps, not by whether filling changed the row.
            if (!goodsCodeMap.containsKey(spbm) && !goodsNameMap.containsKey(goodsName)) {
                // 日志记录
                MaterialToGoodsInfoHelp.matchGoodsInfoJournal(detail,spbm,goodsName);
            } else {
                // 当填充数据后 已经获取到相应的开票项信息时 则表示商品名称直接作为开票项名称匹配到了相应的开票项,则不需要再考虑编码的异同；
                LOGGER.info(String.format("名称作为开票项已经匹配完成，直接返回 code:%s name:%s", spbm, goodsName));
            }
        }
    }

    /**
     * 检查 折扣金额 和 折扣率
     *
     * @param originalItemMap 要检查的数据
     * @param fieldMap        字段名
     * @param errMap          错误集合
     *
     * @return
     */
    private boolean checkDiscountData(Map<String, Object> originalItemMap, Map<String, FileField> fieldMap, Map<String, String> errMap) {
        // Rows come here with a discount amount, a discount rate, both or neither; neither passes
        // at once.
        String discountRate = (String) originalItemMap.get("discountrate");
        String discountAmount = (String) originalItemMap.get("discountamount");
        String amount = (String) originalItemMap.get("amount");

        Row row = (Row) originalItemMap.get("row");

        if (StringUtils.isNotBlank(discountAmount)) {
            // The discount amount must pass the helper's positive-number test before it is
            // compared with the amount.
            if (!ExcelHelper.isNormalExcelDiscountAmount(discountAmount)) {
                ExcelHelper.setErrorMessage(row, fieldMap.get("discountamount"), ResManager.loadKDString("“折扣金额”应为大于0的数。", "OriginalBillItemsImportPlugin_22", "imc-sim-formplugin", new Object[]{}), errMap);
                return false;
            }

            // 折扣金额应小于等于金额
            if (!StringUtils.isNotBlank(amount) || !ExcelHelper.isNormalExcelDiscountAmount(amount) || new BigDecimal(discountAmount).compareTo(new BigDecimal(amount)) <= 0) {
                // A blank or invalid amount lets the discount amount pass here; this also returns
                // early, so a discount rate on the same row is not examined.
                return true;
            } else {
                ExcelHelper.setErrorMessage(row, fieldMap.get("discountamount"), ResManager.loadKDString("“折扣金额”应小于等于“金额”。", "OriginalBillItemsImportPlugin_23", "imc-sim-formplugin", new Object[]{}), errMap);
                return false;
            }
        }

        // 折扣率
        if (StringUtils.isNotBlank(discountRate)) {
            // A discount rate that the helper cannot parse comes back blank and is reported.
            String parsedDiscountRate = ExcelHelper.parseExcelDiscountRate(discountRate);
            if (StringUtils.isBlank(parsedDiscountRate)) {
                ExcelHelper.setErrorMessage(row, fieldMap.get("discountrate"), ResManager.loadKDString("折扣率有误。", "OriginalBillItemsImportPlugin_24", "imc-sim-formplugin", new Object[]{}), errMap);
                return false;
            }
            // The parsed form replaces the typed value, and createNewList multiplies by it
            // directly.
            originalItemMap.put("discountrate", parsedDiscountRate);
        }

        return true;
    }

    /**
     * 校验 行备注
     *
     * @param originalItemMap 行备注的内容
     * @param fieldMap        字段
     * @param errMap          错误集合
     *
     * @return
     */
    private boolean checkRowMark(Map<String, Object> originalItemMap, Map<String, FileField> fieldMap, Map<String, String> errMap) {
        Row row = (Row) originalItemMap.get("row");
        String remark = (String) originalItemMap.get("remark");
        // A missing remark is turned into the text "null" here, which has a GBK length of 4 and
        // passes.
        Integer gbkLength = GBKUtils.getGBKLength(String.valueOf(remark));
        // Lengths come from GBKUtils, so a character that takes two bytes in GBK counts twice
        // against the limit of 100.
        if (gbkLength > 100) {
            ExcelHelper.setErrorMessage(row, fieldMap.get("remark"), ResManager.loadKDString("“行备注”字符长度应小于等于100。", "OriginalBillItemsImportPlugin_25", "imc-sim-formplugin", new Object[]{}), errMap);
            return false;
        }
        return true;
    }

    /**
     * 校验id与行的顺序是否一致
     *
     * @param index           行索引
     * @param itemPk          行的key
     * @param originalItemMap 行的内容
     * @param fieldMap        字段名
     * @param errMap          错误集合
     *
     * @return true-> 行顺序正常 false->行顺序异常
     */
    private boolean checkPk(int index, Object itemPk, Map<String, Object> originalItemMap, Map<String, FileField> fieldMap, Map<String, String> errMap) {
        // Expected IDs come from the form parameters, keyed by zero-based row index.
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        Row row = (Row) originalItemMap.get("row");
        // Without form parameters there are no IDs to compare with, so any row in update mode
        // fails.
        if (null == params) {
            ExcelHelper.setErrorMessage(row, fieldMap.get(ITEM_PK), ResManager.loadKDString("不需要传入明细行ID。", "OriginalBillItemsImportPlugin_26", "imc-sim-formplugin", new Object[]{}), errMap);
            return false;
        }

        // A missing entry becomes the text "null" after String.valueOf, so a row beyond the
        // exported count cannot match.
        Object parentItemPk = params.get(String.valueOf(index));

        // Passes only when the typed ID equals the ID the parent stored at the same position.
        if (String.valueOf(parentItemPk).equals(itemPk)) {
            return true;
        }
        ExcelHelper.setErrorMessage(row, fieldMap.get(ITEM_PK), ResManager.loadKDString("明细行ID不符，请先导出覆盖商品明细模板后重新导入。", "OriginalBillItemsImportPlugin_27", "imc-sim-formplugin", new Object[]{}), errMap);
        return false;
    }

    /**
     * 校验 折扣行 与 上一行
     *
     * @param lastRowMap      上一行的数据
     * @param originalItemMap 折扣行的内容
     * @param fieldMap        字段名
     * @param errMap          错误集合
     *
     * @return
     */
    private boolean checkDiscountRow(Map<String, Object> lastRowMap, Map<String, Object> originalItemMap, Map<String, FileField> fieldMap, Map<String, String> errMap) {
        // Checks that a discount line has a negative amount smaller in size than the positive
        // amount of the row above, and that the row above has no negative quantity.
        Row row = (Row) originalItemMap.get("row");
        if (null == lastRowMap) {
            ExcelHelper.setErrorMessage(row, fieldMap.get("rowtype"), ResManager.loadKDString("“折扣行”的上一行应为“普通商品行”。", "OriginalBillItemsImportPlugin_11", "imc-sim-formplugin", new Object[]{}), errMap);
            return false;
        }

        String amountStr = (String) originalItemMap.get("amount");
        // A blank amount on the discount row throws here and is reported by the caller's catch
        // block as a row exception.
        BigDecimal amount = new BigDecimal(amountStr);
        String lastRowAmountStr = (String) lastRowMap.get("amount");
        // A blank amount on the row above is reported at once, before any parsing.
        if (StringUtils.isBlank(lastRowAmountStr)) {
            ExcelHelper.setErrorMessage(row, fieldMap.get("amount"), ResManager.loadKDString("折扣行的上一行“金额”应大于0。", "OriginalBillItemsImportPlugin_28", "imc-sim-formplugin", new Object[]{}), errMap);
            return false;
        }

        BigDecimal lastRowAmount = new BigDecimal(lastRowAmountStr);

        String lastRowNumStr = (String) lastRowMap.get("num");

        Row lastRow = (Row) originalItemMap.get("row");
        // A zero amount passes this test; only a strictly positive one is rejected.
        if (BigDecimal.ZERO.compareTo(amount) < 0) {
            ExcelHelper.setErrorMessage(row, fieldMap.get("amount"), ResManager.loadKDString("折扣行的“金额”应为负数。", "OriginalBillItemsImportPlugin_29", "imc-sim-formplugin", new Object[]{}), errMap);
            return false;
        } else if (BigDecimal.ZERO.compareTo(lastRowAmount) > 0) {
            ExcelHelper.setErrorMessage(lastRow, fieldMap.get("amount"), ResManager.loadKDString("折扣行的上一行“金额”应大于0。", "OriginalBillItemsImportPlugin_30", "imc-sim-formplugin", new Object[]{}), errMap);
            return false;
        } else if (amount.abs().compareTo(lastRowAmount) >= 0) {
            ExcelHelper.setErrorMessage(row, fieldMap.get("amount"), ResManager.loadKDString("“折扣行”的“金额绝对值”应小于上一行的“金额”。", "OriginalBillItemsImportPlugin_31", "imc-sim-formplugin", new Object[]{}), errMap);
            return false;
        } else {
            // 数量
            if (StringUtils.isNotBlank(lastRowNumStr)) {
                BigDecimal lastRowNum = new BigDecimal(lastRowNumStr);
                if (BigDecimal.ZERO.compareTo(lastRowNum) > 0) {
                    ExcelHelper.setErrorMessage(lastRow, fieldMap.get("num"), ResManager.loadKDString("“折扣行”的上一行如果存在数量，数量应为正数。", "OriginalBillItemsImportPlugin_32", "imc-sim-formplugin", new Object[]{}), errMap);
                    return false;
                }
            }

            // Example: a row of 100 followed by a discount of -30 passes; a discount of -100 fails
            // because its absolute value is not below 100.
            return true;
        }
    }

    /**
     * 检查 金额 和 单价 数量 是否有效
     *
     * @param item       行的信息
     * @param fieldMap   字段与长度的map
     * @param errMap     错误集合
     * @param totalTaxWC 总税额误差
     * @param isAllEle   校验后的开票类型是否为纯电子
     *
     * @return true 表示校验通过
     */
    private boolean checkPriceNum(Map<String, Object> item, Map<String, FileField> fieldMap, Map<String, String> errMap, TotalTaxWC totalTaxWC, boolean isAllEle, boolean taxUnitPriceCalcMode) {
        // Collects errors for price, quantity and tax, then fills the missing one of price and
        // quantity and both amount forms through fillInPrice.
        boolean flag = true;
        Row row = (Row) item.get("row");

        // 含税标识
        String hsbz = (String) item.get("hsbz");
        // Only the normalized codes pass; any other label that fillInData left as typed ends the
        // check at once.
        if (!"1".equals(hsbz) && !"0".equals(hsbz)) {
            ExcelHelper.setErrorMessage(row, fieldMap.get("hsbz"), ResManager.loadKDString("含税标志传入有误。", "OriginalBillItemsImportPlugin_33", "imc-sim-formplugin", new Object[]{}), errMap);
            return false;
        }
        // 单价
        String unitPrice = (String) item.get("unitprice");

        // A price that is not a number is treated as absent and cleared, so it can be computed
        // from the amount and quantity below.
        if (!BigDecimalUtil.isNumber(unitPrice)) {
            unitPrice = "";
            item.put("unitprice", "");
        } else if (unitPrice.replace("-", "").length() > 16) {
            flag = false;
            ExcelHelper.setErrorMessage(row, fieldMap.get("unitprice"), ResManager.loadKDString("“单价”（包含小数点）最多16位数。", "OriginalBillItemsImportPlugin_34", "imc-sim-formplugin", new Object[]{}), errMap);
        } else {
            // PriceHelper may rewrite the price into its own format or reject it with a business
            // exception, which becomes this row's message.
            try {
                // 单价
                unitPrice = PriceHelper.getStrValue(unitPrice, "单价", true);
            } catch (KDBizException e) {
                flag = false;
                ExcelHelper.setErrorMessage(row, fieldMap.get("unitprice"), e.getMessage(), errMap);
            }
        }

        // 数量
        String num = (String) item.get("num");

        // Quantity follows the same rules as price, except that a minus sign counts toward its
        // 16-character limit.
        if (!BigDecimalUtil.isNumber(num)) {
            num = "";
            item.put("num", "");
        } else if (num.length() > 16) {
            flag = false;
            ExcelHelper.setErrorMessage(row, fieldMap.get("num"), ResManager.loadKDString("“数量”（包含小数点）最多16位数。", "OriginalBillItemsImportPlugin_36", "imc-sim-formplugin", new Object[]{}), errMap);
        } else {
            try {
                // 数量
                num = UnitPriceHelper.getNumStrValue(num, "数量");
            } catch (KDBizException e) {
                flag = false;
                ExcelHelper.setErrorMessage(row, fieldMap.get("num"), e.getMessage(), errMap);
            }
        }

        // 金额
        String amount = (String) item.get("amount");
        // 扣除额
        String deduction = (String) item.get("deduction");
        // 税率
        String taxRate = (String) item.get("taxrate");
        // 税额
        String tax = (String) item.get("tax");

        // Tax and amount checks need a rate; without one only the price and quantity checks above
        // apply.
        if (StringUtils.isBlank(taxRate)) {
            flag = false;
            ExcelHelper.setErrorMessage(row, fieldMap.get("taxrate"), ResManager.loadKDString("税率为空", "OriginalBillItemsImportPlugin_38", "imc-sim-formplugin", new Object[]{}), errMap);
        } else {
            if (StringUtils.isNotBlank(amount)) {
                // 计算税额
                if (StringUtils.isBlank(tax)) {
                    // A missing tax is computed and stored, so it never adds to the shared
                    // difference total.
                    tax = calcTax(taxRate, hsbz, amount, deduction).toPlainString();
                    item.put("tax",tax);
                } else {
                    // 如果存在税额 则校验税额是否准确
                    BigDecimal calcTax;
                    // The reduced-rate path calls ReducedHelper with the fixed policy text, split
                    // by the tax-inclusive flag.
                    if ("0.015".equals(taxRate)) {
                        if ("0".equals(hsbz)) {
                            calcTax = ReducedHelper.calcTaxWithoutTax("按5%简易征收减按1.5%计征", new BigDecimal(amount));
                        } else {
                            calcTax = ReducedHelper.calcTaxWithTax("按5%简易征收减按1.5%计征", new BigDecimal(amount));
                        }
                    } else {
                        // Other rates always compute from a tax-exclusive base; for a
                        // tax-inclusive row that base is amount minus tax.
                        calcTax = calcTax(taxRate, "0", "0".equals(hsbz) ? amount : new BigDecimal(amount).subtract(new BigDecimal(tax)).toString(), deduction);
                    }

                    // 检验误差 误差范围 0.06
                    BigDecimal wc = calcTax.subtract(new BigDecimal(tax)).abs();
                    // Example: tax-exclusive amount 100 at rate 0.13 computes 13.00; a typed tax
                    // of 13.05 differs by 0.05 and passes, while 13.10 differs by 0.10 and fails.
                    BigDecimal totalWc;
                    // Tasks update the shared total concurrently, so both the add and the read of
                    // the new total happen under the object's lock.
                    synchronized (totalTaxWC) {
                        totalTaxWC.setWc(totalTaxWC.getWc().add(wc));
                        totalWc = totalTaxWC.getWc();
                    }
                    // The limit on a single row, per the message, is 0.06.
                    if (wc.compareTo(InvoiceConstant.DIFF_06) > 0) {
                        flag = false;
                        ExcelHelper.setErrorMessage(row, fieldMap.get("amount"), ResManager.loadKDString("金额乘以税率与税额的误差超过限值0.06", "OriginalBillItemsImportPlugin_39", "imc-sim-formplugin", new Object[]{}), errMap);
                    }

                    //所有的明细积差
                    if (totalWc.compareTo(InvoiceConstant.DIFF_127) > 0) {
                        // The running total over all rows checked so far must stay within 1.27,
                        // per the message.
                        flag = false;
                        ExcelHelper.setErrorMessage(row, fieldMap.get("amount"), ResManager.loadKDString("所有“明细行”的“税额误差”之和应小于±1.27。每行税额误差计算公式为：税额误差=不含税金额*税率-现有税额", "OriginalBillItemsImportPlugin_40", "imc-sim-formplugin", new Object[]{}), errMap);
                    }
                }
            }
        }
        // Records the price as typed or normalized; when the price is computed from quantity this
        // value is replaced further down.
        item.put("oriunitprice", unitPrice);

        // 计算 单价 数量 或 否计算金额
        if (flag && StringUtils.isNotBlank(amount)) {
            // Nothing is derived unless every check so far passed and an amount exists.
            if (StringUtils.isNotBlank(unitPrice) && StringUtils.isNotBlank(num)) {
                // 单价等都不为空则进行校验
                BigDecimal calcAmount = new BigDecimal(unitPrice).multiply(new BigDecimal(num));
                // Example: price 3.33 × quantity 3 = 9.99 against an amount of 10.00 differs by
                // exactly 0.01 and passes; only a difference above 0.01 fails.
                if (calcAmount.subtract(new BigDecimal(amount)).abs().compareTo(InvoiceConstant.DIFF_01) > 0) {
                    flag = false;
                    ExcelHelper.setErrorMessage(row, fieldMap.get("amount"), ResManager.loadKDString("单价数量金额误差大于0.01", "OriginalBillItemsImportPlugin_41", "imc-sim-formplugin", new Object[]{}), errMap);
                } else {
                    fillInPrice(amount, tax, hsbz, num, unitPrice, item, isAllEle, taxUnitPriceCalcMode);
                }
            } else if ((StringUtils.isNotBlank(unitPrice) && StringUtils.isBlank(num))) {
                // 当单价数量存在一个为空时 则进行计算，首先计算数量
                try {
                    // A failed quantity calculation leaves num unchanged, and it is still stored
                    // and passed on to fillInPrice.
                    num = UnitPriceHelper.calcNum(new BigDecimal(amount), new BigDecimal(unitPrice)).toPlainString();
                } catch (KDBizException e) {
                    flag = false;
                    ExcelHelper.setErrorMessage(row, fieldMap.get("num"), e.getMessage(), errMap);
                }
                // 首先填充数量否则无法计算单价
                item.put("num", num);

                // 填充价格
                fillInPrice(amount, tax, hsbz, num, unitPrice, item, isAllEle, taxUnitPriceCalcMode);
            } else if (StringUtils.isBlank(unitPrice) && StringUtils.isNotBlank(num)) {
                // 计算单价
                try {
                    // A failed price calculation leaves unitPrice blank, and fillInPrice then
                    // skips the derived unit price.
                    unitPrice = PriceHelper.calcPriceOrNum(new BigDecimal(amount), new BigDecimal(num), true).toPlainString();
                } catch (KDBizException e) {
                    flag = false;
                    ExcelHelper.setErrorMessage(row, fieldMap.get("unitprice"), e.getMessage(), errMap);
                }
                // 填充价格
                fillInPrice(amount, tax, hsbz, num, unitPrice, item, isAllEle, taxUnitPriceCalcMode);

                // The recorded price follows the tax mode: the tax-exclusive price for "0" and the
                // tax-inclusive price for "1".
                item.put("oriunitprice", "0".equals(hsbz) ? item.get("unitprice") : item.get("taxunitprice"));
            } else if (StringUtils.isNotBlank(amount) && StringUtils.isNotBlank(tax)) {
                // 直接计算金额和含税金额
                String taxAmount = "0".equals(hsbz) ? new BigDecimal(amount).add(new BigDecimal(tax)).setScale(2, 4).toPlainString() : amount;
                // With neither price nor quantity, only the two amounts are set. Example: a
                // tax-inclusive amount of 113 with tax 13 gives an amount of 100 and a taxamount
                // of 113; the 4 passed to setScale is HALF_UP.
                amount = "1".equals(hsbz) ? new BigDecimal(amount).subtract(new BigDecimal(tax)).setScale(2, 4).toPlainString() : amount;
                item.put("taxamount", taxAmount);
                item.put("amount", amount);
            }
        }
        // The sign of the price is checked last, after any calculation, so a negative computed
        // price is also rejected.
        if (StringUtils.isNotBlank(unitPrice)) {
            BigDecimal unitPriceVal = new BigDecimal(unitPrice);

            // This return drops the errors collected so far only from the flag, not from errMap,
            // where they are already recorded.
            if (unitPriceVal.compareTo(BigDecimal.ZERO) < 0) {
                ExcelHelper.setErrorMessage(row, fieldMap.get("unitprice"), ResManager.loadKDString("单价不能为负数", "OriginalBillItemsImportPlugin_42", "imc-sim-formplugin", new Object[]{}), errMap);
                return false;
            }
        }
        return flag;
    }

    /**
     * 计算不同税率的税额
     *
     * @param taxRateStr  税率
     * @param hsbz        含税标识
     * @param amountStr   金额
     * @param deductionStr 扣除额
     *
     * @return
     */
    private BigDecimal calcTax(String taxRateStr, String hsbz, String amountStr, String deductionStr) {
        // Tax on amount minus deduction, rounded to two places (mode 4 is HALF_UP), with a fixed
        // divisor for the reduced 0.015 rate.
        BigDecimal tax;
        BigDecimal taxRate = new BigDecimal(taxRateStr);
        // A blank deduction counts as zero; a non-numeric one throws back to the calling task.
        BigDecimal amount = new BigDecimal(amountStr).subtract(StringUtils.isBlank(deductionStr) ? BigDecimal.ZERO : new BigDecimal(deductionStr));
        if ("0".equals(hsbz)) {
            // Tax-exclusive: for rate 0.13 the divisor is 1, so 100 gives 13.00; for "0.015" the
            // divisor is 1.035, so 100 × 0.015 / 1.035 = 1.45.
            tax = amount.multiply(taxRate).divide("0.015".equals(taxRateStr) ? new BigDecimal("1.035") : BigDecimal.ONE, 2, 4);
        } else {
            // Tax-inclusive: 113 × 0.13 / 1.13 = 13.00; for "0.015" the divisor is 1.05, so 105 ×
            // 0.015 / 1.05 = 1.50.
            tax = amount.multiply(taxRate).divide(BigDecimal.ONE.add("0.015".equals(taxRateStr) ? new BigDecimal("0.05") : taxRate), 2, 4);
        }
        return tax;
    }

    /**
     * 填充 单价
     *
     * @param amountStr 金额
     * @param tax       税额
     * @param hsbz      含税标识
     * @param num       数量
     * @param unitPrice 单价
     * @param item      明细行
     * @param isAllEle  是否是全电
     * @param taxUnitPriceCalcMode 是否按照单价直接换算含税单价/不含税单价
     */
    private void fillInPrice(String amountStr, String tax, String hsbz, String num, String unitPrice, Map<String, Object> item, boolean isAllEle, boolean taxUnitPriceCalcMode) {
        // 根据控制开关决定使用哪种计算模式
        if (taxUnitPriceCalcMode && StringUtils.isNotBlank(unitPrice)) {
            // 按单价与税率直接换算
            BigDecimal unitPriceVal = new BigDecimal(unitPrice);
            // Reached only after the rate passed conversion, so a blank rate here is treated as
            // zero and the derived price equals the given one.
            String taxRateStr = (String) item.get("taxrate");
            BigDecimal taxRate = StringUtils.isNotBlank(taxRateStr) ? new BigDecimal(taxRateStr) : BigDecimal.ZERO;
            // 根据含税标识计算含税金额和不含税金额
            if ("0".equals(hsbz)) {
                // 不含税模式：用户输入的是不含税金额
                BigDecimal taxAmount = new BigDecimal(amountStr).add(new BigDecimal(tax)).setScale(2, RoundingMode.HALF_UP);
                // Tax-exclusive input: 100 with tax 13 gives a taxamount of 113.00, and the typed
                // amount and price stay as they are.
                item.put("taxamount", taxAmount.toPlainString());
                item.put("amount", amountStr);
                item.put("unitprice", unitPrice);

                // 计算含税单价：含税单价 = 单价 × (1 + 税率)
                BigDecimal taxUnitPrice = unitPriceVal.multiply(BigDecimal.ONE.add(taxRate)).setScale(20, RoundingMode.HALF_UP);
                // Example: a price of 50 at rate 0.13 gives a tax-inclusive price of 56.5 before
                // PriceHelper.getValue formats it.
                item.put("taxunitprice", PriceHelper.getValue(taxUnitPrice,"含税单价",isAllEle));
            } else {
                // 含税模式：用户输入的是含税金额
                BigDecimal amount = new BigDecimal(amountStr).subtract(new BigDecimal(tax)).setScale(2, RoundingMode.HALF_UP);
                // Tax-inclusive input: the typed amount becomes taxamount, and amount minus tax
                // becomes the tax-exclusive amount.
                item.put("taxamount", amountStr);
                item.put("amount", amount.toPlainString());
                item.put("taxunitprice", unitPrice);

                // 计算不含税单价：不含税单价 = 含税单价 / (1 + 税率)
                BigDecimal price = unitPriceVal.divide(BigDecimal.ONE.add(taxRate), 20, RoundingMode.HALF_UP);
                // Example: a tax-inclusive price of 56.5 at rate 0.13 gives 56.5 / 1.13 = 50 as
                // the tax-exclusive price.
                item.put("unitprice", PriceHelper.getValue(price,"单价",isAllEle));
            }
        } else {
            // 按金额比例换算单价

            if ("0".equals(hsbz)) {
                // Ratio mode gets the other price from the amounts, not from the rate, so rounding
                // in the tax carries into the price.
                BigDecimal taxAmount = new BigDecimal(amountStr).add(new BigDecimal(tax)).setScale(2, RoundingMode.HALF_UP);
                item.put("taxamount", taxAmount.toPlainString());
                item.put("amount", amountStr);
                item.put("unitprice", unitPrice);

                if (StringUtils.isNotBlank(unitPrice)) {
                    // Example: amount 100, tax 13 and price 50 give 113 / 100 × 50 = 56.5 as the
                    // tax-inclusive price.
                    item.put("taxunitprice", PriceHelper.getValue(taxAmount.divide(new BigDecimal(amountStr), 20, RoundingMode.HALF_UP).multiply(new BigDecimal(unitPrice)),"含税单价",isAllEle));
                }
            } else {
                // For a tax-inclusive row the typed amount includes tax, so the tax-exclusive
                // amount is the typed amount minus tax.
                BigDecimal amount = new BigDecimal(amountStr).subtract(new BigDecimal(tax)).setScale(2, RoundingMode.HALF_UP);
                item.put("taxamount", amountStr);
                item.put("amount", amount.toPlainString());
                item.put("taxunitprice", unitPrice);

                if (StringUtils.isNotBlank(unitPrice)) {
                    // Example: taxamount 113, amount 100 and a tax-inclusive price of 56.5 give
                    // 100 / 113 × 56.5 = 50.
                    item.put("unitprice", PriceHelper.getValue(amount.divide(new BigDecimal(amountStr), 20, RoundingMode.HALF_UP).multiply(new BigDecimal(unitPrice)),"单价",isAllEle).toPlainString());
                }
            }
        }
    }

    /**
     * 校验 政策标志 政策内容
     *
     * @param itemMap    商品
     * @param fieldMap   字段名和字段对象Map
     * @param errMap     错误信息集合
     * @param lastRowMap 上一行
     *
     * @return true:校验通过 false:不通过
     */
    private boolean checkTaxpremarkAndTaxRate(Map<String, Object> itemMap, Map<String, FileField> fieldMap, Map<String, String> errMap, Map<String, Object> lastRowMap) {
        // Checks that a discount row's policy matches the row above and that flag, content and
        // rate agree, normalizing zero-rate and non-policy rows in place.
        boolean flag = true;
        Row row = (Row) itemMap.get("row");
        String taxRate = (String) itemMap.get("taxrate");
        String rowtype = (String) itemMap.get("rowtype");
        // The invoice type is read from the form parameters, not from the row map.
        String invoiceType = (String) this.getView().getFormShowParameter().getCustomParam("invoicetype");
        // Content and flag are taken from the map after the caller's normalization, so blank flags
        // are already "0".
        String zzstsgl = (String) itemMap.get("policycontants");
        String taxpremark = (String) itemMap.get("policylogo");

        // 判断是不是折扣行 并校验 被折扣行的优惠政策标识
        if (null != lastRowMap && "1".equals(rowtype)) {
            Object lastTaxpremark = lastRowMap.get("policylogo");
            Object lastPolicyConstants = lastRowMap.get("policycontants");
            // The comparison is by text, so a null on the row above becomes "null" and does not
            // match an empty string on the discount row.
            if (!String.valueOf(lastTaxpremark).equals(taxpremark)) {
                flag = false;
                ExcelHelper.setErrorMessage(row, fieldMap.get("policylogo"), ResManager.loadKDString("折扣行和被折扣行是否享受优惠政策不一致。", "OriginalBillItemsImportPlugin_44", "imc-sim-formplugin", new Object[]{}), errMap);
            }

            if (!String.valueOf(lastPolicyConstants).equals(zzstsgl)) {
                flag = false;
                ExcelHelper.setErrorMessage(row, fieldMap.get("policycontants"), ResManager.loadKDString("折扣行和被折扣行优惠政策不一致。", "OriginalBillItemsImportPlugin_45", "imc-sim-formplugin", new Object[]{}), errMap);
            }
        }

        // 重新获取政策标志
        taxpremark = (String) itemMap.get("policylogo");
        // A rate that is not blank but cannot be parsed throws in the comparisons below and is
        // reported by the calling task.
        if (StringUtils.isBlank(taxRate)) {
            flag = false;
            ExcelHelper.setErrorMessage(row, fieldMap.get("taxrate"), ResManager.loadKDString("税率不能为空", "OriginalBillItemsImportPlugin_46", "imc-sim-formplugin", new Object[]{}), errMap);
        } else {
            // 如果税率为0
            if (BigDecimal.ZERO.compareTo(new BigDecimal(taxRate)) == 0) {
                // Zero rate is rejected for both special invoice types, electronic and paper.
                if (InvoiceType.ELECTRICAL_SPECIAL_INVOICE.getTypeCode().equals(invoiceType) || InvoiceType.PAPER_SPECIAL_INVOICE.getTypeCode().equals(invoiceType)) {
                    flag = false;
                    ExcelHelper.setErrorMessage(row, fieldMap.get("taxrate"), ResManager.loadKDString("0税率不允许开专票", "OriginalBillItemsImportPlugin_47", "imc-sim-formplugin", new Object[]{}), errMap);
                }
                // A zero-rate row without the policy gets "普通零税率" as its content, which the
                // non-policy check at the end accepts.
                if ("0".equals(taxpremark)) {
                    zzstsgl = "普通零税率";
                    itemMap.put("policycontants", "普通零税率");
                } else if (!"免税".equals(zzstsgl) && !"不征税".equals(zzstsgl) && !"出口退税".equals(zzstsgl)) {
                    // A zero-rate row that applies the policy must use one of the three zero-rate
                    // contents.
                    flag = false;
                    ExcelHelper.setErrorMessage(row, fieldMap.get("policycontants"), ResManager.loadKDString("明细税率为零, 享受优惠内容不合法，只能为[出口退税，免税，不征税]中的一种", "OriginalBillItemsImportPlugin_52", "imc-sim-formplugin", new Object[]{}), errMap);
                }
            } else if ("1".equals(taxpremark) && ("免税".equals(zzstsgl) || "不征税".equals(zzstsgl) || "出口退税".equals(zzstsgl))) {
                // Those three contents are allowed only at zero rate, so a non-zero row with the
                // policy applied and one of them fails.
                flag = false;
                ExcelHelper.setErrorMessage(row, fieldMap.get("policycontants"), ResManager.loadKDString("享受优惠内容不合法", "OriginalBillItemsImportPlugin_53", "imc-sim-formplugin", new Object[]{}), errMap);
            }
        }

        // 享受 则 优惠政策内容不能为空
        if ("1".equals(taxpremark)) {
            // Applying the policy requires content; a blank one fails even at a non-zero rate.
            if (StringUtils.isBlank(zzstsgl)) {
                flag = false;
                ExcelHelper.setErrorMessage(row, fieldMap.get("policycontants"), ResManager.loadKDString("享受优惠政策时优惠政策内容不能为空", "OriginalBillItemsImportPlugin_54", "imc-sim-formplugin", new Object[]{}), errMap);
            }
        } else {
            // 不享受时 税率为空或不为0 则清空优惠政策
            if (StringUtils.isBlank(taxRate) || BigDecimal.ZERO.compareTo(new BigDecimal(taxRate)) != 0) {
                // Without the policy, a non-zero or blank rate clears any typed content and sets
                // the flag to "0" explicitly.
                itemMap.put("policycontants", "");
                itemMap.put("policylogo", "0");
            }

            // 不享受优惠政策时，“优惠政策内容”应为空。
            if (StringUtils.isNotBlank(itemMap.get("policycontants")) && !"普通零税率".equals(itemMap.get("policycontants"))) {
                // What is left here is content on a zero-rate row that does not apply the policy;
                // only "普通零税率" is accepted.
                flag = false;
                ExcelHelper.setErrorMessage(row, fieldMap.get("policycontants"), ResManager.loadKDString("不享受优惠政策时，“优惠政策内容”应为空。", "OriginalBillItemsImportPlugin_55", "imc-sim-formplugin", new Object[]{}), errMap);
            }
        }
        return flag;
    }

    /**
     * 校验规格型号，单位长度
     *
     * @param originalItemMap 商品
     * @param fieldMap        字段名和字段对象Map
     * @param errMap          错误信息集合
     * @param isHint          是否提示超长信息
     * @param isSplit         是否进行截取
     *
     * @return true:校验通过 false:不通过
     */
    private boolean checkItemCommonSimple(Map<String, Object> originalItemMap, Map<String, FileField> fieldMap, Map<String, String> errMap, boolean isHint, boolean isSplit, boolean isCutSpec,boolean isAllEle) {
        // Update-mode length check: the same unit and specification rules as checkItemCommon,
        // without the goods-name checks.
        boolean flag = true;
        Row row = (Row) originalItemMap.get("row");

        // 单位
        String unit = (String) originalItemMap.get("unit");
        // Cutting takes priority when both flags are set; when neither is set an over-long unit
        // passes unchanged.
        if (!StringUtils.isBlank(unit) && GBKUtils.getGBKLength(unit) > UNIT_LENGTH && isSplit) {
            // 可以截取 则进行截取
            originalItemMap.put("unit", GBKUtils.cutGBKString(unit, UNIT_LENGTH));
        } else if (!StringUtils.isBlank(unit) && GBKUtils.getGBKLength(unit) > UNIT_LENGTH && isHint) {
            flag = false;
            ExcelHelper.setErrorMessage(row, fieldMap.get("unit"), ApiErrCodeEnum.INVOICE_OPEN_GOODUNIT.getMsg(), errMap);
        }

        // 规格
        String specification = (String) originalItemMap.get("specification");
        // All-electronic bills count specification length in characters with a limit of 150;
        // others count GBK bytes with a limit of 40.
        if (isAllEle) {
            // 全电长度最大为150
            if (StringUtils.isNotBlank(specification) && specification.length() > 150) {
                // Whether to cut is decided by the organization's cut-specification setting, not
                // by the field-too-long setting used for units.
                if (isCutSpec) {
                   originalItemMap.put("specification", InvoiceUtils.cutSpecificationChar(specification, 150));
                }else {
                    flag = false;
                    ExcelHelper.setErrorMessage(row, fieldMap.get("specification"), ApiErrCodeEnum.INVOICE_OPEN_SPECIFICATION1.getMsg(), errMap);
                }

            }
        } else {
            //长度要求是40
            if (StringUtils.isNotBlank(specification) && GBKUtils.getGBKLength(specification) > SPECIFICATION_LENGTH) {
                // Cut to the 40-byte GBK limit in place, so the shortened value is what gets
                // returned to the parent.
                if (isCutSpec) {
                    originalItemMap.put("specification", GBKUtils.cutGBKString(specification, SPECIFICATION_LENGTH));
                }else {
                    flag = false;
                    ExcelHelper.setErrorMessage(row, fieldMap.get("specification"), ApiErrCodeEnum.INVOICE_OPEN_SPECIFICATION.getMsg(), errMap);
                }
            }
        }
        return flag;
    }

    /**
     * 校验商品名称，规格型号，单位长度
     *
     * @param originalItemMap 商品
     * @param fieldMap        字段名和字段对象Map
     * @param errMap          错误信息集合
     * @param isHint          是否提示超长信息
     * @param isSplit         是否进行截取
     *
     * @return true:校验通过 false:不通过
     */
    private boolean checkItemCommon(Map<String, Object> originalItemMap, Map<String, FileField> fieldMap, Map<String, String> errMap, boolean isHint, boolean isSplit, boolean isCutSpe, boolean isAllEle) {
        // Full length check for new rows; besides unit and specification it requires a goods name
        // and limits its length together with the classification short name.
        boolean flag = true;
        Row row = (Row) originalItemMap.get("row");

        // 商品名称
        String goodsName = (String) originalItemMap.get("goodsname");
        // A blank name is reported, but the method goes on, and the name-length test at the end
        // then runs on that value.
        if (StringUtils.isBlank(goodsName)) {
            flag = false;
            ExcelHelper.setErrorMessage(row, fieldMap.get("goodsname"), ResManager.loadKDString("商品名称不能为空", "OriginalBillItemsImportPlugin_56", "imc-sim-formplugin", new Object[]{}), errMap);
        }

        // 单位
        String unit = (String) originalItemMap.get("unit");
        // The unit follows the same cut-or-flag rule as checkItemCommonSimple.
        if (!StringUtils.isBlank(unit) && GBKUtils.getGBKLength(unit) > UNIT_LENGTH && isSplit) {
            // 可以截取 则进行截取
            originalItemMap.put("unit", GBKUtils.cutGBKString(unit, UNIT_LENGTH));
        } else if (!StringUtils.isBlank(unit) && GBKUtils.getGBKLength(unit) > UNIT_LENGTH && isHint) {
            flag = false;
            ExcelHelper.setErrorMessage(row, fieldMap.get("unit"), ApiErrCodeEnum.INVOICE_OPEN_GOODUNIT.getMsg(), errMap);
        }

        // 规格
        String specification = (String) originalItemMap.get("specification");
        // The specification uses the same two limits as checkItemCommonSimple, chosen by isAllEle.
        if (isAllEle) {
            // 全电长度最大为150
            if (StringUtils.isNotBlank(specification) && specification.length() > 150) {
                if (isCutSpe) {
                    originalItemMap.put("specification", InvoiceUtils.cutSpecificationChar(specification, 150));
                } else {
                    flag = false;
                    ExcelHelper.setErrorMessage(row, fieldMap.get("specification"), ApiErrCodeEnum.INVOICE_OPEN_SPECIFICATION1.getMsg(), errMap);
                }
            }
        } else {
            //长度要求是40
            if (StringUtils.isNotBlank(specification) && GBKUtils.getGBKLength(specification) > SPECIFICATION_LENGTH) {
                if (isCutSpe) {
                    originalItemMap.put("specification", GBKUtils.cutGBKString(specification, SPECIFICATION_LENGTH));
                } else {
                    flag = false;
                    ExcelHelper.setErrorMessage(row, fieldMap.get("specification"), ApiErrCodeEnum.INVOICE_OPEN_SPECIFICATION.getMsg(), errMap);
                }
            }
        }

        // 商品名称与商品简称拼接的总长度,不能大于100
        String simpleName = "*" + originalItemMap.get("goodssimplename") + "*";
        // Example: with short name "X" the prefix "*X*" is 3 characters, so a 120-character name
        // gives 123, is cut to its first 100 characters and keeps 97 after the prefix is removed.
        if ((simpleName + goodsName).length() > 100 && isSplit) {
            originalItemMap.put("goodsname", StringUtils.substring(simpleName + goodsName, 0, 100).replace(simpleName, ""));
        } else if (goodsName.length() > 100 && isHint) {
            // The hint branch tests the name alone, while the cutting branch tests prefix plus
            // name.
            flag = false;
            ExcelHelper.setErrorMessage(row, fieldMap.get("goodsname"), ApiErrCodeEnum.INVOICE_OPEN_GOODNAMELENGTH.getMsg(), errMap);
        }
        return flag;
    }

    /**
     * 清空行的规格，单位，数量，单价，含税单价
     */
    private void clearItemData(Map<String, Object> item) {
        // 规格
        item.put("specification", null);
        // 单位
        item.put("unit", null);
        // 数量
        item.put("num", null);
        // 单价
        item.put("unitprice", null);
        // 原始单位
        item.put("oriunit", null);
        // 原始单价
        item.put("oriunitprice", null);
        // 原始数量
        item.put("orinum", null);
        // 原规格型号
        item.put("orispecification", null);
        //含税单价
        item.put("taxunitprice", null);
        //行备注
        item.put("remark", null);
        //未开票数量
        item.put("remainvalidnum", null);
        // 折扣金额
        item.put("discountamount", null);
        // 折扣率
        item.put("discountrate", null);
    }

    /**
     * Dispatches the button keys registered in registerListener; any other key is ignored.
     */
    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        switch (control.getKey()) {
            case "btn_download_template":
                this.downloadTemplate();
                break;
            case "btn_reset_file":
                this.resetFile();
                break;
            case "btn_upload":
                // The upload runs inside try, so a failure shows a tip on the form instead of
                // escaping the click handler.
                try {
                    this.excelUpload();
                } catch (Exception e) {
                    // A message mentioning OLE2 only asks the user to choose the file again, while
                    // any other failure is logged and its message shown.
                    if (String.valueOf(e.getMessage()).contains("OLE2")) {
                        this.getView().showTipNotification(ResManager.loadKDString("请重新选择文件导入。", "OriginalBillItemsImportPlugin_57", "imc-sim-formplugin", new Object[]{}));
                    } else {
                        LOGGER.error("originalBillItemsImport:" + e.getMessage(), e);
                        this.getView().showTipNotification(String.format(ResManager.loadKDString("导入失败：%s。", "OriginalBillItemsImportPlugin_65", "imc-sim-formplugin", new Object[]{}), e.getMessage()));
                    }
                }
                break;
            case "btn_cancel":
                this.resetFile();
                break;
            case "btn_data_export":
                try {
                    // Export needs the same form parameters as import, including the bill id and,
                    // in update mode, the "UPDATE_ITEM" marker.
                    Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
                    exportData(params);
                }catch (IOException e){
                    LOGGER.error("originalBillItemsExportFail:" + e.getMessage(), e);
                    throw new KDBizException(String.format(ResManager.loadKDString("导出失败：%s。", "OriginalBillItemsImportPlugin_66", "imc-sim-formplugin", new Object[]{}), e.getMessage()));
                }
                break;
            default:
                break;
        }
    }

    /**
     * 导出明细
     * @param params  前端传参
     * @throws IOException
     */
    public void exportData(Map<String, Object> params) throws IOException {
        // Export works only on a saved bill, because the details are loaded from storage by id.
        if (null == params || StringUtils.isBlank(params.get("id"))) {
            throw new KDBizException(ResManager.loadKDString("当前开票申请单未保存，不可导出明细进行更新。如需导出明细，请先保存。", "OriginalBillItemsImportPlugin_60", "imc-sim-formplugin", new Object[]{}));
        }

        // When the update marker is present the detail ID column is written, so the file can come
        // back through update-mode import.
        boolean isUpdateItem = StringUtils.isNotBlank(params.get("UPDATE_ITEM"));
        // Details are read from the stored bill, so changes on the parent form that are not yet
        // saved are not exported.
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(params.get("id"), "sim_original_bill");
        DynamicObjectCollection collection = bill.getDynamicObjectCollection("sim_original_bill_item");

        // The template is read from the classpath and closed by try-with-resources; a missing file
        // is reported as an empty template.
        try (InputStream inStream = this.getClass().getClassLoader().getResourceAsStream(TEMPLATE_DIR + "/开票申请单明细导入模板.xlsx")) {
            if (inStream == null) {
                throw new KDBizException(ResManager.loadKDString("获取导出模板为空。", "OriginalBillItemsImportPlugin_62", "imc-sim-formplugin", new Object[]{}));
            }
            XSSFWorkbook wb = new XSSFWorkbook(inStream);
            // The streaming workbook wraps the template, which keeps its two header rows while new
            // rows are written after them.
            SXSSFWorkbook workBook = new SXSSFWorkbook(wb);
            SXSSFSheet sheet0 = workBook.getSheetAt(0);
            String hsbz = bill.getString("hsbz");
            boolean isIncludeTax = "1".equals(hsbz);
            String hsbzDescription = isIncludeTax ? "含税" : "不含税";
            // Rows start at index 2, the same startRow that uploadFile reads from, so an exported
            // file can be imported again without editing.
            int seq = 2;
            for (DynamicObject item : collection) {
                SXSSFRow row = sheet0.createRow(seq++);
                Object rowType = item.get("rowtype");
                int i = 0;
                //含税标志
                row.createCell(i).setCellValue(hsbzDescription);
                //行性质
                row.createCell(i + 1).setCellValue(getRowType(rowType));
                //商品名称
                row.createCell(i + 2).setCellValue(item.getString("goodsname"));
                //商品编码
                row.createCell(i + 3).setCellValue(item.getString("spbm"));
                //规格
                row.createCell(i + 4).setCellValue(item.getString("specification"));
                //单位
                row.createCell(i + 5).setCellValue(item.getString("unit"));
                //单价
                BigDecimal unitPrice = item.getBigDecimal("unitprice");
                BigDecimal taxUnitPrice = item.getBigDecimal("taxunitprice");
                // Tax-inclusive bills export the tax-inclusive price, matching the single price
                // column the import reads for that mode.
                unitPrice = isIncludeTax ? taxUnitPrice : unitPrice;
                unitPrice = PriceHelper.getValue(unitPrice, "单价", true);

                // A zero price is written as null, which POI turns into a blank cell, so import
                // treats it as missing and can compute it again.
                row.createCell(i + 6).setCellValue(BigDecimal.ZERO.compareTo(unitPrice) == 0 ? null : unitPrice.toPlainString());
                //数量
                BigDecimal num = item.getBigDecimal("num");
                // Quantity follows the same rule: it is formatted by UnitPriceHelper and a zero
                // becomes a blank cell.
                num = UnitPriceHelper.getNumValue(num, "数量");
                row.createCell(i + 7).setCellValue(BigDecimal.ZERO.compareTo(num) == 0 ? null : num.toPlainString());
                //金额
                BigDecimal writeAmount = isIncludeTax ? item.getBigDecimal("taxamount") : item.getBigDecimal("amount");
                // The exported amount follows the bill's tax mode and is rounded to two places
                // half-up.
                writeAmount = writeAmount.setScale(2, RoundingMode.HALF_UP);
                row.createCell(i + 8).setCellValue(writeAmount.toPlainString());
                //税率
                row.createCell(i + 9).setCellValue(item.getString("taxrate"));
                //税额
                row.createCell(i + 10).setCellValue(item.getBigDecimal("tax").setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString());
                //税收分类编码
                row.createCell(i + 13).setCellValue(item.getString("goodscode"));
                //政策标志
                if (!"1".equals(rowType)) {
                    // Policy flag, policy content and remark are written only for goods rows;
                    // discount rows leave those cells empty, and import then fills the policy from
                    // the row above.
                    row.createCell(i + 14).setCellValue(getPolicyLogo(item.getString("policylogo")));
                    //优惠政策内容
                    row.createCell(i + 15).setCellValue(item.getString("policycontants"));
                    //行备注
                    row.createCell(i + 16).setCellValue(item.getString("remark"));
                }
                //扩展字段
                row.createCell(i + 17).setCellValue(item.getString("extrafield"));
                row.createCell(i + 18).setCellValue(item.getString("extrafield2"));
                row.createCell(i + 19).setCellValue(item.getString("extrafield3"));
                row.createCell(i + 20).setCellValue(item.getString("extrafield4"));
                row.createCell(i + 21).setCellValue(item.getString("extrafield5"));
                // Column 22 matches the itempk field that update-mode import requires on every
                // row.
                if(isUpdateItem){
                    //明细ID
                    row.createCell(i + 22).setCellValue(item.getPkValue().toString());
                }
            }
            flushFileIO(workBook);
        }

    }

    /**
     * Reverses the flag mapping from fillInData; any value other than "1", including null, is
     * exported as "不享受".
     */
    private String getPolicyLogo(Object plicyLogo) {

        if ("1".equals(plicyLogo)) {
            return "享受";
        } else {
            return "不享受";
        }
    }

    /**
     * Reverses the row-type mapping; any value other than "1" is exported as a goods row.
     */
    private String getRowType(Object rowType) {
        if ("1".equals(rowType)) {
            return "折扣行";
        } else {
            return "普通商品行";
        }
    }

    /**
     * 刷写文件
     */
    private void flushFileIO(SXSSFWorkbook wb) {
        // Declared outside the inner try so the finally block can close it.
        ByteArrayInputStream bais = null;
        try {
            try (ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream()) {
                // The whole workbook is written to memory before it is handed to the temporary
                // file cache.
                wb.write(byteArrayOutputStream);
                bais = new ByteArrayInputStream(byteArrayOutputStream.toByteArray());
                // The cached file is opened in the browser through the URL the cache returns; 5000
                // is the cache timeout argument.
                String urls = CacheFactory.getCommonCacheFactory()
                        .getTempFileCache().saveAsUrl("开票申请单明细.xlsx", bais, 5000);
                this.getView().openUrl(urls);
            }
        } catch (Exception e) {
            // A failure here is only logged, so the user sees no download and no message.
            LOGGER.error("导出发票失败", e);
        } finally {
            // The workbook is closed whether or not the write succeeded, which also releases any
            // temporary files the streaming workbook created.
            if (wb != null) {
                try {
                    wb.close();
                } catch (IOException e) {
                    LOGGER.error("导出开票申请单明细 IO close 失败", e);
                }
            }
            if (bais != null) {
                try {
                    bais.close();
                } catch (IOException e) {
                    LOGGER.error("关闭文件流失败");
                }
            }
        }
    }

    /**
     * Uses the same template file that exportData fills, together with the column definitions that
     * import reads.
     */
    protected void downloadTemplate() {
        downloadTemplate(TEMPLATE_DIR, "开票申请单明细导入模板.xlsx", TEMPLATE_JSON_NAME);
    }
}
