/*
 * Shows a dialog that lists renderers, one checkable row each, and when Yes is pressed passes the
 * checked renderers to the registered listener. The dialog's size is computed once in the
 * constructor from screen percentages and clamped before the layout is inflated. The adapter
 * builds one row per position and keeps it in itemViews. The Yes handler reads the check state
 * from those kept rows, matched by index against renderList.
 */
package com.philips.simplyshare.view;

import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.philips.airstudio.R;
import com.philips.simplyshare.util.ComputeTool;
import com.philips.twonky.pojo.DataListItem;

import java.util.ArrayList;

public class ChoiceRenderDialog extends Dialog {

    public static final String TAG = "ChoiceRenderDialog";
    private Context mContext;
    private ListView listView;
    private Button yes;
    private int showHeight;
    private int showWidth;
    private static final int MAX_WIDTH = 450;
    private static final int MAX_HEIGHT = 600;
    private static final int MIN_HEIGHT = 300;
    private ArrayList<DataListItem> renderList;
    private ChoiceRenderLinstener doneLinstener;
    /**
     * Row views keyed by list position, filled lazily by getView and read by the Yes handler.
     */
    private SparseArray<ChoiceRenderDialogItem> itemViews = new SparseArray<ChoiceRenderDialogItem>();

    /**
     * getDialogSize must run before setUpViews, because the content layout params take showWidth
     * and showHeight.
     */
    public ChoiceRenderDialog(Context context,ArrayList<DataListItem> renderList) {
        super(context, R.style.dialog);
        mContext = context;
        this.renderList=renderList;
        getDialogSize();
        setUpViews();
    }

    private void setUpViews() {
        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.choice_render_dialog,
                null);
        yes=(Button)root.findViewById(R.id.ChoiceRenderDialog_Yes);
        listView=(ListView)root.findViewById(R.id.ChoiceRenderDialog_ListView);
        ChoiceRenderAdapter cra=new ChoiceRenderAdapter();
        listView.setAdapter(cra);
        
        // The inflated root gets the computed size rather than the size set in its layout file.
        setContentView(root, new RelativeLayout.LayoutParams(showWidth, showHeight));
        setListener();
    }
    
    @Override
    public void onContentChanged() {
        Log.i(TAG, "onContentChanged~~");
        super.onContentChanged();
    }
    private void setListener(){
        yes.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Reads check state from the row view kept for each position; a row never shown
                // counts as unchecked. Without a listener the click does nothing.
                if(doneLinstener!=null){
                    ArrayList<DataListItem> list=new ArrayList<DataListItem>();
                    for (int i = 0; i < renderList.size(); i++) {
                        ChoiceRenderDialogItem chioceItem=itemViews.get(i);
                        if(chioceItem!=null && chioceItem.isCheck()){
                            Log.i(TAG, "player "+renderList.get(i).getTitle()+" is select~");
                            list.add(renderList.get(i));
                        }
                    }
                    
                    doneLinstener.OnClick(v, list);
                }
            }
        });
    }

    /**
     * Width is 80 percent of the screen, capped at MAX_WIDTH. Height is 40 percent of the screen,
     * clamped to the range MIN_HEIGHT to MAX_HEIGHT. For example, a height of 240 is raised to
     * 300, and 720 is cut to 600.
     */
    private void getDialogSize() {
        showWidth = ComputeTool.computePercentOfScreenWidth(mContext, 80);
        showHeight = ComputeTool.computePercentOfScreenHeight(mContext, 40);

        if (showWidth > MAX_WIDTH) {
            showWidth = MAX_WIDTH;
        }

        if (showHeight > MAX_HEIGHT) {
            showHeight = MAX_HEIGHT;
        }
        if (showHeight < MIN_HEIGHT) {
            showHeight = MIN_HEIGHT;
        }
    }
    public void setChoiceRenderDoneLinstener(ChoiceRenderLinstener doneLinstener){
        this.doneLinstener=doneLinstener;
    }
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return super.onKeyUp(keyCode, event);
    }
    
    
    public interface ChoiceRenderLinstener{
        public void OnClick(View v,ArrayList<DataListItem> list);
    }
    
    public class ChoiceRenderAdapter extends BaseAdapter{

        @Override
        public int getCount() {
            // The row count follows renderList. Rows already stored in itemViews keep the item
            // they were built with.
            return renderList.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Each position keeps its own row view, so the check state shown stays with its
            // renderer and is not taken from an earlier row.
            ChoiceRenderDialogItem crdi=itemViews.get(position);
            if(crdi==null){
                crdi=new ChoiceRenderDialogItem(mContext);
                crdi.setData(renderList.get(position));
                itemViews.put(position, crdi);
            }
            return crdi;
        }
        
    }
    
}
