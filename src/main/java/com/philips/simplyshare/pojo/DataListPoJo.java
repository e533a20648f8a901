/*
 * Holds display text paired with a WellKnownBookmark; BrowseListItem shows the text and stores the
 * whole object as its view tag. The no-argument constructor leaves both fields null.
 */
package com.philips.simplyshare.pojo;

import com.pv.twonkysdk.Enums;

public class DataListPoJo {
	private String text;
	private Enums.WellKnownBookmark wellKnownBookmark;
	
	public DataListPoJo(String text, Enums.WellKnownBookmark wellKnownBookmark){
		this.text = text;
		this.wellKnownBookmark = wellKnownBookmark;
	}
	public DataListPoJo(){
	
	}
	public String getText() {
		return text;
	}
	public void setText(String text) {
		this.text = text;
	}
	public Enums.WellKnownBookmark getWellKnownBookmark() {
		return wellKnownBookmark;
	}
	public void setWellKnownBookmark(Enums.WellKnownBookmark wellKnownBookmark) {
		this.wellKnownBookmark = wellKnownBookmark;
	}
	
}
