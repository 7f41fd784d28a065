/*
 * Validates vehicle-invoice records when the platform runs an operation on them, and also offers
 * the same checks as public static helpers. validate passes each record to checkVehicleInvoice.
 * That method reads the invoice type, sends the record to one of three type-specific checkers,
 * then checks the buyer e-mail and recipient phone lists. Each checker has a lenient save mode,
 * which mostly caps the length of filled fields, and a strict mode that also demands required
 * fields; each calls checkAmount for the total, the rate and the tax. Failures are thrown as
 * MsgException, so the first broken rule stops that record, and the checkers also null out fields
 * on the record, so validation changes the data it inspects.
 */
package kd.imc.sim.formplugin.vehicle.validator;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.TaxRate;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.EnterpriseHelper;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.GBKUtils;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.RegexUtil;
import kd.imc.sim.common.service.InvoiceCheckService;
import kd.imc.sim.common.utils.ApiVerifyUtil;
import kd.imc.sim.common.utils.DeviceUtil;
import kd.imc.sim.common.utils.MathUtils;
import kd.imc.sim.common.utils.TaxCalcUtil;

/**
 * Runs as a platform validator: the framework supplies dataEntities and the operation key before
 * calling validate, and errors are attached to each entity through addErrorMessage.
 */
public class VehicleInvoiceValidator extends AbstractValidator {
    /**
     * Lookup from a certificate-type display name to its code. It is filled once in the static
     * initializer, and each key is whatever ResManager.loadKDString returns when the class
     * initialises.
     */
    public static final Map cardTypeMap = new HashMap();
    /**
     * Operation key that selects the lenient checks; it is compared with equals against
     * getOperateKey.
     */
    public static final String SAVE_OP_KEY = "save";

    /**
     * Checks every entity in turn. A failure on one entity is recorded and the loop moves on to
     * the next, so a batch reports one message per failing record rather than stopping at the
     * first bad one.
     */
    public void validate() {
        ExtendedDataEntity[] entities = this.dataEntities;
        String operateKey= getOperateKey(); // 保存操作时只校验长度，不校验必填
        // Any other operation key, including a null one, gives false here and so gets the strict
        // rules.
        boolean isSave=SAVE_OP_KEY.equals(operateKey);
        int count = entities.length;

        for(int i = 0; i < count; ++i) {
            ExtendedDataEntity dataEntity = entities[i];
            DynamicObject vehicleInvoice = dataEntity.getDataEntity();
            // Only MsgException is caught, and every rule in this class reports through it; any
            // other exception thrown by the platform helpers escapes and ends the whole loop.
            try {
                checkVehicleInvoice(vehicleInvoice,isSave);
            } catch (MsgException e) {
                // Each record gets at most one message, because the checks throw on the first rule
                // they break.
                this.addErrorMessage(dataEntity, e.getErrorMsg());
            }
        }

    }

    /**
     * Entry point shared by validate and any outside caller. The order matters: the type is
     * required first because the branching depends on it, then the type-specific checks run, which
     * may clear fields, and the contact lists are checked last. A type that matches none of the
     * three flags gets only the type, save and contact checks.
     */
    public static void checkVehicleInvoice(DynamicObject vehicleInvoice,boolean isSave) {


        //稿件3.0机动车销售发票、机动车数电票、二手车数电票
        String invoiceType = vehicleInvoice.getString("invoicetype");
        // Required in both modes; a blank type throws the generic "cannot be empty" message built
        // by checkNull.
        checkNull(invoiceType, ResManager.loadKDString("发票种类", "VehicleInvoiceValidator_41", "imc-sim-formplugin"));

        // Only in save mode are the bill number and both amounts demanded here; strict mode relies
        // on checkAmount inside each type checker instead.
        if (isSave) {
            String billNo = vehicleInvoice.getString("billno");
            checkNull(billNo, ResManager.loadKDString("单据编号","VehicleInvoiceValidator_94", "imc-sim-formplugin"));
            BigDecimal totalAmount = vehicleInvoice.getBigDecimal("invoiceamount");
            BigDecimal totalTax = vehicleInvoice.getBigDecimal("totalamount");
            // Fails when either value is null or zero. For example, invoiceamount 100 with
            // totalamount 0 throws, and so does a missing invoiceamount.
            if (MathUtils.isNullOrZero(totalAmount) || MathUtils.isNullOrZero(totalTax)) {
                throw new MsgException(ResManager.loadKDString(
                        "价税合计或者不含税价不能为空。", "VehicleInvoiceValidator_95", "imc-sim-formplugin"));
            }
        }

        // The three flags are tested in separate if blocks rather than an if-else chain, so each
        // block runs only when its own flag is true.
        boolean isGold3VehicleInvoice = InvoiceType.PAPER_VEHICLE_INVOICE.getTypeCode().equalsIgnoreCase(invoiceType);
        boolean isElePaperVehicleInvoice = InvoiceUtils.isAllEVehicleInv(invoiceType);
        boolean isUsedCarElePaperInvoice = InvoiceUtils.isUsedCarInvoice(invoiceType);


        // The old-style paper invoice is checked first; after that, fields used only by the other
        // types are cleared, so the checks still see their values.
        if (isGold3VehicleInvoice) {
            checkGold3Fields(vehicleInvoice,isSave);
            clearUsedCarFields(vehicleInvoice,isSave);
            // Buyer property is dropped only for this type, after checkGold3Fields, which never
            // reads it.
            vehicleInvoice.set("buyerproperty",null);
        }
        if (isElePaperVehicleInvoice) {
            // The checks must run before clearUsedCarFields, because checkEleFields may read
            // fields such as buyernation that clearing would remove.
            checkEleFields(vehicleInvoice,isSave);
            clearUsedCarFields(vehicleInvoice,isSave);
        }
        if (isUsedCarElePaperInvoice) {
            checkUsedCarElePaperFields(vehicleInvoice,isSave);
            // Used-car invoices drop the new-vehicle fields such as engine number and uuid after
            // their own checks pass.
            clearVechicleFields(vehicleInvoice,isSave);
        }
        String buyerEmail=vehicleInvoice.getString("buyeremail");
        // Reached only when the type checks passed; blank values skip both contact checks.
        checkEmail(buyerEmail);

        String recipientPhone=vehicleInvoice.getString("recipientphone");
        checkPhone(recipientPhone);


    }

    /**
     * Accepts a semicolon-separated list of at most three addresses, each of which must pass
     * RegexUtil.isEmail; a blank input is not checked at all.
     */
    public  static void checkEmail(String buyerEmail) {
        if(StringUtils.isNotBlank(buyerEmail)){ //非空场景才校验
            String[]  emails = buyerEmail.split(";");
            if(emails.length>3){
                throw new MsgException(ResManager.loadKDString("邮箱数量不能超过3个","VehicleInvoiceValidator_91", "imc-sim-formplugin"));
            }
            for (String email:emails) {
                    if (!RegexUtil.isEmail(email)) {
                        throw new MsgException(ResManager.loadKDString("邮箱格式错误","VehicleInvoiceValidator_90", "imc-sim-formplugin"));
                    }
            }
        }
    }


