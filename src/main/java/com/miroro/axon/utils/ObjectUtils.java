package com.miroro.axon.utils;

import com.miroro.platform.logmon.Logger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Utility class for dealing with Objects.
 *
 */
public final class ObjectUtils {
    private static final Logger LOG = Logger.Factory.getLogger();

    private ObjectUtils() {
        // Utility class, not to be instantiated.
    }

    private static boolean handleInt(String methodName, Object baseObject, String value) {
        try {
            // Integer.valueOf throws NumberFormatException for non-numeric text; the broad catch
            // turns that into false so the long and boolean attempts still run.
            Method m = baseObject.getClass().getMethod(methodName, int.class);
            m.invoke(baseObject, Integer.valueOf(value));
            return true;
        } catch (Exception e) {
            LOG.debugPrintf("Got exception.", new Object[] {e});
            return false;
        }
    }

    private static boolean handleLong(String methodName, Object baseObject, String value) {
        try {
            Method m = baseObject.getClass().getMethod(methodName, long.class);
            // NumberFormatException is not caught here, so a non-numeric value that gets this far
            // propagates out of handleRawValue.
            m.invoke(baseObject, Long.valueOf(value));
            return true;
        } catch (NoSuchMethodException | SecurityException | IllegalAccessException
                | IllegalArgumentException | InvocationTargetException e) {
            LOG.debugPrintf("Got exception.", new Object[] {e});
            return false;
        }
    }

    private static boolean handleString(String methodName, Object baseObject, String value) {
        try {
            Method m = baseObject.getClass().getMethod(methodName, String.class);
            m.invoke(baseObject, value);
            return true;
        } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException
                | NoSuchMethodException | SecurityException e) {
            LOG.debugPrintf("Got exception.", new Object[] {e});
            return false;
        }
    }

    private static boolean handleBoolean(String methodName, Object baseObject, String value) {
        try {
            // The boxed Boolean setter is looked up first; only when none exists is the primitive
            // boolean setter tried below.
            Method m = baseObject.getClass().getMethod(methodName, Boolean.class);
            // Boolean.valueOf yields false for any text other than "true" ignoring case, so this
            // never fails on input format.
            m.invoke(baseObject, Boolean.valueOf(value));
        } catch (IllegalAccessException e) {
            LOG.debugPrintf("Got exception.", new Object[] {e});
            return false;
        } catch (InvocationTargetException e) {
            LOG.debugPrintf("Got exception.", new Object[] {e});
            return false;
        } catch (NoSuchMethodException e) {
            LOG.debugPrintf("Got exception.", new Object[] {e});
            try {
                Method m = baseObject.getClass().getMethod(methodName, boolean.class);
                m.invoke(baseObject, Boolean.valueOf(value));
            } catch (Exception e1) {
                LOG.debugPrintf("Got exception.", new Object[] {e1});
                return false;
            }
        }
        return true;
    }

    /**
     * This attempts all possible invocation based on raw values.
     *
     * @param methodName the name of the method
     * @param baseObject the object to be used for invocation
     * @param value the value to be passed
     * @return success or failure
     */
    public static boolean handleRawValue(String methodName, Object baseObject,
            String value) {
        // Order matters: a String setter is tried first, then int, long and boolean, and the first
        // overload that succeeds wins, so "5" goes to a String setter when one exists.
        return handleString(methodName, baseObject, value) || handleInt(methodName, baseObject, value)
                || handleLong(methodName, baseObject, value)
                || handleBoolean(methodName, baseObject, value);
    }

    /**
     * Does a reflection based method invocation on the passed object.
     *
     * @param methodName the name of the method
     * @param baseObject the object to be used for invocation
     * @param values the values to be passed
     * @return success or failure
     */
    public static boolean invokeMethod(String methodName, Object baseObject, Object... values) {
    	// Integer, Boolean and Long arguments are matched as primitive parameters, so a method
    	// taking boxed types of those will not be found.
    	Class[] typeArray = getTypes(values);
        try {
            Method m = baseObject.getClass().getMethod(methodName, typeArray);
            m.invoke(baseObject, values);
            return true;
        } catch (Exception e) {
            LOG.error("Failed to invoke a method.", new Object[] {e});
            return false;
        }
    }

	/**
	 * This return Class [] for parameters
	 *
	 * @param values
	 *            array of object values
	 * @return classes array
	 */
	private static Class[] getTypes(Object... values) {
		// Types are recorded by exact runtime class; getMethod needs exact parameter types, so a
		// subclass argument does not match a supertype parameter.
		Class[] typeArray = new Class[values.length];
		int i = 0;
		for (Object value : values) {
			if (value instanceof Integer) {
				typeArray[i] = int.class;
			} else if (value instanceof Boolean) {
				typeArray[i] = boolean.class;
			} else if (value instanceof Long) {
				typeArray[i] = long.class;
			} else {
				// A null value throws NullPointerException here, before the try in invokeMethod,
				// so it is not reported as false.
				typeArray[i] = value.getClass();
			}
			i++;
		}
		return typeArray;
	}
}
