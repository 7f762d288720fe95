/*
 * Builds the transfer screen on BasicActivity. onCreate reads the current account, wires the two
 * tabs, the list adapter and the clear item, then fills the tab counts, title and list. Both pages
 * come from one TransProvider query that splits rows on status 1406 and filters by account, so
 * counts and list follow the same rule. Pager's selected page drives the title, the list and the
 * clear dialog's text. The adapter receives transService once BasicActivity reports service 8
 * ready.
 */
package cn.sybedor.android.transport;

import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.sybedor.android.BasicActivity;
import cn.sybedor.android.kss.TransProvider;
import cn.sybedor.skyworth.R;
import cn.sybedor.widget.ActionBarIcon;
import cn.sybedor.widget.ActionBarItem;
import cn.sybedor.widget.DialogBuilder;
import cn.sybedor.widget.TextAction;

/**
 * The transfer list: page 0 the unfinished tasks, page 1 the finished ones (status 1406) of the
 * current account. A row's close button removes its task, the bar's item clears the page.
 */
public class TransportActivity extends BasicActivity {

    Pager pager;
    String accountName;

    private ListView listView;
    private TransportAdapter adapter;
    private TextAction clearItem;

    /**
     * The two tabs above the list; a click on a tab shows its page.
     */
    class Pager implements View.OnClickListener {
        final TextView[] tabs;
        /**
         * 0 or 1; it starts at 0, matching the running tab selected in the constructor.
         */
        private int page;

        Pager(TextView running, TextView finished) {
            tabs = new TextView[] { running, finished };
            running.setOnClickListener(this);
            finished.setOnClickListener(this);
            running.setSelected(true);
        }

        int getActualCurrentPage() {
            return page;
        }

        @Override
        public void onClick(View v) {
            // Any view other than tabs[0] means page 1; only the two tabs carry this listener.
            page = (v == tabs[0]) ? 0 : 1;
            tabs[0].setSelected(page == 0);
            tabs[1].setSelected(page == 1);
            refreshTitle();
            refreshList();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set first, because every query binds accountName as its account argument and the adapter
        // is built with it.
        accountName = queryCurrentAccount();
        pager = new Pager((TextView) findViewById(R.id.transport_tab_running),
                (TextView) findViewById(R.id.transport_tab_finished));
        listView = (ListView) findViewById(R.id.transport_list);
        adapter = new TransportAdapter(accountName, this, null, new TransportHandler(this));
        listView.setAdapter(adapter);
        clearItem = (TextAction) getAppActionBar().newActionBarItem(TextAction.class);
        insertActionBarItem(clearItem, 1);
        // Runs after pager and clearItem exist: refreshTabs writes into pager.tabs and
        // refreshTitle sets clearItem's text.
        refreshTabs();
        refreshTitle();
        refreshList();
    }

    /**
     * Returns an open cursor: page 0 gets every status except 1406 ordered by _id, page 1 only
     * 1406 with the newest finished_time first. The caller closes it or hands it to the adapter.
     */
    private Cursor query(int page) {
        return getContentResolver().query(TransProvider.getContentUri(), null,
                (page == 0 ? "status<>1406" : "status=1406") + " and account=?",
                new String[] { accountName }, page == 0 ? "_id" : "finished_time DESC");
    }

    void refreshTabs() {
        for (int page = 0; page < 2; page++) {
            Cursor c = query(page);
            pager.tabs[page].setText(getString(page == 0 ? R.string.running_task
                    : R.string.finished_task) + "(" + c.getCount() + ")");
            // Only the count is kept, so each cursor is closed at once.
            c.close();
        }
    }

    void refreshTitle() {
        setTitle(R.string.trans_task);
        clearItem.setText(pager.getActualCurrentPage() == 0 ? R.string.remove_all_task_doing
                : R.string.remove_all_task_done);
    }

    void refreshList() {
        adapter.changeCursor(query(pager.getActualCurrentPage()));
    }

    @Override
    protected void onServiceReady(int serviceFlag) {
        // 8 is the flag getServiceFlags requests; other flags are ignored.
        if (serviceFlag == 8) {
            adapter.setTransService(transService);
        }
    }

    @Override
    protected void onDestroy() {
        adapter.changeCursor(null);
        super.onDestroy();
    }

    @Override
    public boolean onActionBarAction(int actionId) {
        // Only action id -2 finishes; every id returns true.
        if (actionId == -2) {
            finish();
        }
        return true;
    }

    @Override
    public boolean handleActionBarItem(ActionBarItem item, int actionId) {
        // While transService is null, the click opens no dialog.
        if (item.getItemId() == 1 && transService != null) {
            new DialogBuilder(this)
                    .setTitle(R.string.trans_task)
                    .setMessage(pager.getActualCurrentPage() == 0
                            ? R.string.des_remove_all_runing_task
                            : R.string.des_remove_all_finished_task)
                    .setPositiveButton(R.string.confirm, new ClearTasksListener(this))
                    .setNegativeButton(R.string.cancel, null).show();
        }
        return true;
    }

    @Override
    public int getServiceFlags() {
        return 8;
    }

    @Override
    public int getInnerLayoutId() {
        return R.layout.transport_content_view;
    }

    @Override
    public ActionBarIcon getActionBarType() {
        return ActionBarIcon.Back;
    }
}
