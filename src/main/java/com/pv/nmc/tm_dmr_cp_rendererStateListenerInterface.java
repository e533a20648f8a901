package com.pv.nmc;

/**
 * java interface for UPnP play state changes of a renderer, registered per renderer bookmark
 *
 */
public interface tm_dmr_cp_rendererStateListenerInterface {
	/**
	 * @param bookmark bookmark of the renderer
	 * @param eUpnpState the UPnP play state, see tm_dmr_cp_statusListenerInterface
	 * @return <code>true</code> if the state was handled
	 */
	public boolean rendererStateCallback(String bookmark, int eUpnpState);
}
