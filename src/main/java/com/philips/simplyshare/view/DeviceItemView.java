/*
 * Shows one device as an icon and a name inside a DragGalleryLayout and takes part in
 * drag-to-connect. On each layout pass it looks up its parent, binds its child views, colours the
 * name by the parent's type and reapplies the icon from the bound DataListItem. While a view is
 * dragged, setDragingViewInfo tests the drag point against this item's connect rectangle and
 * reports a hit to the parent through setTargetViewInfo. getConnectPoint gives the end point of a
 * connection line on the parent's top or bottom edge. Static helpers map device and model names to
 * drawables through a cache that all instances share.
 */
package com.philips.simplyshare.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.philips.airstudio.R;
import com.philips.simplyshare.listener.Draggable;
import com.philips.simplyshare.util.ComputeTool;
import com.philips.simplyshare.util.OurLog;
import com.philips.twonky.pojo.DataListItem;
import com.philips.twonky.provider.PhilipsIconProvider;
import com.pv.twonkysdk.Enums;
import com.pv.twonkysdk.list.ListItem;

import java.util.Hashtable;

public class DeviceItemView extends LinearLayout implements Draggable,IData 
{
	private static final String TAG="DeviceItemView";
	public static final int UNCONNECT_ALPHA=100;
	
	private ImageView deviceIcon;
	private TextView deviceName;
	private DataListItem data;
	/**
	 * Fixed at 1, so when this item is the one being dragged, other items test it against their
	 * widened rectangle in getConnectRect.
	 */
	private int dragType=1;
	private Draggable parent;
	/**
	 * Reused and overwritten by getItemRect on every call: left and right hold window x positions,
	 * while top and bottom are relative to the parent.
	 */
	private Rect itemRect=new Rect();
	private Point itemPoint=new Point();
	private boolean isMdpiPhone;
	private int offsetWidth;
	private int offsetHeight;
	private ImageView serverCircleBackground;
	private ImageView playerCircleBackground;
	
	
	
	/**
	 * Static, so one cache is shared by every instance. Keys come from convertKey, as
	 * "name:number" or "devicename:temp".
	 */
	private static Hashtable<String, Drawable> deviceIcons = new Hashtable<String, Drawable>();
	
