/*
 * Binds the cursor rows of a folder listing into list items: name, folder count or file size and
 * time, a type icon or thumbnail, a cached-copy marker and an operation icon. Column indices are
 * looked up once per cursor, at construction and on every swapCursor, and bindView reads each row
 * by those indices. The owning activity's select mode decides what the operation icon does. The
 * scrolling flag keeps binds cheap by using only already-cached thumbnails and skipping the
 * cache-file check until scrolling stops, and thumbnails that finish later come back through a
 * DataChangeListener that refreshes the list.
 */
package cn.sybedor.android.filebrowser.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.sybedor.android.SybedorApplication;
import cn.sybedor.android.adapter.BaseCursorAdapter;
import cn.sybedor.android.filebrowser.FileIconHelper;
import cn.sybedor.android.filebrowser.FileItemViewHolder;
import cn.sybedor.android.filebrowser.activity.FileBrowserActivity;
import cn.sybedor.android.filebrowser.activity.FileBrowserBasicActivity;
import cn.sybedor.android.kss.FileTypeRegistry;
import cn.sybedor.android.kss.KssFile;
import cn.sybedor.android.kss.KssFolder;
import cn.sybedor.android.utils.FormatUtils;
import cn.sybedor.cache.CacheDirs;
import cn.sybedor.cache.ImageCache;
import cn.sybedor.cache.LoadListener;
import cn.sybedor.skyworth.R;

import java.io.File;

public class FileListAdapter extends BaseCursorAdapter {
    
    private int nameIndex;// 名称下标
    
    private int typeIndex;// 类型下标
    
    private int sizeIndex;// 大小下标
    
    private int countIndex;// 文件数下标
    
    private int modifyTimeIndex;// 修改时间下标
    
    private int pathIndex;// 文件路径下标
    
    private int kssColumnIndex;// Kss 类型下标
    
    private int sha1Index;// Sha1 值下标
    
    /**
     * Set through setScrolling; while true, bindView skips thumbnail loading and the cache-file
     * check.
     */
    private boolean scrolling;
    
    /**
     * True only through the two-argument constructor; it hides the operation icon of non-file
     * entries directly under the share root.
     */
    private boolean inShareMode=false;
    
    /**
     * When true, every row hides its operation icon.
     */
    private boolean hideOperation;
    
    /**
     * Shared by every thumbnail request, so each successful load refreshes the whole list.
     */
    private final LoadListener changeListener
                                        = new DataChangeListener(this); // 监听数据变化
                                        
    private final LayoutInflater layoutInflater; // 布局渲染服务
    
    FileBrowserBasicActivity browserActivity;
    
    private ImageCache thumbnailLoader;
    
    public FileListAdapter(FileBrowserBasicActivity context,Cursor c){
        super(context, c, false);
        initColumnIndices(c);
        hideOperation=false;
        layoutInflater = LayoutInflater.from(context);
        thumbnailLoader = SybedorApplication.getInstance().getThumbLoader();
        browserActivity = context;
        // This constructor turns on share mode and keeps the operation icons showing elsewhere.
        inShareMode=true;
    }
    
    public FileListAdapter(FileBrowserBasicActivity context, Cursor c, boolean hideOperation){
        super(context, c, false);
        initColumnIndices(c);
        this.hideOperation=hideOperation;
        layoutInflater = LayoutInflater.from(context);
        thumbnailLoader = SybedorApplication.getInstance().getThumbLoader();
        browserActivity = context;;
    }
    
    /**
     * 初始化下标组件
     * @param cursor
     */
    private void initColumnIndices(Cursor cursor) {
        // A null cursor keeps the previous indices; a cursor missing any column makes
        // getColumnIndexOrThrow throw, so every cursor must carry all eight columns.
        if (null != cursor) {
            nameIndex = cursor.getColumnIndexOrThrow("name");
            typeIndex = cursor.getColumnIndexOrThrow("type");
            sizeIndex = cursor.getColumnIndexOrThrow("size");
            countIndex = cursor.getColumnIndexOrThrow("_count");
            modifyTimeIndex = cursor.getColumnIndexOrThrow("modify_time");
            pathIndex = cursor.getColumnIndexOrThrow("path");
            kssColumnIndex = cursor.getColumnIndexOrThrow(FileTypeRegistry.getInstance()
                    .getTypeNames()[0]);
            sha1Index = cursor.getColumnIndexOrThrow("sha1");
        }
    }
    
