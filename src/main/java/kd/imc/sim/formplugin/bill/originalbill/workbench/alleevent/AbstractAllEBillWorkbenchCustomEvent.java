/*
 * Common base for the event handlers of this workbench. It adds one splitting helper on top of the
 * general workbench event base, and the subclasses call it through splitCacheAllEBill.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbench.alleevent;

import java.util.Map;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.bdm.common.dto.merge.MergeResponseDTO;
import kd.imc.bdm.common.dto.split.SplitRequestDTO;
import kd.imc.sim.formplugin.bill.originalbill.workbench.event.AbstractBillWorkbenchCustomEvent;

/**
 * 数电开票工作台自定义控件事件（单据 bill/、正数处理 process/positive/、负数处理 process/negative/、
 * 正数预览 preview/positive/、负数预览 preview/negative/、开票结果 result/ 及公共事件）
 */
public abstract class AbstractAllEBillWorkbenchCustomEvent extends AbstractBillWorkbenchCustomEvent {

    /** 数电票不用开票设备，拆分只受行数限制 */
    public static Map<String, Object> splitCacheAllEBill(AbstractFormPlugin plugin, MergeResponseDTO merge, SplitRequestDTO split) {
        // The third argument of splitCacheBill is passed as null, so the split runs without it.
        // The merge result and the split request are passed through unchanged.
        return splitCacheBill(plugin, merge, null, split);
    }
}
