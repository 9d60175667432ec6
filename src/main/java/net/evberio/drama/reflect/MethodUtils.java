package net.evberio.drama.reflect;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class MethodUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(MethodUtils.class);

    /**
     * Maps each primitive type to its wrapper so that primitive signatures can accept boxed
     * runtime arguments.
     */
    private static final Map<Class<?>, Class<?>> BOXING_MAP = new HashMap<>();

    static {
        BOXING_MAP.put(boolean.class, Boolean.class);
        BOXING_MAP.put(float.class, Float.class);
        BOXING_MAP.put(double.class, Double.class);
        BOXING_MAP.put(byte.class, Byte.class);
        BOXING_MAP.put(short.class, Short.class);
        BOXING_MAP.put(int.class, Integer.class);
        BOXING_MAP.put(long.class, Long.class);
        BOXING_MAP.put(char.class, Character.class);
    }

    private MethodUtils() {
    }

    /**
     * Looks at the constructors of a specified class and finds matching constructor for the provided parameters.
     *
     * @param clazz  Class to find appropriate constructor for
     * @param params Constructor parameters
     * @param <T>    Type to construct
     * @return Matching constructor or null if no constructors matched parameters supplied
     */
    public static <T> Constructor<T> findMatchingConstructor(final Class<T> clazz, final Object... params) {
        @SuppressWarnings("unchecked") final Constructor<T>[] constructors = (Constructor<T>[]) clazz.getConstructors();
        LOGGER.trace("Selecting constructor");
        // Only public constructors are searched, and the first compatible one wins. With overloads
        // that both accept the arguments, the choice depends on reflection order.
        for (final Constructor<T> constructor : constructors) {
            if (parametersMatch(constructor.getParameterTypes(), params)) {
                return constructor;
            }
            LOGGER.trace("Constructor with parameters {} does not match", Arrays.toString(constructor.getParameterTypes()));
        }
        return null;
    }

    /**
     * Reflectively locates a public method on a class.
     *
     * @param clazz      Class to locate method on
     * @param methodName Name of the method
     * @param params     Method parameters
     * @return {@link Method} if method is found, null otherwise
     */
    public static Method findMatchingMethod(final Class<?> clazz,
                                            final String methodName,
                                            final Object... params) {
        // getMethods includes inherited public methods. The first one matching both name and
        // arguments is returned.
        for (final Method method : clazz.getMethods()) {
            if (method.getName().equals(methodName)) {
                if (parametersMatch(method.getParameterTypes(), params)) {
                    return method;
                }
            }
        }
        return null;
    }

    /**
     * Checks if a set of parameter types matches a (runtime) set of parameters, taking boxing into account.
     *
     * @param parameterTypes Expected parameter types (signature)
     * @param params         Actual object being passed
     * @return True if parameters are compatible, false otherwise.
     */
    public static boolean parametersMatch(final Class<?>[] parameterTypes,
                                          final Object[] params) {
        // A varargs call with no arguments passes an empty array, not null, so it matches a
        // zero-parameter signature through the length check.
        if (parameterTypes == null && params == null) {
            return true;
        }
        if (parameterTypes == null || params == null) {
            return false;
        }

        if (parameterTypes.length != params.length) {
            return false;
        }

        for (int i = 0; i < parameterTypes.length; i++) {
            if (!isTypeCompatible(parameterTypes[i], params[i])) {
                return false;
            }
        }
        return true;
    }

    private static Class<?> getPrimitiveWrapper(final Class<?> primitiveType) {
        return BOXING_MAP.containsKey(primitiveType) ? BOXING_MAP.get(primitiveType) : null;
    }

    private static boolean isTypeCompatible(final Class<?> parameterType, final Object param) {
        // A null argument fits any reference parameter, as it does in a plain call.
        if (param == null) {
            return !parameterType.isPrimitive();
        }
        final Class<?> paramClass = param.getClass();
        return parameterType.isAssignableFrom(paramClass) || isTypeCompatibleWithBoxing(parameterType, paramClass);
    }

    /**
     * Boxing only matters when one side is primitive. Argument classes come from getClass() and
     * are never primitive, so in practice this maps a primitive target to its wrapper. An int
     * parameter then accepts an Integer argument, but a long parameter rejects an Integer, because
     * no widening is done.
     */
    private static boolean isTypeCompatibleWithBoxing(final Class<?> targetClass, final Class<?> parameterClass) {
        // When neither side is primitive, the plain assignability check in isTypeCompatible has
        // already decided the result.
        if (!targetClass.isPrimitive() && !parameterClass.isPrimitive()) {
            return false;
        }
        final Class<?> convertedTarget = targetClass.isPrimitive() ? getPrimitiveWrapper(targetClass) : targetClass;
        final Class<?> convertedParameter = parameterClass.isPrimitive() ? getPrimitiveWrapper(parameterClass) : parameterClass;
        return convertedTarget.isAssignableFrom(convertedParameter);
    }
}
