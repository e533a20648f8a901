package com.pv.nmc;

/**
 * java interface for the metadata of a context, delivered key by key while it is loaded
 *
 */
public interface tm_nmc_metadataListenerInterface {
	/**
	 * @param state load state of the metadata
	 * @param key metadata key
	 * @param value value of the key
	 * @param index index of the value when a key has several
	 * @return <code>true</code> to go on receiving metadata
	 */
	public boolean metadataCallback(int state, String key, String value, int index);
}
