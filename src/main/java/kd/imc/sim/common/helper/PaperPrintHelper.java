/*
 * Sends a print instruction for a paper invoice to the local component of device jqbh. It sets
 * jqbh on the DTO, wraps the DTO as data with czlx fpdy, and posts it to the URL resolved for that
 * device.
 */
package kd.imc.sim.common.helper;

import org.apache.commons.lang3.StringUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.imc.bdm.common.dto.ComponentResponse;
import kd.imc.bdm.common.helper.ComponentServiceHelper;
import kd.imc.sim.common.dto.PrintInvoiceDTO;

/**
 * 纸质发票打印：通过税控设备的本地组件发送打印指令
 */
public class PaperPrintHelper {

    /** 组件操作类型：发票打印 */
    public static final String CZLX_PRINT = "fpdy";

    private PaperPrintHelper() {
    }

    public static ComponentResponse<String> printInvoice(PrintInvoiceDTO printInvoice, String jqbh) {
        // A blank device number throws before the DTO is changed or anything is sent.
        if (StringUtils.isBlank(jqbh)) {
            throw new KDBizException(ResManager.loadKDString("打印发票的设备编号不能为空。", "PaperPrintHelper_0", "imc-sim-common"));
        }
        printInvoice.setJqbh(jqbh);
        JSONObject body = new JSONObject();
        body.put("czlx", CZLX_PRINT);
        body.put("data", JSON.toJSON(printInvoice));
        return ComponentServiceHelper.doPost(ComponentServiceHelper.getComponentRequestUrl(jqbh), body.toJSONString(), String.class);
    }
}
