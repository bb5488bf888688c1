/*
 * Binds LiveChannelItem models to channel rows. getView fills the name and view count, loads the
 * logo through Picasso with a placeholder, and shows the liked icon for favorites. setData and
 * updateFavorite each change the data and call notifyDataSetChanged, so the list redraws.
 */
package code.magic.streamlive.adapters;

import android.annotation.SuppressLint;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import code.magic.streamlive.R;
import code.magic.streamlive.config.StreamLive;
import code.magic.streamlive.libs.MyImageLoader;
import code.magic.streamlive.models.LiveChannelItem;

import com.actionbarsherlock.app.SherlockActivity;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class ChannelAdapter1 extends BaseAdapter{
    SherlockActivity context;
    /**
     * The constructor replaces this with the caller's list itself, not a copy, so changes the
     * caller makes to that list show up here.
     */
    public ArrayList<LiveChannelItem> mList=new ArrayList<LiveChannelItem>();
    private LayoutInflater inflater;
     
    float screenWidthInDp;
    ImageLoader imageLoader;
    
    public ChannelAdapter1(SherlockActivity c,ArrayList<LiveChannelItem> array) {

		super();
		context = c;
		mList = array;
		inflater = LayoutInflater.from(c);
		imageLoader = new MyImageLoader(context);
		DisplayMetrics metrics = c.getResources().getDisplayMetrics();
		// Screen width in dp: 720 px at density 2.0 gives 360 dp.
		screenWidthInDp = metrics.widthPixels / metrics.density;
	}
    
    
    public void setData(ArrayList<LiveChannelItem> data) {
        mList=data;
        notifyDataSetChanged();
    }
        
    /**
     * A null list counts as zero rows.
     */
    public int getCount() { return (mList != null) ? mList.size() : 0; }

    public Object getItem(int position) {
    	return mList.get(position); }
    
    /**
     * Flips the favorite mark after an add or a removal. The position must be within the current
     * list.
     */
    public void updateFavorite(int position){
    	mList.get(position).favorite=!mList.get(position).favorite;
    	notifyDataSetChanged();
    }

    public long getItemId(int position) { return position; }


    @SuppressLint("InlinedApi")
	public View getView(final int position, View convertView, final ViewGroup parent) {
    	// A position outside the list throws before any view is built.
    	LiveChannelItem item=mList.get(position);
        // A new row is inflated on every call, so no state is carried over from another item.
        LinearLayout rowLayout = (LinearLayout) inflater.inflate(R.layout.channels_list_item, parent, false);
        
        ImageView logo=(ImageView)rowLayout.findViewById(R.id.channel_logo);
        logo.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,StreamLive.PREFERRED_LIST_ITEM_HEIGHT*2));
        ImageView inFavorite=(ImageView)rowLayout.findViewById(R.id.channel_in_fovorite);
        TextView channelName=(TextView)rowLayout.findViewById(R.id.channel_name);
        TextView channelDiscription=(TextView)rowLayout.findViewById(R.id.channel_discription);
        channelName.setText(item.name);
        channelDiscription.setText(item.views+" Views");
		
        // logo_white shows until Picasso finishes loading item.image into the logo.
        Picasso.with(context).load(item.image).placeholder(R.drawable.logo_white).into(logo);
            // Only favorites change the icon; other rows keep the layout's default, which is
            // correct because rows are never reused.
            if(item.favorite){
            	inFavorite.setImageResource(R.drawable.like);
            }
    
        return rowLayout;
    }
}