    /**
     * Same shape as checkEmail: up to three semicolon-separated numbers, each tested with
     * RegexUtil.isMobile. checkEleFields also calls it on buyerphone.
     */
    public  static void checkPhone(String recipientPhone) { //收票手机号校验
        if(StringUtils.isNotBlank(recipientPhone)){
            String[]  phones = recipientPhone.split(";");

            // For example "a;b;c" passes the count check with three parts, while "a;b;c;d" fails
            // here.
            if(phones.length>3){
                throw new MsgException(ResManager.loadKDString("收票手机数量不能超过3个","VehicleInvoiceValidator_92", "imc-sim-formplugin"));
            }
            for (String email:phones) {
                if (!RegexUtil.isMobile(email)) {
                    throw new MsgException(ResManager.loadKDString("收票手机格式错误","VehicleInvoiceValidator_93", "imc-sim-formplugin"));
                }
            }
        }
    }

    /**
     * Nulls every field that only new-vehicle invoices carry, so a record switched to the used-car
     * type does not keep stale values. The isSave flag is accepted but not read.
     */
    private static void clearVechicleFields(DynamicObject vehicleInvoice,boolean isSave) {
        vehicleInvoice.set("producingname",null);
        vehicleInvoice.set("certificatenum",null);
        vehicleInvoice.set("importcertificate",null);
        vehicleInvoice.set("commodityinspectionnum",null);
        vehicleInvoice.set("enginenum",null);
        vehicleInvoice.set("totalton",null);
        vehicleInvoice.set("limitepeople",null);
        vehicleInvoice.set("overtaxcode",null);
        vehicleInvoice.set("producingarea",null);
        vehicleInvoice.set("taxauthoritycode",null);
        vehicleInvoice.set("taxauthorityname",null);
        vehicleInvoice.set("version",null);
        vehicleInvoice.set("invoicecopytype",null);
        vehicleInvoice.set("uuid",null);
        vehicleInvoice.set("vehiclename",null);
    }

    //清空仅二手车发票使用的字段
    private static void clearUsedCarFields(DynamicObject vehicleInvoice,boolean isSave) {
        // 清空开票方相关字段
        vehicleInvoice.set("issuename", null);
        // These issuer fields are required for used-car invoices in strict mode, so any other type
        // has them removed.
        vehicleInvoice.set("issuetaxno", null);
        vehicleInvoice.set("issueaddress", null);
        vehicleInvoice.set("issuephone", null);
        vehicleInvoice.set("issuebankname", null);
        vehicleInvoice.set("issuebankaccount", null);

        // Plate, registration and vehicle-office fields belong to the used-car layout and are
        // cleared the same way.
        vehicleInvoice.set("licenseplatenumber", null);
        vehicleInvoice.set("registernumber", null);
        vehicleInvoice.set("vehicleadminname", null);

        // Issue way, seller nationality, seller property and seller card type are read only by the
        // used-car rules.
        vehicleInvoice.set("issueway", null);
        vehicleInvoice.set("nation",null);
        vehicleInvoice.set("salerproperty",null);
        vehicleInvoice.set("cardtype",null);
        // 非乐企渠道时清空购买方国籍
        if (!EnterpriseHelper.isLqptOrLqptCombineChannel(vehicleInvoice.getString("salertaxno"))){
            // Buyer nationality is kept when the seller tax number is on the channel
            // EnterpriseHelper recognises, because checkEleFields requires buyernation for
            // natural-person buyers on that channel.
            vehicleInvoice.set("buyernation",null);
        }
       
    }

