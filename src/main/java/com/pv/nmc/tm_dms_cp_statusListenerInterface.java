package com.pv.nmc;

/* This callback feature delivers status information of a specific DMS resp. of
 * a CP context addressed by this DMS.
 */
public interface tm_dms_cp_statusListenerInterface {

    // Advertisement of device was updated
    int UPDATED = 0x01;

    // Contact with CP was lost
    int CONTACT_LOST = 0x02;

    // Advertisement of device was detected
    int DETECTED = 0x04;

    /* Called with the context registered via tm_dmscp_register_callback_j
     */
    void statusCallback(int context, int eventType, String bookmark);
}
