/*
 * A draggable row view that inflates browse_content_floor_item into itself and shows one title. It
 * is filled either from a ListItem, whose title metadata is shown and which is wrapped as a
 * DataListItem for setData, or from a DataListPoJo, whose text is shown and which becomes the
 * view's tag. isSelelct switches the background between the list selector drawable and
 * transparent.
 */
package com.philips.simplyshare.item;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.philips.airstudio.R;
import com.philips.simplyshare.pojo.DataListPoJo;
import com.philips.simplyshare.view.DragableLinearLayout;
import com.philips.twonky.pojo.DataListItem;
import com.pv.twonkysdk.Enums;
import com.pv.twonkysdk.list.ListItem;

public class BrowseListItem extends DragableLinearLayout {

    private Context context;

    private DataListPoJo pojo;
    private ListItem item;

    private TextView titleView;

    private static final String TAG = "BrowseListItem";

    public BrowseListItem(Context context) {
        super(context);
        this.context = context;
        // Inflation has to happen here, before any setter runs, because every setter writes to
        // titleView.
        setupViews();
    }

    public void setListItem(ListItem item) {
        this.item = item;
        titleView.setText(item.getProperty(Enums.Metadata.TITLE));
        setData(new DataListItem(item));
    }

    public void setDataListPoJo(DataListPoJo item) {
        this.pojo = item;
        titleView.setText(pojo.getText());
        setTag(pojo);
    }

    private void setupViews() {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.browse_content_floor_item, this);
        titleView = (TextView) findViewById(R.id.browse_content_floor_text);
    }

    public void setText(String content) {
        titleView.setText(content);
    }

    public void isSelelct(boolean selelct) {
        if (selelct) {
            setBackgroundResource(R.drawable.list_selector);
        } else {
            setBackgroundColor(Color.TRANSPARENT);
        }
    }

}
