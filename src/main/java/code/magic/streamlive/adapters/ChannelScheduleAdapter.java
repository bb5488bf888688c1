/*
 * Shows a TV guide schedule, one time slot per JSON string, in tvguide_list_item rows with the
 * logo area hidden. The first pass reads "time" and a top-level "name". While the static
 * isScrolling flag is false, a second pass reads the nested "program" and overwrites the program
 * name with that program's "name". Double spaces in the time become line breaks, so "20:00  21:00"
 * shows on two lines.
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
import code.magic.streamlive.libs.Logger;
import code.magic.streamlive.libs.MyImageLoader;

import com.actionbarsherlock.app.SherlockActivity;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import java.text.DateFormat;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ChannelScheduleAdapter extends BaseAdapter{
    /**
     * Static, so one flag governs every ChannelScheduleAdapter; while true, only the first pass
     * runs.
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
    
    public ChannelScheduleAdapter(SherlockActivity c,List<String> l){

        super();
                context = c;
                channels = l;
                inflater = LayoutInflater.from(c);  
                imageLoader=new MyImageLoader(context);
                DisplayMetrics metrics = c.getResources().getDisplayMetrics();
        	    // Screen width in dp: pixel width divided by density.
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

    public Object getItem(int position) { return channels.get(position); }

    public long getItemId(int position) { return position; }


    @SuppressLint("InlinedApi")
	public View getView(final int position, View convertView, final ViewGroup parent) {
    	String image="";
        LinearLayout rowLayout = (LinearLayout) inflater.inflate(R.layout.tvguide_list_item, parent, false);
        if(position%2==0){
        }  
        
        ImageView logo=(ImageView)rowLayout.findViewById(R.id.channel_logo);
        // Both the logo and its container are hidden, so rows show only text.
        logo.setVisibility(View.GONE);
        rowLayout.findViewById(R.id.logo_container).setVisibility(View.GONE);
        final String currentChannel=channels.get(position);
        TextView channelName=(TextView)rowLayout.findViewById(R.id.channel_name);
        TextView channelDiscription=(TextView)rowLayout.findViewById(R.id.channel_discription);
        TextView programName=(TextView)rowLayout.findViewById(R.id.program_name);
        String title=null;
        // Any failure here, including a missing "time" or "name", is logged, and the row keeps
        // whatever was set before the failure.
        try{
            JSONObject currentObject=new JSONObject(currentChannel); 
            
            	title=currentObject.getString("time").replace("  ", "\n");
            	programName.setText(currentObject.getString("name")); 
            
        	 
        	 // The description line is always cleared; slots carry no description.
        	 channelDiscription.setText("");
        	 channelName.setText(title);
        }catch(Exception e){
        	Logger.write(e);
        }

        // the program details are only read while the list is not scrolling
        if(!isScrolling){
        try{
            JSONObject currentObject=new JSONObject(currentChannel);
            image="";
            	title=currentObject.getString("time").replace("  ", "\n");
            	channelName.setText(title);           
           
            	// The "program" value is read as a string and parsed again, so it may be either a
            	// nested object or a JSON-encoded string.
            	JSONObject currentProgram=new JSONObject(currentObject.getString("program"));
            	programName.setText(currentProgram.getString("name")); 
            
            
            channelDiscription.setText("");
                // The listener does nothing when loading completes.
                imageLoader.displayImage(image,  logo, new SimpleImageLoadingListener() {
            	    @Override
            	    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            	    }
            	}); 
                // The position tag is set only when this pass succeeds.
                rowLayout.setTag(position);
        }catch(JSONException je){
        	Logger.write(je);
        }
        }
        return rowLayout;
    }
}
