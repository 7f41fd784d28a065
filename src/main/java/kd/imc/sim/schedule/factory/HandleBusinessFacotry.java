/*
 * Keeps an ordered registry of BusinessAutoHandle implementations and picks the one that handles a
 * given auto-task record. The class initializer adds the built-in handlers first. It then reads
 * extension class names from configuration and creates each one by reflection, appending it to the
 * registry. getIssueInvoice walks the registry in insertion order and returns the first handler
 * whose supportTask accepts the task, so built-ins take priority over extensions when several
 * match.
 */
package kd.imc.sim.schedule.factory;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.bdm.common.enums.CacheKeyEnum;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.sim.schedule.service.BusinessAutoHandle;
import kd.imc.sim.schedule.service.impl.InvoiceDataAutoSyncImpl;
import kd.imc.sim.schedule.service.impl.InvoiceFileAutoSyncImpl;
import kd.imc.sim.schedule.service.impl.InvoicePurposeStatusAutoSyncImpl;
import kd.imc.sim.schedule.service.impl.RedConfirmBillAutoConfirmImpl;
import kd.imc.sim.schedule.service.impl.RedConfirmBillAutoDownloadImpl;
import kd.imc.sim.schedule.service.impl.RedConfirmBillAutoInputImpl;
import kd.imc.sim.schedule.service.impl.RedConfirmBillAutoIssueImpl;
import kd.imc.sim.schedule.service.impl.RedConfirmBillUpdateImpl;

public class HandleBusinessFacotry {

    private static final Log LOG = LogFactory.getLog(HandleBusinessFacotry.class);

    /**
     * Insertion order sets matching priority; the set is only filled in the static block and is
     * only read afterwards.
     */
    private static LinkedHashSet<BusinessAutoHandle> set = new LinkedHashSet<BusinessAutoHandle>();

    static {
        // 红字确认单开票
        set.add(new RedConfirmBillAutoIssueImpl());
        // 红字确认单下载
        set.add(new RedConfirmBillAutoDownloadImpl());
        // 红字确认单更新
        set.add(new RedConfirmBillUpdateImpl());
        // 红字确认单确认
        set.add(new RedConfirmBillAutoConfirmImpl());
        // 红字确认单录入
        set.add(new RedConfirmBillAutoInputImpl());
        set.add(new InvoiceDataAutoSyncImpl());
        set.add(new InvoiceFileAutoSyncImpl());
        set.add(new InvoicePurposeStatusAutoSyncImpl());
        // 从配置中加载需要进行定时自动处理的扩展实现类
        try {
            Map<String, String> value = ImcConfigUtil.getValue(CacheKeyEnum.BDM_AUTO_TASK_CLASS.getConfigType());
            for (Map.Entry<String, String> entry : value.entrySet()) {
                String classFullName = entry.getValue();
                if (StringUtils.isNotBlank(classFullName)) {
                    // The named class needs a public no-arg constructor and must implement
                    // BusinessAutoHandle; otherwise the cast or instantiation throws and is only
                    // logged below.
                    BusinessAutoHandle extHandler = (BusinessAutoHandle) Class.forName(classFullName).newInstance();
                    set.add(extHandler);
                }
            }
        } catch (Exception e) {
            LOG.error(String.format("getExtInstanceFail:%s", e.getMessage()), e);
        }
    }

	public static BusinessAutoHandle getIssueInvoice(DynamicObject autoTask) {
		// Returns null both when no handler matches and when any supportTask call throws, so
		// callers must treat null as "no handler".
		try {
			for (BusinessAutoHandle handle : set) {
				if (handle.supportTask(autoTask)) {
					return handle;
				}
			}
		} catch (Exception e) {
			return null;
		}
		return null;

	}

}
