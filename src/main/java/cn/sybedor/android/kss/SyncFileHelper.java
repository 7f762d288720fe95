/*
 * Writes sync results from the remote file service into the local content provider as KssFile
 * rows. syncFiles takes a flat change list, drops entries nested under other entries and passes
 * the rest to saveFileList. saveSybedorFile refreshes one folder row and its direct children,
 * computing counts, extensions and previews. saveShareInfo rebuilds the share-folder map and the
 * share users, then stores one made-up folder per sharer through saveSybedorFile. saveFileList,
 * saveSybedorFile and saveFolderFilterResult first read existing rows, then bulk-insert new rows
 * before applying one batch of updates and deletes, and ask the provider to rebuild or delete
 * folders through named calls. resolveShareUser relies on the share-folder map that saveShareInfo
 * rebuilds.
 */
package cn.sybedor.android.kss;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;

import com.sybedor.client.model.FileMetadata;
import com.sybedor.client.model.SharerInfo;
import com.sybedor.client.model.SharerList;
import com.sybedor.log.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

class SyncFileHelper {
	private static final String TAG = "SyncFileHelper";
	/**
	 * Shared by every call because the comparator keeps no state. Keys are sorted descending, and
	 * entries with a null key come first.
	 */
	private static final Comparator comparator = new DescendingKeyComparator();
	/**
	 * Taken from the context once and used for every query, insert, batch and provider call.
	 */
	private final ContentResolver contentResolver;
	
	public SyncFileHelper(Context context) {
		this.contentResolver = context.getContentResolver();
	}
	
	/**
	 * Walks up from the normalized path to the nearest path (itself included) the share-folder map
	 * holds. For "/a/b/c" it tries "/a/b/c", then "/a/b", then "/a". It returns null if none of
	 * these is mapped.
	 */
	private static String findMappedAncestor(ContentResolver cr, String path) {
		// The path is normalized first, so the lookups and the returned value use the map's own
		// path form.
		path = KssShareFolder.normalizePath(path);
		ShareFolderMap sfMap = KssShareFolder.getMap(cr);
		int ix = path.length();
		// The first pass takes a substring of the full length, which changes nothing. After "/a"
		// is tried, ix becomes 0 and the loop stops, so "/" itself is never probed unless the
		// input path is "/".
		while (!sfMap.containsRemotePath(path) && ix > 0) {
			path = path.substring(0, ix);
			ix = path.lastIndexOf('/');
		}
		return sfMap.containsRemotePath(path) ? path : null;
	}
	
	/**
	 * Reads the user id that sits between the first two '|' characters of a path that starts with
	 * "|" or "/|". For "/|42|docs", from is 2 and to is 4, so "42" comes back. It returns null
	 * when there is no closing bar or the prefix does not match.
	 */
	private static String extractShareUserId(String path){
		if (TextUtils.isEmpty(path) 
				|| (path.charAt(0) != '|' && !path.startsWith("/|")))
			return null;
		int from = path.indexOf('|') + 1;
		int to = path.indexOf('|', from);
		if (to > 0)
			return path.substring(from, to);
		return null;
	}
	
	/**
	 * Removes every key of map whose parent lies under any path in paths. Matches are collected
	 * first and removed afterwards, so paths may be map's own key set without changing it while it
	 * is being iterated. A key is never matched against itself, because its parent is shorter than
	 * the key.
	 */
	private void removeMatchingPaths(HashMap map, Set paths, boolean select) {
		Set keySet = map.keySet();
		HashSet<String> toRemove = new HashSet<String>();
		for (String msg : (Set<String>) keySet) {
			for (String underPath : (Set<String>) paths) {
				if (isUnderFolder(msg, underPath, select)) {
					toRemove.add(msg);
					break;
				}
			}
		}
		for (String k : toRemove)
			map.remove(k);
	}
	
	/**
	 * Returns true for null metadata. Otherwise it rewrites fi and all its descendants against the
	 * nearest mapped share ancestor of fi.path.
	 */
	private static boolean matchesShareUser(ContentResolver cr, 
			FileMetadata fi, String userName) {
		if (fi == null) return true;
		String matchPath = findMappedAncestor(cr, fi.path);
		return convertSharePath(fi, userName, matchPath);
	}
	
