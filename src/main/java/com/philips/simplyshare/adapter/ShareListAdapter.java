/*
 * Presents a play queue kept by a ShareListController, which the application looks up from the
 * renderer and server bookmarks. The adapter holds no list of its own and reads the count and the
 * items from the controller on every call. It tracks the playing item for the row icon and for
 * previous and next lookups by its index in the controller's list. Reordering, removal and
 * clearing go through the controller, and sort also pushes the new order to the player's queue.
 * Changing the renderer or server swaps the controller only when the application returns one for
 * the new pair.
 */
package com.philips.simplyshare.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.philips.airstudio.R;
import com.philips.simplyshare.BaseActivity;
import com.philips.simplyshare.controller.ShareListController;
import com.philips.simplyshare.util.OurLog;
import com.philips.twonky.pojo.DataListItem;
import com.pv.twonkysdk.Enums;
import com.pv.twonkysdk.list.ListItem;

import java.util.Vector;

public class ShareListAdapter extends BaseAdapter {
    private static final String TAG = "ShareListAdapter";
    private Context mContext;

    /**
     * Shared by the delete listeners of all rows, so the quick-click guard applies across rows,
     * not per row.
     */
    private long lastClickTime;

    /**
     * Matched with equals against list entries; null means nothing is playing.
     */
    private DataListItem playing;
    private Enums.Bookmark server, render;
    private ShareListController controller;

    public ShareListAdapter(Context c, Enums.Bookmark render, Enums.Bookmark server) {
        this.mContext = c;
        this.render = render;
        this.server = server;
        // The context must be a BaseActivity, or the cast throws ClassCastException.
        controller = ((BaseActivity) mContext).getSimplyshareApplication().getShareListController(
                render, server);
    }

    /**
     * Example: with [A,B,C,D], sort(0,2) removes A to give [B,C,D] and then inserts it at 2 to
     * give [B,C,A,D]. So `to` is an index into the shortened list. Out-of-range indexes throw from
     * Vector.
     */
    public void sort(int from, int to) {
        Vector<DataListItem> dataList = controller.getDataList();
        DataListItem data_from = dataList.get(from);
        dataList.remove(from);
        dataList.insertElementAt(data_from, to);
        Log.e(TAG, "dataList.size()" + dataList.size());
        // Runs after the reorder so that the player's queue takes the new order.
        controller.getPlayerHandler().updateShareListToQueue();
        notifyDataSetChanged();
    }

    public DataListItem getPlaying() {
        return playing;
    }

    public int getCurrentPlayingIndex() {
        // Stays -1 when nothing is playing, there is no controller or list, or the playing item is
        // not in the list, since indexOf matches with equals.
        int res = -1;
        if (null != playing && null != controller) {
            Vector<DataListItem> dataList = controller.getDataList();
            if (dataList != null) {
                res = dataList.indexOf(playing);
            }
        }
        return res;

    }

    public DataListItem getPreviousItemOfPlayingOne() {
        try {
            int index = getCurrentPlayingIndex();

            // Gives null for the first item (index 0) and when the playing item is not found. An
            // exception is logged and also gives null.
            if (index != -1) {
                if (index > 0) {
                    return (DataListItem) controller.getDataList().get(
                            (index - 1));
                }
            } else {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public DataListItem getNextItemOfPlayingOne() {
        try {
            int index = getCurrentPlayingIndex();
            if (index != -1) {
                // The last item has no next one: with size 5 and index 4, 4 < 4 fails and null is
                // returned.
                if (index < controller.getDataList().size() - 1) {
                    return (DataListItem) controller.getDataList().get(
                            (index + 1));
                }
            } else {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Unlike updatePlaying, this also asks the controller to start playback.
     */
    public void setPlaying(DataListItem playing) {
        this.playing = playing;
        controller.play(playing);
        notifyDataSetChanged();
    }

    public void updatePlaying(DataListItem playing) {
        Log.i(TAG, "update playing>>" + playing);
        this.playing = playing;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // getView and getItem index getDataList with positions below this count, so the
        // controller's count and list size must agree.
        int result = controller.getItemCount();
        return result;
    }

    @Override
    public Object getItem(int position) {
        return controller.getDataList().get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.music_player_list_item, null);
        }
        ImageView playStateIcon = (ImageView) convertView.findViewById(R.id.playStateIcon);
        TextView shareName = (TextView) convertView.findViewById(R.id.songName);
        ImageView deleteStateIcon = (ImageView) convertView.findViewById(R.id.deleteStateIcon);
        final DataListItem data = (DataListItem) controller.getDataList().get(position);
        shareName.setText(data.getTitle());

        if (null != data && data.equals(playing)) {
            playStateIcon.setVisibility(View.VISIBLE);
        } else {
            playStateIcon.setVisibility(View.INVISIBLE);
        }
        // A new listener is set on each bind, so it captures this row's data, not that of a row
        // the view showed before.
        deleteStateIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Example: taps at 1000 ms and 1100 ms give s = 100, so the second is ignored.
                // lastClickTime is updated even for ignored taps, so steady rapid tapping stays
                // ignored.
                Long s = System.currentTimeMillis() - lastClickTime;
                lastClickTime = System.currentTimeMillis();
                if (s < 150) {
                    OurLog.info(TAG, "click too quick!");
                } else {
                    // The playing item is stopped before it is removed from the list.
                    if (data.equals(playing)) {
                        controller.stop(data);
                    }
                    controller.removeFromListFirst(data);
                }
            }
        });
        convertView.setVisibility(View.VISIBLE);

        return convertView;
    }

    public Enums.Bookmark getRender() {
        return render;
    }

    public void setRender(Enums.Bookmark render) {
        // The renderer is stored even when no controller is found, and in that case the old
        // controller stays in use.
        this.render = render;
        ShareListController tmp = ((BaseActivity) mContext).getSimplyshareApplication().getShareListController(render, server);
        if (null != tmp) {
            this.controller = tmp;
        }
    }

    public Enums.Bookmark getServer() {
        return server;
    }

    public void setServer(Enums.Bookmark server) {
        // Same rule as setRender: the server is stored and the controller changes only for a
        // non-null lookup.
        this.server = server;
        ShareListController tmp = ((BaseActivity) mContext).getSimplyshareApplication().getShareListController(render, server);
        if (null != tmp) {
            this.controller = tmp;
        }
    }

    public void clearList() {
        controller.clearItems();
        notifyDataSetChanged();
    }

    /**
     * Matches on the bookmark's string form and returns the first match. A null item or bookmark
     * gives -1, and every list entry must have a non-null ListItem and bookmark.
     */
    public int indexOf(ListItem item) {
        if (item != null && item.getBookmark() != null) {
            for (int i = 0; i < controller.getDataList().size(); ++i) {
                DataListItem data = (DataListItem) controller.getDataList().get(i);
                ListItem listItem = data.getListItem();
                if (item.getBookmark().toString().equals(listItem.getBookmark().toString()))
                    return i;
            }
            return -1;
        }
        return -1;
    }
}
