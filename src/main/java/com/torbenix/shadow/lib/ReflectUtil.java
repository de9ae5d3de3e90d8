package com.torbenix.shadow.lib;

import java.io.Closeable;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.lang.reflect.UndeclaredThrowableException;

/**
 * Reflection helpers of the plug-in library: the host reaches the optional plug-in manager and the
 * plug-ins' entry classes only by name, so that neither has to be on the class path.
 */
public final class ReflectUtil {

    private ReflectUtil() {
    }

    /**
     * Listener for the failure half of a reflected async callback (see
     * {@link #newAsyncCallbackProxy}).
     */
    public interface AsyncFailListener {
        void onFail(int code, String msg);
    }

    /**
     * The class of that name from this library's class loader (or the thread's), or null when it
     * is absent or cannot be linked.
     */
    public static Class<?> loadClassOrNull(String className) {
        if (className == null || className.isEmpty()) {
            return null;
        }
        try {
            return Class.forName(className, true, ReflectUtil.class.getClassLoader());
        } catch (Throwable ignored) {
        }
        ClassLoader context = Thread.currentThread().getContextClassLoader();
        if (context == null) {
            return null;
        }
        try {
            return Class.forName(className, true, context);
        } catch (Throwable ignored) {
            return null;
        }
    }

    public static boolean isClassAvailable(String className) {
        return loadClassOrNull(className) != null;
    }

    /**
     * Calls a static method; what the method throws is thrown as it is (not wrapped).
     */
    public static Object invokeStatic(Class<?> cls, String methodName, Class<?>[] parameterTypes, Object... args)
            throws Exception {
        return invoke(findMethod(cls, methodName, parameterTypes), null, args);
    }

    /**
     * Calls a method of target, public or declared in its class or a superclass; what the method
     * throws is thrown as it is (not wrapped).
     */
    public static Object invokeInstance(Object target, String methodName, Class<?>[] parameterTypes, Object... args)
            throws Exception {
        if (target == null) {
            throw new NullPointerException("invoke " + methodName + " on null target");
        }
        return invoke(findMethod(target.getClass(), methodName, parameterTypes), target, args);
    }

    /**
     * An instance of the async callback interface {@code callbackInterface} (a class of the
     * manager, loaded by name): a method named onSuccess runs {@code onSuccess}; onFail or onError
     * hands its int and String arguments (when given) to {@code onFail}. Either part may be null.
     */
    public static Object newAsyncCallbackProxy(
            Class<?> callbackInterface,
            final Runnable onSuccess,
            final AsyncFailListener onFail) {
        InvocationHandler handler = new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) {
                String name = method.getName();
                if ("onSuccess".equals(name)) {
                    if (onSuccess != null) {
                        onSuccess.run();
                    }
                    return proxyMethodDefaultValue(method.getReturnType());
                }
                if ("onFail".equals(name) || "onError".equals(name)) {
                    if (onFail != null) {
                        int code = -1;
                        String msg = null;
                        if (args != null) {
                            for (Object arg : args) {
                                if (arg instanceof Integer) {
                                    code = (Integer) arg;
                                } else if (arg instanceof String) {
                                    msg = (String) arg;
                                } else if (arg instanceof Throwable && msg == null) {
                                    msg = throwableSummary((Throwable) arg);
                                }
                            }
                        }
                        onFail.onFail(code, msg);
                    }
                    return proxyMethodDefaultValue(method.getReturnType());
                }
                if ("equals".equals(name) && args != null && args.length == 1) {
                    return proxy == args[0];
                }
                if ("hashCode".equals(name)) {
                    return System.identityHashCode(proxy);
                }
                if ("toString".equals(name)) {
                    return "AsyncCallbackProxy";
                }
                return proxyMethodDefaultValue(method.getReturnType());
            }
        };
        return Proxy.newProxyInstance(
                callbackInterface.getClassLoader(),
                new Class<?>[]{callbackInterface},
                handler);
    }

    /**
     * What a proxy method returns when it has nothing to say: false, zero of the primitive type,
     * or null for void and reference types.
     */
    public static Object proxyMethodDefaultValue(Class<?> returnType) {
        if (returnType == null || !returnType.isPrimitive() || returnType == void.class) {
            return null;
        }
        if (returnType == boolean.class) {
            return false;
        }
        if (returnType == char.class) {
            return '\0';
        }
        if (returnType == byte.class) {
            return (byte) 0;
        }
        if (returnType == short.class) {
            return (short) 0;
        }
        if (returnType == int.class) {
            return 0;
        }
        if (returnType == long.class) {
            return 0L;
        }
        if (returnType == float.class) {
            return 0f;
        }
        return 0d;
    }

    /**
     * One line about a throwable: the class and message of its real cause (reflection wrappers
     * removed), e.g. "IllegalStateException: manager missing".
     */
    public static String throwableSummary(Throwable t) {
        if (t == null) {
            return "null";
        }
        Throwable cause = unwrap(t);
        String msg = cause.getMessage();
        return cause.getClass().getSimpleName() + (msg != null ? ": " + msg : "");
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Throwable ignored) {
        }
    }

    private static Throwable unwrap(Throwable t) {
        Throwable cur = t;
        while ((cur instanceof InvocationTargetException || cur instanceof UndeclaredThrowableException)
                && cur.getCause() != null) {
            cur = cur.getCause();
        }
        return cur;
    }

    private static Method findMethod(Class<?> cls, String methodName, Class<?>[] parameterTypes)
            throws NoSuchMethodException {
        if (cls == null) {
            throw new NoSuchMethodException(methodName + " on null class");
        }
        Class<?>[] types = parameterTypes != null ? parameterTypes : new Class<?>[0];
        try {
            return cls.getMethod(methodName, types);
        } catch (NoSuchMethodException ignored) {
        }
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            try {
                Method m = c.getDeclaredMethod(methodName, types);
                m.setAccessible(true);
                return m;
            } catch (NoSuchMethodException ignored) {
            }
        }
        throw new NoSuchMethodException(cls.getName() + "." + methodName);
    }

    private static Object invoke(Method method, Object target, Object[] args) throws Exception {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof Exception) {
                throw (Exception) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw e;
        }
    }
}
