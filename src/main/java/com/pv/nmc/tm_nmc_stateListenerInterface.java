package com.pv.nmc;

/**
 * @brief Callback that receives status changes for tm_nmc instances.
 *
 */
public interface tm_nmc_stateListenerInterface {
    /** State key to indicate run state of SDK. **/
    public static final String NMC_STATE_KEY_RUNSTATE ="NMCRunState";
    /** State key indicating a critical error. **/
    public static final String NMC_STATE_KEY_CRITICAL_ERROR ="NMCCriticalError";
    /** State key to indicate usage mode of SDK. **/
    public static final String NMC_STATE_KEY_MODE ="NMCMode";
    /** State key indicating a network change **/
    public static final String NMC_STATE_KEY_NETWORK_CHANGE ="NMCNetworkChange";
    
    /**
     * Called upon changes of the SDK state. Values are interpreted from the context of the key.
     * @param stateKey key describing the state operation/change, see NMC_STATE_KEY_* variables
     * @param stateValue Value to be interpreted from stateKey value. May be empty.
     */
    public void stateCallback(String stateKey,String stateValue);
}
