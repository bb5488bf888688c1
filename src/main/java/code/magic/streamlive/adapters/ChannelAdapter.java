/*
 * Turns a list of JSON-encoded channel strings into channel rows. getView inflates a row, parses
 * the string for title and view count, and then, only while the static isScrolling flag is false,
 * parses it again to load the logo and the favorite mark. isScrolling is static, so one flag
 * governs every instance. setData only swaps the list reference; rows refresh only once the
 * adapter is notified.
 */
package code.magic.streamlive.adapters;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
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
import code.magic.streamlive.libs.Logger;
import code.magic.streamlive.libs.MyImageLoader;

import com.actionbarsherlock.app.SherlockActivity;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import java.text.DateFormat;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ChannelAdapter extends BaseAdapter{
    /**
     * Static and therefore shared by every ChannelAdapter; while true, rows skip image loading and
     * the favorite mark.
     */
    public static boolean isScrolling=false;
    SherlockActivity context;
    List<String> channels;
    private LayoutInflater inflater;
    public Integer currentlyPlaying = null;
    String uniq="adfas";
     
    float screenWidthInDp;
    private String category=null;
    ImageLoader imageLoader;
    DateFormat dateFormat = DateFormat.getDateInstance();
    
    public ChannelAdapter(SherlockActivity c,List<String> l){

        super();
                context = c;
                channels = l;
                inflater = LayoutInflater.from(c);  
                imageLoader=new MyImageLoader(context);
                DisplayMetrics metrics = c.getResources().getDisplayMetrics();
        	    // Screen width in dp, pixels divided by density: 1080 px at density 3.0 gives 360
        	    // dp.
        	    screenWidthInDp = metrics.widthPixels/metrics.density ; 
    }
    
    
    

    
    public void setData(List<String> data) {
        channels=data;
        

    }
    
    public List<String> getData(){
        return channels;
    }
    
    /**
     * A null list counts as zero rows.
     */
    public int getCount() { return (channels != null) ? channels.size() : 0; }

    /**
     * Returns the raw JSON string for the row, not a parsed object.
     */
    public Object getItem(int position) { return channels.get(position); }

    public long getItemId(int position) { return position; }


    @SuppressLint("InlinedApi")
	public View getView(final int position, View convertView, final ViewGroup parent) {
        // A new row is inflated on every call; convertView is not reused.
        LinearLayout rowLayout = (LinearLayout) inflater.inflate(R.layout.channels_list_item, parent, false);
        if(position%2==0){
        }  
        
        final ImageView logo=(ImageView)rowLayout.findViewById(R.id.channel_logo);
        // The logo spans the full width and is twice PREFERRED_LIST_ITEM_HEIGHT tall.
        logo.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,StreamLive.PREFERRED_LIST_ITEM_HEIGHT*2));
        ImageView inFavorite=(ImageView)rowLayout.findViewById(R.id.channel_in_fovorite);
        final String currentChannel=channels.get(position);
        TextView channelName=(TextView)rowLayout.findViewById(R.id.channel_name);
        TextView channelDiscription=(TextView)rowLayout.findViewById(R.id.channel_discription);
        String title=null;String numViews=null;
        // First pass: fills the name and a view count such as "1520 Views". Any failure is
        // printed, and the texts keep whatever the pass had set.
        try{
        	JSONObject currentObject=new JSONObject(currentChannel);
            title=currentObject.getString("title");
            currentObject.getString("id");
            numViews=currentObject.getString("views");
        	 channelName.setText(title);
        	 currentObject.getString("id");
             channelDiscription.setText(numViews+" Views");
        }catch(Exception e){
        	e.printStackTrace();
        }

        // images and the favorite mark are only loaded while the list is not scrolling
        if(!isScrolling){
        try{
            JSONObject currentObject=new JSONObject(currentChannel);
            title=currentObject.getString("title");
            String image=currentObject.getString("image");
            Logger.write(image);
            currentObject.getString("id");
            numViews=currentObject.getString("views");
            // Only a value of 1 sets the liked icon; otherwise the freshly inflated layout's
            // default image stays.
            if(currentObject.getInt("infavorite")==1){
            	inFavorite.setImageResource(R.drawable.like);
            }
           
            channelName.setText(title);
            currentObject.getString("id");
            channelDiscription.setText(numViews+" Views");
                imageLoader.displayImage(image, logo);
                // Once the bitmap arrives, the logo switches to CENTER_CROP so the image fills the
                // fixed-height box.
                imageLoader.displayImage(image,  logo, new SimpleImageLoadingListener() {
            	    @Override
            	    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            	    	logo.setScaleType(ImageView.ScaleType.CENTER_CROP);
            	    }
            	}); 
                // The position tag is set only when this pass succeeds and the list is not
                // scrolling.
                rowLayout.setTag(position);
        }catch(JSONException je){
        	Logger.write(je);
        	je.printStackTrace();
        }
        
    }
        return rowLayout;
    }
}
