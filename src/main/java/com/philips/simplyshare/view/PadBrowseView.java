/*
 * Shows a three-pane media browser for one server: the first pane lists the server's top entries,
 * the second lists the children of the selected entry (or local category data), and the third
 * hosts a BrowseContentHandler for deeper content. A first-pane click reaches firstFloorHandler
 * through the delayed autoSelected, which fills the second pane through initSecondFloor or
 * setPojoDatas; that pane then auto-selects a row through secondFloorHandler, which sends a set-up
 * message for the third pane. userClickItem is the shared path: index 0 is the first-floor item,
 * index 1 the second, and later entries go deeper; followUserClickItem rewrites it and the back
 * button walks it. A loading panel covers each asynchronous load, with a 30-second fallback hide,
 * and a playing title tracks the connected renderer.
 */
package com.philips.simplyshare.view;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.philips.airstudio.R;
import com.philips.simplyshare.BaseActivity;
import com.philips.simplyshare.MainActivity;
import com.philips.simplyshare.builder.BrowseStyleManager;
import com.philips.simplyshare.builder.Order;
import com.philips.simplyshare.controller.ShareListController;
import com.philips.simplyshare.item.BrowseListItem;
import com.philips.simplyshare.pojo.DataListPoJo;
import com.philips.simplyshare.pojo.OffsetFloor;
import com.philips.simplyshare.pojo.Recent;
import com.philips.twonky.HoldDataCursor;
import com.philips.twonky.browse.BrowseContentHandler;
import com.philips.twonky.browse.BrowseHandler;
import com.philips.twonky.listenter.BrowseHandlerListener;
import com.philips.twonky.pojo.DataListItem;
import com.pv.twonkysdk.Enums;
import com.pv.twonkysdk.list.ListItem;
import com.pv.twonkysdk.rendererqueue.IRenderer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * The first two panes are fixed list views bound to firstFloorAdapter and secondFloorAdapter; the
 * third pane's view is replaced per content type through addSubViewContent.
 */
public class PadBrowseView extends Browse {
	

	public static final String TAG = "PadBrowse";
	
	private DragableRelativeLayout background;
	private DragableListView listView1;
	private DragableListView listView2;
	private DragableLinearLayout subView;
	private AdapterView listView3;
	private Button backBtn;
	private Button nowPlayingPanel;
	private TextView listView1EmptyText;
	private TextView listView2EmptyText;
	private RelativeLayout extraLayout;

	private ImageView playingState;
	private LinearLayout playingTitleBg;
	private TextView playingTitle;
	private DragableLinearLayout panelView;
	private RelativeLayout addAll;
	private ImageView addAllImageView;

	/**
	 * The selected rows are remembered so the previous highlight can be cleared before a new one
	 * is set.
	 */
	private BrowseListItem firstFloorSelectView;
	private BrowseListItem secondFloorSelectView;

	/**
	 * The cursors are kept so destory can release them; each is replaced on every load of its
	 * floor.
	 */
	public HoldDataCursor firstFloorCursor;
	public HoldDataCursor secondFloorCursor;
	/**
	 * Created in setupListener, destroyed whenever a new first-floor row is handled and in
	 * destory.
	 */
	private BrowseContentHandler thridFloorHandler;
	private LayoutInflater mLayoutInflater;

	private View mLoadingLayer; /* loading layer view */

	private ImageView mLoadingView; /* loading middle point */
	private ImageView mBackLoading; /* loading for click backBtn */

	/**
	 * extraLayout is dereferenced here, so setupViews must already have bound it before this body
	 * runs.
	 */
	public PadBrowseView(Context context, DataListItem serviceDataItem) {
		super(context, true,serviceDataItem);

		Log.i(TAG, "init pad browse view");
		showExtraLayout(false);

	}

	/**
	 * Inflates the layout into this view and binds its children; listView3 starts as the layout's
	 * list but is swapped by addSubViewContent.
	 */
	@Override
	public void setupViews() {
		mLayoutInflater = (LayoutInflater) getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);