    /**
     * Used-car rules. Save mode caps the length of any filled field; strict mode makes most fields
     * required, checks the e-filing account, and adds rules that depend on issue way, seller
     * qualification and the buyer and seller property. Both modes then check drawer, remark, the
     * amounts and whether the tax rate fits the preferential policy.
     */
    private static void checkUsedCarElePaperFields(DynamicObject vehicleInvoice,boolean isSave) {

        // Vehicle ID is required even on save, capped at 30 characters with each Chinese character
        // counted as one.
        checkNullAndCharLength(vehicleInvoice.getString("vehicleidcode"), 30,
                ResManager.loadKDString("车辆识别代号/车架号码", "VehicleInvoiceValidator_12", "imc-sim-formplugin"));


        // Each field is checked only when filled, so a half-completed used-car invoice can still
        // be saved.
        if (isSave) {
            checkCharLengthIfNotBlank(vehicleInvoice.getString("brandmodel"), 50,
                    ResManager.loadKDString("厂牌型号", "VehicleInvoiceValidator_8", "imc-sim-formplugin"));
            checkCharLengthIfNotBlank(vehicleInvoice.getString("registernumber"), 50,
                    ResManager.loadKDString("登记证号", "VehicleInvoiceValidator_45", "imc-sim-formplugin"));
            checkCharLengthIfNotBlank(vehicleInvoice.getString("vehicleadminname"), 100,
                    ResManager.loadKDString("转入地车管所", "VehicleInvoiceValidator_46", "imc-sim-formplugin"));
            checkCharLengthIfNotBlank(vehicleInvoice.getString("licenseplatenumber"), 100,
                    ResManager.loadKDString("车牌照号", "VehicleInvoiceValidator_47", "imc-sim-formplugin"));
            checkCharLengthIfNotBlank(vehicleInvoice.getString("vehicletype"), 20,
                    ResManager.loadKDString("车辆类型", "VehicleInvoiceValidator_7", "imc-sim-formplugin"));
            checkCharLengthIfNotBlank(vehicleInvoice.getString("issuename"), 100,
                    ResManager.loadKDString("开票方单位", "VehicleInvoiceValidator_48", "imc-sim-formplugin"));
            checkCharLengthIfNotBlank(vehicleInvoice.getString("issuetaxno"), 20,
                    ResManager.loadKDString("开票方纳税人识别号", "VehicleInvoiceValidator_49", "imc-sim-formplugin"));
            checkCharLengthIfNotBlank(vehicleInvoice.getString("issueaddress"), 100,
                    ResManager.loadKDString("开票方单位地址", "VehicleInvoiceValidator_50", "imc-sim-formplugin"));
            checkCharLengthIfNotBlank(vehicleInvoice.getString("issuephone"), 30,
                    ResManager.loadKDString("开票方电话", "VehicleInvoiceValidator_51", "imc-sim-formplugin"));
            checkCharLengthIfNotBlank(vehicleInvoice.getString("issuebankname"), 100,
                    ResManager.loadKDString("开票方开户行", "VehicleInvoiceValidator_52", "imc-sim-formplugin"));
            checkCharLengthIfNotBlank(vehicleInvoice.getString("issuebankaccount"), 50,
                    ResManager.loadKDString("开票方开户银行账号", "VehicleInvoiceValidator_53", "imc-sim-formplugin"));
            checkCharLengthIfNotBlank(vehicleInvoice.getString("salername"), 100,
                    ResManager.loadKDString("卖方单位/个人", "VehicleInvoiceValidator_60", "imc-sim-formplugin"));
            checkCharLengthIfNotBlank(vehicleInvoice.getString("salertaxno"), 30,
                    ResManager.loadKDString("卖方单位代码/身份证号码(卖方自然人证件号码)", "VehicleInvoiceValidator_61", "imc-sim-formplugin"));
            checkCharLengthIfNotBlank(vehicleInvoice.getString("saleraddress"), 100,
                    ResManager.loadKDString("卖方单位/个人住址", "VehicleInvoiceValidator_62", "imc-sim-formplugin"));
            checkCharLengthIfNotBlank(vehicleInvoice.getString("salerphone"), 30,
                    ResManager.loadKDString("卖方电话", "VehicleInvoiceValidator_63", "imc-sim-formplugin"));
            checkCharLengthIfNotBlank(vehicleInvoice.getString("buyername"), 100,
                    ResManager.loadKDString("购买方名称", "VehicleInvoiceValidator_2", "imc-sim-formplugin"));
            checkCharLengthIfNotBlank(vehicleInvoice.getString("buyertaxno"), 20,
                    ResManager.loadKDString("买方单位代码/身份证号码", "VehicleInvoiceValidator_66", "imc-sim-formplugin"));
            checkCharLengthIfNotBlank(vehicleInvoice.getString("buyeraddr"), 100,
                    ResManager.loadKDString("买方单位/个人住址", "VehicleInvoiceValidator_67", "imc-sim-formplugin"));
            checkCharLengthIfNotBlank(vehicleInvoice.getString("buyerphone"), 50,
                    ResManager.loadKDString("买方电话", "VehicleInvoiceValidator_68", "imc-sim-formplugin"));
            checkCharLengthIfNotBlank(vehicleInvoice.getString("goodscode"), 19,
                    ResManager.loadKDString("税收分类编码", "VehicleInvoiceValidator_22", "imc-sim-formplugin"));

        }
        else {
            // Strict mode: the same fields and limits as the save branch, now required.
            checkNullAndCharLength(vehicleInvoice.getString("brandmodel"), 50,
                    ResManager.loadKDString("厂牌型号", "VehicleInvoiceValidator_8", "imc-sim-formplugin"));
            checkNullAndCharLength(vehicleInvoice.getString("registernumber"), 50,
                    ResManager.loadKDString("登记证号", "VehicleInvoiceValidator_45", "imc-sim-formplugin"));
            checkNullAndCharLength(vehicleInvoice.getString("vehicleadminname"), 100,
                    ResManager.loadKDString("转入地车管所", "VehicleInvoiceValidator_46", "imc-sim-formplugin"));
            checkNullAndCharLength(vehicleInvoice.getString("licenseplatenumber"), 100,
                    ResManager.loadKDString("车牌照号", "VehicleInvoiceValidator_47", "imc-sim-formplugin"));
            // Reads the raw value through get rather than getString, and builds the same message
            // that checkNull would produce for this field.
            if (StringUtils.isBlank((Object) vehicleInvoice.get("vehicletype"))) {
                throw new MsgException(String.format(ResManager.loadKDString("%s不能为空", "VehicleInvoiceValidator_34", "imc-sim-formplugin"), ResManager.loadKDString("车辆类型", "VehicleInvoiceValidator_7", "imc-sim-formplugin")));
            } else {
                checkNullAndCharLength(vehicleInvoice.getString("vehicletype"), 20,
                    ResManager.loadKDString("车辆类型", "VehicleInvoiceValidator_7", "imc-sim-formplugin"));
            }


            // 数电账号必填
            String errorMsg = checkAccount(vehicleInvoice);
            // The account is checked before the issuer fields, so a missing or rejected account is
            // reported first.
            if(StringUtils.isNotBlank(errorMsg)){
                throw new MsgException(errorMsg);
            }


            checkNullAndCharLength(vehicleInvoice.getString("issuename"), 100,
                    ResManager.loadKDString("开票方单位", "VehicleInvoiceValidator_48", "imc-sim-formplugin"));
            checkNullAndCharLength(vehicleInvoice.getString("issuetaxno"), 20,
                    ResManager.loadKDString("开票方纳税人识别号", "VehicleInvoiceValidator_49", "imc-sim-formplugin"));
            checkNullAndCharLength(vehicleInvoice.getString("issueaddress"), 100,
                    ResManager.loadKDString("开票方单位地址", "VehicleInvoiceValidator_50", "imc-sim-formplugin"));
            checkNullAndCharLength(vehicleInvoice.getString("issuephone"), 30,
                    ResManager.loadKDString("开票方电话", "VehicleInvoiceValidator_51", "imc-sim-formplugin"));
            checkNullAndCharLength(vehicleInvoice.getString("issuebankname"), 100,
                    ResManager.loadKDString("开票方开户行", "VehicleInvoiceValidator_52", "imc-sim-formplugin"));
            checkNullAndCharLength(vehicleInvoice.getString("issuebankaccount"), 50,
                    ResManager.loadKDString("开票方开户银行账号", "VehicleInvoiceValidator_53", "imc-sim-formplugin"));

            // Issue way must be present because the seller-qualification rule and the choice
            // between buyer and seller property below both branch on it.
            checkNull(vehicleInvoice.getString("issueway"), ResManager.loadKDString("开票方式", "VehicleInvoiceValidator_59", "imc-sim-formplugin"));


            checkNullAndCharLength(vehicleInvoice.getString("salername"), 100,
                    ResManager.loadKDString("卖方单位/个人", "VehicleInvoiceValidator_60", "imc-sim-formplugin"));
            checkNullAndCharLength(vehicleInvoice.getString("salertaxno"), 30,
                    ResManager.loadKDString("卖方单位代码/身份证号码(卖方自然人证件号码)", "VehicleInvoiceValidator_61", "imc-sim-formplugin"));
            checkNullAndCharLength(vehicleInvoice.getString("saleraddress"), 100,
                    ResManager.loadKDString("卖方单位/个人住址", "VehicleInvoiceValidator_62", "imc-sim-formplugin"));
            checkNullAndCharLength(vehicleInvoice.getString("salerphone"), 30,
                    ResManager.loadKDString("卖方电话", "VehicleInvoiceValidator_63", "imc-sim-formplugin"));
            checkNull(vehicleInvoice.getString("usedcarenterprisenature"), ResManager.loadKDString("企业资质", "VehicleInvoiceValidator_64", "imc-sim-formplugin"));

            //当销方企业资质为二手车市场，不能发起红冲。
            String usedCarNature = vehicleInvoice.getString("usedcarenterprisenature");
            // For example, qualification "07" with issueway "1" throws; "07" with issueway "0"
            // passes, and any other qualification passes whatever the issue way.
            if ("07".equals(usedCarNature) && !"0".equals(vehicleInvoice.getString("issueway"))) {
                throw new MsgException(ResManager.loadKDString("二手车市场企业只能选择正向开票，不支持反向开票", "VehicleInvoiceValidator_71", "imc-sim-formplugin"));
            }

            checkNullAndCharLength(vehicleInvoice.getString("buyername"), 100,
                    ResManager.loadKDString("购买方名称", "VehicleInvoiceValidator_2", "imc-sim-formplugin"));
            checkNullAndCharLength(vehicleInvoice.getString("buyertaxno"), 20,
                    ResManager.loadKDString("买方单位代码/身份证号码", "VehicleInvoiceValidator_66", "imc-sim-formplugin"));
            checkNullAndCharLength(vehicleInvoice.getString("buyeraddr"), 100,
                    ResManager.loadKDString("买方单位/个人住址", "VehicleInvoiceValidator_67", "imc-sim-formplugin"));
            checkNullAndCharLength(vehicleInvoice.getString("buyerphone"), 50,
                    ResManager.loadKDString("买方电话", "VehicleInvoiceValidator_68", "imc-sim-formplugin"));
            checkNullAndCharLength(vehicleInvoice.getString("goodscode"), 19,
                    ResManager.loadKDString("税收分类编码", "VehicleInvoiceValidator_22", "imc-sim-formplugin"));
            // The policy type is required, and the value "1" additionally requires the policy
            // content in zzstsgl.
            checkNull(vehicleInvoice.getString("taxpremark"), ResManager.loadKDString("优惠政策类型", "VehicleInvoiceValidator_23", "imc-sim-formplugin"));
            //判断优惠政策类型。
            if ("1".equals(vehicleInvoice.getString("taxpremark"))) {
                checkNull(vehicleInvoice.getString("zzstsgl"), ResManager.loadKDString("优惠政策内容", "VehicleInvoiceValidator_231", "imc-sim-formplugin"));
            }

            //如果买方为个人，需要填写国籍
            if ("1".equals(vehicleInvoice.getString("buyerproperty"))) {
                // Nationality is tested only for null, while the card type uses a blank test, so
                // an empty-string card type also fails.
                Object buyerNation = vehicleInvoice.get("buyernation");
                if (null == buyerNation) {
                    throw new MsgException(ResManager.loadKDString("购买方为个人,必须填写国籍", "VehicleInvoiceValidator_76", "imc-sim-formplugin"));
                }

                Object buyerCardType = vehicleInvoice.get("buyercardtype");
                if (StringUtils.isBlank(buyerCardType)) {
                    throw new MsgException(ResManager.loadKDString("购买方为个人，必须填写证件类型", "VehicleInvoiceValidator_77", "imc-sim-formplugin"));
                }
            }

            //如果销方为个人，需要填写国籍
            if ("1".equals(vehicleInvoice.getString("salerproperty"))) {
                // The same pair of rules is applied to the seller when salerproperty is "1", using
                // the nation and cardtype fields.
                Object salerNation = vehicleInvoice.get("nation");
                if (null == salerNation) {
                    throw new MsgException(ResManager.loadKDString("销售方为个人，必须填写国籍", "VehicleInvoiceValidator_78", "imc-sim-formplugin"));
                }
                Object salerCardType = vehicleInvoice.get("cardtype");
                if (StringUtils.isBlank(salerCardType)) {
                    throw new MsgException(ResManager.loadKDString("销售方为个人，必须填写证件类型", "VehicleInvoiceValidator_79", "imc-sim-formplugin"));
                }

            }

            String issueWay=vehicleInvoice.getString("issueway");

            // Only one property is required: the buyer's for issue way "0" and the seller's for
            // any other value.
            if("0".equals(issueWay)){    //蓝票
                checkNull(vehicleInvoice.getString("buyerproperty"), ResManager.loadKDString("买方性质", "VehicleInvoiceValidator_65", "imc-sim-formplugin"));
            }else{
                checkNull(vehicleInvoice.getString("salerproperty"), ResManager.loadKDString("卖方性质", "VehicleInvoiceValidator_70", "imc-sim-formplugin"));
            }

        }


        // Drawer and remark limits apply in both modes, since they sit outside the save/strict
        // branch.
        checkCharLength(vehicleInvoice.getString("drawer"), 10,
                ResManager.loadKDString("开票人", "VehicleInvoiceValidator_21", "imc-sim-formplugin"));
        //备注
        checkCharLength(vehicleInvoice.getString("remark"), 200, "备注");
        String issueType=vehicleInvoice.getString("issuetype");
        // Used-car invoices pass their own issue type, so the sign check in checkAmount follows
        // issuetype here too.
        checkAmount(vehicleInvoice,issueType,isSave);

        //启用优惠政策后的算税规则
        String zzstsgl=vehicleInvoice.getString("zzstsgl");
        String taxRate=vehicleInvoice.getString("taxrate");
        String taxPremark = vehicleInvoice.getString("taxpremark");
        // Both flags must hold for the rule to apply: taxpremark is "1" and zzstsgl is one of the
        // three zero-rate policy names.
        boolean isUse="1".equalsIgnoreCase(taxPremark); // 0 不使用；1 使用
        boolean isZeroZZSTSGL="免税".equals(zzstsgl)|| "不征税".equals(zzstsgl)|| "普通零税率".equals(zzstsgl); //是否是0税率政策
        // For example, taxpremark "1" with zzstsgl "免税" and any taxrate other than
        // TaxRate.ZERO_PERCENT's value throws; with taxpremark "0" the rate is not compared at
        // all.
        if(isZeroZZSTSGL && isUse &&!TaxRate.ZERO_PERCENT.getRateValue().equals(taxRate)){ //优惠政策下的0税率,但是税率没有传0
            throw new MsgException(ResManager.loadKDString("税率和优惠政策不匹配", "VehicleInvoiceValidator_69", "imc-sim-formplugin"));
        }
    }

