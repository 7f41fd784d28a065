/*
 * Scheduled task entry point whose execute method is empty, so each scheduled run returns at once
 * without reading the context or parameters and without changing any data.
 */
package kd.imc.sim.formplugin.issuing.task;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;

public class RedComfirmBillSubmitTask extends AbstractTask {

    private static final Log LOGGER = LogFactory.getLog(RedComfirmBillSubmitTask.class);

    /**
     * 重写父类方法
     */
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // 不执行任何操作
    }


}
