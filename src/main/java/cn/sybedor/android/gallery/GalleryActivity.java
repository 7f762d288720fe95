/*
 * Grid screen listing gallery folders, loaded by a CursorLoader from the content provider. The
 * query starts at root "/" and carries the QUERY_GALLERY marker. The info text shows a loading
 * message until the cursor arrives, then an empty message or nothing. The refresh action asks the
 * provider to refresh the same query with forced notification. Scroll idle and busy states are
 * reported to the provider, and tapping a folder row opens GalleryItemActivity for it. A
 * GalleryStateReceiver, registered for the provider's sync broadcasts, gets this activity, which
 * also implements ReloadListener.
 */
package cn.sybedor.android.gallery;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import cn.sybedor.android.BasicActivity;
import android.app.LoaderManager.LoaderCallbacks;
import android.content.Loader;
import android.content.CursorLoader;
import cn.sybedor.android.kss.FileProvider;
import cn.sybedor.android.kss.KssFile;
import cn.sybedor.android.kss.KssFileQuery;
import cn.sybedor.android.kss.KssProvider;
import cn.sybedor.android.kss.NotifyMode;
import cn.sybedor.android.kss.QueryType;
import cn.sybedor.android.utils.NetworkUtils;
import cn.sybedor.skyworth.R;
import cn.sybedor.widget.ActionBarDrawable;
import cn.sybedor.widget.ActionBarIcon;
import cn.sybedor.widget.ActionBarItem;
import cn.sybedor.widget.RefreshAction;