    @Override
    public Cursor swapCursor(Cursor c) {
        // Indices are refreshed before the swap so the first bind of the new cursor reads the
        // right columns.
        initColumnIndices(c);
        return super.swapCursor(c);
    }
    
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Each view keeps its child views in a holder tag, so bindView skips the lookups on
        // recycled rows.
        View view = layoutInflater.inflate(R.layout.file_browser_list_item, null);
        FileItemViewHolder holder = new FileItemViewHolder();
        holder.icon=(ImageView) view.findViewById(R.id.file_icon);
        holder.state=(ImageView) view.findViewById(R.id.file_state);
        holder.multiOperation=(ImageView) view.findViewById(R.id.file_multi_operation);
        holder.name=(TextView) view.findViewById(R.id.file_name);
        holder.count=(TextView) view.findViewById(R.id.file_count);
        holder.size=(TextView) view.findViewById(R.id.file_size);
        holder.modifiedTime=(TextView) view.findViewById(R.id.modified_time);
        holder.shared = (ImageView) view.findViewById(R.id.file_shared);
        view.setTag(holder);
        return view;
    }
    
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        String name=cursor.getString(nameIndex);
        int type=cursor.getInt(typeIndex);
        long size=cursor.getLong(sizeIndex);
        int count=cursor.getInt(countIndex);
        // Scaled by 1000 before formatting, e.g. 1500000000 becomes 1500000000000, turning seconds
        // into milliseconds.
        long modifiedTime=cursor.getLong(modifyTimeIndex)*1000;
        String path=cursor.getString(pathIndex);
        int kssType=cursor.getInt(kssColumnIndex);
        String sha1=cursor.getString(sha1Index);
        
        KssFile file=new KssFile(cursor);
        FileItemViewHolder holder=(FileItemViewHolder) view.getTag();
        holder.name.setText(name);
        // Only folders, type 0, show a count, e.g. 5 entries read as (5); other rows clear it,
        // since views are recycled.
        holder.count.setText(type==0 ? "("+count+")" : "");
        // State, size and time start hidden on every bind so a recycled view never keeps a file's
        // values on a folder row.
        holder.state.setVisibility(View.INVISIBLE);
        holder.size.setVisibility(View.GONE);
        holder.modifiedTime.setVisibility(View.GONE);
        // In share mode, entries other than type 1 that sit directly under the share root never
        // show the operation icon.
        if (inShareMode && type!=1) {
            File file2=new File(path);
            if (KssFolder.getShareRoot().equals(file2.getParent())) {
                holder.multiOperation.setVisibility(View.INVISIBLE);
            } else {
                holder.multiOperation.setVisibility(hideOperation?View.INVISIBLE:View.VISIBLE);
            }
        }else {
             holder.multiOperation.setVisibility(hideOperation?View.INVISIBLE:View.VISIBLE);
        }
        holder.shared.setVisibility(View.INVISIBLE);
        // The context must be a FileBrowserBasicActivity, and in multi-select a
        // FileBrowserActivity, for these casts to hold.
        switch (((FileBrowserBasicActivity) context).getMode())
        {
            //正常模式下，出现右边的对文件的操作
            case NORMAL:
                holder.multiOperation.setImageResource(R.drawable.selector_show_file_multi_operation);
                // A new listener per bind ties the icon to this row's file, since the view may
                // have shown another row before.
                holder.multiOperation.setOnClickListener(new MultiOperationClickListener(this,file));
                break;
            //多选模式下，显示文件的选中状态
            case MULTISELECT:
                // The icon stops taking taps here and shows checked or unchecked from the
                // activity's selection set.
                holder.multiOperation.setClickable(false);
                boolean contained=((FileBrowserActivity)context).isFileSelected(path);
                //判断文件是否在可多选文件的list中，确定是否被选择
                holder.multiOperation.setImageResource((contained) ? R.drawable.icon_checked : R.drawable.icon_unchecked);
                
                break;
            default:
                break;
        }
        if(type == 0)
        {
            holder.icon.setImageResource(R.drawable.icon_file_folder);
        }
        else
        {
            String extension = FormatUtils.getExtension(name);
            int iconRes = FileIconHelper.getIconResource(extension);
            holder.icon.setImageResource(iconRes);
            holder.size.setVisibility(View.VISIBLE);
            holder.size.setText(FormatUtils.formatSize(size));
            holder.modifiedTime.setVisibility(View.VISIBLE);
            holder.modifiedTime.setText(FormatUtils.formatTime(
                    browserActivity, modifiedTime));
            // When idle, a thumbnail may be loaded at 240 by 240 and the cache marker is checked
            // on disk; a thumbnail that arrives later refreshes the list through changeListener.
            if (!scrolling) {
            //图片文件显示缩略图
            if (kssType == 1) {
                Drawable thumbnail = (null == thumbnailLoader) ? null : thumbnailLoader
                            .loadImage(sha1, path, changeListener,
                                        240,
                                        240,
                                        ImageView.ScaleType.FIT_CENTER);
                // Without a thumbnail yet, the extension-based icon set above stays.
                if (null != thumbnail) {
                    holder.icon.setImageDrawable(thumbnail);
                }
            }
        
            //查看本地存储文件中是否存在对应文件的缓存
                File cacheFile = CacheDirs.getInstance().getCacheFile(path,
                                browserActivity.queryCurrentAccount());
                // A file with a local cache copy shows the state marker.
                if (cacheFile.isFile()) {
                    holder.state.setVisibility(View.VISIBLE);
                }
            } else {
            //图片文件显示缩略图
            if (kssType == 1) {
                // While scrolling, only an already-cached thumbnail is used, and the cache marker
                // stays hidden until setScrolling(false) rebinds.
                Drawable thumbnail = (null == thumbnailLoader) ? null : thumbnailLoader
                            .getCachedImage(sha1,
                                        240,
                                        240,
                                        ImageView.ScaleType.FIT_CENTER);
                if (null != thumbnail) {
                    holder.icon.setImageDrawable(thumbnail);
                }
            }
        
            }
            
        }
    }
    

    /**
     * Only a stop forces a redraw; a start takes effect on the next bind.
     */
    public void setScrolling(boolean state){
        scrolling = state;
        if(!scrolling)
            this.notifyDataSetChanged();
    }
   
}