    /**
     * Returns an error text rather than throwing, and an empty string means success; the caller
     * throws when the result is not blank.
     */
    private static String checkAccount(DynamicObject vehicleInvoice) {
        //配置了模拟开票的开票方免校验账号
        boolean isVirtual = StringUtils.isNotBlank(ImcConfigUtil.getValue("all_ele_mock_invoice", vehicleInvoice.getString("issuetaxno")));
        // When a mock-invoice configuration value exists for the issuer tax number, the account is
        // not required at all.
        if (isVirtual){
            return "";
        }
        String account = vehicleInvoice.getString("account");

        if (StringUtils.isNotBlank(account)){
            // A filled account is checked by AllEleAuthHelper for this issuer, and its returned
            // text is passed back unchanged as the error.
            return AllEleAuthHelper.checkIssueAccount(vehicleInvoice.getString("issuetaxno"),account);
        }
        // Reached only when no mock configuration exists and the account is blank. The message
        // comes from the imc-sim-service resource project, not the one used elsewhere in this
        // class.
        return ResManager.loadKDString("“数电账号”不能为空。",
                "VehicleImportHelper_7", "imc-sim-service");
    }

    /**
     * Rules for the electronic vehicle invoice types. Save mode caps filled fields, and strict
     * mode requires seller, vehicle, buyer and policy fields. Both modes then apply fixed length
     * caps, the certificate rule, the amounts and the uuid rules, and the version field is cleared
     * along the way.
     */
    private static void checkEleFields(DynamicObject vehicleInvoice,boolean isSave) {
        String issueTaxNo = vehicleInvoice.getString("salertaxno");
        //数电二手车销方取开票方
        String invoiceType = vehicleInvoice.getString("invoicetype");
        if(InvoiceUtils.isUsedCarInvoice(invoiceType)){
            issueTaxNo = vehicleInvoice.getString("issuetaxno");
        }
        String issueType = vehicleInvoice.getString("issuetype");

        if(!isSave){
            // Issue type is required only in strict mode; when it is blank on save, checkAmount
            // skips its sign check.
            checkNull(issueType, ResManager.loadKDString("开票类型", "VehicleInvoiceValidator_6", "imc-sim-formplugin"));
        }

        //公共检验
        checkNullAndCharLength(vehicleInvoice.getString("vehicleidcode"), 30,
                ResManager.loadKDString("车辆识别代号/车架号码", "VehicleInvoiceValidator_12", "imc-sim-formplugin"));

        // Each field is checked only when filled, so a new record can be saved incomplete.
        if (isSave){ // 新增状态可以不录入
            checkCharLengthIfNotBlank(vehicleInvoice.getString("salername"), 100,
                    ResManager.loadKDString("销方名称", "VehicleInvoiceValidator_19", "imc-sim-formplugin"));
            checkCharLengthIfNotBlank(vehicleInvoice.getString("salertaxno"), 20,
                    ResManager.loadKDString("销方税号", "VehicleInvoiceValidator_20", "imc-sim-formplugin"));
            checkCharLengthIfNotBlank(vehicleInvoice.getString("saleraddress"), 100,
                    ResManager.loadKDString("销方地址", "VehicleInvoiceValidator_190", "imc-sim-formplugin"));
            checkCharLengthIfNotBlank(vehicleInvoice.getString("salerphone"), 30,
                    ResManager.loadKDString("销方电话", "VehicleInvoiceValidator_191", "imc-sim-formplugin"));
            checkCharLengthIfNotBlank(vehicleInvoice.getString("saleraccount"), 50,
                    ResManager.loadKDString("销方银行账号", "VehicleInvoiceValidator_192", "imc-sim-formplugin"));
            checkCharLengthIfNotBlank(vehicleInvoice.getString("salerbankname"), 100,
                    ResManager.loadKDString("销方银行", "VehicleInvoiceValidator_193", "imc-sim-formplugin"));
            checkCharLengthIfNotBlank(vehicleInvoice.getString("brandmodel"), 50,
                    ResManager.loadKDString("厂牌型号", "VehicleInvoiceValidator_8", "imc-sim-formplugin"));
            checkCharLengthIfNotBlank(vehicleInvoice.getString("producingarea"), 50,
                    ResManager.loadKDString("产地", "VehicleInvoiceValidator_9", "imc-sim-formplugin"));
            checkCharLengthIfNotBlank(vehicleInvoice.getString("enginenum"), 50,
                    ResManager.loadKDString("发动机号", "VehicleInvoiceValidator_11", "imc-sim-formplugin"));
            checkCharLengthIfNotBlank(vehicleInvoice.getString("vehicletype"), 20,
                    ResManager.loadKDString("车辆类型", "VehicleInvoiceValidator_7", "imc-sim-formplugin"));
            checkCharLengthIfNotBlank(vehicleInvoice.getString("producingname"), 100,
                    ResManager.loadKDString("生产企业名称", "VehicleInvoiceValidator_13", "imc-sim-formplugin"));

            checkCharLengthIfNotBlank(vehicleInvoice.getString("buyername"), 100,
                    ResManager.loadKDString("购买方名称", "VehicleInvoiceValidator_2", "imc-sim-formplugin"));
            checkCharLengthIfNotBlank(vehicleInvoice.getString("goodscode"), 19,
                    ResManager.loadKDString("税收分类编码", "VehicleInvoiceValidator_22", "imc-sim-formplugin"));
        }
        else {
            // Strict mode: seller details, vehicle details, buyer name, goods code and policy type
            // all become required.
            checkNullAndCharLength(vehicleInvoice.getString("salername"), 100,
                    ResManager.loadKDString("销方名称", "VehicleInvoiceValidator_19", "imc-sim-formplugin"));
            checkNullAndCharLength(vehicleInvoice.getString("salertaxno"), 20,
                    ResManager.loadKDString("销方税号", "VehicleInvoiceValidator_20", "imc-sim-formplugin"));
            checkNullAndCharLength(vehicleInvoice.getString("saleraddress"), 100,
                    ResManager.loadKDString("销方地址", "VehicleInvoiceValidator_190", "imc-sim-formplugin"));
            checkNullAndCharLength(vehicleInvoice.getString("salerphone"), 30,
                    ResManager.loadKDString("销方电话", "VehicleInvoiceValidator_191", "imc-sim-formplugin"));
            checkNullAndCharLength(vehicleInvoice.getString("saleraccount"), 50,
                    ResManager.loadKDString("销方银行账号", "VehicleInvoiceValidator_192", "imc-sim-formplugin"));
            checkNullAndCharLength(vehicleInvoice.getString("salerbankname"), 100,
                    ResManager.loadKDString("销方银行", "VehicleInvoiceValidator_193", "imc-sim-formplugin"));
            checkNullAndCharLength(vehicleInvoice.getString("brandmodel"), 50,
                    ResManager.loadKDString("厂牌型号", "VehicleInvoiceValidator_8", "imc-sim-formplugin"));
            checkNullAndCharLength(vehicleInvoice.getString("producingarea"), 50,
                    ResManager.loadKDString("产地", "VehicleInvoiceValidator_9", "imc-sim-formplugin"));
            // Engine number stays optional in strict mode too, and is length-checked only when
            // filled.
            checkCharLengthIfNotBlank(vehicleInvoice.getString("enginenum"), 50,
                    ResManager.loadKDString("发动机号", "VehicleInvoiceValidator_11", "imc-sim-formplugin"));
            checkNullAndCharLength(vehicleInvoice.getString("vehicletype"), 20,
                    ResManager.loadKDString("车辆类型", "VehicleInvoiceValidator_7", "imc-sim-formplugin"));
            checkNullAndCharLength(vehicleInvoice.getString("producingname"), 100,
                    ResManager.loadKDString("生产企业名称", "VehicleInvoiceValidator_13", "imc-sim-formplugin"));

            checkNullAndCharLength(vehicleInvoice.getString("buyername"), 100,
                    ResManager.loadKDString("购买方名称", "VehicleInvoiceValidator_2", "imc-sim-formplugin"));
            checkNullAndCharLength(vehicleInvoice.getString("goodscode"), 19,
                    ResManager.loadKDString("税收分类编码", "VehicleInvoiceValidator_22", "imc-sim-formplugin"));
            checkNull(vehicleInvoice.getString("taxpremark"), ResManager.loadKDString("优惠政策类型", "VehicleInvoiceValidator_23", "imc-sim-formplugin"));
        }

        // These caps run in both modes and count each Chinese character as one.
        checkCharLength(vehicleInvoice.getString("vehiclename"), 100,
                ResManager.loadKDString("车辆名称", "VehicleInvoiceValidator_303", "imc-sim-formplugin"));
        checkCharLength(vehicleInvoice.getString("taxauthorityname"), 50,
                ResManager.loadKDString("机动车税务机关名称", "VehicleInvoiceValidator_301", "imc-sim-formplugin"));
        checkCharLength(vehicleInvoice.getString("taxauthoritycode"), 50,
                ResManager.loadKDString("机动车税务机关代码", "VehicleInvoiceValidator_302", "imc-sim-formplugin"));

        checkCharLength(vehicleInvoice.getString("certificatenum"), 30,
                ResManager.loadKDString("合格证号", "VehicleInvoiceValidator_10", "imc-sim-formplugin"));
        checkCharLength(vehicleInvoice.getString("importcertificate"), 30,
                ResManager.loadKDString("进口证明书号", "VehicleInvoiceValidator_24", "imc-sim-formplugin"));
        // In strict mode at least one of the two certificate numbers must be present; either one
        // alone is enough.
        if (!isSave && StringUtils.isBlank(vehicleInvoice.getString("certificatenum"))
                && StringUtils.isBlank(vehicleInvoice.getString("importcertificate"))){
            throw new MsgException(ErrorType.EMPTY_PARAM.getCode(), ResManager.loadKDString("合格证号和进口证明书号不能同时为空",   "VehicleInvoiceValidator_110", "imc-sim-formplugin"));
        }
        checkCharLength(vehicleInvoice.getString("commodityinspectionnum"), 30,
                ResManager.loadKDString("商检单号", "VehicleInvoiceValidator_25", "imc-sim-formplugin"));
        checkCharLength(vehicleInvoice.getString("totalton"), 10,
                ResManager.loadKDString("吨位", "VehicleInvoiceValidator_37", "imc-sim-formplugin"));
        checkCharLength(vehicleInvoice.getString("limitepeople"), 5,
                ResManager.loadKDString("限乘人数", "VehicleInvoiceValidator_38", "imc-sim-formplugin"));
        checkCharLength(vehicleInvoice.getString("overtaxcode"), 30,
                ResManager.loadKDString("完税凭证号码", "VehicleInvoiceValidator_40", "imc-sim-formplugin"));

        // The buyer tax number is capped at 20 characters whether or not it is filled.
        checkCharLength(vehicleInvoice.getString("buyertaxno"), 20,
                ResManager.loadKDString("纳税人识别号/统一社会信用代码/身份证号码", "VehicleInvoiceValidator_42", "imc-sim-formplugin"));


        checkCharLength(vehicleInvoice.getString("drawer"), 10,
                ResManager.loadKDString("开票人", "VehicleInvoiceValidator_21", "imc-sim-formplugin"));

        // Policy content is required only in strict mode when the policy type is "1", the same
        // rule the used-car path applies.
        if (!isSave && "1".equals(vehicleInvoice.getString("taxpremark"))) {
            checkNull(vehicleInvoice.getString("zzstsgl"), ResManager.loadKDString("优惠政策内容", "VehicleInvoiceValidator_231", "imc-sim-formplugin"));
        }

        // Passes the issue type read above, which may be blank on save, in which case the sign
        // check is skipped.
        checkAmount(vehicleInvoice,issueType,isSave);

        //删除版本号
        vehicleInvoice.set("version",null);
        //乐企渠道开具机动车数电普票时，校验购买方自然人信息、制造或进口日期和uuid
        if (!isSave && EnterpriseHelper.isLqptOrLqptCombineChannel(vehicleInvoice.getString("salertaxno")) && InvoiceType.ALL_E_VEHICLE_NORMAL_ELE.getTypeCode().equals(invoiceType)) {
            // The channel branch runs only in strict mode, for the normal electronic vehicle type,
            // when the seller tax number is on that channel; it starts by checking the buyer phone
            // list with the same rules as the recipient phone.
            checkPhone(vehicleInvoice.getString("buyerphone"));
            if ("1".equals(vehicleInvoice.getString("buyerproperty"))) {
                // A natural-person buyer must supply card type, certificate number and
                // nationality.
                checkNull(vehicleInvoice.getString("buyercardtype"), ResManager.loadKDString("购买方自然人证件类型", "VehicleInvoiceValidator_232", "imc-sim-formplugin"));
                checkNullAndCharLength(vehicleInvoice.getString("buyertaxno"), 30,
                        ResManager.loadKDString("购买方自然人证件号码", "VehicleInvoiceValidator_233", "imc-sim-formplugin"));
                // 增加国籍字段
                checkNull(vehicleInvoice.getString("buyernation"), ResManager.loadKDString("购买方自然人国籍", "VehicleInvoiceValidator_234", "imc-sim-formplugin"));
            }
            // The string check comes first so that the getDate call below never sees an empty
            // date.
            checkNull(vehicleInvoice.getString("mfgImportDate"), ResManager.loadKDString("制造或进口日期", "VehicleInvoiceValidator_235", "imc-sim-formplugin"));
            // 制造或进口日期晚于2021-05-01时，机动车uuid不能为空
            boolean afterDate = vehicleInvoice.getDate("mfgImportDate").after(DateUtils.stringToDate("2021-05-01", "yyyy-MM-dd"));
            // The cutoff date is parsed from a fixed literal. A manufacture or import date
            // strictly after it makes the uuid required; a date on or before it only caps the
            // uuid's length.
            if (afterDate) {
                checkNullAndCharLength(vehicleInvoice.getString("uuid"), 40,
                        ResManager.loadKDString("机动车uuid", "VehicleInvoiceValidator_39", "imc-sim-formplugin"));
            } else {
                checkCharLength(vehicleInvoice.getString("uuid"), 40,
                        ResManager.loadKDString("机动车uuid", "VehicleInvoiceValidator_39", "imc-sim-formplugin"));
            }
        } else if (!isSave){
            // Outside the channel branch, strict mode always requires the uuid.
            checkNullAndCharLength(vehicleInvoice.getString("uuid"), 40,
                    ResManager.loadKDString("机动车uuid", "VehicleInvoiceValidator_39", "imc-sim-formplugin"));
        }else {
            // Save mode only caps the uuid's length, at 40 characters.
            checkCharLength(vehicleInvoice.getString("uuid"), 40,
                    ResManager.loadKDString("机动车uuid", "VehicleInvoiceValidator_39", "imc-sim-formplugin"));
        }
    }

