package com.pv.utils;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executor;

// A Set that serves as a layer between interface calls and interface implementors. When some object feeds an ObserverSet's proxy
// object, those calls are executed once for each observer.
public final class ObserverSet<OBSERVER> implements Set<OBSERVER> {

	private OBSERVER proxy;
	private Set<OBSERVER> observers;
	private Executor proxyExecutor;
	private Executor notifyExecutor;





	// Create an ObserverSet for the given observer interface. Events will be proxied to the observers on the proxy's thread.
	public ObserverSet(Class<OBSERVER> observerClass) { this(observerClass, null, null); }
	public ObserverSet(Class<OBSERVER> observerClass, byte flags) { this(observerClass, null, null); }
	// Create an ObserverSet for the given observer interface. Events will be proxied on the proxyExecutor's thread. Events passed
	// to the proxied observer will be executed on notifyExecutor. The latter feature is useful to guarantee that the given
	// observer is always notified on a certain thread (e.g., the UI thread). Note that, since this object uses the given observer
	// class's ClassLoader, in some cases, the resulting class may belong to a "parent" class loader (e.g., the system
	// ClassLoader). This may cause unexpected class/type problems.
	private ObserverSet(Class<OBSERVER> observerClass, Executor proxyExecutor, Executor notifyExecutor) {
		// checkedSet rejects observers of the wrong runtime type. The copy-on-write set lets
		// observers be added or removed while a notification loop runs.
		observers = Collections.checkedSet(new CopyOnWriteArraySet<OBSERVER>(), observerClass);
		proxy = (OBSERVER) Proxy.newProxyInstance(
				observerClass.getClassLoader(), new Class[] { observerClass }, new ProxyHandler());
		this.proxyExecutor = proxyExecutor;
		this.notifyExecutor = notifyExecutor;
	}
	// Get a proxy object that will generate "notifyExecutor" calls for each observer in the set.
	public final OBSERVER getProxy() { return proxy; }





	private final class ProxyHandler implements InvocationHandler {
		public final Object invoke(Object proxy, final Method method, final Object[] args) {
			// With no observers, nothing is scheduled and only the default return value is
			// produced.
			if (!observers.isEmpty()) {
				if (proxyExecutor == null) {
					for (final OBSERVER observer : observers) {
						if (notifyExecutor == null) {
							invokeObserver(observer, method, args);
						} else {
							notifyExecutor.execute(new Runnable() {
								public final void run() {
									invokeObserver(observer, method, args);
								}
							});
						}
					}
				} else {
					// The observer set is walked later on the proxy executor, so observers added
					// after the call may still be notified.
					proxyExecutor.execute(new Runnable() {
						public final void run() {
							for (final OBSERVER observer : observers) {
								if (notifyExecutor == null) {
									invokeObserver(observer, method, args);
								} else {
									notifyExecutor.execute(new Runnable() {
										public final void run() {
											invokeObserver(observer, method, args);
										}
									});
								}
							}
						}
					});
				}
			}
			// The caller never gets an observer's result. Primitive returns get zero or false so
			// unboxing does not fail; object returns get null.
			Class returnType = method.getReturnType();
			Object result = null;
			if (returnType != Void.TYPE && returnType.isPrimitive()) {
				if (returnType == java.lang.Boolean.TYPE) {
					result = java.lang.Boolean.FALSE;
				} else if (returnType == java.lang.Integer.TYPE) {
					result = new java.lang.Integer(0);
				} else if (returnType == java.lang.Byte.TYPE) {
					result = new java.lang.Byte((byte) 0);
				} else if (returnType == java.lang.Character.TYPE) {
					result = new java.lang.Character((char) 0);
				} else if (returnType == java.lang.Short.TYPE) {
					result = new java.lang.Short((short) 0);
				} else if (returnType == java.lang.Long.TYPE) {
					result = new java.lang.Long(0);
				} else if (returnType == java.lang.Float.TYPE) {
					result = new java.lang.Float(0.0f);
				} else if (returnType == java.lang.Double.TYPE) {
					result = new java.lang.Double(0.0);
				}
			}
			return result;
		}
	}

	/**
	 * An exception from one observer is logged and does not stop the others from being called.
	 */
	static void invokeObserver(Object observer, Method method, Object[] args) {
		try {
			method.invoke(observer, args);
		} catch (Exception e) {
			Log.w("ObserverSet", "error notifying observer", e);
		}
	}





	public final boolean add(OBSERVER object) { return observers.add(object); }
	public final boolean addAll(Collection<? extends OBSERVER> collection) { return observers.addAll(collection); }
	public final void clear() { observers.clear(); }
	public final boolean contains(Object object) { return observers.contains(object); }
	public final boolean containsAll(Collection<?> collection) { return observers.containsAll(collection); }
	public final boolean isEmpty() { return observers.isEmpty(); }
	public final Iterator<OBSERVER> iterator() { return observers.iterator(); }
	public final boolean remove(Object object) { return observers.remove(object); }
	public final boolean removeAll(Collection<?> collection) { return observers.removeAll(collection); }
	public final boolean retainAll(Collection<?> collection) { return observers.retainAll(collection); }
	public final int size() { return observers.size(); }
	public final Object[] toArray() { return observers.toArray(); }
	public final <T> T[] toArray(T[] array) { return observers.toArray(array); }
}
