/*
 * Tests the service loader and the default service manager. Each test loads a dependency group
 * through load, and the listener stores the outcome in a shared field: the loader on success, or
 * the exception on failure. The connection factory is reset to null before and after every test,
 * so services come from the default registration unless a test installs its own manager. The tests
 * cover three cases: a session shared by two loaders, an interface with no registration, and a
 * start failure passed on to a dependant with its root cause kept.
 */
package com.pv.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.pv.service.ServiceDependencies;
import com.pv.service.ServiceDependencyFailedException;
import com.pv.service.ServiceException;
import com.pv.service.ServiceInfo;
import com.pv.service.ServiceLoader;
import com.pv.service.ServiceMember;
import com.pv.service.ServiceNotFoundException;
import com.pv.service.provider.ServiceBase;
import com.pv.service.provider.ServiceConnection;
import com.pv.service.provider.ServiceContext;
import com.pv.service.provider.ServiceModuleInfo;
import com.pv.task.BackgroundTask;
import com.pv.twonkysdk.task.TaskManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pelmelix.contract.ServiceMarker;

@RunWith(RobolectricTestRunner.class)
public class ServiceManagerTest {

	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Holds the loader when loading succeeded or the ServiceException when it failed; load clears
	 * it first, so a stale result never passes for a new one.
	 */
	private Object outcome;

	private final ServiceLoader.Listener listener = new ServiceLoader.Listener() {
		public void onServicesLoaded(ServiceLoader loader) { outcome = loader; }
		public void onServicesFailed(ServiceLoader loader, ServiceException e) { outcome = e; }
	};

	@Before
	@After
	public void useServicesXml() {
		ServiceConnection.setFactory(null);
	}

	private ServiceLoader load(ServiceDependencies dependencies) {
		ServiceLoader loader = new ServiceLoader(context, dependencies);
		outcome = null;
		// The tests read outcome right after this returns, without running a looper, so they rely
		// on the listener having been called by then.
		loader.load(listener, false, true);
		return loader;
	}

	@Test
	public void loadsARegisteredServiceAndSharesItsSessionUntilTheLastUserCloses() {
		ServiceDependencies.SimpleDependencies group = new ServiceDependencies.SimpleDependencies(TaskManager.class);
		ServiceLoader loader = load(group);
		assertSame(loader, outcome);
		TaskManager tasks = (TaskManager) group.getService(0);
		BackgroundTask task = new BackgroundTask() {
			protected void performWork() { }
			public boolean canCancel() { return true; }
		};
		// The task is registered with the shared manager so that its cancellation shows when the
		// manager's session ends.
		assertTrue(tasks.addTask(task, TaskManager.TaskType.DOWNLOAD));

		// A second user that neither starts nor requires it, as StartupService.getLibraryVersion asks.
		ServiceDependencies.SimpleDependencies single = new ServiceDependencies.SimpleDependencies(TaskManager.class);
		single.setShouldStartIfNeeded(0, false);
		single.setRequired(0, false);
		// A second user that is neither started nor required loads and unloads in turn; the same
		// manager instance comes back and the first user's task is left running.
		load(single).unload(false);
		assertSame(tasks, single.getService(0));
		assertFalse(task.isCancelled());

		// Only when the last user unloads does the session end and cancel the task.
		loader.unload(false);
		assertTrue(task.isCancelled());
	}

	@Test
	public void anUnregisteredInterfaceIsNotFound() {
		load(new ServiceDependencies.SimpleDependencies(ServiceMarker.class));
		// The failure may come wrapped, so the test looks for a ServiceNotFoundException in it
		// rather than checking its class.
		assertNotNull(ServiceNotFoundException.find((Throwable) outcome));
	}

	public interface Needed { }

	public static class BrokenNeeded extends ServiceBase implements Needed {
		public BrokenNeeded(ServiceContext context) { super(context); }
		/**
		 * An Error rather than an Exception, so the test also checks that a non-Exception
		 * throwable survives as the root cause.
		 */
		protected void doStart() { throw new UnsatisfiedLinkError("no native library"); }
	}

	public static class Dependant extends ServiceBase {
		/**
		 * Marking this field as a member makes Dependant need a Needed, so the broken start of
		 * Needed reaches Dependant.
		 */
		@ServiceMember public Needed needed;
		public Dependant(ServiceContext context) { super(context); }
	}

	@Test
	public void aDependencyThatFailsToStartFailsItsDependant() throws Exception {
		ServiceManager manager = (ServiceManager) ServiceConnection.createDefaultFactory(context);
		// Registers the Needed interface with BrokenNeeded as its implementation; the other module
		// fields are left null.
		manager.addModule(new ServiceModuleInfo(Needed.class, null, null, null, null, BrokenNeeded.class, null));
		manager.addModule(new ServiceModuleInfo(Dependant.class, null, null, null, null, Dependant.class, null));
		ServiceConnection.setFactory(manager);

		load(new ServiceDependencies.SimpleDependencies(Dependant.class));
		assertTrue(String.valueOf(outcome), outcome instanceof ServiceDependencyFailedException);
		Throwable root = (Throwable) outcome;
		// Walks to the deepest cause; it is expected to be the UnsatisfiedLinkError thrown by
		// BrokenNeeded.doStart.
		while (root.getCause() != null)
			root = root.getCause();
		assertEquals(UnsatisfiedLinkError.class, root.getClass());
	}
}