    /**
     * 稿件3.0机动车销售发票
     *
     * @param vehicleInvoice
     * @param isSave
     */
    private static void checkGold3Fields(DynamicObject vehicleInvoice,boolean isSave) {
        // Rules for the older paper vehicle invoice. Limits here are measured with checkLength, a
        // GBK length, not a character count. Version "0" changes the buyer labels and adds a buyer
        // card number, and strict mode also requires a device number whose type is "2" or "3".
        String version = vehicleInvoice.getString("version");
        if(isSave){
            // On save the version is only capped at length 10; strict mode requires it but applies
            // no length cap.
            checkLength(version, 10, ResManager.loadKDString("版本号", "VehicleInvoiceValidator_1", "imc-sim-formplugin"));
        }else {
            checkNull(version, ResManager.loadKDString("版本号", "VehicleInvoiceValidator_1", "imc-sim-formplugin"));
        }


        //版本号为0(旧版)的长度和必填选项都和非旧版有点区别
        boolean isOldVersion = "0".equals(version);
        // The label text depends on isOldVersion, so error messages name the field as the selected
        // version shows it.
        if(isSave){
            checkLength(vehicleInvoice.getString("buyername"), 100, ResManager.loadKDString("购买方名称", "VehicleInvoiceValidator_2", "imc-sim-formplugin"));
            checkLength(vehicleInvoice.getString("buyertaxno"), 20, isOldVersion ? ResManager.loadKDString("购买方纳税人识别号", "VehicleInvoiceValidator_3", "imc-sim-formplugin")
                    :ResManager.loadKDString("纳税人识别号/统一社会信用代码/身份证号码", "VehicleInvoiceValidator_4", "imc-sim-formplugin"));
        }else {
            checkNullAndLength(vehicleInvoice.getString("buyername"), 100, ResManager.loadKDString("购买方名称", "VehicleInvoiceValidator_2", "imc-sim-formplugin"));
            checkNullAndLength(vehicleInvoice.getString("buyertaxno"), 20, isOldVersion ? ResManager.loadKDString("购买方纳税人识别号", "VehicleInvoiceValidator_3", "imc-sim-formplugin")
                    :ResManager.loadKDString("纳税人识别号/统一社会信用代码/身份证号码", "VehicleInvoiceValidator_4", "imc-sim-formplugin"));
        }


        // Only version "0" carries the buyer card number, capped at 22; it is required only in
        // strict mode.
        if (isOldVersion) {
            if(isSave){
                checkLength(vehicleInvoice.getString("buyercardno"), 22,
                        ResManager.loadKDString("版本号为旧版时，身份证号码/组织机构代码", "VehicleInvoiceValidator_5", "imc-sim-formplugin"));
            }else {
                checkNullAndLength(vehicleInvoice.getString("buyercardno"), 22,
                        ResManager.loadKDString("版本号为旧版时，身份证号码/组织机构代码", "VehicleInvoiceValidator_5", "imc-sim-formplugin"));
            }
        }

        String issueType = vehicleInvoice.getString("issuetype");
        if(!isSave){
            checkNull(issueType, ResManager.loadKDString("开票类型", "VehicleInvoiceValidator_6", "imc-sim-formplugin"));
        }

        // Vehicle ID is required in both modes, capped at 23 by GBK length.
        checkNullAndLength(vehicleInvoice.getString("vehicleidcode"), 23, ResManager.loadKDString("车辆识别代号/车架号码", "VehicleInvoiceValidator_12", "imc-sim-formplugin"));


        if(isSave) {
            // Save mode caps filled fields only; the strict branch below makes the same fields
            // required, apart from engine number.
            checkLength(vehicleInvoice.getString("vehicletype"), 40, ResManager.loadKDString("车辆类型", "VehicleInvoiceValidator_7", "imc-sim-formplugin"));//稿件最大值
            checkLength(vehicleInvoice.getString("brandmodel"), 60, ResManager.loadKDString("厂牌型号", "VehicleInvoiceValidator_8", "imc-sim-formplugin"));
            checkLength(vehicleInvoice.getString("producingarea"), 32, ResManager.loadKDString("产地", "VehicleInvoiceValidator_9", "imc-sim-formplugin"));
            checkLength(vehicleInvoice.getString("enginenum"), 60, ResManager.loadKDString("发动机号", "VehicleInvoiceValidator_11", "imc-sim-formplugin"));
            checkLength(vehicleInvoice.getString("producingname"), 40, ResManager.loadKDString("生产企业名称", "VehicleInvoiceValidator_13", "imc-sim-formplugin"));
            checkLength(vehicleInvoice.getString("salername"), 100, ResManager.loadKDString("销方名称","VehicleInvoiceValidator_19", "imc-sim-formplugin"));
            checkLength(vehicleInvoice.getString("salertaxno"), 20, ResManager.loadKDString("销方税号", "VehicleInvoiceValidator_20", "imc-sim-formplugin"));
            checkLength(vehicleInvoice.getString("drawer"), 10, ResManager.loadKDString("开票人", "VehicleInvoiceValidator_21", "imc-sim-formplugin"));
            checkLength(vehicleInvoice.getString("goodscode"), 19, ResManager.loadKDString("税收分类编码", "VehicleInvoiceValidator_22", "imc-sim-formplugin"));
        }else {
            checkNullAndLength(vehicleInvoice.getString("vehicletype"), 40, ResManager.loadKDString("车辆类型", "VehicleInvoiceValidator_7", "imc-sim-formplugin"));//稿件最大值
            checkNullAndLength(vehicleInvoice.getString("brandmodel"), 60, ResManager.loadKDString("厂牌型号", "VehicleInvoiceValidator_8", "imc-sim-formplugin"));
            checkNullAndLength(vehicleInvoice.getString("producingarea"), 32, ResManager.loadKDString("产地", "VehicleInvoiceValidator_9", "imc-sim-formplugin"));
            // Engine number stays optional in strict mode and uses the character count, not the
            // GBK length.
            checkCharLengthIfNotBlank(vehicleInvoice.getString("enginenum"), 60, ResManager.loadKDString("发动机号", "VehicleInvoiceValidator_11", "imc-sim-formplugin"));
            checkNullAndLength(vehicleInvoice.getString("producingname"), 40, ResManager.loadKDString("生产企业名称", "VehicleInvoiceValidator_13", "imc-sim-formplugin"));
            checkNullAndLength(vehicleInvoice.getString("salername"), 100, ResManager.loadKDString("销方名称","VehicleInvoiceValidator_19", "imc-sim-formplugin"));
            checkNullAndLength(vehicleInvoice.getString("salertaxno"), 20, ResManager.loadKDString("销方税号", "VehicleInvoiceValidator_20", "imc-sim-formplugin"));
            checkNullAndLength(vehicleInvoice.getString("drawer"), 10, ResManager.loadKDString("开票人", "VehicleInvoiceValidator_21", "imc-sim-formplugin"));
            checkNullAndLength(vehicleInvoice.getString("goodscode"), 19, ResManager.loadKDString("税收分类编码", "VehicleInvoiceValidator_22", "imc-sim-formplugin"));
        }
        String taxpremark=vehicleInvoice.getString("taxpremark");
        // Policy type is required only in strict mode; its content is not checked for this type.
        if (!isSave) {
            checkNull(taxpremark, ResManager.loadKDString("优惠政策类型", "VehicleInvoiceValidator_23", "imc-sim-formplugin"));
        }

        //合格证号和进口证明书号
        checkLength(vehicleInvoice.getString("certificatenum"), 50, ResManager.loadKDString("合格证号","VehicleInvoiceValidator_10", "imc-sim-formplugin"));
        // Both certificate fields are capped by GBK length, at 50 and 36, in either mode.
        checkLength(vehicleInvoice.getString("importcertificate"), 36, ResManager.loadKDString("进口证明书号", "VehicleInvoiceValidator_24", "imc-sim-formplugin"));
        // As for the electronic types, strict mode needs at least one of the two certificate
        // numbers.
        if (!isSave && StringUtils.isBlank(vehicleInvoice.getString("certificatenum"))
                && StringUtils.isBlank(vehicleInvoice.getString("importcertificate"))){
            throw new MsgException(ErrorType.EMPTY_PARAM.getCode(), ResManager.loadKDString("合格证号和进口证明书号不能同时为空",  "VehicleInvoiceValidator_110", "imc-sim-formplugin"));
        }
        // Inspection number is capped at 32 and is never required.
        checkLength(vehicleInvoice.getString("commodityinspectionnum"), 32, ResManager.loadKDString("商检单号", "VehicleInvoiceValidator_25", "imc-sim-formplugin"));

        //"价税合计";
        checkAmount(vehicleInvoice,issueType,isSave);

        // The device number is required only in strict mode, and DeviceUtil must report type "2"
        // or "3", or the record is rejected.
        if(!isSave) {
            String jqbh = vehicleInvoice.getString("jqbh");
            checkNull(jqbh, ResManager.loadKDString("设备编号", "VehicleInvoiceValidator_28", "imc-sim-formplugin"));
            //判断机数编号是否是金税盘或者税控盘
            String equipmentType = DeviceUtil.getDevType(vehicleInvoice.getString("jqbh"));
            if (!"2".equals(equipmentType) && !"3".equals(equipmentType)) {
                throw new MsgException(ErrorType.EMPTY_PARAM.getCode(), ResManager.loadKDString("仅支持金税盘开具机动车销售统一发票。", "VehicleInvoiceValidator_29", "imc-sim-formplugin"));
            }
        }
    }

