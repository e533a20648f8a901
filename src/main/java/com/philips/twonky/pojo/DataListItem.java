/*
 * Wraps an SDK ListItem, optionally with a DataListPoJo, and offers title lookup, a local-flag
 * check and comparisons. equals and hashCode both key on the text of the wrapped item's bookmark.
 * Two wrappers of the same bookmark therefore match in sets and maps, while a wrapper whose item
 * has no bookmark equals only itself.
 */
package com.philips.twonky.pojo;

import com.philips.simplyshare.pojo.DataListPoJo;
import com.pv.twonkysdk.Enums;
import com.pv.twonkysdk.list.ListItem;

import java.io.Serializable;

public class DataListItem implements Serializable{
	
	private static final long serialVersionUID = 1L;
	public static final String TRUE = "true";
	
	
	/**
	 * every dataList has a field pointing to 'listItem'
	 */
	private ListItem listItem = null;
	private DataListPoJo dataListPoJo;

	/**
	 * Constructs the DataListItem object.
	 * 
	 * @param baseListItem
	 */
	public DataListItem(ListItem baseListItem) {
		// A null item is accepted; toString guards against it, but getTitle would then throw.
		this.listItem = baseListItem;
	}

	public ListItem getListItem() {
		return this.listItem;
	}

	public String getTitle() {
		return this.listItem.getProperty(com.pv.twonkysdk.Enums.Metadata.TITLE);
	}
	
	public DataListPoJo getDataListPoJo() {
		return dataListPoJo;
	}

	public void setDataListPoJo(DataListPoJo dataListPoJo) {
		this.dataListPoJo = dataListPoJo;
	}

	public boolean isLocal(){
		if(this.listItem != null  ){
			// The flag is compared without regard to case, so "TRUE" or "True" give true; a
			// missing property, a null item or any other text give false.
			String ifIsLoal = this.listItem.getProperty(Enums.Metadata.ISLOCAL);
			if( ifIsLoal != null ){
				if( ifIsLoal.toLowerCase().equals("true")){
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Same test as isLocal, for a bare ListItem without a wrapper.
	 */
	public static boolean isLocalByListItem(ListItem paramListItem) {
		if(paramListItem != null  ){			
			String ifIsLoal = paramListItem.getProperty(Enums.Metadata.ISLOCAL);
			if( ifIsLoal != null ){
				if( ifIsLoal.toLowerCase().equals("true")){
					return true;
				}
			}
		}
		return false;
	}

	public int hashCode() {
		// Follows equals: a bookmarked item hashes by its bookmark text, anything else by identity.
		if (this.listItem != null && this.listItem.getBookmark() != null) 
			return this.listItem.getBookmark().toString().hashCode();
		return super.hashCode();
	}

	public boolean equals(Object paramObj) {
		
		// Starts as true so that comparing an object with itself returns true without reading any
		// bookmark.
		boolean isSame = true;
		if (paramObj != this) {
			if (!(paramObj instanceof DataListItem)) {
				isSame = false;
			} else {
                DataListItem other = (DataListItem) paramObj;

                ListItem li = other.getListItem();
                // Example: both bookmarks print "x1", so the wrappers are equal; if either item or
                // either bookmark is null, the result is false even when both sides are null.
                if( li != null && listItem != null ){
					Enums.Bookmark bkMy = this.listItem.getBookmark();
	                Enums.Bookmark bkHe = li.getBookmark();
                    if( bkMy != null && bkHe != null ){
				        String one = bkMy.toString();
                        String two = bkHe.toString();
                        if( one.equals(two) ){
                            return isSame;
                        }
                    }
                }
                isSame = false;
            }
        }
		return isSame;		
	}
	
	public boolean equalsTitle(DataListItem dli){
		// A null argument or a null title on either side throws inside the try and yields false.
		if (dli != this) {
			try{
				if( this.getTitle().equals(dli.getTitle()) == false ){
					return false;
				}
			}catch(Exception e){
				e.printStackTrace();
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Uses the same bookmark-text test as equals; a null bookmark on either side gives false.
	 */
	public boolean equalsBookmark(Enums.Bookmark bookmark){
		if (listItem == null)
			return false;
		
		Enums.Bookmark bkMy = this.listItem.getBookmark();
        if( bkMy != null && bookmark != null ){
	        String one = bkMy.toString();
            String two = bookmark.toString();
            if( one.equals(two) ){
                return true;
            }
        }
		
		return false;		
	}
	
	public String toString() {
		return this.listItem != null ? this.getTitle() : "null";

	}	

}
