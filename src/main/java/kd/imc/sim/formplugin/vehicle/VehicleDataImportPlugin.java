/*
 * Fills and checks vehicle invoice rows during a batch import before the base class saves them.
 * save runs fillAndCheck only when the import option "importtype" is "new". fillAndCheck sets up
 * or reuses per-thread check state and looks up bill numbers that already exist in
 * sim_vatinvoice_vehicles. fillAndvalidBill then resolves each row's organization, aborting the
 * whole batch with an exception on the first row whose organization is unresolved or not
 * permitted. Next it fills seller and buyer data by invoice type and validates each row. Rows that
 * fail are logged and removed from the list, so only the remaining rows reach the base save.
 */
package kd.imc.sim.formplugin.vehicle;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.imc.bdm.common.dto.SaleAddrAndPayeeDTO;
import kd.imc.bdm.common.helper.AddressSplitHelper;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.model.SaleInfo;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.bdm.common.util.UUID;
import kd.imc.sim.common.AsyncCheckDTO;
import kd.imc.sim.common.dto.vehicle.VehicleInvoiceCheckDTO;
import kd.imc.sim.common.service.IssueInvoiceService;
import kd.imc.sim.formplugin.issuing.helper.VehicleImportHelper;
import kd.imc.sim.formplugin.vehicle.validator.VehicleInvoiceValidator;

import org.apache.commons.lang3.tuple.Pair;

/**
 * @description 机动车数据导入插件
 */
public class VehicleDataImportPlugin extends BatchImportPlugin {
    private static final Log LOGGER = LogFactory.getLog(VehicleDataImportPlugin.class);
    /**
     * Compared with the "importtype" option in save; any other value skips all filling and
     * checking.
     */
    public static final String NEW = "new";
    /**
     * Check state is kept per import and thread. The first fillAndCheck call of this import on a
     * thread creates it and loads the JSP set. Later calls on that thread reuse its bill number
     * set and map, so a repeated bill number is caught across save batches too.
     */
    private ThreadLocal<VehicleInvoiceCheckDTO> checkDtoLocal = new ThreadLocal<>();

    /**
     * Splits the default invoice address into address and phone, and the bank string into bank
     * name and account. The four results go under the saler* keys that fillInData reads back.
     */
    private Map<String, String> checkSaleAddrAndPayeeDTO(SaleAddrAndPayeeDTO addrAndPayee) {
        // 销方信息
        Pair<String, String> addrPhonePair = AddressSplitHelper.splitAddressAndTel(addrAndPayee.getInvoiceAddr());
        Pair<String, String> bankAndAccPair = AddressSplitHelper.splitBankAndName(addrAndPayee.getOpenUserBank());

        HashMap<String, String> result = new HashMap<>();
        result.put("saleraddress", addrPhonePair.getKey());
        result.put("salerphone", addrPhonePair.getValue());
        result.put("salerbankname", bankAndAccPair.getKey());
        result.put("saleraccount", bankAndAccPair.getValue());
       return result;
    }