	private static boolean convertSharePath(FileMetadata fi, String userName, 
			String matchPath) {

		// Returns false when no mapped ancestor was found. Returns true for null metadata, so null
		// children count as success.
		if (fi == null) return true;
		if (TextUtils.isEmpty(matchPath)) return false;
		String newPath;
		try {
			newPath = KssShareFolder.getLocalPath(userName, matchPath, fi.path);
		} catch (RuntimeException e) {
			Logger.warn(TAG, 
					"Meet exception when transfore Share path. path="+fi.path+" , userName="+userName, e);
			// The exception is logged with the path and user, then rethrown, so the caller sees
			// the failure.
			throw e;
		}
		// The path is overwritten in place before the children are handled, so a later failure
		// leaves the parent already converted.
		fi.path = newPath;
		return convertSharePaths(fi.children, userName, matchPath);
	}
	
	/**
	 * Compares the parent of path with folder, with both ending in '/'. For path "/a/b/c" and
	 * folder "/a/", the parent "/a/b/" matches only when recursive is true. For "/a/c", the parent
	 * equals "/a/" and matches in either mode. An empty folder matches every non-empty path, and
	 * an empty path never matches.
	 */
	private static boolean isUnderFolder(String path, String folder, boolean recursive) {
		boolean result = false;
		if (!TextUtils.isEmpty(path)) {
			if (TextUtils.isEmpty(folder)) {
				result = true;
			} else {
				String inSubPath = new File(path).getParent();
				if (!inSubPath.endsWith("/")) inSubPath += "/";
				if (!folder.endsWith("/")) folder += "/";
				result = inSubPath.startsWith(folder) 
						&& (recursive || !TextUtils.equals(folder, inSubPath));
			}
		}
		return result;
	}
	
	/**
	 * Because of the && short-circuit, once one entry returns false the remaining siblings are
	 * left unconverted.
	 */
	private static boolean convertSharePaths(List list, String userName, String matchPath) {
		boolean result = true;
		if (list != null) {
			for (Object obj : list) {
				FileMetadata fi = (FileMetadata) obj;
				result = result && convertSharePath(fi, userName, matchPath);
			}
		}
		return result;
	}
	
	/**
	 * Keeps the first entry for each path and removes later ones in place. i and size step back so
	 * the element shifted into slot i is still checked. The list must support remove.
	 */
	private static void removeDuplicatePaths(List list) {
		if (list != null && list.size() > 1) {
			HashSet set = new HashSet();
			for (int i = 0, size = list.size(); i < size; ++i) {
				FileMetadata fi = (FileMetadata) list.get(i);
				if (!set.add(fi.path)) {
					list.remove(i);
					i--;
					size--;
				}
			}
		}
	}
	
