/*
 * Asks the native layer to rescan the network: it creates a client context, sends the "NMCRescan"
 * ioctl through it, then deletes the context, returning true only when the ioctl reports error
 * code zero.
 */
package pelmelix.control;

import com.pv.nmc.tm_dms_cp_j;
import com.pv.types.tm_int32_class_j;
import com.pv.types.tm_string_class_j;
import com.pv.utils.Log;

public final class NmcControls {
	public static boolean rescanNetwork() {
		boolean result = false;
		try {
			tm_int32_class_j suClientKey = new tm_int32_class_j(0);

			int error;
			error = tm_dms_cp_j.tm_dmscp_create_context_jni(suClientKey);
			tm_string_class_j fault_code = new tm_string_class_j(new String());
			error = tm_dms_cp_j.tm_dmscp_ioctl_jni(suClientKey.Value, "NMCRescan", 0, fault_code);
			if ((error) != 0) {
				Log.w("NMCControls", "Unable to rescan network" + error);
			} else {
				Log.d("NMCControls", "started rescan network");
				result = true;
			}
			tm_dms_cp_j.tm_dmscp_delete_context_jni(suClientKey.Value);
		} catch (Exception e) {

		}
		// Stays false when the ioctl returns nonzero or when any exception is thrown, since the
		// catch block swallows it.
		return result;
	}	
}
