/*
 * Maps lowercase file extensions to groups of type ids 0 to 4. Parallel arrays indexed by type id
 * hold the names, prefixes, size limits and extension strings. The static block registers each
 * extension set once. Image extensions map to {0, 1}, so an image counts as both type 0 and type
 * 1. Lookups return the shared registered arrays.
 */
package cn.sybedor.android.kss;

import android.text.TextUtils;
import android.util.SparseArray;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

/**
 * 文件类型注册表，根据扩展名匹配注册号
 */
public class FileTypeRegistry {
	//单例
	private static FileTypeRegistry instance;

	/**
	 * Maps a lowercase extension to its id group. That same array is also stored in typeIdToGroup.
	 */
	private static final HashMap extensionToTypes;
	/**
	 * Maps a type id to its group; ids 0 and 1 both map to {0, 1}.
	 */
	private static final SparseArray typeIdToGroup;

	private static final String[] typeNames = {"type_photo", "type_photo_limit", "type_audio", "type_video", "type_doc"};
	private static final String[] typePrefixes = {"img_pre", "img_limit_pre", "aud_pre", "mov_pre", "doc_pre"};
	/**
	 * Type 1 is the only non-zero entry: 100 * 1024 = 102400.
	 */
	private static final int[] typeSizeLimits = {0, 100 * 1024, 0, 0, 0};

	/**
	 * Entry i lists type i's extensions, matching the strings registered in the static block.
	 */
	private static final String[] typeExtensions = {
		"png,jpg,bmp,jpeg",
		"png,jpg,bmp,jpeg",
		"mp3,wma,aac,lpcm,ac3,wav,ra",
		"wmv,mpg,mpeg,vob,ts,mov,mkv,mp4,avi,3gp,rmvb,rm,flv", 
		"pdf,doc,wps,csv,prn,xls,et,ppt,dps,txt,rtf"};

	static {
		extensionToTypes = new HashMap();
		typeIdToGroup = new SparseArray();

		register("png,jpg,bmp,jpeg",			new int[] { 0, 1 });
		register("mp3,wma,aac,lpcm,ac3,wav,ra",	new int[] { 2 });
		register("wmv,mpg,mpeg,vob,ts,mov,mkv,mp4,avi,3gp,rmvb,rm,flv", 
												new int[] { 3 });
		register("pdf,doc,wps,csv,prn,xls,et,ppt,dps,txt,rtf",
												new int[] { 4 });
	}

	private FileTypeRegistry() {
	}

	/**
	 * 返回文件类型注册表单例
	 * 
	 * @return 文件类型注册表单例
	 */
	public static FileTypeRegistry getInstance() {
		if (instance == null) {
			instance = new FileTypeRegistry();
		}
		return instance;
	}

	/**
	 * 将文件扩展名和注册号匹配加入注册表，一种扩展名可对应多个注册号
	 * 
	 * @param exts 扩展名组
	 * @param ids 注册号组
	 */
	private static void register(String exts, int[] ids) {
		// Keys are lowercased to match the lowercase lookup in getIdsForExtension.
		String[] temp = exts.toLowerCase().split(",");
		for (String ext : temp) {
			extensionToTypes.put(ext, ids);
		}
		for (int id : ids) {
			typeIdToGroup.put(id, ids);
		}
	}

	/**
	 * 根据注册号获得注册号组
	 * 
	 * @param type 注册号
	 * @return 注册号组
	 */
	int[] getIdsForType(int type) {
		// Returns null for an id that was never registered.
		return (int[]) typeIdToGroup.get(type);
	}

	/**
	 * 根据文件扩展名获得注册号组
	 * 
	 * @param ext 文件扩展名
	 * @return 注册号组
	 */
	public int[] getIdsForExtension(String ext) {
		// Empty or unknown extensions give an empty array, never null. Lookup ignores case, so
		// "JPG" gives {0, 1}.
		if (TextUtils.isEmpty(ext))
			return new int[0];
		int[] res = (int[])extensionToTypes.get(ext.toLowerCase());
		if (res == null) {
			return new int[0];
		}
		return res;
	}

	/**
	 * 根据注册号获得扩展名
	 * 
	 * @param type 注册号
	 * @return 扩展名
	 */
	public String getExtensionsForType(int type) {
		if (type >= 0 && type < typeExtensions.length)
			return typeExtensions[type];
		else
			return null;
	}

	/**
	 * 根据扩展名获得注册号，去除重复
	 * 
	 * @param exts 扩展名
	 * @return 注册号
	 */
	int[] getIdsForExtensions(String exts) {
		if (TextUtils.isEmpty(exts))
			return null;
		// 替换“,”，转换成数组
		String[] extList = exts.replaceAll(",", "/").split("/");
		//去除重复
		HashSet resList = new HashSet();
		for (String ext : extList) {
			int[] idList = getIdsForExtension(ext);
			for (int id : idList) {
				resList.add(id);
			}
		}

		int[] result = new int[resList.size()];
		int index = 0;
		Iterator it = resList.iterator();
		while (it.hasNext()) {
			result[index++] = (Integer) it.next();
		}
		// Returns null when no id matched, unlike the empty array returned by getIdsForExtension.
		return (resList.size() > 0) ? result : null;
	}

	/**
	 * 返回所有注册号
	 * 
	 * @return 所有注册号
	 */
	public String[] getTypeNames() {
		// The internal array itself is returned, so changes made by a caller affect the registry.
		return typeNames;
	}

	/**
	 * 返回所有注册号前缀
	 * 
	 * @return 所有注册号前缀
	 */
	public String[] getTypePrefixes() {
		return typePrefixes;
	}

	/**
	 * 返回所有注册号对应的大小限制
	 * 
	 * @return 大小限制
	 */
	public int[] getTypeSizeLimits() {
		return typeSizeLimits;
	}

	/**
	 * 返回注册号个数
	 * 
	 * @return 注册号个数
	 */
	public int getTypeCount() {
		return typeNames.length;
	}

	/**
	 * 返回默认的注册号
	 * 
	 * @return 默认的注册号
	 */
	public int[] getDefaultTypes() {
		// Returns a new array holding only type 0 on each call.
		return new int[] { 0 };
	}
}