    /**
     * Shared amount check. The tax-inclusive total must be non-zero and the rate must be on the
     * allowed list. The stored tax must equal the value TaxCalcUtil computes from the total and
     * rate, and in strict mode the total's sign must match the issue type.
     */
    private static void checkAmount(DynamicObject vehicleInvoice,String issueType,boolean isSave) {

        BigDecimal totalAmount = vehicleInvoice.getBigDecimal("totalamount");
        // Both null and zero fail here, so the sign checks below never see a zero total.
        if (MathUtils.isNullOrZero(totalAmount)) {
            throw new MsgException(ErrorType.EMPTY_PARAM.getCode(), ResManager.loadKDString("价税合计不能为0。", "VehicleInvoiceValidator_14", "imc-sim-formplugin"));
        }


        BigDecimal totalTax = vehicleInvoice.getBigDecimal("totaltax");

        String taxRate = vehicleInvoice.getString("taxrate");
        checkNull(taxRate, ResManager.loadKDString("税率", "VehicleInvoiceValidator_16", "imc-sim-formplugin"));
        // Membership uses equals against the entries ApiVerifyUtil supplies, so the rate string
        // must match an entry exactly.
        if (!Arrays.asList(ApiVerifyUtil.getFloatTaxRate()).contains(taxRate)) {
            throw new MsgException(ErrorType.EMPTY_PARAM.getCode(), ResManager.loadKDString("税率不合法", "VehicleInvoiceValidator_17", "imc-sim-formplugin"));
        }

        // The tax is recomputed from the total with a zero second amount and the rate string; the
        // true flag's meaning lies in TaxCalcUtil.
        BigDecimal calcTax = TaxCalcUtil.calTax(totalAmount, BigDecimal.ZERO,vehicleInvoice.getString("taxrate"), true);
        // compareTo ignores scale, so a computed 13.00 and a stored 13.0 count as equal, whereas
        // BigDecimal.equals would not.
        if (calcTax.compareTo(totalTax) != 0) {
            // The stored tax is rounded half up to two places only for the message; the comparison
            // above used the unrounded value.
            throw new MsgException(String.format(ResManager.loadKDString("税额不正确，实际税额%1$s,传入税额%2$s。", "VehicleInvoiceValidator_33", "imc-sim-formplugin"), calcTax.toString(), totalTax.setScale(2, BigDecimal.ROUND_HALF_UP).toString()));
        }

        //开票类型
        if (!isSave && StringUtils.isNotBlank(issueType)) {
            // Issue type "0" needs a positive total, for example -100 fails; "1" needs a negative
            // one, for example 100 fails. Other non-blank codes are not sign-checked.
            if (issueType.equals("0") && totalAmount.compareTo(BigDecimal.ZERO) < 0) {
                throw new MsgException(ResManager.loadKDString("开票类型为蓝票时，合计金额应大于0。", "VehicleInvoiceValidator_26", "imc-sim-formplugin"));
            }

            if (issueType.equals("1") && totalAmount.compareTo(BigDecimal.ZERO) > 0) {
                throw new MsgException(ResManager.loadKDString("开票类型为红票时，合计金额小应小于0。", "VehicleInvoiceValidator_27", "imc-sim-formplugin"));
            }
        }
    }

