package com.philips.twonky.pojo;

import android.graphics.Point;

/**
 * This object includes two devices: a renderer and a server.
 */
public class DevicePair {
	
    /** Renderer device */
    private DataListItem render;
    /** Server device */
    private DataListItem server;
    
    private Point lineFirstPoint = new Point();
    private Point lineEndPoint = new Point();    
    
    /**
     * Constructs the DevicePair object based on render and server.
     *
     * @param renderItem renderer device
     * @param serverItem server device
     */
    public DevicePair(DataListItem renderItem, DataListItem serverItem, Point firstPoint, Point endPoint){		
		// Both devices are required, because equals, hashCode and toString dereference them
		// without checks.
		if (renderItem == null || serverItem == null)
			throw new NullPointerException("construct DevicePair failed! render or server is null");
		
		this.render = renderItem;
        this.server = serverItem;
        // The given points replace the defaults and may be null.
        this.lineFirstPoint = firstPoint;
        this.lineEndPoint = endPoint;
	}

	public boolean equals(Object paramObj){
		boolean isSame = true;

		if (this == paramObj)
			return isSame;
		
		if ( !(paramObj instanceof DevicePair) ){
			isSame = false;
		}else{
			DevicePair dp = (DevicePair)paramObj;
			// Pairs are equal when both the renderer and the server are equal under
			// DataListItem.equals, which compares bookmarks.
			if( !this.render.equals(dp.getRender()) ){
				isSame = false;
			}else if( !this.server.equals(dp.getServer()) ){
				isSame = false;
			}
		}
		
		return isSame;
	}	

	public int hashCode() {
		// Combines both devices' hashes, which follow DataListItem.equals (bookmark text).
		int hashCode = 629 + this.render.hashCode();
		hashCode = hashCode * 37 + this.server.hashCode();
		return hashCode;
	}
	
	public String toString() {
		// Assumes both devices wrap a list item; a wrapper without one throws here.
		return "Pair <-> Render:"+this.render.getListItem().getBookmark()+"; Server:"+this.server.getListItem().getBookmark(); 
	}
	
	public DataListItem getRender() {
		return render;
	}

	public DataListItem getServer() {
		return server;
	}
	
	public Point getLineFirstPoint() {
		return lineFirstPoint;
	}
	
	public void setLineFirstPoint(Point lineFirstPoint) {
		this.lineFirstPoint = lineFirstPoint;
	}

	public Point getLineEndPoint() {
		return lineEndPoint;
	}
	
	public void setLineEndPoint(Point lineEndPoint) {
		this.lineEndPoint = lineEndPoint;
	}

}
