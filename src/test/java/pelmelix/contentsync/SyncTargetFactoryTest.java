/*
 * Saves a sync target entry to the target store through SyncTargetFactory.toSyncTargetData and
 * looks its row up again by alias. It then converts the row back with toSyncTarget and checks that
 * the remote path, both flags and the three enum settings match what was saved.
 */
package pelmelix.contentsync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pv.contsync.util.SyncRequest;
import com.pv.twonkysdk.Enums;
import com.pv.twonkysdk.sync.SyncTarget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pelmelix.sync.SyncTargetStore;

@RunWith(RobolectricTestRunner.class)
public class SyncTargetFactoryTest {

	@Test
	public void aTargetKeptInTheDatabaseReadsBackAsItWasSaved() {
		// The entry is later found with getTargetForAlias("kept"), the same text as its bookmark.
		SyncTargetEntry saved = new SyncTargetEntry(Enums.createBookmark("kept"), null);
		saved.setRemoteIP("nas.local");
		saved.setRemotePath("/dav/kept");
		saved.setLocalPath("/sdcard/kept");
		saved.setSecureConnection(true);
		// Secure and auto sync take opposite values, so a swap of the two fields would fail the
		// asserts.
		saved.setEnableAutoSync(false);
		saved.setSyncDirection(SyncTarget.SyncDirection.BI_DIRECTIONAL);
		saved.setSyncMode(SyncTarget.SyncMode.SYNC_AFTER_LAST);
		saved.setSyncDepth(SyncTarget.SyncDepth.TOP_LEVEL);
		SyncTargetStore store = new SyncTargetStore(RuntimeEnvironment.getApplication()).open();
		store.addTarget(SyncTargetFactory.toSyncTargetData(saved));
		SyncRequest row = store.getTargetForAlias("kept");
		// The store is closed before conversion; the row alone carries the values.
		store.close();

		// Converted with a null second argument, matching how the entry was built.
		SyncTarget read = SyncTargetFactory.toSyncTarget(row, null);

		assertEquals("/dav/kept", read.getRemotePath());
		assertTrue(read.isSecureConn());
		assertFalse(read.isEnableAutoSync());
		assertEquals(SyncTarget.SyncDirection.BI_DIRECTIONAL, read.getSyncDirection());
		assertEquals(SyncTarget.SyncMode.SYNC_AFTER_LAST, read.getSyncMode());
		assertEquals(SyncTarget.SyncDepth.TOP_LEVEL, read.getSyncDepth());
	}
}
