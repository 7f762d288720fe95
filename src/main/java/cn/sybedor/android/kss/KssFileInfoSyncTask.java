/*
 * Syncs one folder's file information from the remote API into local storage, then spawns child
 * tasks to go deeper. buildDBTask gives each query one of these types: 3 for the share root, 0 for
 * a filtered local path, 2 for a deeper remote share path, and 1 for an ordinary path. prepare
 * loads the child folder paths already stored locally. run fetches remote data for the type and
 * saves it through the helper, refilling childPaths and setting cached. loadChildren then turns
 * childPaths into new tasks with depth ranges shifted to each child.
 */
package cn.sybedor.android.kss;

import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.apache.http.util.LangUtils;

import com.sybedor.client.SybedorApi;
import com.sybedor.client.error.SybedorException;
import com.sybedor.client.model.FileMetadata;
import com.sybedor.client.model.SharerList;
import com.sybedor.log.Logger;

public class KssFileInfoSyncTask extends SyncTask {

	/**
	 * Holds the filter path only for type 0 tasks; for all other types it stays null.
	 */
	private final String parentPath;
	/**
	 * Holds the child folder paths. prepare fills it from local data, inheritFrom merges it from a
	 * replaced task, and run refills it from the save result; loadChildren turns it into child
	 * tasks.
	 */
	private final HashSet childPaths = new HashSet();
	
	public KssFileInfoSyncTask(KssFileInfoService service, String key, Uri uri,
			KssCompleteListener listener, int flags) {
		super(service, key, uri, listener, buildDBTask(new KssFileQuery(uri)), flags);
		// Reads the type that buildDBTask computed, so it must run after super() has stored
		// dbTask.
		parentPath = (dbTask.getInt("type") == 0) 
				? params.getFilterExtensions() 
				: null;
	}

	/**
	 * Example with share root R: "R" gives type 3. "R/alice" with query.depth 2 gives 4, which is
	 * then turned into 3 with root R. "R/alice/docs" at another depth gives 2 with root
	 * "R/alice/docs". A non-share path with a filter gives 0, and one without a filter gives 1.
	 */
	private static DBTask buildDBTask(KssFileQuery query) {
		String lpath = query.path;
		String rootPath = KssFolder.getShareRoot();

		boolean isRoot = rootPath.equals(lpath);
		// The trailing "/" keeps a sibling such as "R2" from counting as inside R.
		boolean isRShare = !isRoot && (lpath.startsWith(rootPath + "/"));
		String filterPath = query.getFilterExtensions();
		// A filter only counts outside the share root; share paths ignore it.
		boolean isLShare = !isRoot && !isRShare && !TextUtils.isEmpty(filterPath);
		
		// Check task type
		int type = 1;
		if (isRoot) {
			type = 3;
		} else if (isLShare) {
			type = 0;
		} else if (isRShare) {
			type = (query.depth == 2) ? 4 : 2;
		}
		// Type 4 becomes a full share-list sync rooted at the share root. Every other type is
		// rooted at its own path.
		if (type == 4) {
			type = 3;
		} else {
			rootPath = lpath;
		}
		
		return new DBTask(rootPath, type, isLShare ? filterPath : null);
	}