    /**
     * Blank values pass without a length check; filled ones go to checkCharLength.
     */
    public static void checkCharLengthIfNotBlank(String val, int length,String description) {
        if (StringUtils.isNotBlank(val)) {
            checkCharLength(val,length,description);
        }
    }

    //按字符数校验长度，一个汉字算1个字符
    public static void checkCharLength(String val, int length,String description) {
        // Counts with String.length, so each Chinese character counts as one. For example, a
        // 12-character drawer name fails the limit of 10.
        if (val.length() > length) {
            throw new MsgException(String.format(ResManager.loadKDString("%1$s长度应小于等于%2$s字符（一个汉字1个字符长度）。", "VehicleInvoiceValidator_43", "imc-sim-formplugin"), description, length));
        }
    }

    /**
     * Runs the blank check first, so an empty value reports "cannot be empty" before any length
     * rule.
     */
    public static void checkNullAndCharLength(String val, int length,String description) {
        checkNull(val,description);
        checkCharLength(val,length,description);
    }

    /**
     * Like checkNullAndCharLength, but the length is the GBK length from checkLength.
     */
    public static void checkNullAndLength(String val, int length,String description) {
        checkNull(val,description);
        checkLength(val,length,description);
    }

    /**
     * Blank includes whitespace-only text as StringUtils treats it, and the message names the
     * field through description.
     */
    public static void checkNull(String val, String description) {
        if (StringUtils.isBlank(val)) {
            throw new MsgException(String.format(ResManager.loadKDString("%s不能为空", "VehicleInvoiceValidator_34", "imc-sim-formplugin"), description));
        }
    }

