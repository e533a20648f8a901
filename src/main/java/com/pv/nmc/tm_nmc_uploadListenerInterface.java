package com.pv.nmc;

/**
 * java interface supplying the bytes of an upload chunk by chunk
 *
 */
public interface tm_nmc_uploadListenerInterface {
	/**
	 * @param buffer buffer to fill with the next chunk of data
	 * @return number of bytes put into buffer; 0 or less ends the upload
	 */
	public int uploadCallback(byte[] buffer);
}
