package com.pv.nmc;

/**
 * java interface for progress reports of a long running operation of a context
 *
 */
public interface tm_nmc_progressListenerInterface {
	/**
	 * @param id id of the reported operation
	 * @param progress progress of the operation
	 * @return <code>true</code> to go on
	 */
	public boolean progressCallback(int id, int progress);
}
