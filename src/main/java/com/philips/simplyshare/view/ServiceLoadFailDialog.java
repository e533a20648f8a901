/*
 * Shows a dialog sized from the screen with a single confirm button; a click on it, or a back key
 * release, is passed to the registered listener. The size is read from the default display before
 * the content view is built, so the constructor must keep that order. The listener can be set
 * after construction, because the click handler looks it up only when pressed.
 */
package com.philips.simplyshare.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;

import com.philips.airstudio.R;

public class ServiceLoadFailDialog extends Dialog{
	
	public interface SystemExitCancelListener {
		public void OnClick(View v);
	}
	
	public interface ServiceLoadFailLinstener {
		public void OnClick(View v);
	}
	
	private float showWidth;
	private float showHeight;
	private Button yes;
	private Context mContext;
	private ServiceLoadFailLinstener serviceLoadFailLinstener;
	
	public ServiceLoadFailDialog(Context context, int theme) {
		super(context, theme);		
		this.mContext = context;
		getDialogSize();
		setUpViews();
	}
	
	private void setUpViews(){
		
		LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ViewGroup v = (ViewGroup)inflater.inflate(R.layout.service_fail_dialog, null);
		yes = (Button) v.findViewById(R.id.ServiceFailDialog_Yes);
		
		// For example, on a 1280 by 800 display the content is 512 by 160 pixels.
		setContentView(v, new ViewGroup.LayoutParams((int) showWidth, (int)showHeight));		
		setListener();
	}
	
	private void setListener(){
		yes.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(serviceLoadFailLinstener != null){
					serviceLoadFailLinstener.OnClick(v);
				}
			}
		});
	}

	
	private void getDialogSize() {
		WindowManager wm = (WindowManager) mContext
				.getSystemService(Context.WINDOW_SERVICE);
		Display disPlay = wm.getDefaultDisplay();

		showWidth = disPlay.getWidth() * 0.4f;
		showHeight = disPlay.getHeight() * 0.2f;
	}
	
	public void setServiceLoadFailLinstener(ServiceLoadFailLinstener serviceLoadFailLinstener){
		this.serviceLoadFailLinstener = serviceLoadFailLinstener;
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (serviceLoadFailLinstener != null) {
				serviceLoadFailLinstener.OnClick(yes);
			}
			// Skips the superclass, so the back release does not run the dialog's usual back
			// handling; the dialog stays open unless the listener closes it, even when no listener
			// is set.
			return false;
		}
		return super.onKeyUp(keyCode, event);
	}
}
