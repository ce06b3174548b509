/*
 * Coroutine exception handler that hands an uncaught coroutine exception to the thread
 * pre-handler, but only on API levels 26 and 27. The pre-handler is read through a reflective
 * static method on Thread. That lookup is cached: the field first holds this instance as a
 * not-yet-looked-up marker, then the found Method or null.
 */
package crash.handler;

import android.os.Build;

import kotlin.coroutines.AbstractCoroutineContextElement;
import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.CoroutineExceptionHandler;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public final class ReflectiveUncaughtHandler extends AbstractCoroutineContextElement implements CoroutineExceptionHandler {
    /**
     * Holds this instance until the lookup has run, then the Method or null; the self-reference
     * sentinel lets null mean looked up and unavailable.
     */
    private volatile Object _preHandler;

    public ReflectiveUncaughtHandler() {
        super(CoroutineExceptionHandler.Key);
        this._preHandler = this;
    }

    // Looks up Thread.getUncaughtExceptionPreHandler once and caches the result, null if unavailable.
    private final Method getPreHandler() {
        Object obj = this._preHandler;
        if (obj == this) {
            Method method = null;
            try {
                Method declaredMethod = Thread.class.getDeclaredMethod("getUncaughtExceptionPreHandler", new Class[0]);
                // Only a public static method is kept, since it is invoked below with a null
                // receiver; any lookup failure leaves method null and is cached as such.
                if (Modifier.isPublic(declaredMethod.getModifiers()) && Modifier.isStatic(declaredMethod.getModifiers())) {
                    method = declaredMethod;
                }
            } catch (Throwable unused) {
            }
            this._preHandler = method;
            return method;
        }
        return (Method) obj;
    }

    // Forwards the exception to the platform pre-handler on API levels 26 and 27.
    @Override
    public void handleException(CoroutineContext context, Throwable throwable) throws IllegalAccessException, InvocationTargetException {
        Method method;
        if (26 <= Build.VERSION.SDK_INT && Build.VERSION.SDK_INT < 28 && (method = getPreHandler()) != null) {
            Object obj = null;
            // A null receiver is valid because the method was checked to be static; reflective
            // invoke exceptions propagate to the caller.
            Object result = method.invoke(null, new Object[0]);
            // A result that is not an UncaughtExceptionHandler, null included, is ignored and
            // nothing is forwarded.
            if (result instanceof Thread.UncaughtExceptionHandler) {
                obj = result;
            }
            Thread.UncaughtExceptionHandler handler = (Thread.UncaughtExceptionHandler) obj;
            if (handler != null) {
                handler.uncaughtException(Thread.currentThread(), throwable);
            }
        }
    }
}