	@Override
	protected void prepare() {
		int type = dbTask.getInt("type");
		// Type 0 gets its children from the filter result in run, so it reads nothing locally
		// here.
		if (type != 0) {
			// Lists only the folders directly under this path (depth 1 to 1) that are already
			// stored, using mode 2 in share mode and 1 otherwise, without notification.
			Uri uri = KssFileQuery.buildQueryUriWithMode(params.path, 1, 1, 
					QueryType.FOLDER, isShareMode() ? 2 : 1, NotifyMode.NOT_DO);
			Cursor c = context.getContentResolver().query(uri, null, null, null, "name COLLATE LOCALIZED ASC");
			if (null != c) {
				try {
					int col_path = c.getColumnIndexOrThrow("path");
					for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
						String path = c.getString(col_path);
						childPaths.add(path);
					}
				} finally {
					c.close();
				}
			}
		}
	}

	@Override
	protected boolean sameKey(SyncTask other) {
		// Two tasks match only when the base key, path, type, filter type and filter extension all
		// agree. hashCode uses the same fields plus key.
		return super.sameKey(other)
				&& (null != other)
				&& ((other instanceof KssFileInfoSyncTask))
				&& LangUtils.equals(params.path, other.params.path)
				&& LangUtils.equals(params.type, other.params.type)
				&& (params.filterType == other.params.filterType)
				&& LangUtils.equals(params.filterExt, other.params.filterExt);
	}

	@Override
	protected void inheritFrom(SyncTask other) {
		super.inheritFrom(other);
		// A skipped task inherits no child paths. Otherwise the other task's known children are
		// merged in, so they are not lost when this task replaces it.
		if ((null != other) && !isSkipped()
				&& (other instanceof KssFileInfoSyncTask)) {
			childPaths.addAll(((KssFileInfoSyncTask)other).childPaths);
		}
	}

	@Override
	protected boolean canAccept(SyncTask other) {
		// Accepting needs the same key and also the same depth range; tasks that differ only in
		// depth stay separate.
		return (null != other)
				&& (other instanceof KssFileInfoSyncTask)
				&& sameKey(other)
				&& (params.depthFrom == other.params.depthFrom)
				&& (params.depthTo == other.params.depthTo);
	}

	@Override
	public String getKey() {
		return key + "@" + params.path;
	}
	
	@Override
	protected Collection loadChildren() {
		if (isCancelled()) {
			return null;
		}
		
		ArrayList<KssFileInfoSyncTask> children = new ArrayList<KssFileInfoSyncTask>();
		// A remote share path not yet cached first queues a single share-root task covering depths
		// 0 to depthTo-1. For example, depth 3 and depthTo 1 give depthTo 4, so the child covers 0
		// to 3.
		if (!cached && dbTask.getInt("type") == 2) {
			int depthTo = params.depthTo + params.depth;
			Uri uri = KssFileQuery.buildQueryUri(KssFolder.getShareRoot(), 0, depthTo - 1, 
					QueryType.ALL, 3, -1, null, 0, 
					2, null, params.refreshMode, false, -1, null);
			KssFileInfoSyncTask child = new KssFileInfoSyncTask(service, key, uri, 
					this, combinedFlags());
			children.add(child);
		} else if (cached && !childPaths.isEmpty() && params.depthTo >= 1) {
			for (Iterator it = childPaths.iterator(); it.hasNext(); ) {
				String path = (String)it.next();
				
				// Shift the depth range to be relative to the child path
				int fd = KssFile.getDepth(path) - params.depth;
				int depthFrom = params.depthFrom - fd;
				int depthTo = params.depthTo - fd;
				
				// Under a filtered parent, each child syncs only itself, depth 0 to 0.
				if (!TextUtils.isEmpty(parentPath)) {
					depthFrom = 0;
					depthTo = 0;
				}
				Uri uri = KssFileQuery.buildQueryUri(path, depthFrom, depthTo, params.type, 
						params.partSelection, -1, null, -1, 
						2, null, params.refreshMode, false, -1, null);
				KssFileInfoSyncTask child = new KssFileInfoSyncTask(service, key, uri, 
						this, combinedFlags());
				children.add(child);
			}
		}
		return children;
	}
	
	@Override
	public int hashCode() {
		int hash = LangUtils.HASH_SEED;
		hash = LangUtils.hashCode(hash, key);
		hash = LangUtils.hashCode(hash, params.path);
		hash = LangUtils.hashCode(hash, params.type);
		hash = LangUtils.hashCode(hash, params.filterType);
		hash = LangUtils.hashCode(hash, params.filterExt);
		return hash;
	}

	@Override
	public void run() {
		boolean ret = false;
		// The base run executes before the API is obtained. With no API the method returns before
		// the try, so the finally block does not run.
		super.run();
		SybedorApi api = acquireApi();
		if (null == api) {
			return;
		}
		
		int type = -1;
		try {
			type = dbTask.getInt("type");
			FileMetadata metadata;
			SharerList sharerList;

			// Cleared first so that only this fetch's result fills the set used by loadChildren.
			childPaths.clear();
			switch (type) {
			// In each case below, the fetched result is saved only if the task was not cancelled
			// during the network call.
			case 0:
				List list = api.listFilteredFiles(parentPath, 0L);
				if (!isCancelled()) {
					ret = helper.saveFolderFilterResult(list, parentPath, params.filterType, childPaths);
				}
				break;
			case 1:
				metadata = api.getMetadataAllPages(params.path);
				if (!isCancelled()) {
					ret = helper.saveSybedorFile(metadata, childPaths);
				}
				break;
			case 2:
				// The share owner is resolved in steps: the share name from the path, then the
				// cached user id, then the encoded "s_user_id", which builds the remote share
				// path. A uid of 0 or less leaves ret false.
				KssShareUserCache caches = KssShareUser.getMap(context.getContentResolver());
				String share_name = KssShareFolder.getShareName(params.path);
				int uid = caches.getIdByName(share_name);
				if (uid > 0) {
					String encoded_name = caches.getUser(uid).getString("s_user_id");
					metadata = api.getMetadataAllPages(
							KssFile.getSharePath(context.getContentResolver(), share_name, encoded_name, params.path));
					if (!isCancelled()) {
						// The metadata is saved only after its share users resolve.
						if (helper.resolveShareUser(context.getContentResolver(), metadata)) {
							ret = helper.saveSybedorFile(metadata, childPaths);
						}
					}
				}
				break;
			case 3:
			// Types 3 and 4 both refresh the full list of shares from others.
			case 4:
				sharerList = api.getShareFrom();
				if (!isCancelled()) {
					ret = helper.saveShareInfo(service, sharerList, childPaths);
				}
				break;
			}
			// cached is true only when the save succeeded; loadChildren reads it to decide which
			// children to create.
			cached = ret;
		} catch (Exception e) {
			// Error code 23, or 22 on a type 2 task, is handled as "target gone": the local entry
			// for the path is deleted and no error is recorded. Any other failure is kept in
			// error.
			if ((e instanceof SybedorException)
					&& (((SybedorException)e).getErrorCode() == 23
					|| (type == 2 && ((SybedorException)e).getErrorCode() == 22))) {
				Logger.warn("KssFileInfoSyncTask", "Target file/folder not exist.", e);
				KssProvider.callProvider(context.getContentResolver(), KssProvider.getCallUri(), "delete", params.path, null);
			} else {
				error = e;
				Logger.warn("KssFileInfoSyncTask", "Meet exception when sync file info ", e);
			}
		} finally {
			// Runs on success, failure and cancellation alike, so listeners always get state 7 and
			// the future is cleared.
			propagateState(7, this);
			setFuture(null);
		}
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("KssFileInfoSyncTask{");
		sb.append("syncMode=").append(requestFlags);
		sb.append(" uri=").append(params.uri);
		sb.append("}");
		return sb.toString();
	}
}