		mLayoutInflater.inflate(R.layout.browse_content_view, this);

		background = (DragableRelativeLayout) findViewById(R.id.browse_content_view_background);
		listView1 = (DragableListView) findViewById(R.id.browse_content_listview1);

		listView2 = (DragableListView) findViewById(R.id.browse_content_listview2);

		subView = (DragableLinearLayout) findViewById(R.id.browse_content_listview_sub_view3);

		listView3 = (DragableListView) findViewById(R.id.browse_content_listview3);
		backBtn = (Button) findViewById(R.id.browse_content_view_back_btn);
		nowPlayingPanel = (Button) findViewById(R.id.browse_content_view_playingPanel_btn);

		listView1EmptyText = (TextView) findViewById(R.id.browse_content_listview1_emptyText);
		listView2EmptyText = (TextView) findViewById(R.id.browse_content_listview2_emptyText);
		extraLayout = (RelativeLayout) findViewById(R.id.browse_content_extral_layout);

		playingState = (ImageView) findViewById(R.id.browse_context_view_progressbar);
		playingTitleBg = (LinearLayout) findViewById(R.id.browse_context_view_top);
		playingTitle = (TextView) findViewById(R.id.browse_context_view_playing_title);
		panelView = (DragableLinearLayout) findViewById(R.id.browse_context_view_panel);

		addAll = (RelativeLayout) findViewById(R.id.browse_content_add_all);
		addAllImageView = (ImageView) findViewById(R.id.play_all_image);

		mLoadingLayer = findViewById(R.id.loading_layer);

		mLoadingView = (ImageView) findViewById(R.id.loading_layer_loading);

		mBackLoading = (ImageView) findViewById(R.id.browse_content_view_back_loading);

		// The playing views are bound above, so this call must come after the lookups.
		showPlayingTitle(isConnectOnePlayer);