    /**
     * Blank values pass. The length comes from GBKUtils.getGBKLength rather than String.length,
     * and the message template is the one InvoiceCheckService defines.
     */
    public static void checkLength(String val, int length,String description) {
        if (StringUtils.isBlank(val)) {
            return;
        }
        if (GBKUtils.getGBKLength(val) > length) {
            throw new MsgException(String.format(InvoiceCheckService.GBK_LEN_ERR_MSG_TEMPLATE, description, length));
        }
    }


    /**
     * Collecting counterpart of checkNullAndLength. For a blank value only the empty message comes
     * back, because checkLengthMessage returns "" for blanks; a long value yields only the length
     * message.
     */
    public static String checkNullAndLengthMessage(String val, int length, String description) {
        return checkNullMessage(val, description) + checkLengthMessage(val, length, description);
    }

    /**
     * Returns "" when filled, so results can be joined without null checks.
     */
    public static String checkNullMessage(String val, String description) {
        if (StringUtils.isBlank(val)) {
            return String.format(ResManager.loadKDString("%s不能为空", "VehicleInvoiceValidator_34", "imc-sim-formplugin"), description);
        }
        return "";
    }

    public static String checkLengthMessage(String val, int length, String description) {
        if (StringUtils.isBlank(val)) {
            return "";
        }
        if (GBKUtils.getGBKLength(val) > length) {
            // Only this message gets a trailing semicolon, so several length errors can be joined
            // into one line.
            return String.format(InvoiceCheckService.GBK_LEN_ERR_MSG_TEMPLATE, description, length) + ";";
        }
        return "";
    }

    /**
     * Blank input gets the empty message, filled but non-numeric input gets the numeric-type
     * message, and a number as judged by BigDecimalUtil gets "".
     */
    public static String checkIsNumberMessage(String val, String description) {
        if (StringUtils.isBlank(val)) {
            return String.format(ResManager.loadKDString("%s不能为空", "VehicleInvoiceValidator_34", "imc-sim-formplugin"), description);
        }

        if (!BigDecimalUtil.isNumber(val)) {
            return String.format(ResManager.loadKDString("%s必须为数值类型", "VehicleInvoiceValidator_35", "imc-sim-formplugin"), description);
        }
        return "";
    }

    static {
        // Runs once at class load; the value is the code, and the key is the localised display
        // name.
        cardTypeMap.put(ResManager.loadKDString("税务登记证", "VehicleInvoiceValidator_80", "imc-sim-formplugin"), "103");
        cardTypeMap.put(ResManager.loadKDString("居民身份证", "VehicleInvoiceValidator_81", "imc-sim-formplugin"), "201");
        cardTypeMap.put(ResManager.loadKDString("外国护照", "VehicleInvoiceValidator_82", "imc-sim-formplugin"), "208");
        cardTypeMap.put(ResManager.loadKDString("港澳居民来往内地通行证", "VehicleInvoiceValidator_83", "imc-sim-formplugin"), "210");
        cardTypeMap.put(ResManager.loadKDString("台湾居民来往大陆通行证", "VehicleInvoiceValidator_84", "imc-sim-formplugin"), "213");
        cardTypeMap.put(ResManager.loadKDString("外国人永久居留身份证（外国人永久居留证）", "VehicleInvoiceValidator_85", "imc-sim-formplugin"), "233");


        // HashMap keeps no insertion order, so the order of these lines has no effect on lookups
        // or iteration.
        cardTypeMap.put(ResManager.loadKDString("其他个人证件", "VehicleInvoiceValidator_86", "imc-sim-formplugin"), "299");
        cardTypeMap.put(ResManager.loadKDString("外国人居留证", "VehicleInvoiceValidator_87", "imc-sim-formplugin"), "215");
        cardTypeMap.put(ResManager.loadKDString("香港永久性居民身份证", "VehicleInvoiceValidator_88", "imc-sim-formplugin"), "219");
        cardTypeMap.put(ResManager.loadKDString("台湾身份证", "VehicleInvoiceValidator_89", "imc-sim-formplugin"), "220");
    }
}
