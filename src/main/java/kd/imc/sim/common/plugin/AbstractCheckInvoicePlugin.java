/*
 * Base class for form plugins that collect an original blue invoice. It checks the code and number
 * fields on the page model and throws a business exception at the first rule broken.
 */
package kd.imc.sim.common.plugin;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 需要录入原蓝票的表单插件基类：校验页面上的原蓝票代码、号码
 */
public abstract class AbstractCheckInvoicePlugin extends AbstractFormPlugin {

    /** 原蓝票代码为 10 或 12 位数字，号码为 8 位数字（数电票号码 20 位、无代码） */
    protected void checkRedInvoice() {
        String code = (String) getModel().getValue("originalinvoicecode");
        String no = (String) getModel().getValue("originalinvoiceno");
        // The number is checked first, so an empty form reports the missing number before the
        // code.
        if (StringUtils.isBlank(no)) {
            throw new KDBizException(ResManager.loadKDString("请输入蓝票“发票号码”。", "AbstractCheckInvoicePlugin_0", "imc-sim-common"));
        }
        if (StringUtils.isBlank(code)) {
            // A blank code is accepted only with a 20-digit number, e.g. a blank code with number
            // 12345678 asks for the code.
            if (!no.matches("\\d{20}")) {
                throw new KDBizException(ResManager.loadKDString("请输入蓝票“发票代码”。", "AbstractCheckInvoicePlugin_1", "imc-sim-common"));
            }
            return;
        }
        // matches needs the whole string to fit, so codes of other lengths or with non-digits
        // fail.
        if (!code.matches("\\d{10}|\\d{12}")) {
            throw new KDBizException(ResManager.loadKDString("蓝票“发票代码”须为10位或12位数字。", "AbstractCheckInvoicePlugin_2", "imc-sim-common"));
        }
        if (!no.matches("\\d{8}")) {
            throw new KDBizException(ResManager.loadKDString("蓝票“发票号码”须为8位数字。", "AbstractCheckInvoicePlugin_3", "imc-sim-common"));
        }
    }
}
