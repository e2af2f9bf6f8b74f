package kr.co.teldero.kpopidol.BLACKPINK;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists chart tracks in a RecyclerView, supports filtering and restoring the list, and hands the
 * list to PlayerService over a bound connection.
 */
public class MultiListFragment extends android.support.v4.app.Fragment {

	private RecyclerView recyclerView;
	private ItemAdapter adapter;

	private PlayerService playerService;
	private CloudChartLoader chartLoader;
	private ViewGroup rootView;
	private ArrayList<PlaylistItem> items;
	private ArrayList<PlaylistItem> backupItems;

	private int mType;

	private Handler handler = new Handler();
	private boolean filtered;

	/**
	 * playerService stays null until binding completes. Until then, playItem and
	 * sendItemsToService do nothing.
	 */
	ServiceConnection connection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className,
				IBinder service) {
			Log.d("MultiListFragment", "+++ RemoteService connected +++");

			PlayerService.LocalBinder mLocalBinder = (PlayerService.LocalBinder)service;
			playerService = mLocalBinder.getService();
		}

		public void onServiceDisconnected(ComponentName className) {
			Log.d("MultiListFragment", "+++ RemoteService disconnected +++");
		}
	};

	/**
	 * position indexes the current items list, which is the filtered list while a filter is
	 * active.
	 */
	private void showItemDialog(Drawable icon, final String id, final String title,
			final String artist, final String link, final int position) {

		// make a copy of drawable disconnected with original bitmap
		Drawable iconCopy = icon.getConstantState().newDrawable();

		final String imageUrl = items.get(position).getImageUrl();
		final String thumbnailUrl = items.get(position).getThumbnailUrl();

		PopupMenuDialog dlg = new PopupMenuDialog(getActivity(), iconCopy, id, title, artist, imageUrl, thumbnailUrl, 0);

		dlg.setCanceledOnTouchOutside(true);
		dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {

				int popupSelected = ((PopupMenuDialog)dialog).getSelectedAction();
				Log.d("MultiListFragment", "+++ getType : " + popupSelected + " +++");

				// Only actions 1 and 3 do anything. Any other value, such as dismissing without a
				// choice, is ignored.
				switch (popupSelected) {
				case 1:

					// Like the row click handler, this gives the service the whole list before the
					// launch is requested.
					sendItemsToService();
					String screenTitle = ((MainActivity)getActivity()).getTitleText();
					((MainActivity)getActivity()).launchWithAdCheck(id, title, artist, link, PlayAction.ACTION_PLAY_NEXT, screenTitle, 4);
					break;

				case 3:

					playItem(position);
					break;

				}
			}

		});

		dlg.show();


	}

	private void playItem(int position) {
		if (playerService != null) {
			PlaylistItem item = items.get(position);
			
			boolean isPlayerVisible = ((MainActivity)getActivity()).isPlayerVisible();

			// add item to queue
			playerService.addQueue(item, items, isPlayerVisible);
		}
	}

	private String buildChartUrl(int type) {
		return chartLoader.buildChartUrl(type, null);
	}

	/**
	 * The fetch call is made later, on the handler's thread, after the current method returns.
	 * appendItems ignores batches whose type no longer equals mType.
	 */
	private void loadItemsAsync(final int type) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				String url = buildChartUrl(type);
				chartLoader.fetchChart(url, type, 5);
			}
		});
	}

	private void sendItemsToService() {
		if (playerService != null) {
			playerService.setMusicList(items);
		}
	}


	private void setupRecyclerView(ViewGroup rootView) {
		recyclerView = rootView
				.findViewById(R.id.recycle_music_list);

		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);

		// set the layout manager to your recyclerView
		recyclerView.setLayoutManager(layoutManager);

		// items is created only here, so loadByType, appendItems and filtering need the view to
		// exist first. On the first create, the clear in onCreate finds items still null.
		items = new ArrayList<PlaylistItem>();
	}

	/**
	 * The same list object is cleared and reused. mType is set before the fetch so that
	 * appendItems accepts batches for the new type.
	 */
	public void loadByType(int type) {

		Log.d("MultiListFragment", "+++ loadDate:mType, type : " + mType + ", " + type + " +++");

		// clear all items while changing fragment type
		if (items != null && items.size() > 0) {
			items.clear();
		}
		// a filter of the previous type no longer applies
		filtered = false;

		adapter = new ItemAdapter(getActivity(), items, type);
		recyclerView.setAdapter(adapter);

		mType = type;

		loadItemsAsync(type);
	}

	private class ItemAdapter extends RecyclerView.Adapter<ItemAdapter.ItemViewHolder> {

		private ArrayList<PlaylistItem> items;
		private Context context;

		// Provide a reference to the views for each data item
		// Complex data items may need more than one view per item, and
		// you provide access to all the views for a data item in a view
		// holder
		public class ItemViewHolder extends RecyclerView.ViewHolder {
			private LinearLayout layoutItem;
			private LinearLayout layoutArt;
			private TextView titleView;
			private TextView artistView;
			private TextView rankView;
			private ImageView moreView;

			public ItemViewHolder(View v) {
				super(v);

				layoutItem = v
						.findViewById(R.id.layout_music_item);
				layoutArt = v.findViewById(R.id.layout_albumart);
				titleView = v.findViewById(R.id.tv_title);
				artistView = v.findViewById(R.id.tv_artist);
				rankView = v.findViewById(R.id.tv_ranking);
				moreView = v.findViewById(R.id.iv_more);
			}
		};

		// Provide a suitable constructor (depends on the kind of dataset)
		public ItemAdapter(Context context, ArrayList<PlaylistItem> items, int type) {
			this.items = items;
			this.context = context;
		}

		// Create new views (invoked by the layout manager)
		@Override
		public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

			View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.new_list_item, parent, false);

			return new ItemViewHolder(v);
		}

		// Replace the contents of a view (invoked by the layout manager)
		@Override
		public void onBindViewHolder(final ItemViewHolder holder, final int position) {

			// A download starts on every bind. The shared thread pool lets rows load in parallel
			// instead of one after another.
			new ImageDownloadTask(context, holder.layoutArt, items.get(position).getImageUrl()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

			String artist = items.get(position).getArtist();

			if (artist != null) {
				artist.equalsIgnoreCase("null");
			}

			String idolName = MultiListFragment.this.getString(R.string.idol_name);

			// The rank is the 1-based position in the shown list, so a filtered list is renumbered
			// from 1.
			holder.rankView.setText(String.valueOf(position + 1));
			holder.titleView.setText(items.get(position).getTitle());
			// The artist column always shows the fixed idol name string, not the item's artist.
			holder.artistView.setText(idolName);

			// position is captured at bind time and indexes this adapter's own list.
			holder.layoutItem.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					sendItemsToService();
					String title = ((MainActivity)MultiListFragment.this.getActivity()).getTitleText();
					((MainActivity)MultiListFragment.this.getActivity()).launchWithAdCheck(items.get(position).getVideoId(), items.get(position).getTitle(), items.get(position).getArtist(), items.get(position).getThumbnailUrl(), PlayAction.ACTION_PLAY_NEXT, title, 4);
				}

			});

			holder.moreView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showItemDialog(holder.layoutArt.getBackground(), items.get(position).getVideoId(), items.get(position).getTitle(),
							items.get(position).getArtist(), items.get(position).getThumbnailUrl(), position);
				}
			});

			holder.titleView.setSelected(true);
			// Tag format is "type@position". For example, the first row with mType 3 gets "3@0".
			holder.layoutItem.setTag(mType  + "@" + position);
		}

		// Return the size of your dataset (invoked by the layout manager)
		@Override
		public int getItemCount() {
			return items.size();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d("MultiListFragment", "+++ onCreate +++");

		super.onCreate(savedInstanceState);

		Bundle bundle = getArguments();

		if (bundle != null) {
			// Missing arguments or a missing key leave the type at 0.
			int type = bundle.getInt("type", 0);

			String artist = bundle.getString("artist");

			Log.d("MultiListFragment", "+++ MultiListFragment():mType, type : " + mType + ", " + type + " +++");

			// clear all items while changing fragment type
			if (items != null && items.size() > 0) {
				items.clear();
			}

			mType = type;
		}

		chartLoader = new CloudChartLoader(getActivity());

		Intent intent = new Intent(getActivity(), PlayerService.class);
		// BIND_AUTO_CREATE starts the service if needed. The binding lasts until onDestroy unbinds it.
		getActivity().bindService(intent, connection, Context.BIND_AUTO_CREATE);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d("MultiListFragment", "+++ onCreateView +++");

		rootView = (ViewGroup) inflater.inflate(R.layout.multi_list_fragment, container, false);

		setupRecyclerView(rootView);

		// Loads the type taken from the arguments. This must follow setupRecyclerView.
		loadItemsAsync(mType);

		return rootView;
	}

	@Override
	public void onDestroy() {
		Log.d("MultiListFragment", "+++ onDestroy +++");

		getActivity().unbindService(connection);

		super.onDestroy();
	}

	/**
	 * Matches the keyword case-insensitively against title or artist. With matches, it shows them
	 * and returns 1. With none, it returns 0 and leaves the shown list unchanged. Once a filter is
	 * active, searches run against the backup, so successive keywords do not narrow each other.
	 */
	public int filterItems(String keyword) {
		ArrayList<PlaylistItem> filteredItems = new ArrayList<PlaylistItem>();

		if (filtered) {
			// find filtered item and replace its data
			for (PlaylistItem item : backupItems) {
				if ( (item.getTitle().toLowerCase().indexOf(keyword.toLowerCase()) != -1) || (item.getArtist().toLowerCase().indexOf(keyword.toLowerCase()) != -1) ) {
					filteredItems.add(item);
				}
			}
		} else {
			for (PlaylistItem item : items) {
				if ( (item.getTitle().toLowerCase().indexOf(keyword.toLowerCase()) != -1) || (item.getArtist().toLowerCase().indexOf(keyword.toLowerCase()) != -1) ) {
					filteredItems.add(item);
				}
			}

			// backup original items for research
			backupItems = (ArrayList<PlaylistItem>) items.clone();
		}

		int count = filteredItems.size();

		if (count > 0) {
			adapter = new ItemAdapter(getActivity(), filteredItems, 0);
			recyclerView.setAdapter(adapter);

			items = filteredItems;
			filtered = true;

			return 1;
		} else {
			return 0;
		}
	}

	/**
	 * Requires an earlier successful filterItems; otherwise backupItems is null.
	 */
	public void restoreBackup() {
		adapter = new ItemAdapter(getActivity(), backupItems, 0);
		recyclerView.setAdapter(adapter);

		items = backupItems;
		filtered = false;
	}

	/**
	 * Batches for another type and empty batches are ignored. The first batch creates the adapter.
	 * Later ones pass the old count and the batch size to the existing adapter; for example, 10
	 * items plus 5 new gives notifyItemRangeInserted(10, 5).
	 */
	public void appendItems(ArrayList<PlaylistItem> newItems, int type) {
		if (mType != type) {
			return;
		}

		int newCount = newItems.size();
		int curCount= items.size();

		if (newCount == 0) {
			return;
		}

		// curCount is the current size, so new items always go at the end.
		items.addAll(curCount, newItems);

		if (curCount <= 0) {
			adapter = new ItemAdapter(getActivity(), items, 0);
			recyclerView.setAdapter(adapter);
		} else {

			adapter.notifyItemRangeInserted(curCount, newItems.size());
		}
	}

	/**
	 * Returns title and artist in turn, so two items give four strings. Returns null when the list
	 * is empty or not yet created.
	 */
	public String[] getSearchTexts() {
		String[] listTexts = null;

		if (items != null && items.size() > 0) {
			List<String> texts = new ArrayList<String>();

			for (PlaylistItem item : items) {
				texts.add(item.getTitle());
				texts.add(item.getArtist());
			}

			listTexts = texts.toArray(new String[texts.size()]);
		}

		return listTexts;
	}

	public boolean isFiltered() {
		return filtered;
	}

}
