/*
 * A settings panel for choosing which source servers and which players are listed, using two lists
 * filled by a server chooser and a renderer chooser that share the DeviceBlacklist singleton.
 * updateView must run before the lists show anything: it reloads the blacklist, tears down both
 * handlers and binds them to the lists again. OK saves both blacklists and restarts the activity
 * if either save returns true, and otherwise just returns to the menu. Cancel returns to the menu
 * without saving.
 */
package com.philips.airstudio.settings.views;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.philips.airstudio.R;
import com.philips.airstudio.settings.interfaces.SettingsController;
import com.philips.myremote.ChooseRendererHandler;
import com.philips.myremote.ChooseServerHandler;
import com.philips.simplyshare.util.DeviceBlacklist;

public class SelectionSettingsView extends LinearLayout {
    
    private static final String TAG = "SelectionSettingsView";
    
    private Context mContext;
    private LayoutInflater inflater;
    
    private SettingsController mController;
    
    /**
     * Both handlers are created once in the constructor and reused; each updateView destroys them
     * and then calls setupList on the same objects.
     */
    private ChooseServerHandler pickServerHandler = null;
    private ChooseRendererHandler pickRendererHandler = null;
    
    private ListView playerList;
    private ListView sourceList;

    public SelectionSettingsView(SettingsController controller, Context context) {
        super(context);
        this.mController = controller;
        this.mContext = context;
        this.inflater = LayoutInflater.from(context);
        
        this.pickServerHandler = new ChooseServerHandler(mContext);
        this.pickRendererHandler = new ChooseRendererHandler(mContext);
        // This is set before any setupList call, so the player list is bound with the local-player
        // option already turned off.
        pickRendererHandler.setAllowLocalPlayer(false);
        
        initComponent();
    }
    
    private void initComponent() {
        
        // The layout is inflated with a null root, so its own root layout params are dropped; -1,
        // -1 is MATCH_PARENT for both width and height.
        addView(inflater.inflate(R.layout.settings_selection, null), -1, -1);
        
        playerList = (ListView) this.findViewById(R.id.playerList);
        sourceList = (ListView) this.findViewById(R.id.sourceList);
        Button okBtn = (Button) findViewById(R.id.ok);
        Button cancelBtn = (Button) findViewById(R.id.cancel);
        
        if (okBtn != null) {
            okBtn.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    // Both saves run on separate lines, so the player blacklist is saved even when
                    // the source save has already returned true.
                    boolean isSourceChanged = DeviceBlacklist.getInstance().saveSourceBlacklist();
                    boolean isPlayerChanged = DeviceBlacklist.getInstance().savePlayerBlacklist();
                    
                    if (isSourceChanged || isPlayerChanged) {
                        // The handlers are destroyed before the dialog closes and the activity
                        // restarts, so no bound list is left live across the restart.
                        destroyHandler();
                        Log.e(TAG,"onClick okBtn ..");
                        mController.closeDialog();
                        mController.restartActivity();
                    } else {
                        mController.toMenuView();
                    }
                }
            });
        }
        
        if (cancelBtn != null) {
            cancelBtn.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    mController.toMenuView();
                }
            });
        }
    }
    

    public void updateView() {
        DeviceBlacklist.getInstance().loadBlackList();
        // Destroying first means repeated updateView calls rebind from a torn-down state instead
        // of calling setupList on handlers that are still bound.
        destroyHandler();
        // The arguments are the target list, the row layout, the loading-cell layout, and the view
        // ids inside a row for the name, the icon and the selection control.
        pickServerHandler.setupList(sourceList,
                R.layout.settings_selection_list_item,
                R.layout.listcell_loading, R.id.device_name,
                R.id.device_icon, R.id.selection_item);
        
        pickRendererHandler.setupList(playerList,
                R.layout.settings_selection_list_item,
                R.layout.listcell_loading, R.id.device_name,
                R.id.device_icon, R.id.selection_item);
    }
    
    /**
     * The null checks make this callable at any point, although the constructor always assigns
     * both handlers.
     */
    private void destroyHandler() {
        if(pickRendererHandler != null){
            pickRendererHandler.destroy();
        }
        if(pickServerHandler != null){
            pickServerHandler.destroy();
        }
    }
}
