package com.pv.utils;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;

// A utility class for recording method calls made by some object. Calls made to a wrapped object's interfaces are written to the
// log with the verbose level. Exceptions thrown by the wrapped object are logged (with the debug level) and rethrown.
@SuppressWarnings("unchecked")
public final class LoggingProxy {

	/**
	 * Method objects are compared with equals, so any instance equal to one collected by
	 * registerMethods counts as a match.
	 */
	private HashMap<Method, Object> loggedMethods = new HashMap<Method, Object>();
	private boolean logArgs;
	private Object target;
	private Object proxy;
	private String tag;

	// Create a wrapper implementing the same interfaces as the given "wrapped" object. A log tag argument allows a custom tag to
	// prepend all messages (if this parameter is null, the tag will default to the wrapped class's simple name). If methodNames
	// is null or empty, all method calls except toString are logged; otherwise, only calls to methods whose names are included
	// in this parameter are logged.
	public static <T> T wrap(T wrapped, String logTag, boolean logArguments, String... methodNames) {
		return (T) new LoggingProxy(wrapped, logTag, logArguments, methodNames).proxy;
	}

	private LoggingProxy(Object wrapped, String logTag, boolean logArguments, String... methodNames) {
		// Only interfaces declared directly on the runtime class are proxied; interfaces inherited
		// from superclasses are ignored.
		if (wrapped.getClass().getInterfaces().length == 0) {
			throw new IllegalArgumentException("Object does not implement any interfaces!");
		}
		if (logTag == null) {
			logTag = wrapped.getClass().getSimpleName();
		}
		target = wrapped;
		tag = logTag;
		logArgs = logArguments;
		if (methodNames != null) {
			registerMethods(methodNames);
		}
		proxy = Proxy.newProxyInstance(wrapped.getClass().getClassLoader(), wrapped.getClass().getInterfaces(), new LoggingHandler());
	}

	private final class LoggingHandler implements InvocationHandler {
		public final Object invoke(Object interfaceObject, Method callMethod, Object[] callArguments) throws Throwable {
			Object result;

			// With an empty filter, everything except toString is logged. Otherwise only
			// registered methods are logged. An empty methodNames array falls into the first case.
			if (loggedMethods.isEmpty() ? callMethod.getName().equals("toString") : !loggedMethods.containsKey(callMethod)) {
				// Method.invoke wraps the target's exceptions in InvocationTargetException; the
				// cause is unwrapped and rethrown on both paths.
				try {
					result = callMethod.invoke(target, callArguments);
				} catch (InvocationTargetException e) {
					throw e.getCause() != null ? e.getCause() : e;
				}
			} else {
				StringBuilder builder = new StringBuilder();
				builder.append(callMethod.getName());
				builder.append("(");
				if (logArgs && callArguments != null && callArguments.length != 0) {
					for (Object arg : callArguments) {
						// Arguments are appended with no separator between them.
						builder.append(arg);
					}
				} else if (callArguments != null && callArguments.length != 0) {
					builder.append("...");
				}
				builder.append(")");
				String logMessage = builder.toString();
				String shortMessage = (logArgs && callArguments != null && callArguments.length != 0)
						? callMethod.getName() + "(" + (callArguments.length != 0 ? "..." : "") + ")" : logMessage;
				Log.v(tag, logMessage);
				try {
					result = callMethod.invoke(target, callArguments);
				} catch (Throwable t) {
					if (t instanceof InvocationTargetException && t.getCause() != null) {
						t = t.getCause();
					}
					Log.d(tag, shortMessage + " threw " + t.getClass().getSimpleName(), t);
					throw t;
				}
				// getReturnType gives void.class, never Void.class, so this test is true for void
				// methods as well and logs "returned null".
				if (logArgs && callMethod.getReturnType() != Void.class) {
					Log.v(tag, shortMessage + " returned " + result);
				} else {
					Log.v(tag, shortMessage + " returned");
				}
			}
			return result;
		}
	}

	private void registerMethods(String... methodNames) {
		for (String methodName : methodNames) {
			boolean found = false;
			for (Class<?> iface : target.getClass().getInterfaces()) {
				for (final Method ifaceMethod : iface.getMethods()) {
					if (ifaceMethod.getName().equals(methodName)) {
						loggedMethods.put(ifaceMethod, ifaceMethod);
						found = true;
					}
				}
			}
			if (!found) {
				// Every listed name must exist on some directly implemented interface. All
				// overloads with that name are logged.
				throw new IllegalArgumentException("No such method: " + methodName);
			}
		}
	}
}