    /**
     * Precondition: the row's "orgid.number" was set by getOrgNumbers and is a key of the map;
     * fillAndvalidBill's first pass throws before reaching here otherwise. There are three
     * branches: used-car invoices, all-electronic vehicle invoices, and all other types.
     */
    private void fillInData(ImportBillData data, Map<String, JSONObject> orgCodeSaleInfoMap) {
        JSONObject json = data.getData();
        String orgIdNumber = json.getString("orgid.number");
        JSONObject orgInfoJson = orgCodeSaleInfoMap.get(orgIdNumber);

        SaleAddrAndPayeeDTO addrAndPayee = (SaleAddrAndPayeeDTO) orgInfoJson.get("addrAndPayee");
        Map<String, String> addrInfo = (Map<String, String>) orgInfoJson.get("addrInfo");
        DynamicObject rowOrg = (DynamicObject) orgInfoJson.get("org");

        String invoiceType = json.getString("invoicetype");
        if (InvoiceUtils.isUsedCarInvoice(invoiceType)) {
            removeKey(json, "producingname", "certificatenum", "importcertificate", "commodityinspectionnum", "enginenum",
                    "version", "jqbh", "totalton", "producingarea", "uuid","invoicecopytype");
            // 销方信息
            json.put("issuename", addrAndPayee.getSaleName());
            json.put("issuetaxno", addrAndPayee.getSaleTaxNo());
            // A failed account lookup is swallowed, so the row keeps a blank account rather than
            // failing the import.
            if (StringUtils.isBlank(json.getString("account"))) {
                try {
                    String account = AllEleAuthHelper.getEleAccount(addrAndPayee.getSaleTaxNo(), true);
                    json.put("account", account);
                } catch (Exception ignored) {
                }
            }

            // Only blank issuer fields are filled from the organization defaults; values from the
            // template are kept.
            if (StringUtils.isBlank(json.getString("issuebankaccount"))) {
                json.put("issuebankaccount", addrInfo.get("saleraccount"));
            }
            if (StringUtils.isBlank(json.getString("issuebankname"))) {
                json.put("issuebankname", addrInfo.get("salerbankname"));
            }
            if (StringUtils.isBlank(json.getString("issueaddress"))) {
                json.put("issueaddress", addrInfo.get("saleraddress"));
            }
            if (StringUtils.isBlank(json.getString("issuephone"))) {
                json.put("issuephone", addrInfo.get("salerphone"));
            }

            if (StringUtils.isBlank(json.getString("usedcarenterprisenature"))) {
                // 根据企业信息确定二手车企业性质
                DynamicObject org = BusinessDataServiceHelper.loadSingle(rowOrg.getPkValue(), "bdm_org");
                if (null != org) {
                    QFilter filter = new QFilter("epinfo", "=", DynamicObjectUtil.getDynamicObjectLongValue(org.get("epinfo")));
                    DynamicObject[] epInfos = BusinessDataServiceHelper.load("bdm_enterprise_info", PropertieUtil.getAllPropertiesSplitByComma("bdm_enterprise_info",
                            true), filter.toArray());
                    if (epInfos.length > 0) {
                        String usedCarEnterpriseNature = null;
                        String tobaccoMark = epInfos[0].getString("tobaccomark");
                        if ("8".equals(tobaccoMark)) {
                            usedCarEnterpriseNature = "08";
                        }
                        if ("9".equals(tobaccoMark)) {
                            usedCarEnterpriseNature = "07";
                        }
                        json.put("usedcarenterprisenature", usedCarEnterpriseNature);
                    }
                }
            }
            // Catches both the null stored above and the case where no organization or enterprise
            // record was found, so every used-car row ends with a nature.
            if (StringUtils.isBlank((Object) json.get("usedcarenterprisenature"))) {
                json.put("usedcarenterprisenature", "08");
            }

            // 默认自行开票
            if (StringUtils.isBlank(json.getString("issueway"))) {
                json.put("issueway", "0");
            }
            String issueWay = json.getString("issueway");


            // Nationality fields are kept only when the matching party property is "1"; otherwise
            // they are cleared.
            if (!"1".equals(json.getString("salerproperty"))) {
                json.put("nation", null);
            }
            if (!"1".equals(json.getString("buyerproperty"))) {
                json.put("buyernation", null);
            }
            Object usedCarNature = json.get("usedcarenterprisenature");
            // Party data is filled only for nature "08"; rows with "07" keep the imported seller
            // and buyer as they are.
            if ("08".equals(usedCarNature)) {
                // Issue way "0" makes the organization the seller; any other value makes it the
                // buyer, filling the buyer address and phone from the seller-address split.
                if ("0".equals(issueWay)) {
                    json.put("salername", addrAndPayee.getSaleName());
                    json.put("salertaxno", addrAndPayee.getSaleTaxNo());
                    if ("08".equals(json.getString("usedcarenterprisenature"))) {
                        json.put("salerproperty", "0");
                    }
                    if (StringUtils.isBlank(json.getString("saleraccount"))) {
                        json.put("saleraccount", addrInfo.get("saleraccount"));
                    }
                    if (StringUtils.isBlank(json.getString("salerbankname"))) {
                        json.put("salerbankname", addrInfo.get("salerbankname"));
                    }
                    if (StringUtils.isBlank(json.getString("saleraddress"))) {
                        json.put("saleraddress", addrInfo.get("saleraddress"));
                    }
                    if (StringUtils.isBlank(json.getString("salerphone"))) {
                        json.put("salerphone", addrInfo.get("salerphone"));
                    }
                } else {
                    json.put("buyername", addrAndPayee.getSaleName());
                    json.put("buyertaxno", addrAndPayee.getSaleTaxNo());
                    String nature = json.getString("usedcarenterprisenature");
                    if ("08".equals(nature)) {
                        //二手车代购默认 销售方是个人
                        json.put("salerproperty", "1");
                        //购买方默认企业
                        json.put("buyerproperty", "0");
                    }

                    if (StringUtils.isBlank(json.getString("buyeraddr"))) {
                        json.put("buyeraddr", addrInfo.get("saleraddress"));
                    }
                    if (StringUtils.isBlank(json.getString("buyerphone"))) {
                        json.put("buyerphone", addrInfo.get("salerphone"));
                    }
                }
            }
        } else {
            // All-electronic vehicle invoices keep buyerproperty and default it to "0"; the other
            // types drop it along with the used-car-only fields.
            if (InvoiceUtils.isAllEVehicleInv(invoiceType)) {

                removeKey(json,"issueway", "buyercardtype", "cardtype", "licenseplatenumber",
                        "usedcarenterprisenature", "buyernation", "nation",
                        "vehicleadminname", "issuephone", "issuebankaccount", "issuebankname",
                        "issuebankaccount", "registernumber", "issueaddress", "salerproperty");

                if (StringUtils.isBlank((Object) json.get("buyerproperty"))) {
                    json.put("buyerproperty", "0");
                }
            } else {
                removeKey(json,"issueway", "buyerproperty", "buyercardtype", "cardtype",
                        "licenseplatenumber", "usedcarenterprisenature", "buyernation",
                        "nation", "vehicleadminname", "issuephone", "issuebankaccount",
                        "issuebankname", "issuebankaccount", "registernumber", "issueaddress",
                        "salerproperty");
            }
            // 销方信息
            json.put("salername", addrAndPayee.getSaleName());
            json.put("salertaxno", addrAndPayee.getSaleTaxNo());
            json.put("saleraccount", addrInfo.get("saleraccount"));
            json.put("salerbankname", addrInfo.get("salerbankname"));
            json.put("saleraddress", addrInfo.get("saleraddress"));
            json.put("salerphone", addrInfo.get("salerphone"));
            // The electronic account is looked up only for all-electronic types, and only when the
            // template left it blank.
            if(InvoiceUtils.isAllEVehicleOrAllEUsedCar(invoiceType)){
                if (StringUtils.isBlank(json.getString("account"))) {
                    try {
                        String account = AllEleAuthHelper.getEleAccount(addrAndPayee.getSaleTaxNo(), true);
                        json.put("account", account);
                    } catch (Exception ignored) {
                    }
                }
            }
        }

        // 共用填充
        json.put("orgid", rowOrg.getPkValue());
        json.put("taxorg", IssueInvoiceService.getTaxOrgLongValue(addrAndPayee.getSaleTaxNo()));

        Date now = new Date();
        json.put("createtime", now);
        json.put("orderno", "vehicle_" + UUID.next());
        json.put("billsource", "5");
        if (StringUtils.isBlank(json.getString("batchno"))) {
            json.put("batchno", "200_" + UUID.getBatchNumber() + "_0001");
        }
        json.put("invoicestatus", null);
    }

