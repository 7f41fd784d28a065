/*
 * Routes form callbacks to separate handler classes so plugins need not hold that code themselves.
 * Both public entry points pass through dispatch, which finds the handler classes registered for
 * the plugin and picks the first public method whose CallBackAnnotation matches the callback id
 * and kind. The chosen method runs on a new instance of its class, through invoke. The registry is
 * a static map filled once at class load and only read afterwards.
 */
package kd.imc.sim.common.helper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.bdm.common.annotation.CallBackAnnotation;
import kd.imc.bdm.common.constant.CallBackEnum;
import kd.imc.sim.formplugin.bill.originalbill.callback.InvoiceOriginalBillCallBack;
import kd.imc.sim.formplugin.bill.originalbill.callback.InvoiceOriginalFormCallBack;
import kd.imc.sim.formplugin.bill.originalbill.workbench.callback.OriginalBillAllEWorkbenchProcessCallBack;
import kd.imc.sim.formplugin.bill.originalbill.workbench.callback.OriginalBillWorkbenchCallBack;
import kd.imc.sim.formplugin.bill.originalbill.workbench.callback.OriginalSplitWorkbenchCallBack;
import kd.imc.sim.formplugin.redinfo.callback.RedInfoDialogCallBack;
import kd.imc.sim.formplugin.redinfo.callback.RedInfoListCallBack;
import kd.imc.sim.formplugin.vehicle.callback.VehicleInvoiceListCallBack;

/**
 * 页面回调分发：按插件找到其回调类，调用 {@link CallBackAnnotation} 标注了该回调标识（关闭回调为 actionId，
 * 确认回调为 callBackId）和回调类型的方法，方法参数为（插件, 事件）
 */
public class SimCallBackHelper {

    private static final Log LOGGER = LogFactory.getLog(SimCallBackHelper.class);

    /**
     * Keyed by plugin simple class name, not the full name, and each value lists handler classes
     * in the order they are searched.
     */
    private static final Map<String, List<Class<?>>> CALLBACKS = new HashMap<>();

    static {
        CALLBACKS.put("InvoiceOriginalBillPlugin", Collections.singletonList(InvoiceOriginalBillCallBack.class));
        CALLBACKS.put("InvoiceOriginalFormPlugin", Collections.singletonList(InvoiceOriginalFormCallBack.class));
        // One list is shared by two plugin keys, so both workbench plugins search the same three
        // handler classes in this order.
        List<Class<?>> workbench = Arrays.asList(OriginalBillWorkbenchCallBack.class, OriginalSplitWorkbenchCallBack.class,
                OriginalBillAllEWorkbenchProcessCallBack.class);
        CALLBACKS.put("OriginalBillAllEWorkbenchPlugin", workbench);
        CALLBACKS.put("OriginalBillWorkbenchReversePlugin", workbench);
        CALLBACKS.put("RedInfoDialogPlugin", Collections.singletonList(RedInfoDialogCallBack.class));
        CALLBACKS.put("RedInfoListPlugin", Collections.singletonList(RedInfoListCallBack.class));
        CALLBACKS.put("VehicleInvoiceListPlugin", Collections.singletonList(VehicleInvoiceListCallBack.class));
    }

    private SimCallBackHelper() {
    }

    /**
     * A close callback is matched by its actionId against annotations of kind CLOSED.
     */
    public static void callBack(AbstractFormPlugin plugin, ClosedCallBackEvent event) {
        dispatch(plugin, event.getActionId(), CallBackEnum.CLOSED, event);
    }

    /**
     * A message box callback is matched by its callBackId against annotations of kind CONFIRM.
     */
    public static void callBack(AbstractFormPlugin plugin, MessageBoxClosedEvent event) {
        dispatch(plugin, event.getCallBackId(), CallBackEnum.CONFIRM, event);
    }

    private static void dispatch(AbstractFormPlugin plugin, String id, CallBackEnum type, Object event) {
        // Callbacks without an id are dropped, because no annotation value could match them.
        if (id == null) {
            return;
        }
        Class<?> pluginClass = plugin.getClass();
        List<Class<?>> classes = null;
        // Walks up the superclass chain, so a subclass of a registered plugin uses its ancestor's
        // handlers; the nearest registered ancestor wins and its entry is final even if it has no
        // matching method.
        while (classes == null && pluginClass != null) {
            classes = CALLBACKS.get(pluginClass.getSimpleName());
            pluginClass = pluginClass.getSuperclass();
        }
        if (classes == null) {
            return;
        }
        for (Class<?> cls : classes) {
            for (Method method : cls.getMethods()) {
                CallBackAnnotation annotation = method.getAnnotation(CallBackAnnotation.class);
                // A method qualifies only if its annotation has the right kind, lists the id among
                // its values, takes exactly two parameters, and has a second parameter type that
                // accepts this event. The first parameter type is not checked here.
                if (annotation == null || annotation.callback() != type || !Arrays.asList(annotation.value()).contains(id)
                        || method.getParameterCount() != 2 || !method.getParameterTypes()[1].isInstance(event)) {
                    continue;
                }
                // At most one handler runs per callback: the first match across the class list
                // ends the dispatch.
                invoke(cls, method, plugin, event);
                return;
            }
        }
    }

    private static void invoke(Class<?> cls, Method method, AbstractFormPlugin plugin, Object event) {
        try {
            // Each call makes a new instance through the no-argument constructor, so handler
            // classes keep no state between callbacks and must offer an accessible no-argument
            // constructor.
            method.invoke(cls.getDeclaredConstructor().newInstance(), plugin, event);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            // Runtime exceptions thrown by the handler, such as business exceptions, reach the
            // caller unchanged. Checked exceptions and errors are wrapped in
            // IllegalStateException.
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            throw new IllegalStateException(cause);
        } catch (ReflectiveOperationException e) {
            LOGGER.error("callBack error " + method, e);
            throw new IllegalStateException(e);
        }
    }
}
