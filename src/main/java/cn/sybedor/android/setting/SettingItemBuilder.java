/*
 * Inflates the settings rows and section containers and remembers each tagged row in a map, so
 * later code can find it by tag. A row's tag is also set on the row view and, when present, on its
 * clickable right icon, which lets one click listener tell rows apart. Rows with a null tag are
 * not registered and get a dimmed title instead of the row background.
 */
package cn.sybedor.android.setting;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.sybedor.skyworth.R;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class SettingItemBuilder    
{   
    private Context context;
    /**
     * Maps each tag to its row view. A later row with the same tag replaces the earlier entry. The
     * map uses raw types and holds String keys and View values.
     */
    private Map viewMap;
    
    public SettingItemBuilder(Context context)
    {
        this.context = context;
        this.viewMap = new HashMap();
    }

    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating. For example, 30 dp at density
     * 1.5 gives 45.5, which truncates to 45, and at density 2.0 it gives 60.
     */
    public static int dpToPx(Context context, float dp) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }
    
    /**
     * Returns a newly inflated row. A null leftIcon hides the left image. A null rightIcon hides
     * the right image; otherwise the image is shown and, if a listener is given, made clickable
     * with the row's tag. lineStyle 0 or 1 shows the bottom divider, 2 or 3 hides it, and any
     * other value keeps the layout's default.
     */
    public View createInfoItem(View.OnClickListener onClickListener, Drawable leftIcon, Drawable rightIcon, String title, String des, String tag, int lineStyle )
    {
        View view;
        LayoutInflater mInflater = LayoutInflater.from(context);
        view = mInflater.inflate(R.layout.item_info_item, null);
        TextView textView = (TextView)view.findViewById(R.id.item_info_item_left);
        textView.setText(title);
        // A null tag gives the title the border colour and leaves the row without the
        // setting_center background.
        if(tag == null)
            textView.setTextColor(context.getResources().getColor(R.color.setting_border));
        else
            view.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.setting_center));
                    
        ImageView imageView1 = (ImageView)view.findViewById(R.id.item_info_item_icon);
        if(leftIcon != null)
            imageView1.setImageDrawable(leftIcon);
        else
            imageView1.setVisibility(View.GONE);
        
        ImageView imageView2 = (ImageView)view.findViewById(R.id.item_info_item_extend);
        
        if(rightIcon != null)
        {
            imageView2.setImageDrawable(rightIcon);
            imageView2.setVisibility(View.VISIBLE);
            if(onClickListener != null)
            {
                imageView2.setOnClickListener(onClickListener);
                imageView2.setTag(tag);
            }
        } else
        {
            imageView2.setVisibility(View.GONE);
        }
                
        View line = view.findViewById(R.id.item_info_item_line);
                
        switch (lineStyle) {
            case 0 :
                line.setVisibility(View.VISIBLE);
                break;
            case 1 :
                line.setVisibility(View.VISIBLE);
                break;
            case 2 :
                line.setVisibility(View.GONE);
                break;
            case 3 :
                line.setVisibility(View.GONE);
                break;
            default :
                break;
        }

        // With a null listener the row has no click handler, even though it is marked clickable
        // below.
        if(onClickListener != null)
            view.setOnClickListener(onClickListener);
        
        TextView desText = (TextView)view.findViewById(R.id.item_info_des_bottom); ;
        desText.setVisibility(View.VISIBLE);
        desText.setText(des);
            
        view.setTag(tag);
        view.setFocusable(true);
        view.setClickable(true);
        
        // Only tagged rows can be found again through getItemView.
        if(tag != null)
            viewMap.put(tag, view);   
        return view;
    }
    
    /**
     * Inflates a section with 30 dp top and bottom margins. It returns the inner LinearLayout that
     * rows go into, not the section itself, and SettingActivity adds the container's parent to the
     * screen. A null title hides the title view.
     */
    public LinearLayout createInfoContainer(String title)
    {
        LayoutInflater mInflater = LayoutInflater.from(context);
        View view = mInflater.inflate(R.layout.item_info_container, null);
        RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,  LayoutParams.WRAP_CONTENT);
        int marginD = dpToPx(context, 30.0f);
        layout.setMargins(0, marginD, 0, marginD);
        view.setLayoutParams(layout);
        TextView titleText = (TextView)view.findViewById(R.id.item_info_container_title);
        if(title != null)
            titleText.setText(title);
        else
            titleText.setVisibility(View.GONE);
        LinearLayout container = (LinearLayout)view.findViewById(R.id.item_info_container_container);
        return container;
    }
    
    /**
     * Returns the map's live values view, so rows added later also appear in it.
     */
    public Collection getAllItems()    
    {    
        return viewMap.values();
    }
    
    /**
     * Returns null for an unknown tag or for a row that has not been created yet.
     */
    public View getItemView(String infoTag)
    {
        View view = (View)viewMap.get(infoTag);
        return view;
    }
}