    /**
     * Removing a key that is absent has no effect, so a name may be listed more than once.
     */
    private void removeKey(JSONObject json,String ...keys){
        for (String key : keys) {
            json.remove(key);
        }
    }

    @Override
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        LOGGER.info("VehicleDataImportPluginStart");
        // ctx is inherited from the base import plugin.
        String importType = (String) ctx.getOption().get("importtype");
        if (NEW.equals(importType)) {
            try {
                fillAndCheck(rowdatas, logger);
            } catch (Exception e) {
                // The exception is logged and rethrown, so the whole save call fails rather than
                // individual rows.
                LOGGER.error(e.getMessage(), e);
                throw e;
            }
        }
        return super.save(rowdatas, logger);
    }

    void fillAndCheck(List<ImportBillData> rowdatas, ImportLogger logger) {
        Iterator<ImportBillData> newIt = rowdatas.iterator();
        HashSet<Object> billNos;
        HashMap<String, List<Integer>> billNoMap;

        // The first call on this thread creates the state and loads the JSP equipment set once,
        // using the current organization's tax number. Later calls reuse the same bill-number map
        // and set, so duplicates are caught across batches.
        VehicleInvoiceCheckDTO checkDto = checkDtoLocal.get();

        if (checkDto == null) {
            checkDto = new VehicleInvoiceCheckDTO();
            checkDtoLocal.set(checkDto);
            billNos = new HashSet<Object>();
            billNoMap = new HashMap<>();
            List<Integer> checkedRowList = new ArrayList<>();
            checkDto.setBillNoMap(billNoMap);
            checkDto.setBillNos(billNos);
            checkDto.setCheckedList(checkedRowList);

            // 加载信息相关数据
            Set<String> jspSet = VehicleImportHelper.getJspSet(VehicleImportHelper.getCurrentOrgTaxNo(), null);
            checkDto.setJspEquipmentNoSet(jspSet);
        } else {
            billNoMap = checkDto.getBillNoMap();
            billNos = checkDto.getBillNos();
        }

        // 以单据编号为过滤条件批量查询单据，先查一遍该单据是否存在
        Iterator<ImportBillData> it = rowdatas.iterator();
        HashSet<Object> billSet = new HashSet<>();

        while (it.hasNext()) {
            ImportBillData rowdata = it.next();
            String billNo = rowdata.getData().getString("billno");
            // 如果单据编码为空，导入时再校验一遍
            if (StringUtils.isNotBlank(billNo)) {
                billSet.add(billNo);
            }
        }

        HashSet<Object> repeatBillNos = new HashSet<>();
        // The query is skipped when no row has a bill number, so no empty "in" filter is built.
        if(billSet.size()>0){
            // 查询重复单据编号
            QFilter filter = new QFilter("billno", "in",  billSet.toArray(new Object[0]));
            // Only the billno field is loaded; any match means the number already exists and that
            // row will fail in fillAndvalidBill.
            DynamicObject[] bills = BusinessDataServiceHelper.load("sim_vatinvoice_vehicles", "billno", filter.toArray());
            for (DynamicObject bill : bills) {
                repeatBillNos.add(bill.getString("billno"));
            }
        }

        // 填充并校验数据
        fillAndvalidBill(logger, rowdatas, checkDto, billNoMap, billNos, repeatBillNos);
    }

    /**
     * Works in two passes over the same list. The first pass throws KDBizException on the first
     * row whose organization is missing, lacks enterprise info or is outside the user's
     * permissions, which aborts the whole batch. The second pass fills, validates and removes
     * failed rows through the iterator, shrinking the caller's list in place.
     */
    public void fillAndvalidBill(ImportLogger logger, List<ImportBillData> rowdatas, VehicleInvoiceCheckDTO checkDto,
            HashMap<String, List<Integer>> billNoMap, HashSet<Object> billNos, HashSet<Object> repeatBillNos) {
        Set<String> orgNumberSet = getOrgNumbers(rowdatas.iterator());
        Map<String, JSONObject> orgCodeSaleInfoMap = queryOrgSaleInfo(orgNumberSet);

        // Permissions are fetched once per batch; the list of permitted organizations is read only
        // when the user lacks all-org permission.
        HasPermOrgResult userHasPermOrgs = PermissionServiceHelper.getUserHasPermOrgs(Long.parseLong(RequestContext.get().getUserId()));
        boolean isHasAllOrgPerm = userHasPermOrgs.hasAllOrgPerm();
        List<Long> hasPermOrgs = new ArrayList<>(10);
        if(! userHasPermOrgs.hasAllOrgPerm()){
            hasPermOrgs = userHasPermOrgs.getHasPermOrgs();
        }

        Iterator<ImportBillData> newIt = rowdatas.iterator();
        while (newIt.hasNext()) {
            ImportBillData data = newIt.next();

            int index = data.getStartIndex();

            JSONObject row = data.getData();
            String orgNumber = row.getString("orgid.number");
            JSONObject orgInfo = orgCodeSaleInfoMap.get(orgNumber);
            // Organizations without enterprise info are left out of the map by queryOrgSaleInfo,
            // so their rows fail here with the not-found message.
            if(null == orgInfo){
                // The message is formatted with the row's start index.
                throw new KDBizException(String.format(ResManager.loadKDString("该行的组织编码没有查询到组织信息或者该组织未引入发票云，请检查",
                        "VehicleDataImportPlugin_155", "imc-sim-formplugin", new Object[0]), index));
            }
            DynamicObject org = (DynamicObject) orgInfo.get("org");
            // 组织没有维护企业信息，也不允许导入
            DynamicObject epInfo = org.getDynamicObject("epinfo");
            if(null == epInfo){
                throw new KDBizException(String.format(ResManager.loadKDString("该行的组织未绑定企业信息，请先维护企业信息",
                        "VehicleDataImportPlugin_156", "imc-sim-formplugin", new Object[0]), index));
            }

            // 当前用户是否有组织权限，按照每行数据来判定
            if(!isHasAllOrgPerm && !hasPermOrgs.contains(org.getLong("id"))){
                throw new KDBizException(String.format(ResManager.loadKDString("当前用户没有该行的组织的权限，请检查",
                        "VehicleDataImportPlugin_157", "imc-sim-formplugin", new Object[0]), index));
            }
        }

        Iterator<ImportBillData> it = rowdatas.iterator();
        while (it.hasNext()) {
            ImportBillData data = it.next();
            fillInData(data, orgCodeSaleInfoMap);

            // validBillData also records this row's bill number in billNoMap, which the failure
            // handling below relies on.
            boolean isSuccess = validBillData(data, billNos, logger, billNoMap);

            String billNo = data.getData().getString("billno");
            if (repeatBillNos.contains(billNo)) {
                isSuccess = false;
                logger.log(data.getStartIndex(), ResManager.loadKDString("该行单据编号已经存在。",
                        "VehicleDataImportPlugin_1", "imc-sim-formplugin", new Object[0]));
            }

            // Only false is ever written to the shared state, so one failed row marks the whole
            // check as failed for this thread.
            if (!isSuccess) {
                checkDto.setCheckSuccess(isSuccess);
                // If this row holds the only recorded index for its number, the entry is dropped
                // so a later row may reuse it. Example: rows 3 and 7 both use "A". If row 3 fails
                // only its email check, the entry is {A:[3]} with size 1 and is removed, so row 7
                // is not flagged. If row 3 passes, row 7 finds [3] and is flagged; the list
                // becomes [3,7] and is kept.
                if (billNoMap.containsKey(billNo) && billNoMap.get(billNo).size() == 1) {
                    billNoMap.remove(billNo);
                }
                it.remove();
                logger.fail();
            }
        }
    }

    /**
     * Each entry holds four objects under the keys saleInfo, addrAndPayee, addrInfo and org, which
     * fillInData and fillAndvalidBill read back by name.
     */
    private Map<String, JSONObject> queryOrgSaleInfo(Set<String> orgNumberSet) {
        String fields = String.join(",", "number", "name", "epinfo");
        DynamicObject[] orgs = BusinessDataServiceHelper.load("bdm_org", fields,
                new QFilter("number", "in", orgNumberSet.toArray()).toArray());
        // Collectors.toMap throws IllegalStateException if two loaded organizations share a
        // number.
        Map<String, DynamicObject> orgMap = Arrays.stream(orgs)
                .collect(Collectors.toMap(org -> org.getString("number"), org -> org));
        Map<String, JSONObject> orgCodeSaleInfoMap = new HashMap<>();
        for (Map.Entry<String, DynamicObject> entry : orgMap.entrySet()) {
            DynamicObject org = entry.getValue();
            String orgNumber = org.getString("number");
            DynamicObject epInfo = org.getDynamicObject("epinfo");
            // 组织没有维护企业信息，也不允许导入
            if(null != epInfo){
                String epTaxNo = epInfo.getString("number");
                // The enterprise record's number is used as the tax number for the seller lookup
                // and its default address and payee.
                SaleInfo saleInfo = TaxUtils.getSaleInfoByTaxNo(epTaxNo);
                SaleAddrAndPayeeDTO addrAndPayee = TaxUtils.getDefaultAddrAndPayee(saleInfo);
                Map<String, String> addrInfo = checkSaleAddrAndPayeeDTO(addrAndPayee);
                JSONObject oneOrgInfo = new JSONObject();
                oneOrgInfo.put("saleInfo", saleInfo);
                oneOrgInfo.put("addrAndPayee", addrAndPayee);
                oneOrgInfo.put("addrInfo", addrInfo);
                oneOrgInfo.put("org", org);
                orgCodeSaleInfoMap.put(orgNumber, oneOrgInfo);
            }
        }
        return orgCodeSaleInfoMap;
    }

    /**
     * 查询每行数据的组织
     * @param it 需要查询的数据
     * @return Set<String> 返回需要查询的组织Number
     */
    private static HashSet<String> getOrgNumbers(Iterator<ImportBillData> it) {
        // 查询当前组织
        DynamicObject[] currentOrgs = BusinessDataServiceHelper.load("bdm_org" ,"number",
                new QFilter("id", "=", RequestContext.get().getOrgId()).toArray());

        // Consumes the iterator it is given. Rows whose template org has a number keep it; others
        // fall back to the current organization's number.
        HashSet<String> orgNumberSet = new HashSet<>();

        while (it.hasNext()) {
            ImportBillData data = it.next();
            JSONObject row = data.getData();
            Object orgid = row.get("orgid");
            String orgNumber = null;
            if (orgid instanceof JSONObject) {
                JSONObject orgJson = (JSONObject) orgid;
                orgNumber = orgJson.getString("number");
            }
            if (StringUtils.isNotBlank(orgNumber)) {
                // 模板上传递了组织信息
                row.put("orgid.number", orgNumber);
                orgNumberSet.add(orgNumber);
            } else {
                // 使用默认组织-即当前用户所在组织
                if(currentOrgs.length > 0){
                    row.put("orgid.number", currentOrgs[0].getString("number"));
                    orgNumberSet.add(currentOrgs[0].getString("number"));
                }
            }
        }
        return orgNumberSet;
    }


    /**
     * Each check logs its own message, and the flag only moves from true to false, so every error
     * on a row is reported, not just the first.
     */
    private boolean validBillData(ImportBillData data, Set<Object> billNos, ImportLogger logger,
            HashMap<String, List<Integer>> billNoMap) {
        int index = data.getStartIndex();
        JSONObject json = data.getData();

        boolean isValidSuccess = true;

        AsyncCheckDTO asyncCheckDto = new AsyncCheckDTO(true);
        VehicleInvoiceCheckDTO vehicleCheckDto = new VehicleInvoiceCheckDTO();

        String billNo = json.getString("billno");
        String billNoValidResult = VehicleInvoiceValidator.checkNullAndLengthMessage(billNo, 40, ResManager.loadKDString("单据编号", "VehicleDataImportPlugin_0", "imc-sim-formplugin", new Object[0]));
        isValidSuccess = appendErrorMessage(index, logger, billNoValidResult, isValidSuccess);

        // 校验电子邮箱
        try {
            VehicleInvoiceValidator.checkEmail(json.getString("buyeremail"));
        } catch (MsgException e) {
            // The return value is ignored and the flag is set to false directly, which has the
            // same effect.
            appendErrorMessage(index, logger, e.getErrorMsg(), isValidSuccess);

            isValidSuccess = false;
        }
        // 校验手机号码
        try {
            VehicleInvoiceValidator.checkPhone(json.getString("recipientphone"));
        } catch (MsgException e) {
            appendErrorMessage(index, logger, e.getErrorMsg(), isValidSuccess);

            isValidSuccess = false;
        }
        // Only numbers that passed the null and length check are recorded.
        if (StringUtils.isBlank(billNoValidResult)) {
            billNos.add(billNo);
            List<Integer> list;
            // An existing entry means an earlier row, in this batch or an earlier one on this
            // thread, used the same number.
            if (billNoMap.containsKey(billNo)) {
                list = billNoMap.get(billNo);
                isValidSuccess = appendErrorMessage(index, logger,
                        ResManager.loadKDString("该行“单据编号”在导入的Excel中重复。", "VehicleDataImportPlugin_2",
                                "imc-sim-formplugin", new Object[0]), isValidSuccess);

                // The failure is passed to commonCheck through asyncCheckDto.
                asyncCheckDto.setSuccess(isValidSuccess);
            } else {
                list = new ArrayList<>();
                billNoMap.put(billNo, list);
            }
            list.add(index);
        }

        // 校验公共字段
        vehicleCheckDto.setJspEquipmentNoSet(checkDtoLocal.get().getJspEquipmentNoSet());
        vehicleCheckDto.setFrom(VehicleInvoiceCheckDTO.From.ISSUE);
        // commonCheck is evaluated before the earlier flag, so it always runs and logs its own
        // errors even when the row has already failed.
        isValidSuccess = VehicleImportHelper.commonCheck(logger, data, asyncCheckDto, vehicleCheckDto) && isValidSuccess;

        return isValidSuccess;
    }

    /**
     * Logs and returns false when a message is present; otherwise it passes the prior flag
     * through, so a false is never reset to true.
     */
    private boolean appendErrorMessage(int rowIndex, ImportLogger logger, String errorMessage,
            boolean isSuccess) {
        if (StringUtils.isNotBlank(errorMessage)) {
            logger.log(rowIndex, errorMessage);
            return false;
        }
        return isSuccess;
    }

}
