package com.fy.toolhelper.tool;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.fy.toolhelper.util.RequestUtils;

/**
 * Plain stand-in for the tool platform's base class of action tools: the platform is a host
 * program that can't be had here. It keeps what this project's tools use: the global and tempory
 * contexts, the values the platform hands a tool, bean declaration, and the two entries through
 * which the platform drives a tool, init and act.
 */
public abstract class ActionTool {

    private static final Logger LOG = Logger.getLogger("ActionTool");

    private static final Map<String, Object> GLOBALS = new ConcurrentHashMap<>();

    private static final ThreadLocal<TemporyContext> TEMPORY = new ThreadLocal<>();

    /**
     * The declared ResultHandler beans, by the type of result each writes.
     */
    private final Map<Class<?>, ResultHandler<?>> resultHandlers = new HashMap<>();

    /**
     * Writes a result of type T to the response.
     */
    public interface ResultHandler<T> {
        Object handle(HttpServletRequest request, HttpServletResponse response, T output) throws Exception;
    }

    /**
     * Marks a method whose return value is registered as a bean when the tool inits.
     */
    @Retention(RetentionPolicy.RUNTIME)
    public @interface BeanDeclare {
        Class<?> forClass();

        BeanScope scope();
    }

    public enum BeanScope {
        GLOBAL
    }

    /**
     * The process's context.
     */
    public static final class GlobalContext {
        public void putGlobal(String key, Object value) {
            GLOBALS.put(key, value);
        }
    }

    /**
     * The context of the request being acted on, on its thread.
     */
    public static final class TemporyContext {
        private final Map<String, Object> values = new HashMap<>();
        private final HttpServletRequest request;

        private TemporyContext(HttpServletRequest request) {
            this.request = request;
        }

        public void putTempory(String key, Object value) {
            values.put(key, value);
        }
    }

    public static Object getGlobal(String key) {
        return GLOBALS.get(key);
    }

    public static Object getTempory(String key) {
        TemporyContext context = TEMPORY.get();
        return context == null ? null : context.values.get(key);
    }

    public boolean init(String config) throws Exception {
        for (Class<?> clazz = getClass(); clazz != ActionTool.class; clazz = clazz.getSuperclass()) {
            for (Method method : clazz.getDeclaredMethods()) {
                BeanDeclare declare = method.getAnnotation(BeanDeclare.class);
                if (declare != null) {
                    method.setAccessible(true);
                    registerBean(method.invoke(this));
                }
            }
        }
        return onInit(new GlobalContext(), config);
    }

    @SuppressWarnings("unchecked")
    public Object act(HttpServletRequest request, HttpServletResponse response, String runToolParam) throws Exception {
        TemporyContext context = new TemporyContext(request);
        TEMPORY.set(context);
        try {
            String action = onBeforeAct(request, response, context, runToolParam);
            Object result = invokeAction(action, request, response);
            onAfterAct(action, result);
            ResultHandler<Object> handler = (ResultHandler<Object>) findResultHandler(result);
            return handler == null ? result : handler.handle(request, response, result);
        } catch (Exception ex) {
            Throwable cause = ex instanceof InvocationTargetException ? ex.getCause() : ex;
            Object answer = onCatchException(cause);
            if (answer != null) {
                return answer;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw (Exception) cause;
        } finally {
            TEMPORY.remove();
        }
    }

    private Object invokeAction(String action, HttpServletRequest request, HttpServletResponse response) throws Exception {
        for (Method method : getClass().getMethods()) {
            if (!method.getName().equals(action)) {
                continue;
            }
            Class<?>[] types = method.getParameterTypes();
            Object[] args = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                if (types[i].isInstance(request)) {
                    args[i] = request;
                } else if (types[i].isInstance(response)) {
                    args[i] = response;
                } else if (Map.class.isAssignableFrom(types[i])) {
                    args[i] = onProvideRunToolParamMap();
                }
            }
            return method.invoke(this, args);
        }
        throw new NoSuchMethodException("工具没有动作: " + action);
    }

    private void registerBean(Object bean) {
        if (!(bean instanceof ResultHandler)) {
            return;
        }
        for (Type type : bean.getClass().getGenericInterfaces()) {
            if (type instanceof ParameterizedType && ((ParameterizedType) type).getRawType() == ResultHandler.class) {
                Type handled = ((ParameterizedType) type).getActualTypeArguments()[0];
                if (handled instanceof Class) {
                    resultHandlers.put((Class<?>) handled, (ResultHandler<?>) bean);
                }
            }
        }
    }

    private ResultHandler<?> findResultHandler(Object result) {
        for (Map.Entry<Class<?>, ResultHandler<?>> handler : resultHandlers.entrySet()) {
            if (handler.getKey().isInstance(result)) {
                return handler.getValue();
            }
        }
        return null;
    }

    protected String getOpenInterfaceUrl() {
        return System.getProperty("openInterfaceUrl");
    }

    protected String getRunToolUrl() {
        return System.getProperty("runToolUrl");
    }

    protected String getResourcePath() {
        return System.getProperty("resourcePath");
    }

    protected Long getToolID() {
        String toolID = System.getProperty("toolID");
        return toolID == null ? null : Long.valueOf(toolID);
    }

    protected String getAccessToken() {
        return RequestUtils.getStringParameter(TEMPORY.get().request, "access_token");
    }

    protected Long getUserID() {
        return RequestUtils.getLongParameter(TEMPORY.get().request, "userID");
    }

    protected Long getBandID() {
        return RequestUtils.getLongParameter(TEMPORY.get().request, "bandID");
    }

    protected String getUserAccount() {
        return RequestUtils.getStringParameter(TEMPORY.get().request, "userAccount");
    }

    protected String getUserName() {
        return RequestUtils.getStringParameter(TEMPORY.get().request, "userName");
    }

    protected void logError(String msg, Throwable ex) {
        LOG.log(Level.SEVERE, msg, ex);
    }

    protected abstract boolean onInit(GlobalContext context, String config) throws Exception;

    protected abstract String onBeforeAct(HttpServletRequest request, HttpServletResponse response, TemporyContext context,
            String runToolParamStr) throws Exception;

    protected abstract void onAfterAct(String action, Object result) throws Exception;

    protected abstract Object onCatchException(Throwable ex) throws Exception;

    protected abstract Map<String, Object> onProvideRunToolParamMap();

    protected abstract String onProviderActionParamKey();
}
