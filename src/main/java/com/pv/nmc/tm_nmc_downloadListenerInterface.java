package com.pv.nmc;

/**
 * java interface receiving the bytes of a download chunk by chunk
 *
 */
public interface tm_nmc_downloadListenerInterface {
	/**
	 * @param buffer the next chunk of data; an empty chunk ends the download
	 * @return <code>true</code> to go on downloading
	 */
	public boolean downloadCallback(byte[] buffer);
}