	/**
	 * Folders and null are rejected with false. A file row is found by its collated path and then
	 * updated or created. When anything changed, the provider's "build_folder" call is run for the
	 * parent, so folder aggregates are recomputed. Returns true even when nothing needed
	 * committing, and false after logging any exception.
	 */
	private boolean saveSingleFile(FileMetadata fi) {
		if (fi == null || fi.isFolder()) return false; 
		String dirName = FileProvider.collatePath(fi.path);
		Cursor cursor = null;
		try {
			cursor = contentResolver.query(KssFileQuery.buildQueryUriWithMode(
					dirName, 
					0, 
					0, 
					QueryType.ALL, 
					3, 
					NotifyMode.NOT_DO), 
					null, null, null, null);
			KssFile kf;
			if (cursor.moveToFirst()) {
				kf = new KssFile(cursor);
				kf.setFromFileInfo(contentResolver, fi);
			} else {
				kf = new KssFile(contentResolver, fi);
			}
			if (kf.needCommitChange()) {
				kf.commitChange(contentResolver);
				
				ArrayList<String> l = new ArrayList(1);
				l.add(kf.getParent());
				Bundle b = new Bundle();
				b.putStringArrayList("files", l);
				KssProvider.callProvider(contentResolver, 
						KssProvider.getCallUri(), "build_folder", 
						null, b);
			}
			
			return true;
		} catch (Exception e) {
			Logger.error(TAG, 
					"Unscheduled exception when handle Single SybedorFile to DB.", 
					e);
			return false;
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}
	
	/**
	 * Does one lookup per entry and closes the previous cursor before each new query. Existing
	 * rows are deleted if flagged deleted and otherwise updated with only their changed values.
	 * Missing rows are inserted unless flagged deleted, in which case nothing is done. Failures
	 * propagate to the caller.
	 */
	private void saveFileList(List fileList) throws OperationApplicationException, RemoteException {
		if (fileList == null || fileList.isEmpty()) return;
		
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		ContentValues[] valuesArray = null;
		ArrayList<ContentValues> newItems = new ArrayList<ContentValues>();
		Set<String> refeshPath = new HashSet<String>();
		
		Cursor cursor = null;
		try {
			for (Object obj : fileList) {
				FileMetadata fi = (FileMetadata) obj;
				if (cursor != null) cursor.close();
				cursor = contentResolver.query(KssFileQuery.buildQueryUriWithMode(
						fi.path, 
						0, 
						0, 
						QueryType.ALL, 
						3, 
						NotifyMode.NOT_DO), 
						null, null, null, null);
				KssFile kf;
				if (cursor != null && cursor.getCount() > 0) {
					cursor.moveToFirst();
					kf = new KssFile(cursor);
					if (fi.deleted) {
						ops.add(ContentProviderOperation.newDelete(
								kf.getUri()).build());
					} else {
						kf.setFromFileInfo(contentResolver, fi);
						ContentValues cv = kf.getUncommitedValues(false);
						if (cv != null && cv.size() > 0) {
							ops.add(ContentProviderOperation.newUpdate(
									kf.getUri()).withValues(cv).build());
						}
					}
					// The parent is queued for "build_folder" for updates and deletes alike,
					// because both change the parent's contents.
					refeshPath.add(kf.getParent());
				} else if (!fi.deleted) {
					kf = new KssFile(this.contentResolver, fi);
					newItems.add(kf.getUncommitedValues(false));
					refeshPath.add(kf.getParent());
				}
			}
			if (!newItems.isEmpty()) {
				valuesArray = new ContentValues[newItems.size()];
				newItems.toArray(valuesArray);
				// New rows are inserted before the batch runs, and "build_folder" runs last so it
				// sees both.
				contentResolver.bulkInsert(KssEntity.getEntryUri(), valuesArray);
			}
			
			if (!ops.isEmpty()) {
				contentResolver.applyBatch(KssProvider.getAuthority(), ops);
			}
			
			if (!refeshPath.isEmpty()) {
				Bundle b = new Bundle();
				b.putStringArrayList("files",
						new ArrayList<String>(refeshPath));
				KssProvider.callProvider(contentResolver, 
						KssProvider.getCallUri(), "build_folder", 
						null, b);
			}
		} finally {
			if (cursor != null)
				cursor.close();
		}
		
	}
	
	/**
	 * Returns null for null or empty input. Otherwise it returns the collated paths left in
	 * folderMap after pruning.
	 */
	public ArrayList syncFiles(List fileList) throws OperationApplicationException, RemoteException {
		ArrayList result = null;
		if (fileList == null || fileList.isEmpty()) return result;
		HashMap folderMap = new HashMap();
		HashMap delFolderMap = new HashMap();
		HashMap delFileMap = new HashMap();
		HashMap fileMap = new HashMap();
		// Folder entries go to folderMap/delFolderMap and the rest to fileMap/delFileMap. Keys are
		// collated paths, so a later duplicate replaces an earlier one.
		for (Object obj : fileList) {
			FileMetadata fi = (FileMetadata) obj;
			if (fi.isFolder()) {
				if (fi.deleted) {
					delFolderMap.put(FileProvider.collatePath(fi.path), fi);
				} else {
					folderMap.put(FileProvider.collatePath(fi.path), fi);
				}
			} else {
				if (fi.deleted) {
					delFileMap.put(FileProvider.collatePath(fi.path), fi);
				} else {
					fileMap.put(FileProvider.collatePath(fi.path), fi);
				}
			}
		}
		
		HashMap addFileMap = new HashMap();
		addFileMap.putAll(delFileMap);
		// fileMap is added after delFileMap, so for the same path the live entry replaces the
		// deleted one.
		addFileMap.putAll(fileMap);
		
		// Drop entries that lie below another entry
		removeMatchingPaths(folderMap, folderMap.keySet(), true);
		removeMatchingPaths(delFolderMap, delFolderMap.keySet(), true);
		// Files below any kept live folder entry are not saved individually.
		removeMatchingPaths(addFileMap, folderMap.keySet(), true);
		// Recursive: every entry under a deleted folder entry is dropped.
		removeMatchingPaths(addFileMap, delFolderMap.keySet(), true);
		
		// Deleted folders go to the provider's "deletes" call before anything is saved.
		if (!delFolderMap.isEmpty()) {
			Bundle b = new Bundle();
			b.putStringArrayList("files", 
					new ArrayList<String>(delFolderMap.keySet()));
			KssProvider.callProvider(contentResolver, 
					KssProvider.getCallUri(), "deletes", 
					null, b);
		}
		
		ArrayList addList = new ArrayList();
		// Files are saved before folders in the single saveFileList call.
		addList.addAll(addFileMap.values());
		addList.addAll(folderMap.values());
		saveFileList(addList);
		
		result = new ArrayList<String>(folderMap.keySet());
		return result;
	}

	public boolean resolveShareUser(ContentResolver cr, FileMetadata f) {
		// Null metadata counts as resolved, which matches convertSharePath.
		if (f == null) return true;
		
		String userId = extractShareUserId(f.path);
		if (TextUtils.isEmpty(userId)) return false;
		
		// The cache maps the id from the path to an internal id and then to a user. An unknown
		// user gives false.
		KssShareUserCache userMap = KssShareUser.getMap(contentResolver);
		KssShareUser share = userMap.getUser(userMap.getIdByUserId(userId));
		if (share == null) return false;
		
		String.format("|%s|", userId);
		// The paths are rewritten against the stored s_user_name, not against the id that was read
		// from the path.
		return matchesShareUser(cr, f, (String) share.get("s_user_name"));
	}
	
	/**
	 * Stops resolving after the first false because of the && short-circuit, and returns true for
	 * a null list.
	 */
	public boolean resolveShareUsers(ContentResolver cr, List list) {
		boolean result = true;
		if (list != null) {
			for (Object obj : list) {
				FileMetadata fi = (FileMetadata) obj;
				result = result && resolveShareUser(cr, fi);
			}
		}
		return result;
	}
	
	/**
	 * The share-folder map is rebuilt before the try block, so an exception there reaches the
	 * caller instead of returning false.
	 */
	public boolean saveShareInfo(KssFileInfoService service, SharerList hwShareInfo, 
			Collection refreshPath) {
		if (hwShareInfo == null) {
			Logger.warn(TAG, "Meet null info when handler ShareInfo.");
			return false;
		}
		Cursor cursor = null;
		
		KssShareFolder.rebuild(contentResolver, hwShareInfo);
		
		try {
			ArrayList<ContentProviderOperation> ops = 
					new ArrayList<ContentProviderOperation>();
			List sharers = hwShareInfo.sharers;
			KssShareUserCache userMap = KssShareUser.getMap(contentResolver);
			// Users and share folders that remain in these sets after the loop are stale, and both
			// are deleted at the end.
			HashMap oldUsers = userMap.getUserMap();
			
			String rootPath = KssFolder.getShareRoot();
			Set oldFolders = new HashSet(Arrays.asList(
					KssFolder.getMap(contentResolver).queryPaths(rootPath, 1, 1)));
			for (Object obj : sharers) {
				SharerInfo si = (SharerInfo) obj;
				String kUserId = si.userId == null ? null : String.valueOf(si.userId);
				// An existing user is taken out of oldUsers, so it survives the final delete, and
				// has its name updated. An unknown one is created through obtainId.
				KssShareUser user = (KssShareUser) oldUsers.remove(kUserId);
				if (user == null) {
					user = userMap.getUser(userMap.obtainId(si.userName, kUserId));
				} else {
					user.updateName(contentResolver, si.userName, kUserId);
				}

				// With null match and file paths, this gives the local folder for the sharer
				// itself. Removing it from oldFolders keeps that folder.
				String mappedPath = KssShareFolder.getLocalPath(user.getString("s_user_name"), null, null);
				oldFolders.remove(mappedPath);
				
				List files = si.files;
				if (files != null) {
					for (Object objF : files) {
						FileMetadata fi = (FileMetadata) objF;
						// Each shared file is matched against its own normalized path, so it maps
						// onto the sharer's folder.
						convertSharePath(fi, 
								user.getString("s_user_name"), 
								KssShareFolder.normalizePath(fi.path));
					}
				}
				// A made-up folder holds the sharer's files as children. Saving it through
				// saveSybedorFile writes the folder row, its children and its counts in one pass.
				FileMetadata fi = new FileMetadata();
				fi.childCount = files == null ? 0 : files.size();
				fi.children = files;
				fi.name = user.getString("s_user_name");
				fi.path = mappedPath;
				fi.source = "1";
				fi.type = "folder";
				saveSybedorFile(fi, refreshPath);
			}
			
			KssFile rootFolder = null;
			cursor = contentResolver.query(KssFileQuery.buildQueryUriWithMode(
					rootPath, 
					0, 
					0, 
					QueryType.FOLDER, 
					3, 
					null), 
					null, null, null, null);
			if (cursor.moveToFirst()) {
				rootFolder = new KssFile(cursor);
			} else {
				rootFolder = new KssFile(contentResolver,
						rootPath,
						0,
						null,
						0L,
						null,
						null,
						"1");
			}
			// The share root's folder count is set to the number of sharers, and the row is
			// created first if it does not exist.
			rootFolder.setFolderStats(sharers.size(), "", 0, null);
			rootFolder.commitChange(contentResolver);
			
			if (!oldFolders.isEmpty()) {
				Bundle b = new Bundle();
				b.putStringArrayList("files", new ArrayList<String>(oldFolders));
				KssProvider.callProvider(contentResolver, 
						KssProvider.getCallUri(), "deletes", 
						null, b);
			}
			if (!oldUsers.isEmpty()) {
				// ops is still empty at this point. Users without a Uri are skipped.
				ops.clear();
				for (Object objU : oldUsers.values()) {
					KssShareUser user = (KssShareUser) objU;
					Uri uri = user.getUri();
					if (uri != null)
						ops.add(ContentProviderOperation.newDelete(uri).build());
				}
				contentResolver.applyBatch(KssProvider.getAuthority(), ops);
			}
			// The service's cursor is saved only after all the writes above succeed, so a failure
			// leaves the previous cursor in place.
			service.saveCursor(true, hwShareInfo.cursor);
			return true;
		} catch (Exception e) {
			Logger.error(TAG, "Unscheduled exception when handle ShareInfo to DB.", e);
			return false;
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}
	
	/**
	 * Folders and their children are handled here, and files go to saveSingleFile. Duplicate child
	 * paths are removed first, so each child gives one insert or update.
	 */
	public boolean saveSybedorFile(FileMetadata fi, Collection refreshPath) {
		if (fi == null || TextUtils.isEmpty(fi.path)) {
			Logger.warn(TAG, "Meet null path when handler SybedorFile.");
			return false;
		}
		removeDuplicatePaths(fi.children);
		
		if (fi.isFile())
			return saveSingleFile(fi);
		
		String path = FileProvider.collatePath(fi.path);
		HashMap<String, KssFile> oldMap = new HashMap<String, KssFile>();
		
		Cursor cursor = null;
		try {
			cursor = contentResolver.query(KssFileQuery.buildQueryUriWithMode(
					path, 
					0, 
					0, 
					QueryType.FOLDER, 
					3, 
					NotifyMode.NOT_DO), 
					null, null, null, null);
			
			KssFile kf;
			if (cursor.moveToFirst()) {
				kf = new KssFile(cursor);
				kf.setFromFileInfo(contentResolver, fi);
			} else {
				kf = new KssFile(contentResolver, fi);
			}
			// The folder cursor is closed before the same variable takes the children query. The
			// finally block then closes only the last cursor.
			cursor.close();
			
			cursor = contentResolver.query(KssFileQuery.buildQueryUriWithMode(
					path, 
					1, 
					1, 
					QueryType.ALL, 
					3, 
					NotifyMode.NOT_DO), 
					null, null, null, null);
			int index = cursor.getColumnIndexOrThrow("path");
			for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
				// Existing direct children keyed by path. Every entry still here after matching is
				// an orphan and gets deleted.
				oldMap.put(cursor.getString(index), new KssFile(cursor));
			}
			
			ArrayList<ContentValues> newItems = new ArrayList<ContentValues>();
			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
			
			FileTypeRegistry typeRegistry = FileTypeRegistry.getInstance();
			// The folder's id from KssFolder, inserted there if missing. It is passed to each
			// updated child row.
			int flag = KssFolder.getMap(contentResolver).getOrInsertId(path);
			List files = fi.children;
			
			int typeCount = typeRegistry.getTypeCount();
			int[] typeSizeLimits = typeRegistry.getTypeSizeLimits();
			
			HashSet allExts = new HashSet();
			HashSet subFolders = new HashSet();
			
			int fileCount = 0;
			int folderCount = 0;
			int[] typeCounts = new int[typeCount];
			String[] typePreviews = new String[typeCount];
			String filePreview = null;
			if (files != null) {
				// The sort order decides which file supplies the previews. With files a.txt then
				// b.txt in sorted order, filePreview becomes "a.txt=" plus a.txt's preview, and
				// fileCount ends at 2.
				Collections.sort(files, comparator);
				// folderCount starts as the number of children and loses one per deleted child, so
				// it counts every live child, files and folders alike.
				folderCount = files.size();
				for (Object obj : files) {
					FileMetadata childFi = (FileMetadata) obj;
					if (childFi.deleted) {
						folderCount--;
					} else {
						// Only type "file", in any case, counts as a file. Any other type, null
						// included, is handled as a subfolder.
						boolean isFile = "file".equalsIgnoreCase(childFi.type);
						String subPath = FileProvider.collatePath(childFi.path);
						if (!isFile)
							subFolders.add(subPath);	
						if (oldMap.containsKey(subPath)) {
							KssFile oldFile = oldMap.remove(subPath);
							oldFile.setFromFileInfo(flag, childFi);
							if (oldFile.needCommitChange()) {
								ops.add(ContentProviderOperation.newUpdate(oldFile.getUri())
										.withValues(oldFile.getUncommitedValues(false)).build());
							}
						} else {
							KssFile newFile = new KssFile(contentResolver, childFi);
							newItems.add(newFile.getUncommitedValues(false));
						}
						if (isFile) {
							String ext = KssFile.extractExtension(subPath, false);
							String name = KssFile.getFileName(subPath);
							String preview = childFi.preview;
							
							if (!TextUtils.isEmpty(ext)) {
								allExts.add(ext);
								int[] ids = typeRegistry.getIdsForExtension(ext);
								for (int id : ids) {
									// A file counts toward a type only when its size is at least
									// that type's limit. One extension can count toward several
									// type ids.
									if (typeSizeLimits[id] <= childFi.size) {
										// Only the first matching file goes into the preview
										if (typeCounts[id] < 1) {
											if (typeCounts[id] == 0) {
												typePreviews[id] = "";
											} else {
												typePreviews[id] += "/";
											}
											typePreviews[id] += name+"="+preview;
										}
										typeCounts[id]++;
									}
								}
							}
							if (fileCount < 1) {
								if (fileCount == 0) {
									filePreview = "";
								} else {
									filePreview += "/";
								}
								filePreview += name+"="+preview;
							}
							fileCount++;
						}
					}
				}
			}
			kf.setTypeStats(typeCounts, typePreviews);
			kf.setFolderStats(folderCount, KssFile.joinExtensions(allExts), fileCount, filePreview);

			// The folder row itself is inserted when it has no Uri yet, and updated otherwise.
			if (kf.needCommitChange()) {
				Uri uri = kf.getUri();
				if (uri == null)
					newItems.add(kf.getUncommitedValues(false));
				else
					ops.add(ContentProviderOperation.newUpdate(uri)
							.withValues(kf.getUncommitedValues(false)).build());
			}
			
			Set oldFolderPath = new HashSet();
			// The share root is never treated as an orphan, even when it shows up among the
			// children.
			oldMap.remove(KssFolder.getShareRoot());
			for (KssFile orphan : oldMap.values()) {
				Uri uri = orphan.getUri();
				// Orphaned rows of type 0 go to the provider's "deletes" call. Other orphans are
				// deleted directly in the batch.
				if (orphan.getInt("type") == 0) {
					oldFolderPath.add(orphan.getPath());
				} else if (uri != null) {
					ops.add(ContentProviderOperation.newDelete(uri).build());
				}
			}
			
			if (oldFolderPath.size() > 0) {
				Bundle b = new Bundle();
				b.putStringArrayList("files", new ArrayList<String>(oldFolderPath));
				KssProvider.callProvider(contentResolver, 
						KssProvider.getCallUri(), "deletes", 
						null, b);
			}
			
			if (subFolders.size() > 0) {
				// Live subfolders are registered in KssFolder and reported to the caller through
				// refreshPath, which may be null.
				KssFolder.insertFolders(contentResolver, subFolders);
				
				if (refreshPath != null) {
					refreshPath.addAll(subFolders);
				}
			}
			
			if (newItems.size() > 0) {
				ContentValues[] valuesArray = new ContentValues[newItems.size()];
				newItems.toArray(valuesArray);
				contentResolver.bulkInsert(KssEntity.getEntryUri(), valuesArray);
			}
			
			if (ops.size() > 0) {
				contentResolver.applyBatch(KssProvider.getAuthority(), ops);
			}
			return true;
		} catch (Exception e) {
			Logger.error(TAG, "Unscheduled exception when handle SybedorFile to DB.", e);
			return false;
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}
	
	/**
	 * Marks the given folder paths with ext. Folder rows outside the list lose ext and have their
	 * type stats reset to typeCount. refreshPath must not be null, because it is filled before the
	 * try block.
	 */
	public boolean saveFolderFilterResult(List files, String ext, int typeCount, Collection refreshPath) {
		if (files == null) {
			Logger.warn(TAG, "Meet null path list when handle folderFilter result.");
			return false;
		}
		refreshPath.addAll(files);
		
		HashMap libFiles = new HashMap();
		Cursor cursor = null;
		try {
			KssFolder.insertFolders(contentResolver, files);
			
			// Loads the folder rows that the provider returns for "/" with these arguments, keyed
			// by path. Rows still in libFiles after the loop are the ones not in the result.
			cursor = contentResolver.query(KssFileQuery.buildQueryUriWithMode(
					"/", 
					0, 
					127, 
					QueryType.FOLDER, 
					1, 
					NotifyMode.NOT_DO), 
					null, null, null, null);
			for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
				KssFile kf = new KssFile(cursor);
				libFiles.put(kf.getPath(), kf);
			}

			ArrayList<ContentValues> newItems = new ArrayList<ContentValues>();
			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
			for (Object obj :files) {
				String path = (String) obj;
				path = FileProvider.collatePath(path);
				if (libFiles.containsKey(path)) {
					KssFile kf = (KssFile) libFiles.remove(path);
					// ext is added only when hasNewExtension reports it absent. Updates use
					// getUncommitedValues(true), unlike the other writers.
					if (!kf.hasNewExtension(ext)) {
						kf.addExtensions(ext);
					}
					
					if (kf.needCommitChange()) {
						ops.add(ContentProviderOperation.newUpdate(kf.getUri())
								.withValues(kf.getUncommitedValues(true)).build());
					}
				} else {
					// Paths without a row get a new row carrying ext, inserted in bulk below.
					KssFile newFile = new KssFile(contentResolver, path,
							ext);
					newItems.add(newFile.getUncommitedValues(false));
				}
			}
			
			for (Object obj : libFiles.values()) {
				KssFile kf = (KssFile) obj;
				kf.removeExtensions(ext);
				kf.resetTypeStats(typeCount);
				if (kf.needCommitChange()) {
					ops.add(ContentProviderOperation.newUpdate(kf.getUri())
							.withValues(kf.getUncommitedValues(true)).build());
				}
			}
			
			if (newItems.size() > 0) {
				ContentValues[] valuesArray = new ContentValues[newItems.size()];
				newItems.toArray(valuesArray);
				contentResolver.bulkInsert(KssEntity.getEntryUri(), valuesArray);
			}
			
			if (ops.size() > 0) {
				contentResolver.applyBatch(KssProvider.getAuthority(), ops);
			}
			return true;
		} catch (Exception e) {
			Logger.error(TAG, "Unscheduled exception when handle folderFilter result to DB.",
					e);
			return false;
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}
	
}
