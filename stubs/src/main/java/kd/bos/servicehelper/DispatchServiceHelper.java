package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

import kd.bos.exception.KDBizException;
import kd.bos.stub.Registry;

/**
 * Stand-in of the host platform (kd.bos): calls a micro-service in-process. The service class is the
 * one registered as {@code service.<serviceName>}; its public method of that name and argument count
 * is called.
 */
public final class DispatchServiceHelper {
    private DispatchServiceHelper() {
    }

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        return invokeService(cloudId, appId, serviceName, methodName, params);
    }

    public static Object invokeService(String factory, String appId, String serviceName, String methodName, Object... params) {
        // Here cloudId and factory are ignored and appId only appears in the error; the service is
        // found by serviceName alone and called in-process, not remotely.
        List<Object> services = Registry.create("service", serviceName);
        if (services.isEmpty()) {
            throw new KDBizException("service not found: " + appId + "/" + serviceName);
        }
        Object service = services.get(0);
        int n = params == null ? 0 : params.length;
        for (Method m : service.getClass().getMethods()) {
            if (m.getName().equals(methodName) && m.getParameterCount() == n) {
                try {
                    return m.invoke(service, params);
                } catch (InvocationTargetException e) {
                    throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause()
                            : new KDBizException(String.valueOf(e.getCause()), e.getCause());
                } catch (IllegalAccessException e) {
                    throw new KDBizException(e.getMessage(), e);
                }
            }
        }
        throw new KDBizException("service method not found: " + serviceName + "." + methodName);
    }
}
