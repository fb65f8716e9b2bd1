/*
 * Shows a camera's recording history as a pull-to-refresh list of time spans grouped under day and
 * week headings, and returns the chosen recording's start time to the caller. reloadRecords clears
 * the list and starts from a far-future query time. loadRecords fetches up to 21 records into
 * newRecords on a worker thread, then posts message 101 or 102 to a main-looper handler. That
 * handler appends at most 20 records to the adapter-backed records list, inserts headings with
 * addSectionTitles, moves queryTime to the oldest shown start, and adds a load-more title and
 * button when another page exists. Tapping a record finishes with RESULT_OK and a "Timestamp"
 * extra, while tapping the button fetches the next page.
 */
package com.velvoza.mobile.ux;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.velvoza.mobile.Logger;
import com.velvoza.xpmobilesdk.ErrorInfo;
import com.velvoza.xpmobilesdk.communication.ConnectivityStateReceiver;
import com.velvoza.mobile.MainApplication;
import com.velvoza.mobile.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import util.DateUtils;

/**
 * Performs retrieval of records, and displays the result in a listview in a
 * modal dialog
 */
public class RecentHistoryDialog extends LocalizedListActivity implements
		AdapterView.OnItemClickListener {

	protected static final String TAG = RecentHistoryDialog.class.getName();

	/**
	 * RECORD rows hold a span, TITLE_TODAY through TITLE_OLDER are section headings, and
	 * TITLE_LOAD_MORE and LOAD_MORE_BUTTON are the two rows appended after the list when another
	 * page exists.
	 */
	public static enum RowType {
		RECORD, TITLE_TODAY, TITLE_YESTERDAY, TITLE_THIS_WEEK, TITLE_LAST_WEEK, TITLE_OLDER, TITLE_LOAD_MORE, LOAD_MORE_BUTTON
	}

	/**
	 * One list row: either a recorded span with start and end times, or a heading or paging row
	 * that carries only its type.
	 */
	public static class RecordHistoryItem implements
			Comparable<RecentHistoryDialog.RecordHistoryItem> {

		/**
		 * Shared by every item's formatting; read once at class load unless setTimeZone replaces
		 * it.
		 */
		private static TimeZone zone = TimeZone.getDefault();

		private long startMillis;

		private long endMillis;

		private final RowType type;

		/**
		 * Reversed bounds are swapped so start never exceeds end, e.g. (200, 100) is stored as
		 * start 100, end 200.
		 */
		public RecordHistoryItem(long startTimeMillis, long endTimeMillis) {
			if (startTimeMillis > endTimeMillis) {
				long tmp = endTimeMillis;
				endTimeMillis = startTimeMillis;
				startTimeMillis = tmp;
			}
			this.startMillis = startTimeMillis;
			this.endMillis = endTimeMillis;

			this.type = RowType.RECORD;
		}

		/**
		 * Builds a non-record row; its start and end stay 0.
		 */
		public RecordHistoryItem(RowType type) {
			this.type = type;
		}

		/**
		 * Builds a fresh medium-length time formatter on each call and applies the shared zone to
		 * it.
		 */
		private static String formatTime(long time) {
			java.text.DateFormat df = java.text.DateFormat
					.getTimeInstance(java.text.DateFormat.MEDIUM);
			df.setTimeZone(zone);
			return df.format(new Date(time));
		}

		/**
		 * Orders newest first: diff is the other start minus this start, so this start 500 against
		 * another at 300 gives -200 and returns -1, placing this item earlier. Comparing anything
		 * that is not a RECORD throws ClassCastException.
		 */
		public int compareRecords(RecentHistoryDialog.RecordHistoryItem recording) {
			if (this.getType() == RowType.RECORD
					&& recording.getType() == RowType.RECORD) {
				long diffMillis = recording.getStartMillis() - this.startMillis;
				if (diffMillis < 0)
					return -1;
				else if (diffMillis > 0)
					return 1;
				else
					return 0;
			}

			throw new ClassCastException();
		}

		@Override
		public int compareTo(RecentHistoryDialog.RecordHistoryItem recording) {
			return this.compareRecords(recording);
		}

		/**
		 * Long-style date of the end instant in the shared zone; getView compares it with
		 * getStartDate to show either one date or a range.
		 */
		public String getEndDate() {
			java.text.DateFormat dateFormat = DateFormat
					.getDateInstance(DateFormat.LONG);
			dateFormat.setTimeZone(zone);
			return dateFormat.format(new Date(endMillis));
		}

		public String getEndTime() {
			return formatTime(endMillis);
		}

		public String getStartDate() {
			java.text.DateFormat dateFormat = DateFormat
					.getDateInstance(DateFormat.LONG);
			dateFormat.setTimeZone(zone);
			return dateFormat.format(new Date(startMillis));
		}

		public String getStartTime() {
			return formatTime(startMillis);
		}

		public long getStartMillis() {
			return this.startMillis;
		}

		public long getEndMillis() {
			return this.endMillis;
		}

		/**
		 * Sets the zone that later formatting uses, in place of the one read at class load.
		 */
		public static void setTimeZone(TimeZone timeZone) {
			zone = timeZone;
		}

		public RowType getType() {
			return this.type;
		}

		public boolean isTitleLoadMore() {
			return this.type == RowType.TITLE_LOAD_MORE;
		}

		public boolean isLoadMoreButton() {
			return this.type == RowType.LOAD_MORE_BUTTON;
		}

		/**
		 * Only the five TITLE_ section headings count; the paging title is excluded so it gets its
		 * own layout.
		 */
		public boolean isTitle() {
			return this.type != RowType.RECORD
					&& this.type != RowType.LOAD_MORE_BUTTON
					&& this.type != RowType.TITLE_LOAD_MORE;
		}

	}

	/**
	 * Chooses one of four row layouts per item type and fills record rows with a time range and
	 * date text.
	 */
	public static class RecordingAdapter extends ArrayAdapter {

		private final Context context;

		private final List items;

		public RecordingAdapter(Context context, int resourceId, List items) {
			super(context, resourceId, items);
			this.items = items;
			this.context = context;
		}

		/**
		 * These three probes tell which layout a recycled view came from, by whether an id unique
		 * to that layout is present.
		 */
		private boolean isButtonTitleView(View convertView) {
			return convertView.findViewById(R.id.button_title_view) != null;
		}

		private boolean isButtonTitle(View convertView) {
			return convertView.findViewById(R.id.button_title) != null;
		}

		private boolean isSectionTitle(View convertView) {
			return convertView.findViewById(R.id.section_title) != null;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			RecentHistoryDialog.RecordHistoryItem recordingItem = (RecentHistoryDialog.RecordHistoryItem) items
					.get(position);
			boolean isTitle = recordingItem.isTitle();
			boolean isLoadMoreBtn = recordingItem.isLoadMoreButton();
			boolean isTitleLoadMore = recordingItem.isTitleLoadMore();
			// A recycled view is reused only if its layout matches the row kind on all three
			// probes; otherwise it is dropped and a matching layout is inflated.
			if (convertView != null
					&& (isTitle != isSectionTitle(convertView)
							|| isTitleLoadMore != isButtonTitleView(convertView) || isLoadMoreBtn != isButtonTitle(convertView))) {
				convertView = null; // View of wrong type, convert later
			}

			if (convertView == null) {
				int layoutId = R.layout.recording_item_row;
				if (isTitle) {
					layoutId = R.layout.recording_title_row;
				} else if (isTitleLoadMore) {
					layoutId = R.layout.recording_button_title_row;
				} else if (isLoadMoreBtn) {
					layoutId = R.layout.recording_button_row;
				}

				LayoutInflater mInflater = LayoutInflater.from(context);
				convertView = mInflater.inflate(layoutId, null);
			}

			if (isTitle) {
				TextView title = (TextView) convertView
						.findViewById(R.id.section_title);
				int strId = 0;
				switch (recordingItem.getType()) {
				case TITLE_TODAY:
					strId = R.string.title_today;
					break;
				case TITLE_YESTERDAY:
					strId = R.string.title_yesterday;
					break;
				case TITLE_THIS_WEEK:
					strId = R.string.title_this_week;
					break;
				case TITLE_LAST_WEEK:
					strId = R.string.title_last_week;
					break;
				case TITLE_OLDER:
					strId = R.string.title_older;
					break;
				}
				title.setText(strId);
			} else if (!isLoadMoreBtn && !isTitleLoadMore) {
				TextView timespan = (TextView) convertView
						.findViewById(R.id.timespan);
				TextView date = (TextView) convertView.findViewById(R.id.date);

				timespan.setText(String.format("%s - %s",
						recordingItem.getStartTime(),
						recordingItem.getEndTime()));

				String startDateString = recordingItem.getStartDate();
				String endDateString = recordingItem.getEndDate();

				// A span within one day in the shared zone shows that date once; a span crossing
				// midnight shows both dates joined by a dash.
				if (startDateString.equals(endDateString)) {
					date.setText(endDateString);
				} else {
					date.setText(String.format("%s - %s", startDateString,
							endDateString));
				}
			}

			return convertView;
		}
	}

	/**
	 * Splits time before a reference instant into today, yesterday, this week, last week and
	 * older, using start-of-day and start-of-week instants in the default zone.
	 */
	public static class TimeBuckets {
		/**
		 * Descending boundaries: [0] today's start, [1] yesterday's start, [2] start of
		 * yesterday's week or 0 when unused, [3] start of the week before that.
		 */
		private final long[] boundaries;

		public TimeBuckets(long timeMillis) {
			boundaries = new long[4];
			Logger.debug(
					RecentHistoryDialog.TAG,
					"Initializing TimeField with "
							+ DateUtils.formatMillis(timeMillis,
									"d MMM yyyy HH:mm:ss 'GMT'"));

			/*
			 * Calculate and store bucket boundaries to be able to sort records
			 * into their appropriate buckets.
			 */

			// Calc: timeMillis rounded down to start of day
			Calendar today = Calendar.getInstance(TimeZone.getDefault());
			today.setTimeInMillis(timeMillis);
			today.set(Calendar.HOUR_OF_DAY, 0);
			today.set(Calendar.MINUTE, 0);
			today.set(Calendar.SECOND, 0);
			today.set(Calendar.MILLISECOND, 0);
			boundaries[0] = today.getTimeInMillis();
			Logger.debug(
					RecentHistoryDialog.TAG,
					"Today: "
							+ DateUtils.format(new Date(boundaries[0]),
									"d MMM yyyy HH:mm:ss 'GMT'"));

			// Calc: day before today rounded down to start of day
			today.add(Calendar.DAY_OF_YEAR, -1);
			boundaries[1] = today.getTimeInMillis();
			Logger.debug(
					RecentHistoryDialog.TAG,
					"Yesterday: "
							+ DateUtils.format(new Date(boundaries[1]),
									"d MMM yyyy HH:mm:ss 'GMT'"));

			// Calc: start of the week containing yesterday
			// Calc: If the week starts yesterday, then no week title
			today.set(Calendar.DAY_OF_WEEK, today.getFirstDayOfWeek());
			boundaries[2] = today.getTimeInMillis();
			Logger.debug(
					RecentHistoryDialog.TAG,
					"This week: "
							+ DateUtils.format(new Date(boundaries[2]),
									"d MMM yyyy HH:mm:ss 'GMT'"));
			// For a Monday-first week and a reference on a Tuesday, the week start equals
			// yesterday's start, so the bucket would be empty; 0 switches it off in classify.
			if (boundaries[2] >= boundaries[1])
				boundaries[2] = 0;

			// Calc: start of the week before that week
			today.add(Calendar.WEEK_OF_YEAR, -1);
			// Counts back from the calendar's week start, not from boundaries[2], so the value
			// stays valid when boundaries[2] was zeroed.
			boundaries[3] = today.getTimeInMillis();
			Logger.debug(
					RecentHistoryDialog.TAG,
					"Last week: "
							+ DateUtils.format(new Date(boundaries[3]),
									"d MMM yyyy HH:mm:ss 'GMT'"));
		}

		/**
		 * Checks boundaries from newest to oldest and returns the first heading whose start the
		 * time reaches; e.g. an instant between yesterday's start and today's start yields
		 * TITLE_YESTERDAY.
		 */
		public RowType classify(long timeMillis) {
			if (timeMillis >= boundaries[0]) {
				return RowType.TITLE_TODAY;
			}
			if (timeMillis >= boundaries[1]) {
				return RowType.TITLE_YESTERDAY;
			}
			if (boundaries[2] > 0 && timeMillis >= boundaries[2]) {
				return RowType.TITLE_THIS_WEEK;
			}
			if (timeMillis >= boundaries[3]) {
				return RowType.TITLE_LAST_WEEK;
			}
			return RowType.TITLE_OLDER;
		}
	}

	/**
	 * Inserts section titles into record list.
	 * 
	 * @param initialRecordCount
	 *            Start inserting for records from this index
	 * @param records
	 *            The full list of records to which sections are added
	 * 
	 * 
	 */
	public static void addSectionTitles(int initialRecordCount,
			List records, long timeMillis) {
		RecentHistoryDialog.TimeBuckets timeBuckets = new RecentHistoryDialog.TimeBuckets(
				timeMillis);

		// Find section of the initial record
		RowType currentSection = RowType.RECORD;
		// With earlier rows, the section of the last shown record carries on, so a new page in the
		// same bucket gets no repeated heading. With none, RECORD never equals a classify result,
		// so the first record always gets a heading.
		if (initialRecordCount > 0) {
			RecentHistoryDialog.RecordHistoryItem lastRecording = (RecentHistoryDialog.RecordHistoryItem) records
					.get(initialRecordCount - 1);
			currentSection = timeBuckets.classify(lastRecording.getStartMillis());
		}
		// Insert section title just before first record with that timestamp
		for (int i = initialRecordCount; i < records.size(); i++) {
			RecentHistoryDialog.RecordHistoryItem recordingItem = (RecentHistoryDialog.RecordHistoryItem) records
					.get(i);
			RowType section = timeBuckets.classify(recordingItem
					.getStartMillis());

			/** Insert section title if new section */
			if (section != currentSection) {
				// Inserting at i pushes the record to i+1, which the next iteration visits; its
				// section now equals currentSection, so it is not headed twice.
				records.add(i, new RecentHistoryDialog.RecordHistoryItem(section));
				currentSection = section;
			}
		}
	}

	// Create arraylist to hold time intervals
	private final ArrayList newRecords = new ArrayList();

	/**
	 * The adapter's backing list of records, headings and paging rows in display order.
	 */
	private final List records = new ArrayList();

	private RecordingAdapter adapter;

	private String cameraId;

	/**
	 * Reference instant for the headings, fixed at each full reload so that paged loads keep the
	 * same buckets.
	 */
	private long nowMillis;

	/**
	 * Start time of the oldest shown record; the next page is requested from one millisecond
	 * before it.
	 */
	private long queryTime;

	/**
	 * Runs on the main thread so worker results can change the list and views: 101 means
	 * newRecords was filled, and 102 means the fetch failed.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 101:
				// Taken before appending so that addSectionTitles scans only the new rows.
				int initialRecordCount = records.size();
				int noOfNewRecords = newRecords.size();
				if (noOfNewRecords > 0) {
					// The fetch asks for 21, so a 21st record only signals another page and is not
					// shown.
					boolean more = newRecords.size() > 20 ? true : false;
					for (int i = 0; i < noOfNewRecords; i++) {
						if (i < 20) {
							records.add(newRecords.get(i));
						}
					}
					// Emptied so the next fetch starts with an empty list.
					newRecords.clear();

					addSectionTitles(initialRecordCount, records, nowMillis);

					if (!records.isEmpty()) {
						queryTime = ((RecordHistoryItem) records.get(records.size() - 1))
								.getStartMillis();
					}

					if (more) {
						records.add(new RecordHistoryItem(RowType.TITLE_LOAD_MORE));
						records.add(new RecordHistoryItem(RowType.LOAD_MORE_BUTTON));
					}
				} else {
					// Also reached when a later page returns nothing; the existing rows stay in
					// place.
					DialogUtils.makeToastFromResource(RecentHistoryDialog.this,
							R.string.no_records, Toast.LENGTH_LONG).show();
				}
				adapter.notifyDataSetChanged();
				refreshLayout.setRefreshing(false);
				break;
			case 102:
				DialogUtils.makeToastFromResource(RecentHistoryDialog.this,
						R.string.error_text_recording_list, Toast.LENGTH_LONG)
						.show();
				// A failed fetch ends the screen after the message.
				finish();
				break;
			}
		}
	};

	private SwipeRefreshLayout refreshLayout;

	/**
	 * Runs off the main thread from onResume. When the application reports a connected channel and
	 * the network is available, it calls ConnectivityStateReceiver.disconnectIfConnected.
	 */
	private void reconnectIfNeeded() {
		if (((MainApplication)this.getApplication()).isChannelConnected() && ConnectivityStateReceiver.isNetworkAvailable(this)) {
			ConnectivityStateReceiver.disconnectIfConnected();
		}
	}

	private void loadRecords() {
		final ProgressDialog progressDialog = ProgressDialog.show(this,
				getString(R.string.please_wait_msg),
				getString(R.string.loading_records_msg), true);
		// Remove the 'load more' title and button before loading more records
		int numberOfRecords = records.size();
		// Drops the trailing load-more title and button so the new page goes after the last
		// record; the size check guards the two removals.
		if (numberOfRecords > 1) {
			int lastButtonIdx = numberOfRecords - 1;
			if (((RecordHistoryItem) records.get(lastButtonIdx)).isLoadMoreButton()) {
				records.remove(lastButtonIdx);
				// Index n-2 is still the title, because only the last element has been removed.
				records.remove(numberOfRecords - 2); // Remove title
			}
		}

		Thread thread = new Thread("Thread for loading the records") {
			@Override
			public void run() {
				try {
					ErrorInfo result = ((MainApplication) getApplication())
							.createRecentHistory(cameraId, queryTime - 1, 21, newRecords);
					if (result != null) {
						Logger.error(TAG,
								"Error while retrieving recordings: "
										+ result.getDescription());
						handler.sendEmptyMessage(102);
					} else {
						handler.sendEmptyMessage(101);
					}
				} finally {
					// Dismissed on success and on failure, including when the call throws.
					progressDialog.dismiss();
				}
			}
		};

		thread.start();
	}

	private void reloadRecords() {
		records.clear();

		Calendar today = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		// Epoch millis do not depend on the calendar's zone; headings are bucketed in the default
		// zone by TimeBuckets.
		nowMillis = today.getTimeInMillis();

		// Start querying from a time far in the future to get the latest records
		queryTime = 2522880000000l;
		loadRecords();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.recording_list);

		androidx.appcompat.widget.Toolbar toolbar = findViewById(R.id.action_bar);
		setSupportActionBar(toolbar);

		cameraId = getIntent().getStringExtra("CameraID");

		adapter = new RecordingAdapter(this, R.id.timespan, records);
		setListAdapter(adapter);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(getString(R.string.menu_recent_history));

		refreshLayout = (SwipeRefreshLayout) findViewById(R.id.alarmsRefreshLayout);

		// Adding states change listener
		if (refreshLayout != null) {
			// Pull-to-refresh repeats the full reload from scratch.
			refreshLayout.setOnRefreshListener(this::reloadRecords);
		}
		getListView().setOnItemClickListener(this);
		getListView().setDivider(null);

		// Handle swipe to refresh listview scrolling conflicts
		getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView absListView, int i) {

			}

			@Override
			public void onScroll(AbsListView absListView, int i, int i1, int i2) {
				// Pull-to-refresh is enabled only when the list is empty or scrolled fully up:
				// first visible position 0 and its first child's top at 0.
				if (absListView == null || absListView.getChildCount() <= 0) {
					refreshLayout.setEnabled(true);
				} else {
					refreshLayout.setEnabled(i == 0 && absListView.getChildAt(0).getTop() == 0);
				}
			}
		});

		reloadRecords();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without adding any items, so the menu has no entries.
		return true;
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		// Passes a null ListView, which handleItemClick does not use.
		handleItemClick(null, view, position, id);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up navigation cancels; every item, handled or not, is reported as consumed.
		if (item.getItemId() == android.R.id.home) {
			setResult(RESULT_CANCELED);
			finish();
		}
		return true;
	}

	@Override
	public void onResume() {
		super.onResume();
		// reconnectIfNeeded runs on its own thread each time the screen resumes.
		new Thread(this::reconnectIfNeeded).start();
	}

	protected void handleItemClick(ListView listView, View view, int position,
			long id) {
		// Headings and the paging title fall through with no action.
		switch (((RecordHistoryItem) records.get(position)).getType()) {
		case RECORD:
			long startTimeMillis = ((RecordHistoryItem) records.get(position))
					.getStartMillis();

			Intent playback = new Intent();
			playback.putExtra("Timestamp", startTimeMillis);
			setResult(RESULT_OK, playback);
			finish();
			break;
		case LOAD_MORE_BUTTON:
			// Fetches the next page; loadRecords first removes this button and its title.
			loadRecords();
			break;
		}
	}

}
