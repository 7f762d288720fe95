/*
 * Base activity that hands out the platform LoaderManager through getDataLoaderManager, so
 * subclasses reach their loaders through one method.
 */
package cn.sybedor.android.base;

import android.app.Activity;
import android.app.LoaderManager;

/**
 * The base of every screen: a platform Activity whose loaders the screens reach through
 * getDataLoaderManager.
 */
public abstract class FrameworkActivity extends Activity {

    public LoaderManager getDataLoaderManager() {
        return getLoaderManager();
    }
}