		listView1.setAdapter(firstFloorAdapter);
		listView2.setAdapter(secondFloorAdapter);

	}

	@Override
	public void setupListener() {

		// A click marks the adapter selection and then goes through autoSelected with isTran
		// false, so the floor is handled after a 1000 ms delay rather than at once.
		listView1.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int postion,
					long id) {

				firstFloorAdapter.setSelectItem(postion);
				autoSelected(OffsetFloor.install_first_floor, view, postion,
						false);

			}
		});

		// The loading panel is raised before secondFloorHandler starts the third-pane set-up.
		listView2.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int postion,
					long id) {

				showLoadingPanel();
				secondFloorHandler(view, postion, false);

			}
		});

		// The third pane's prepare, empty and error callbacks all end the loading panel raised
		// before each request.
		thridFloorHandler = new BrowseContentHandler(getContext());
		thridFloorHandler
				.setOnManageViewHasPrepare(new BrowseHandler.OnManageViewHasPrepare() {

					@Override
					public void isPrePare(boolean isPrepare, DataListItem item) {

						hideLoadingPanel();
					}

					@Override
					public void onEmptyOrError() {
						hideLoadingPanel();
					}

				});
		thridFloorHandler
				.setBrowseHandlerListener(new BrowseHandlerListener() {

					@Override
					public void onMediaItemClicked(BrowseHandler view,
							DataListItem item) {

						// The check is case-insensitive against the large_view label; in that mode
						// a media click swaps the big image instead of playing.
						if (getPreviousItemName().toLowerCase()
								.equals(getString(R.string.large_view)
										.toLowerCase()))
							setLargeViewBigImage(item);
						else {
							playMedia(item, view);
							// Passing false shows the spinning icon and schedules loadingTimeOut,
							// which restores the title 6 seconds later.
							setPlayingState(false);
						}

					}

					@Override
					public void onDirectoryClicked(BrowseHandler view,
							DataListItem item) {

						showLoadingPanel();
						// add_last appends the directory to the path, one level deeper.
						sendSetUpViewMsg(false, OffsetFloor.add_last, item,
								thridFloorHandler);
					}

					@Override
					public void foundMediaItem() {

						// The extra layout appears after a 1000 ms delay and only if no hide comes
						// first.
						showExtraLayout(true);
					}

				});
		thridFloorHandler.setManagedViewController(mvec);
		// do not fall back to the last clicked directory while no item is
		// selected
		thridFloorHandler.setAllowSetLastClickedDirectoryIfNull(false);

		backBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				clickBackButton(v);
			}
		});

		addAll.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// Every renderer tied to this server's bookmark gets the third pane's items added
				// to its share list; when there are none, message 3 is posted to the main activity
				// handler after 200 ms.
				Enums.Bookmark serviceBookMark = serviceDataItem
						.getListItem().getBookmark();
				ArrayList<DataListItem> renders = ((BaseActivity) getContext())
						.getSimplyshareApplication().getRendersByServerBookmark(
								serviceBookMark);
				if (renders != null && renders.size() != 0) {
					Iterator<DataListItem> iter = renders.iterator();
					while (iter.hasNext()) {
						DataListItem render = iter.next();
						ShareListController shareListController = ((BaseActivity) getContext())
								.getSimplyshareApplication()
								.getShareListController(
										render.getListItem().getBookmark(),
										serviceBookMark);
						shareListController.addItemsToList(thridFloorHandler,
								false);

					}

				}
				else
				{
					
					MainActivity.getInstance().getHandler().sendEmptyMessageDelayed(3, 200);
				}

			}
		});

		addAllImageView.setOnClickListener(addAllListener);

		// A tap on the background is forwarded to onCloseListener when one is set.
		background.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				if (onCloseListener != null) {
					onCloseListener.onClose(view);
				}
			}
		});

		// The listener is installed only when a renderer exists, and post runs its view work on
		// the UI thread, where views may be touched.
		if (currentRenderer != null) {

			currentRenderer.getPlayerHandler().setPlayingSongListener(
					new PlayingSongChangeListener() {

						@Override
						public void onError() {
							post(new Runnable() {

								@Override
								public void run() {
									if (isConnectOnePlayer)
										showPlayingTitle(false);
									MainActivity
											.getInstance()
											.getHandler()
											.sendEmptyMessage(6);

								}
							});

						}

						@Override
						public void onChange() {
							Log.i(TAG, "onChange");

							post(new Runnable() {

								@Override
								public void run() {
									if (isConnectOnePlayer) {
										setPlayingData();

									}
								}
							});

						}

						@Override
						public void onStateChange(
								IRenderer.RendererPlayState mRenderPlayState) {

							// Only the paused, stopped and playing states post message 6; other
							// states are ignored.
							if (mRenderPlayState
									.equals(IRenderer.RendererPlayState.RENDERER_PAUSED_PLAYBACK)
									|| mRenderPlayState
											.equals(IRenderer.RendererPlayState.RENDERER_STOPPED)
									|| mRenderPlayState
											.equals(IRenderer.RendererPlayState.RENDERER_PLAYING)) {
								MainActivity
										.getInstance()
										.getHandler()
										.sendEmptyMessage(6);
							}

						}
					});
			// Fills the playing title once at set-up instead of waiting for the first change
			// callback.
			setPlayingData();
		}

		// Both the title and the now-playing button forward the server's parent device and the
		// renderer bookmark, and only while the title is visible.
		playingTitle.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				if (currentRenderer != null) {

					if (onPlayingTitleChickListener != null
							&& playingTitle.getVisibility() == View.VISIBLE) {
						onPlayingTitleChickListener.onClick(serviceDataItem
								.getListItem().getParentDevice(), currentRenderer
								.getPlayerHandler().getIRenderer().getBookmark());

					}

				}

			}
		});

		playingTitle.setClickable(true);

		nowPlayingPanel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				if (v.getVisibility() == View.VISIBLE) {

					if (currentRenderer != null) {

						if (onPlayingTitleChickListener != null
								&& playingTitle.getVisibility() == View.VISIBLE) {
							onPlayingTitleChickListener.onClick(
									serviceDataItem.getListItem()
											.getParentDevice(), currentRenderer
											.getPlayerHandler().getIRenderer()
											.getBookmark());

						}

					}

				}

			}
		});

	}

	@Override
	public void showAtFristTime() {
		initFirstFloor(false);

	}

	@Override
	public void removeSubViewContent() {
		if (subView != null) {
			subView.removeAllViews();
			subView.setVisibility(View.VISIBLE);
		}

	}

	@Override
	public void addSubViewContent(int listViewResource, int listViewID) {
		if (mLayoutInflater != null) {
			ViewGroup layoutItem = (ViewGroup) mLayoutInflater.inflate(
					listViewResource, null /* root */);
			listView3 = (AdapterView) layoutItem.findViewById(listViewID);
			listView3.setVisibility(View.VISIBLE);

			needToUpdateView = listView3;
			subView.addView(layoutItem, new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));

		}

	}

	@Override
	public void addSubViewContent(int lager_view_resource,
			int listViewGalleryID, int LargeViewBigImage) {
		if (mLayoutInflater != null) {
			ViewGroup layoutItem = (ViewGroup) mLayoutInflater.inflate(
					lager_view_resource, null /* root */);
			listView3 = (AdapterView) layoutItem.findViewById(listViewGalleryID);

			needToUpdateView = listView3;
			largeViewImageItem = (LargeViewImageItemLayout) layoutItem
					.findViewById(R.id.BrowseContent_Photo_Gallery_LargeView_Item);

			largeView_BigImage = (ImageView) layoutItem
					.findViewById(LargeViewBigImage);

			subView.addView(layoutItem, new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
		}

	}

	@Override
	public void buildContent(boolean istran, Order buildOrder,
			DataListItem dataListItem, OffsetFloor offter) {

		showExtraLayout(false);

		BrowseStyleManager.buildStyle(this, buildOrder, needToSetUpViewHandler,
				needToUpdateView, dataListItem, istran);

		followUserClickItem(offter, dataListItem);

		if (needToSetUpViewHandler != null) {

			needToSetUpViewHandler.checkSelectedItems(serviceDataItem
					.getListItem().getParentDevice());

		}

	}

	@Override
	public void followUserClickItem(OffsetFloor offter, DataListItem item) {

		Log.i(TAG,
				"fllow user click :" + offter.toString() + " title:"
						+ item.getTitle());

		if (offter.equals(OffsetFloor.add_last))
			userClickItem.add(item);
		else if (offter.equals(OffsetFloor.save_first_floor)) {

			DataListItem firstFloorItem = userClickItem.get(0);
			userClickItem = new LinkedList<DataListItem>();
			userClickItem.add(firstFloorItem);
			userClickItem.add(item);

		} else if (offter.equals(OffsetFloor.save_second_floor)) {

			DataListItem firstFloorItem = userClickItem.get(0);
			DataListItem secondFloorItem = userClickItem.get(1);
			userClickItem = new LinkedList<DataListItem>();
			userClickItem.add(firstFloorItem);
			userClickItem.add(secondFloorItem);
			userClickItem.add(item);

		} else if (offter.equals(OffsetFloor.remove_last)) {

			if (userClickItem != null)
				userClickItem.removeLast();

		} else if (offter.equals(OffsetFloor.clear_and_add)) {

			userClickItem = new LinkedList<DataListItem>();
			userClickItem.add(item);

		}

		// The parameter is reused only for logging; each floor is logged with its pojo text when
		// present, else its title.
		for (int i = 0; i < userClickItem.size(); i++) {

			String title = "";

			item = userClickItem.get(i);
			if (item != null) {
				if (item.getDataListPoJo() != null)
					title = item.getDataListPoJo().getText();
				else
					title = item.getTitle();

			}

			Log.i(TAG, "floor " + i + ", title:" + title);

		}

	}

	/**
	 * Reselects a floor after a delay, 1000 ms for the first floor and 500 ms for the second, so
	 * the adapter has laid out its children. With a null view, the row is taken from the laid-out
	 * child at that position, or built by the adapter when that row is not laid out.
	 */
	public void autoSelected(OffsetFloor offter, final View view,
							 final int position, final boolean isTran) {

		// The delay is 1000 ms for the first floor and 500 ms for the second.
		if (offter.equals(OffsetFloor.install_first_floor)) {

			listView1.postDelayed(new Runnable() {

				@Override
				public void run() {
					listView2.setVisibility(View.VISIBLE);
					if (view == null && listView1.getCount() > 0) {
						firstFloorHandler(rowAt(listView1, position),
								position, isTran);

					} else
						firstFloorHandler(view, position, isTran);

				}
			}, 1000l);
		} else if (offter.equals(OffsetFloor.install_second_floor)) {

			listView2.postDelayed(new Runnable() {

				@Override
				public void run() {
					if (view == null && listView2.getCount() > 0) {

						// When restoring a local path, the second-floor row is the type-data entry
						// whose text matches the stored pojo; the last match wins and it stays 0
						// without a match. For texts [Albums, Artists, Genres] and stored text
						// Genres, newPositon is 2.
						if (isTran && userClickItem.size() > 1 && isLocal()) {

							int newPositon = 0;

							DataListItem dataListItem = userClickItem.get(1);

							if (dataListItem.getDataListPoJo() != null) {

								Recent.TYPE type = getTYPE(userClickItem.getFirst());

								for (int i = 0; i < getTypeData(type).size(); i++) {

									if (((DataListPoJo) getTypeData(type)
											.get(i))
											.getText()
											.equals(dataListItem
													.getDataListPoJo()
													.getText()))
										newPositon = i;

								}
							}

							secondFloorHandler(
									rowAt(listView2, newPositon),
									newPositon, isTran);

						} else {
							secondFloorHandler(rowAt(listView2, position),
									position, isTran);
						}
					}
				}
			}, 500l);
		}

	}

	/**
	 * Returns the row for an adapter position, taking the laid-out child when it is visible and
	 * otherwise asking the adapter to build it.
	 */
	private View rowAt(AdapterView list, int position) {
		// getChildAt counts from the first visible row: with row 10 at the top, position 12 is
		// child 2. An index outside the laid-out children yields null, and the adapter then builds
		// a detached row.
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		if (row == null)
			row = list.getAdapter().getView(position, null, list);
		return row;
	}

	/**
	 * Destroys the third pane's handler first so old content stops before the second floor
	 * changes.
	 */
	private void firstFloorHandler(View view, int position, boolean isTran) {

		Log.i(TAG, "firstFloorHandler");

		if (thridFloorHandler != null)
			thridFloorHandler.destroy();

		if (firstFloorSelectView != null)
			firstFloorSelectView.isSelelct(false);

		if (view != null) {
			firstFloorSelectView = (BrowseListItem) view;
			firstFloorSelectView.isSelelct(true);
		}

		Recent.TYPE currentClickType = null;

		if (isLocal() && view != null && view.getTag() != null
				&& view.getTag() instanceof Recent.TYPE)
			currentClickType = (Recent.TYPE) view.getTag();

		// For a user click, the path restarts at this item and the second floor's selection goes
		// back to row 0; a restore keeps the existing path.
		if (!isTran) {
			followUserClickItem(OffsetFloor.clear_and_add,
					firstFloorSelectView.getData());
			secondFloorAdapter.setSelectItem(0);

		}

		// A local source with a Recent.TYPE tag fills the second floor from local type data and
		// auto-selects row 0; otherwise the second floor is loaded from the server, and only for a
		// DragableLinearLayout row.
		if (isLocal() && currentClickType != null) {
			secondFloorAdapter.setPojoDatas(getTypeData(currentClickType));
			autoSelected(OffsetFloor.install_second_floor, null, 0, isTran);

		} else {

			if (firstFloorSelectView instanceof DragableLinearLayout) {
				DataListItem dataListItem = firstFloorSelectView.getData();
				initSecondFloor(dataListItem, isTran);

			}
		}

	}

	/**
	 * Each call builds a new cursor; its success callback fills the first floor and auto-selects a
	 * row, or shows the empty text when nothing came back.
	 */
	private void initFirstFloor(final boolean isTran) {

		Log.i(TAG, "initFirstFloor--->fromHistory=" + isTran);
		firstFloorCursor = new HoldDataCursor(super.getContext(),
				serviceDataItem, isLocal());
		showLoadingPanel();

		firstFloorCursor
				.setOnRetrievalDataSucessListener(new HoldDataCursor.OnRetrievalDataSucessListener() {

					@Override
					public void onSucess(LinkedList<ListItem> listItems) {
						firstFloorAdapter.setListItems(listItems);

						hideLoadingPanel();
						if (listItems.size() > 0) {
							showFirstFloorEmptyText(false);
							int position = 0;

							// When restoring, the row whose bookmark string matches the path head
							// is chosen, the last match winning; without a match row 0 is used.
							if (isTran && userClickItem.size() > 0) {

								for (int i = 0; i < listItems.size(); i++) {

									if (listItems
											.get(i)
											.getBookmark()
											.toString()
											.equals(userClickItem.getFirst()
													.getListItem().getBookmark()
													.toString())) {

										position = i;
									}
								}

							}

							autoSelected(OffsetFloor.install_first_floor, null,
									position, isTran);
						} else
							showFirstFloorEmptyText(true);

					}
				});

	}

	/**
	 * Loads the children of the given item into the second floor the same way, matching path entry
	 * 1 when restoring.
	 */
	private void initSecondFloor(final DataListItem item, final boolean isTran) {

		secondFloorCursor = new HoldDataCursor(super.getContext());
		secondFloorCursor.setDataListItem(item);
		showLoadingPanel();
		secondFloorCursor
				.setOnRetrievalDataSucessListener(new HoldDataCursor.OnRetrievalDataSucessListener() {

					@Override
					public void onSucess(LinkedList<ListItem> listItems) {

						hideLoadingPanel();
						if (listItems.size() > 0) {
							showSecondFloorEmptyText(false);
							secondFloorAdapter.setListItemDatas(listItems);

							int position = 0;

							// Needs at least two path entries before entry 1 is read.
							if (isTran && userClickItem.size() > 1) {

								for (int i = 0; i < listItems.size(); i++) {

									if (listItems
											.get(i)
											.getBookmark()
											.toString()
											.equals(userClickItem.get(1)
													.getListItem()
													.getBookmark().toString())) {

										position = i;
									}
								}
							}

							autoSelected(OffsetFloor.install_second_floor,
									null, position, isTran);
						} else {
							showSecondFloorEmptyText(true);
						}

					}
				});

	}

	private void secondFloorHandler(View view, int position, boolean isTran) {

		Log.i(TAG, "secondFloorHandler");
		if (secondFloorSelectView != null)
			secondFloorSelectView.isSelelct(false);
		// The view is cast and dereferenced without a null check, so callers must pass a non-null
		// row (rowAt builds one when it is not laid out).
		secondFloorSelectView = (BrowseListItem) view;
		secondFloorSelectView.isSelelct(true);

		secondFloorAdapter.setSelectItem(position);

		if (!isTran) {
			// A local row with a DataListPoJo tag attaches that pojo to the server item and builds
			// it as well-known with save_first_floor, giving path [first, server item]; a server
			// row sends its own data.
			if (isLocal()) {

				if (view.getTag() instanceof DataListPoJo) {

					serviceDataItem.setDataListPoJo((DataListPoJo) view.getTag());
					sendSetUpViewMsg(true, OffsetFloor.save_first_floor,
							serviceDataItem, thridFloorHandler);
				}

			} else {
				showLoadingPanel();
				if (secondFloorSelectView instanceof DragableLinearLayout) {
					DataListItem dataListItem = secondFloorSelectView.getData();

					if (dataListItem != null)
						sendSetUpViewMsg(false, OffsetFloor.save_first_floor,
								dataListItem, thridFloorHandler);
				}

			}

		} else {

			// A restore rebuilds from the last path entry with offset none, so the path is kept;
			// it counts as well-known only for a local source whose path holds exactly two
			// entries.
			boolean isWellKnown = false;
			if (isLocal() && userClickItem.size() == 2)
				isWellKnown = true;
			showLoadingPanel();
			sendSetUpViewMsg(isWellKnown, OffsetFloor.none,
					userClickItem.getLast(), thridFloorHandler);
		}

	}

	@Override
	public void clickBackButton(View view) {

		if (view.isEnabled()) {
			showLoadingPanel();

			view.setEnabled(false);
			int userClickSize = userClickItem.size();

			if (userClickSize >= 2) {

				DataListItem item = userClickItem.get(userClickSize - 2);
				boolean isWellKnown = false;

				// An entry with a pojo is built as well-known content.
				if (item.getDataListPoJo() != null)
					isWellKnown = true;

				sendSetUpViewMsg(isWellKnown, OffsetFloor.remove_last, item,
						thridFloorHandler);
			}

		}

	}

	@Override
	public void destory() {

		Log.i(TAG, "destory");

		if (firstFloorCursor != null)
			firstFloorCursor.destory();

		if (secondFloorCursor != null)
			secondFloorCursor.destory();

		if (thridFloorHandler != null)
			thridFloorHandler.destroy();
	}

	@Override
	public void updateShowContent() {

		if (thridFloorHandler != null) {
			thridFloorHandler.checkSelectedItems(serviceDataItem.getListItem()
					.getParentDevice());
			thridFloorHandler.refresh();
		}
	}

	/**
	 * The empty text and the list swap visibility, so exactly one of them shows.
	 */
	private void showFirstFloorEmptyText(boolean isShow) {

		if (isShow) {
			listView1EmptyText.setVisibility(View.VISIBLE);
			listView1.setVisibility(View.GONE);
		} else {
			listView1EmptyText.setVisibility(View.GONE);
			listView1.setVisibility(View.VISIBLE);

		}

	}

	private void showSecondFloorEmptyText(boolean isShow) {

		if (isShow) {
			listView2EmptyText.setVisibility(View.VISIBLE);
			listView2.setVisibility(View.GONE);
		} else {
			listView2EmptyText.setVisibility(View.GONE);
			listView2.setVisibility(View.VISIBLE);

		}

	}

	/**
	 * The show is deferred 1000 ms and rechecks hasMediaItem, so a hide within that second cancels
	 * it; the panel is laid out again either way.
	 */
	public void showExtraLayout(boolean isShow) {

		if (isShow) {
			hasMediaItem = true;
			extraLayout.postDelayed(new Runnable() {

				@Override
				public void run() {

					if (hasMediaItem)
						extraLayout.setVisibility(View.VISIBLE);
					panelView.requestLayout();
				}
			}, 1000l);
		} else {
			extraLayout.setVisibility(View.GONE);
			hasMediaItem = false;
		}

	}

	@Override
	public void intervalKeyBack() {

		if (backBtn.getVisibility() == View.VISIBLE)
			clickBackButton(backBtn);

	}

	/**
	 * Hiding keeps the title in the layout with transparent text and an invisible spinner, so the
	 * surrounding views do not shift.
	 */
	public void showPlayingTitle(boolean iShow) {

		Log.i(TAG, "showPlayingTitle:" + iShow);

		if (iShow) {
			playingTitleBg
					.setBackgroundResource(R.drawable.bg_browse_playing_title);
			playingState.setVisibility(View.VISIBLE);
			playingTitle.setTextColor(Color.BLACK);
			nowPlayingPanel.setVisibility(View.VISIBLE);

		} else {

			playingState.clearAnimation();
			playingState.setVisibility(View.INVISIBLE);
			playingTitleBg.setBackgroundColor(Color.TRANSPARENT);
			playingTitle.setTextColor(Color.TRANSPARENT);
			nowPlayingPanel.setVisibility(View.INVISIBLE);

		}
		invalidate();
		requestLayout();

	}

	public void setPlayingData() {

		Log.i(TAG, "setPlayingData");
		if (isConnectOnePlayer) {

			if (currentRenderer.getPlayerHandler().getCurrentPlayMediaItem() != null) {

				showPlayingTitle(true);
				setPlayingState(true);

				playingTitle.setText(currentRenderer.getPlayerHandler()
						.getCurrentPlayMediaName());
				requestLayout();

			} else
				showPlayingTitle(false);

		}

	}

	public void setPlayingState(boolean iPlaying) {

		if (isConnectOnePlayer) {

			showPlayingTitle(true);

			if (iPlaying) {

				playingState.clearAnimation();
				playingState.setImageResource(R.drawable.bg_browse_playing);
				invalidate();
			} else {
				loadingTimeOut();
				playingTitle.setText("");
				playingState.setImageResource(R.drawable.ico_refreshing);
				playingState.setAnimation(AnimationUtils.loadAnimation(
						getContext(), R.anim.loading_anim));

			}

		}

	}

	@Override
	public void userClickItemChange(DataListItem data) {

		Log.i(TAG, "userClickItemChange size:" + userClickItem.size());
		showLoadingPanel();
		initFirstFloor(true);

	}

	public void loadingTimeOut() {

		postDelayed(new Runnable() {

			@Override
			public void run() {
				Log.i(TAG, "loadingTimeOut");
				setPlayingData();
			}
		}, 6 * 1000l);

	}

	private void showLoadingPanel() {

		if (enableBackLoading) {
			if (userClickItem.size() >= 2) {
				if (isConnectOnePlayer)
					nowPlayingPanel.setVisibility(View.GONE);
				mBackLoading.setVisibility(View.VISIBLE);
				backBtn.setVisibility(View.GONE);
				mBackLoading.setImageResource(R.drawable.ico_refreshing);
				mBackLoading.setAnimation(AnimationUtils.loadAnimation(
						getContext(), R.anim.loading_anim));
			} else
				backBtn.setVisibility(View.GONE);
		}

		mLoadingLayer.setVisibility(View.VISIBLE);
		// Clearing the animation before setting it again restarts the spinner when panels overlap.
		mLoadingView.clearAnimation();
		mLoadingView.setVisibility(View.VISIBLE);
		mLoadingView.setImageResource(R.drawable.ico_refreshing);
		mLoadingView.setAnimation(AnimationUtils.loadAnimation(getContext(),
				R.anim.loading_anim));

		// Falls back to hiding the panel after 30 seconds in case no load callback arrives.
		postDelayed(new Runnable() {

			@Override
			public void run() {

				hideLoadingPanel();
			}
		}, 30000l);

	}

	private void hideLoadingPanel() {

		mLoadingView.clearAnimation();

		if (userClickItem.size() >= 3) {
			backBtn.setEnabled(true);
			backBtn.setVisibility(View.VISIBLE);

		} else {
			// The now-playing button comes back only while the renderer reports playback.
			if (isConnectOnePlayer) {
				if (currentRenderer.getPlayerHandler().isPlaying())
					nowPlayingPanel.setVisibility(View.VISIBLE);

			}
			backBtn.setVisibility(View.GONE);
			backBtn.setEnabled(true);
		}

		if (enableBackLoading) {
			mBackLoading.clearAnimation();
			mBackLoading.setVisibility(View.GONE);

		}

		mLoadingView.setVisibility(View.GONE);
		mLoadingLayer.setVisibility(View.GONE);
	}

}
