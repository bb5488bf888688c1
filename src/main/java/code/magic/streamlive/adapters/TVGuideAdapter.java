/*
 * Shows TV guide rows from a list of JSON strings, one per channel. Each string holds
 * channel_name, channel_id and channel_image, plus "program", which is itself a JSON string
 * holding prog_name, prog_start and prog_end. getView parses a channel string on every call: it
 * always sets the name, and while the class-wide isScrolling flag is false it also fills in the
 * program and loads the logo through the MyImageLoader built in the constructor. Setting
 * isScrolling to true therefore limits new rows to the channel name, with no image loading.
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

public class TVGuideAdapter extends BaseAdapter {


    /**
     * Static, so one flag is shared by every instance of this adapter.
     */
    public static boolean isScrolling = false;
    float screenWidthInDp;
    List<String> channels;
    SherlockActivity context;

    public Integer currentlyPlaying = null;
    String uniq = "adfas";

    private LayoutInflater inflater;

    private String category = null;
    ImageLoader imageLoader;
    DateFormat dateFormat = DateFormat.getDateInstance();

    public TVGuideAdapter(SherlockActivity c, List<String> l) {
        context = c;
        channels = l;
        inflater = LayoutInflater.from(c);
        imageLoader = new MyImageLoader(c);

        DisplayMetrics displayMetrics = c.getResources().getDisplayMetrics();
        // Screen width in dp is pixels divided by density; for example, 1080 px at density 3.0
        // gives 360.
        screenWidthInDp = displayMetrics.widthPixels/displayMetrics.density;
    }

    public void setData(List<String> data){
        channels = data;
    }

    public List<String> getData(){
        return channels;
    }

    public int getCount() {
        // A null list counts as empty, so the adapter can be created before any data has arrived.
        return channels != null ? channels.size() : 0;
    }

    public Object getItem(int position) {
        return channels.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    @SuppressLint("InlinedApi")
    public View getView(int position, View convertView, ViewGroup parent) {
        // A fresh row is inflated on every call; convertView is not reused.
        LinearLayout rowLayout = (LinearLayout)inflater.inflate
                (R.layout.tvguide_list_item, parent, false);

        if (position % 2 == 0) {

        } else {

        }
        final ImageView logo = (ImageView)rowLayout.findViewById(R.id.channel_logo);		
        final String currentChannel = channels.get(position);

        final TextView channelName = (TextView) rowLayout.findViewById(R.id.channel_name);
        final TextView channelDiscription = (TextView) rowLayout.findViewById(R.id.channel_discription);
        
        final TextView programName = (TextView) rowLayout.findViewById(R.id.program_name);
     
        // The first parse sets only the name, so rows built while scrolling still show it; any
        // failure is logged and the row keeps its layout defaults.
        try{
            JSONObject currentObject = new JSONObject(currentChannel);
            final String title = currentObject.getString("channel_name");
            String sid = currentObject.getString("channel_id");
            channelName.setText(title);
            sid = currentObject.getString("channel_id");
        }catch(Exception e){
            Logger.write(e);
        }


        if(!isScrolling){
            try{
                JSONObject currentObject = new JSONObject(currentChannel);
                final String title = currentObject.getString("channel_name");
                String image = currentObject.getString("channel_image");
                String sid = currentObject.getString("channel_id");
                channelName.setText(title);
                sid = currentObject.getString("channel_id");

                // The program is stored as a string inside the channel object, so it needs a
                // second parse; a missing key throws, leaving the fields not yet set untouched.
                JSONObject currentProgram = new JSONObject(currentObject.getString("program"));
                programName.setText(currentProgram.getString("prog_name"));
                // Start and end are shown joined by " - ".
                channelDiscription.setText(currentProgram.getString("prog_start")+" - "+currentProgram.getString("prog_end"));

                
                // The completion callback is empty, so the loader simply places the image into
                // logo.
                imageLoader.displayImage(image, logo, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

                    }
                });

                // The tag is set only when every field parsed, so failed rows carry no position
                // tag.
                rowLayout.setTag(position);
            }catch(JSONException e){
                Logger.write(e);
            }
        }

        return rowLayout;
    }
}