	public DeviceItemView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		super.setWillNotDraw(false);
		mContext=context;
		setup();
	}
	
	public DeviceItemView(Context context)
	{
		super(context);
		super.setWillNotDraw(false);
		mContext=context;
		setup();
	}

	private void setup()
	{
		isMdpiPhone = ComputeTool.isSmallPhone(mContext);
		offsetWidth=(int) (mContext.getResources().getDimension(R.dimen.device_spacing)/2);
		// The vertical slack that getConnectRect adds above and below the item: 250 px, or 45+122
		// dp converted to pixels on small phones.
		offsetHeight=isMdpiPhone ? (int)ComputeTool.dip2px(mContext, 45+122) : 250;
	}
	
	private void findViews() 
	{
		deviceIcon=(ImageView) findViewById(R.id.deviceIcon);
		serverCircleBackground = (ImageView)findViewById(R.id.serverCircleBackground);
		playerCircleBackground = (ImageView)findViewById(R.id.playerCircleBackground);
		deviceName=(TextView) findViewById(R.id.deviceName);
		
		// The cast requires the item to sit directly in a DragGalleryLayout. Type 2 is the server
		// row and gets black text with a white shadow.
		boolean isServer = ((DragGalleryLayout)(this.getParent())).getType() ==2;
		if(isServer)
		{
			deviceName.setTextColor(Color.BLACK);
			deviceName.setShadowLayer(3, 1.5F, 1.3F, Color.WHITE);
		}
		else
		{
			deviceName.setTextColor(Color.WHITE);
			deviceName.setShadowLayer(3, 1.5F, 1.3F, Color.BLACK);
		}
		// Reapplies the icon, because setData may run before the first layout, when deviceIcon is
		// still unbound.
		updateDeviceIcon();
	}

	//unconnect device setup "Alpha"
	public void setAlpha(int alpha)
	{
		// The text becomes white with the given alpha, which replaces the colour that findViews
		// chose.
		deviceName.setTextColor(Color.argb(alpha, 255, 255, 255));
		deviceIcon.setAlpha(alpha);
	}
	
	public void setIconAlpha(int alpha)
	{
		deviceIcon.setAlpha(alpha);
	}
	
	public void setData(DataListItem data)
	{
		this.data = data;
		updateDeviceIcon();
	}
	
	private void updateDeviceIcon()
	{
		if(data != null)
		{
			PhilipsIconProvider.getInstance().setupDeviceIcon(data.getListItem(), deviceIcon);
		}
	}
	
	public DataListItem getData()
	{
		return this.data;
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) 
	{
		super.onLayout(changed, left, top, right, bottom);
		parent = (Draggable) this.getParent();//得到父对象
		// Runs on every layout pass, so the views, the parent and the colours are re-read each
		// time.
		findViews();
	}
	
	
	////////////////////////////////////////////////////////////set view drag point info////////////////////////////////////////////////////////
	@Override
	public void setDragingViewInfo(View view, Point o) 
	{
		//set target view info
		if (!equals(view))
		{
			// The dragged view must implement Draggable, or this cast throws.
			Draggable e=(Draggable) view;
			
			// This call also refreshes itemRect, so the point built below uses the current
			// position.
			Rect r=getConnectRect(e.getDragType());
			if ((r.contains(o.x, o.y)) && (parent != null))
			{
				Point p=new Point(itemRect.left+this.getMeasuredWidth()/2, itemRect.bottom);
				parent.setTargetViewInfo(this, p);
			}
		}
	}

	@Override
	public void setTargetViewInfo(View view, Point o) {
		//device items do not act as drop targets
	}
	
	//////////////////////////////////////////////////////connect element support/////////////////////////////////////////////////////
	private Rect getItemRect()
	{
		int[] l=new int[2];
		getLocationInWindow(l);//得到当前UI相对窗口的位置
		itemRect.left=l[0];
		itemRect.right=l[0]+this.getMeasuredWidth();
		itemRect.top=this.getTop();
		itemRect.bottom=this.getBottom();
		
		return itemRect;
	}
	
	public Rect getConnectRect(int type)
	{
		Rect r=new Rect();
		
		getItemRect();
		// Example: with left 100, right 200, top 0, bottom 150, offsetWidth 20 and offsetHeight
		// 250, the result is (82, -250, 218, 400).
		if (1==type){//widen the hit area around the item
			r.left=itemRect.left-offsetWidth+2;
			r.top=itemRect.top-offsetHeight;
			r.right=itemRect.right+offsetWidth-2;
			r.bottom=itemRect.bottom+offsetHeight;
		}
		else{
			r.left=itemRect.left;
			r.top=itemRect.top;
			r.right=itemRect.right;
			r.bottom=itemRect.bottom;
		}
		
		return r;
	}
	
	public Point getConnectPoint() 
	{
		getItemRect();	
		itemPoint.x=itemRect.left+this.getMeasuredWidth()/2;
			
	    //consider draw line from type
		DragGalleryLayout layout = (DragGalleryLayout)parent;
		int type = layout.getType();
		// For any type other than 1 or 2, y keeps the value from the previous call.
		switch(type)
		{
		case 1:
			itemPoint.y=((DragGalleryLayout)parent).getBottom();
			break;
		case 2:
			itemPoint.y=((DragGalleryLayout)parent).getTop();
			break;
		}
		return itemPoint;
	}
	
	/**
	 * When not connected, both circles are hidden, but the icon's alpha and visibility are left
	 * unchanged.
	 */
	public void setConnected(boolean alreadyConnect,boolean isServerItem)
	{
		//isServerItem means in the Server layout
		if(alreadyConnect)
		{
			deviceIcon.setAlpha(255);
			deviceIcon.setVisibility(VISIBLE);
			if(isServerItem)
			{
				serverCircleBackground.setVisibility(VISIBLE);
				playerCircleBackground.setVisibility(INVISIBLE);
			}
			else
			{
				serverCircleBackground.setVisibility(INVISIBLE);
				playerCircleBackground.setVisibility(VISIBLE);
			}
		}
		else
		{
			serverCircleBackground.setVisibility(INVISIBLE);
			playerCircleBackground.setVisibility(INVISIBLE);
		}
			
	}

	@Override
	public int getDragType() {
		return dragType;
	}
	
	@Override
	public void setSelected(boolean selected) {
		super.setSelected(selected);
	}
	
	private Context mContext;
	
	
	public void setupAssignIcon___DELETE()
	{
		// Once the icon already holds the looked-up drawable, willNotDraw is set to true, and
		// later calls return at this check.
		if(!super.willNotDraw())
		{
			if(data != null)
			{
				if(deviceIcon != null)
				{
					Drawable da = getDrawableByListItem_____DELETE(data.getListItem(), mContext.getResources());
					if((da != null) && (deviceIcon.getDrawable() != da))
					{
						deviceIcon.setImageDrawable(da);
					}
					else if((da != null) && (deviceIcon.getDrawable() == da))
					{
						OurLog.error(TAG, "setupAssignIcon>>>setWillNotDraw true");
						super.setWillNotDraw(true);
					}
				}
			}
		}
	}
	
	private static final Drawable getDrawableByListItemDeviceName__DELETE(ListItem item, Resources resources)
	{
		Drawable bm = null;
		String displayname = item.getProperty(Enums.Metadata.DEVICENAME);
		if(displayname != null)
		{
			// Device-name entries use the fixed number "temp", so they do not collide with
			// model-number keys.
			String key = convertKey(displayname, "temp");
			if(deviceIcons.containsKey(key))
			{
				bm = deviceIcons.get(key);
			}
			else
			{
				// The names are compared in lower case against two fixed names. Any other name
				// returns null and adds nothing to the cache.
				if(displayname.toLowerCase().equals("sa3cnt"))
				{
					OurLog.error(TAG, "getBitmapByListItem>>>this is ggc3");
					bm = resources.getDrawable(R.drawable.device_ggc3);
				}
				else if(displayname.toLowerCase().equals("brownstone"))
				{
					OurLog.error(TAG, "getBitmapByListItem>>>this is ggc8");
					bm = resources.getDrawable(R.drawable.device_ggc8);
				}
				
				if(bm != null)
				{
					deviceIcons.put(key, bm);
				}
			}
		}
		
		return bm;
	}
	
	public static final Drawable getDrawableByListItem_____DELETE(ListItem item, Resources resources)
	{
		Drawable bm = null;
		if(item == null)
		{
			bm = null;
		}
		else
		{
			// The device name is tried first, and the model name and number are used only when it
			// gives no drawable.
			bm = getDrawableByListItemDeviceName__DELETE(item, resources);
			if(bm == null)
			{
				String modelName = item.getProperty(Enums.Metadata.MODELNAME);
				String modelNumber = item.getProperty(Enums.Metadata.MODELNUMBER);
				if((modelName != null) && (modelNumber != null))
				{
					String key = convertKey(modelName, modelNumber);
					if(deviceIcons.containsKey(key))
					{
						OurLog.error(TAG, "getDrawableByListItem>>>key is exist.");
						bm = deviceIcons.get(key);
					}
					else
					{
						// The model name is matched by a lower-case substring and the number by
						// exact equality. A combination that does not match leaves bm null and is
						// not cached.
						if(modelName.toLowerCase().contains("np"))
						{
							if(modelNumber.equals("3300"))
							{
								bm = resources.getDrawable(R.drawable.device_np3300);
							}
							else if(modelNumber.equals("3500"))
							{
								bm = resources.getDrawable(R.drawable.device_np3500);
							}
							else if(modelNumber.equals("3700"))
							{
								bm = resources.getDrawable(R.drawable.device_np3700);
							}
							else if(modelNumber.equals("3900"))
							{
								OurLog.error(TAG, "getBitmapByListItem>>>this is 3900");
								bm = resources.getDrawable(R.drawable.device_np3900);
							}
						}
						else if(modelName.toLowerCase().contains("mci"))
						{
							if(modelNumber.equals("900"))
							{
								bm = resources.getDrawable(R.drawable.device_mci900);
							}
							else if(modelNumber.equals("8080"))
							{
								OurLog.error(TAG, "getBitmapByListItem>>>this is 8080");
								bm = resources.getDrawable(R.drawable.device_mci8080);
							}
						}
						
						if(bm != null)
						{
							OurLog.error(TAG, "getBitmapByListItem>>>777 to put");
							deviceIcons.put(key, bm);
						}
					}
				}
			}
		}
		
		return bm;
	}

	private static String convertKey(String modelName, String modelNumber)
	{
		// String.valueOf turns a null name into "null" instead of throwing.
		return (new StringBuilder(String.valueOf(modelName))).append(":").append(modelNumber).toString();
	}

	
}