public class GalleryActivity extends BasicActivity implements OnScrollListener,
		OnItemClickListener, LoaderCallbacks, ReloadListener {
    
	private IntentFilter syncFilter;
    private GridView gridView;
    private GalleryAdapter adapter;
    private TextView infoView;
    /**
     * Extra query values merged into both the loader URI and the refresh URI; onCreate must fill
     * this before initLoader runs.
     */
    private ContentValues queryValues;
    
    /**
     * Created together with the activity; it is registered in onCreate and unregistered in
     * onDestroy.
     */
    private final BroadcastReceiver receiver = new GalleryStateReceiver(this);
    RefreshAction actionBar;
    
    /**
     * Shows the loading text, then builds the gallery query URI with automatic notification. Rows
     * are ordered by type, then by name under the platform's locale-aware collation.
     */
    @Override
	@SuppressWarnings("rawtypes")
	public Loader onCreateLoader(int arg0, Bundle arg1) {
		infoView.setText(R.string.gallery_loading);
		infoView.setVisibility(View.VISIBLE);

		Uri uri = KssFileQuery.buildUriWithValues(
                "/",
                0,
                127,
                QueryType.FOLDER,
                1,
                null,
                NotifyMode.AUTO,
                true,
                -1,
                queryValues);
		return new CursorLoader(this, uri, null, null, null,
				"type, name COLLATE LOCALIZED ASC");
	}

	@Override
	public void onLoaderReset(Loader arg0) {
		// Drops the adapter's cursor so it holds no reference to the reset loader's data.
		adapter.swapCursor(null);
	}

	public void showCursor(Loader loader, Cursor c) {
		adapter.swapCursor(c);
		// A null or empty cursor replaces the loading text with the empty message; any row hides
		// the info text.
		if (c == null || c.getCount() == 0) {
			infoView.setText(R.string.gallery_empty);
			infoView.setVisibility(View.VISIBLE);
		} else {
			infoView.setVisibility(View.GONE);
		}
	}

	@Override
	public void onLoadFinished(Loader loader, Object data) {
		showCursor(loader, (Cursor) data);
	}

	@SuppressWarnings("deprecation")
	@Override
	public boolean handleActionBarItem(ActionBarItem item, int position) {
		
        int id = item.getItemId();
		switch (id) {
		case R.id.gallery_actionbar_refresh:
			if (NetworkUtils.isAvailable(this, true, false)) {
				// Same URI as in onCreateLoader except for NotifyMode.FORCE, passed to the
				// provider's refresh_path call as a string.
				Uri uri = KssFileQuery.buildUriWithValues(
				        "/",
				        0,
				        127,
				        QueryType.FOLDER,
				        1,
				        null,
				        NotifyMode.FORCE,
				        true,
				        -1,
				        queryValues);
				KssProvider.callProvider(getContentResolver(), KssProvider.getCallUri(), "refresh_path", uri.toString(), null);
			} else {
				Toast.makeText(this, R.string.network_unavailable,
						Toast.LENGTH_SHORT).show();
			}
			break;
		default:
			// Every branch returns true, whether or not the item is the refresh action.
			return true;
		}
		return true;
	}

	@Override
	public int getInnerLayoutId() {
		return R.layout.activity_gallery;
	}

	@Override
	public int getServiceFlags() {
		return 0;
	}

	@Override
	public ActionBarIcon getActionBarType() {
		return ActionBarIcon.Back;
	}

	@Override
	public boolean onActionBarAction(int action) {
		switch (action) {
			// Action -2 finishes the activity; every other action is ignored, and all of them
			// return true.
			case -2: finish();
											break;
		}
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setTitle(R.string.gallery_title);
		actionBar = (RefreshAction) this.getAppActionBar().newActionBarItem(RefreshAction.class);
		actionBar.setDrawable(new ActionBarDrawable(this, R.drawable.gd_action_bar_refresh));
		actionBar.setContentDescription(R.string.gd_refresh);
		this.insertActionBarItem(actionBar, R.id.gallery_actionbar_refresh);
		gridView = (GridView) findViewById(R.id.gridview_gallery);
		infoView = (TextView) findViewById(R.id.activity_gallery_info);
		// Must run before initLoader below, because onCreateLoader reads queryValues and infoView.
		this.queryValues = new ContentValues();
		queryValues.put("QUERY_GALLERY", "QUERY_GALLERY");
		syncFilter = FileProvider.getSyncBroadcastFilter();
		registerReceiver(receiver, syncFilter);
		// The adapter starts with no cursor; showCursor swaps one in once the loader finishes.
		adapter = new GalleryAdapter(this, null);
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(this);
		gridView.setOnScrollListener(this);
		getDataLoaderManager().initLoader(0, null, this);
	}
	
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
    }
    
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Object obj = parent.getItemAtPosition(position);
		// The instanceof check also rules out null; only a non-empty cursor is turned into a
		// KssFile.
		if (obj != null && obj instanceof Cursor && ((Cursor) obj).getCount() > 0) {
			Cursor cursor = (Cursor) obj;
			KssFile file = new KssFile(cursor);
			// Only rows of type 0 open the item screen; other rows ignore the tap.
			if (file.getInt("type") == 0) {
				Intent intent = new Intent(this, GalleryItemActivity.class);
				intent.putExtra("path", file.getPath());
				String displayName = file.getString("name");
				// A row with an empty name is shown under the root path label.
				if (TextUtils.isEmpty(displayName)) {
					displayName = this.getString(R.string.name_rootpath);
				}
				intent.putExtra("name", displayName);
				startActivity(intent);
			}
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Only SCROLL_STATE_IDLE counts as idle; touch scrolling and flinging both report
		// status_busy to the provider.
		String method = scrollState == OnScrollListener.SCROLL_STATE_IDLE ? "status_idle"
				: "status_busy";
	    KssProvider.callProvider(getContentResolver(), KssProvider.getCallUri(), method, null, null);
	}

    @Override
    public void onReload() {
        // Uses the adapter's row count and applies the same empty-or-hidden rule as showCursor.
        if (adapter.getCount() == 0) {
            infoView.setText(R.string.gallery_empty);
            infoView.setVisibility(View.VISIBLE);
        } else {
            infoView.setVisibility(View.GONE);
        }
    }
}
