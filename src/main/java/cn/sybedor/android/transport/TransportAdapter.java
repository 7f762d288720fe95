/*
 * List adapter that turns each transfer-task cursor row into a row view showing the file name, a
 * type icon, and a progress bar, description or finish time chosen by the task's state. newView
 * inflates the layout once and caches its child views in a holder stored as the view's tag.
 * bindView wraps the cursor in a TransItem and picks one show*State method from the row's status.
 * Each close button carries its TransItem, so onClick can ask the transfer service, once set
 * through setTransService, to remove that task. Content changes go to an optional Handler as
 * message 1 before the cursor requeries.
 */
package cn.sybedor.android.transport;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.sybedor.android.filebrowser.FileIconHelper;
import cn.sybedor.android.kss.ITransService;
import cn.sybedor.android.kss.TransItem;
import cn.sybedor.android.utils.FormatUtils;
import cn.sybedor.skyworth.R;

import com.sybedor.log.Logger;

public class TransportAdapter extends CursorAdapter implements
        View.OnClickListener {
    private LayoutInflater inflater;
    private Context context;
    private FileIconHelper iconHelper;

    private String account;
    /**
     * Stays null until setTransService is called, and close clicks are ignored until then.
     */
    private ITransService transService;
    /**
     * Only the four-argument constructor sets this; when it is null, content changes are not
     * forwarded.
     */
    private Handler handler;

    /**
     * Leaves handler and iconHelper null. Passing true makes CursorAdapter requery the cursor when
     * its content changes.
     */
    public TransportAdapter(String account, Context context, Cursor c) {
        super(context, c, true);
        this.context = context;
        inflater = LayoutInflater.from(this.context);
        this.account = account;
    }

    public TransportAdapter(String account, Context context, Cursor c, Handler handler) {
    	super(context, c, true);
    	this.handler = handler;
        this.context = context;
        inflater = LayoutInflater.from(this.context);
        this.account = account;
        iconHelper = new FileIconHelper(this.context);
    }

    /**
     * Hides the progress bar and reads fail_reason. Only a network timeout or full storage get
     * their own text; every other code, known or unknown, falls back to the generic failure
     * string.
     */
    private void showFailedState(ViewHolder vh, TransItem item) {
        vh.progressBar.setVisibility(View.GONE);
        vh.description.setVisibility(View.VISIBLE);
        vh.name.setVisibility(View.VISIBLE);
        int failReason = item.getInt("fail_reason");
        switch (failReason) {
            case TransItem.FAIL_ERROR:
                vh.description.setText(R.string.trans_failed);
                break;
            case TransItem.FAIL_NET_TIME_OUT:
                vh.description.setText(R.string.network_time_out);
                break;
            case TransItem.FAIL_SPACE_OVER:
                vh.description.setText(R.string.no_more_space);
                break;
            case TransItem.FAIL_DATA_CORRUPTED:
                vh.description.setText(R.string.trans_failed);
                break;
            case TransItem.FAIL_NEED_REQUEST:
                vh.description.setText(R.string.trans_failed);
                break;
            default :
                vh.description.setText(R.string.trans_failed);
                break;
        }
    }

    /**
     * Only the too-large and zero-size reasons set text; any other reason leaves whatever
     * description the recycled view last held.
     */
    private void showFileError(ViewHolder vh, TransItem item) {
        vh.progressBar.setVisibility(View.GONE);
        vh.description.setVisibility(View.VISIBLE);
        vh.name.setVisibility(View.VISIBLE);
        int failReason = item.getInt("fail_reason");
        switch (failReason) {
            case TransItem.FAIL_TOO_LARGE:
                vh.description.setText(R.string.file_too_large);
                break;
            case TransItem.FAIL_TOO_SMALL:
                vh.description.setText(R.string.file_size_is_zero);
                break;
            default:
                break;
        }
    }

    /**
     * Shows the close button and the waiting text while the progress bar stays hidden.
     */
    private void showWaitingState(ViewHolder vh, TransItem item) {
        vh.closeButton.setVisibility(View.VISIBLE);
        vh.progressBar.setVisibility(View.GONE);
        vh.description.setText(R.string.waitting);
        vh.description.setVisibility(View.VISIBLE);
        // Skipped when size is 0 to avoid dividing by zero. The 100L makes the product a long, so
        // large byte counts do not overflow: cursize 512 and size 2048 give 25.
        if (item.getLong("size") != 0) {
            vh.progressBar.setProgress((int)(item.getLong("cursize") * 100L / item.getLong("size")));
        }
    }

    private void showPausedState(ViewHolder vh, TransItem item) {
        vh.closeButton.setVisibility(View.VISIBLE);
        vh.progressBar.setVisibility(View.GONE);
        vh.description.setText(R.string.task_paused);
        vh.description.setVisibility(View.VISIBLE);
        if (item.getLong("size") != 0) {
            vh.progressBar.setProgress((int)(item.getLong("cursize") * 100L / item.getLong("size")));
        }
    }

    /**
     * This is the only state that makes the progress bar visible; the finish time and description
     * are hidden.
     */
    private void showRunningState(ViewHolder vh, TransItem item) {
        vh.closeButton.setVisibility(View.VISIBLE);
        vh.progressBar.setVisibility(View.VISIBLE);
        if (item.getLong("size") != 0) {
            vh.progressBar.setProgress((int)(item.getLong("cursize") * 100L / item.getLong("size")));
        }
        vh.finishedTime.setVisibility(View.GONE);
        vh.description.setVisibility(View.GONE);
    }

    /**
     * Replaces the description with the formatted file size, shows the time taken from
     * finished_time, and hides the close button so the row offers no remove action.
     */
    private void showFinishedState(ViewHolder vh, TransItem item) {
        vh.progressBar.setVisibility(View.GONE);
        vh.closeButton.setVisibility(View.GONE);
        vh.description.setText(FormatUtils.formatSize(item.getLong("size")));
        vh.finishedTime.setVisibility(View.VISIBLE);
        vh.description.setVisibility(View.VISIBLE);
        vh.finishedTime.setText(FormatUtils.formatTime(context,
                item.getLong("finished_time")));
    }

	public void setTransService(ITransService transService) {
        this.transService = transService;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // Relies on the holder that newView stored as the tag, so every bound view must have come
        // from newView.
        ViewHolder vh = (ViewHolder)view.getTag();
        TransItem item = new TransItem(cursor);
        vh.name.setText(item.getString("file_name"));
        // The close button keeps this row's TransItem so onClick can read its _id.
        vh.closeButton.setTag(item);
        int id = FileIconHelper.getIconResource(FormatUtils.getExtension(item.getString("file_name")));
        vh.icon.setImageResource(id);
        // task types 0 and 2 are uploads, 1 and 3 are downloads
        switch (item.getInt("task_type")) {
            case TransItem.TASK_UPLOAD:
            case TransItem.TASK_UPLOAD_ANALYSE:
                vh.typeIcon.setImageResource(R.drawable.icon_task_upload);
                break;
            case TransItem.TASK_DOWNLOAD:
            case TransItem.TASK_DOWNLOAD_ANALYSE:
                vh.typeIcon.setImageResource(R.drawable.icon_task_download);
                break;
            // An unknown task type leaves whatever type icon the recycled row already showed.
            default :
                break;
        }
        switch (item.getInt("status")) {
            case TransItem.STATUS_RUNNING:
                showRunningState(vh, item);
                break;
            case TransItem.STATUS_PAUSED:
                showPausedState(vh, item);
                break;
            case TransItem.STATUS_WAITING:
                // A waiting task flagged is_running is drawn as running, so its progress bar is
                // shown.
                if (item.getBoolean("is_running")) {
                    showRunningState(vh, item);
                } else {
                    showWaitingState(vh, item);
                }
                break;
            case TransItem.STATUS_FAILED:
                showFailedState(vh, item);
                break;
            case TransItem.STATUS_SUCCEED:
                showFinishedState(vh, item);
                break;
            case TransItem.STATUS_CAN_NOT_RESUME:
            	showFileError(vh, item);
            	break;
            // For unknown statuses only the name and icons change, so the state views keep what a
            // recycled row showed.
            default :
                break;
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = inflater.inflate(R.layout.item_tranport, null);
        ViewHolder vh = new ViewHolder(this);
        vh.icon = (ImageView)view.findViewById(R.id.item_transport_icon);
        vh.typeIcon = (ImageView)view.findViewById(R.id.item_transport_type_icon);
        vh.closeButton = (ImageView)view.findViewById(R.id.item_transport_close);
        vh.progressBar = (ProgressBar)view.findViewById(R.id.item_transport_progress_bar);
        vh.name = (TextView)view.findViewById(R.id.item_transport_name);
        vh.description = (TextView)view.findViewById(R.id.item_transport_description);
        vh.finishedTime =
                (TextView)view.findViewById(R.id.item_transport_finished_time);
        // This adapter is the single listener for every row's close button; it tells rows apart by
        // the TransItem tag set in bindView.
        vh.closeButton.setOnClickListener(this);
        view.setTag(vh);
        return view;
    }

    @Override
    public void onClick(View v) {
        TransItem item = (TransItem)v.getTag();
        if (transService == null) {
            return;
        }
        switch (v.getId()) {
            case R.id.item_transport_close:
                try {
                    // Removes the task by the row's _id under this adapter's account; a
                    // RemoteException from the binder call is only logged.
                    transService.removeTask(false, account, item.getInt("_id"),
                            new RemoveTaskCallback(this));
                } catch (RemoteException e) {
                    Logger.error("TransAdapter", "removeTask", e);
                }
                break;
            default :
                break;
        }
    }
    
    @Override
    protected void onContentChanged() {
    	// TransportHandler answers message 1 by refreshing the tabs, title and list. The message
    	// is sent before super requeries the cursor.
    	if(handler != null){
    		Message msg = new Message();
    		msg.what = 1;
    		handler.sendMessage(msg);
    	}
    	super.onContentChanged();
    }
}
