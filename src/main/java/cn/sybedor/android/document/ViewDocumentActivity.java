/*
 * onCreate only sets the title and finds the views; the work starts in onServiceReady once the
 * action service is bound. The request passes the account, the file extension, the string android
 * and the path, together with two binder callbacks. Both callbacks arrive off the UI thread and
 * switch to it through runOnUiThread before touching any view. The done callback, or a failed
 * call, ends in showPage, which either loads the page file into the WebView or shows a toast and
 * closes.
 */
package cn.sybedor.android.document;

import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;

import cn.sybedor.android.BasicActivity;
import cn.sybedor.android.kss.ICallback;
import cn.sybedor.android.kss.IProgressListener;
import cn.sybedor.android.kss.Result;
import cn.sybedor.android.utils.FormatUtils;
import cn.sybedor.skyworth.R;
import cn.sybedor.widget.ActionBarIcon;
import cn.sybedor.widget.ActionBarItem;

import com.sybedor.log.Logger;

import java.io.File;

/**
 * Shows a remote document (extras "path" and "name") as the pages the server converts it to:
 * IActionService.documentView fetches and unzips them, reporting progress on the way, and its
 * result names the page to show.
 */
public class ViewDocumentActivity extends BasicActivity {

    private ProgressBar progressBar;
    private WebView webView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra("name"));
        progressBar = (ProgressBar) findViewById(R.id.document_progress);
        webView = (WebView) findViewById(R.id.document_webview);
    }

    @Override
    protected void onServiceReady(int serviceFlag) {
        // Only the flag requested in getServiceFlags starts the request; other service notices are
        // ignored.
        if (serviceFlag != 2) {
            return;
        }
        String path = getIntent().getStringExtra("path");
        try {
            actionService.documentView(queryCurrentAccount(), FormatUtils.getExtension(path),
                    "android", path, new ICallback.Stub() {
                        @Override
                        public void done(final Result result) {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    showPage(result);
                                }
                            });
                        }
                    }, new IProgressListener.Stub() {
                        @Override
                        public void processing(final long current, final long total) {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    // A total of zero or less is skipped, which also avoids
                                    // dividing by zero. For example, current 300 of total 1200
                                    // gives 300*100/1200 = 25 percent; the product is taken in
                                    // long before the int cast.
                                    if (total > 0) {
                                        progressBar.setProgress((int) (current * 100 / total));
                                    }
                                }
                            });
                        }
                    });
        } catch (RemoteException e) {
            Logger.error("ViewDocumentActivity", "documentView failed", e);
            // A failed remote call takes the same path as an error result: a toast, then finish.
            showPage(null);
        }
    }

    private void showPage(Result result) {
        progressBar.setVisibility(View.GONE);
        // A missing result, an error, or a Bundle with no path string all leave page null.
        Bundle data = (result == null || result.getError() != null) ? null
                : (Bundle) result.getResult();
        String page = data == null ? null : data.getString("path");
        if (page == null) {
            showToast(getString(R.string.web_open_file_failed));
            finish();
            return;
        }
        webView.loadUrl(Uri.fromFile(new File(page)).toString());
    }

    @Override
    public boolean onActionBarAction(int actionId) {
        // Only action id -2 closes the screen, yet every action is reported as handled.
        if (actionId == -2) {
            finish();
        }
        return true;
    }

    @Override
    public boolean handleActionBarItem(ActionBarItem item, int actionId) {
        return false;
    }

    @Override
    public int getServiceFlags() {
        return 2;
    }

    @Override
    public int getInnerLayoutId() {
        return R.layout.view_document_content_view;
    }

    @Override
    public ActionBarIcon getActionBarType() {
        return ActionBarIcon.Back;
    }
}
