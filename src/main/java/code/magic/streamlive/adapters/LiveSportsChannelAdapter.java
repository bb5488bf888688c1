/*
 * Renders each EventData as a list row showing its name with teams, teams, start, a category icon
 * and a table of tappable channel links. getView reuses rows through a ViewHolder stored as the
 * view tag, but rebuilds the link table on every call because a recycled row still carries the
 * previous event's links. Each link's click hands that link's channelLink to the ChannelSelected
 * listener given to the constructor. setDrawals maps the category string to a background drawable,
 * falling back to a generic one.
 */
package code.magic.streamlive.adapters;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import code.magic.streamlive.R;
import code.magic.streamlive.models.EventData;
import code.magic.streamlive.utils.ChannelSelected;

import java.util.ArrayList;

public class LiveSportsChannelAdapter extends ArrayAdapter<EventData>{
    /**
     * Used to look up the inflater, resources and drawables, and to create the link TextViews and
     * TableRows.
     */
    Context ctx;
    /**
     * The same list passed to the superclass, so getView reads items straight from it by position.
     */
    ArrayList<EventData> list;
    /**
     * Receives the link of whichever channel TextView is tapped.
     */
    ChannelSelected linkListener;
    LayoutInflater inflater;
    /**
     * Changed only by setclickedLink; the click handlers in getView use their own local copy of
     * each link instead of this field.
     */
    private String link = null;
    
    public LiveSportsChannelAdapter(Context context, int resource,  ArrayList<EventData> objects, ChannelSelected l) {
        super(context, resource, objects);
        ctx = context;
        list = objects;
        linkListener =l;
    }
    
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        EventData item = list.get(position);
        
        // A row is inflated only when no recycled view is offered; the holder keeps the
        // findViewById results so recycled rows skip those lookups.
        if (convertView == null){
            holder = new ViewHolder();
            inflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.list_item_livesports, null);
            holder.nameTV = (TextView)convertView.findViewById(R.id.nameTV);
            holder.teamsTV = (TextView)convertView.findViewById(R.id.teamsTV);
            holder.startsTV = (TextView)convertView.findViewById(R.id.startTV);
            holder.channelLL = (TableLayout)convertView.findViewById(R.id.channelLL);
            holder.catIV = (ImageView)convertView.findViewById(R.id.catIV);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        
        // Teams are appended to the name here and also shown on their own in teamsTV.
        holder.nameTV.setText(item.getName()+" : "+item.getTeams());
        holder.teamsTV.setText(item.getTeams());
        holder.startsTV.setText(item.getStarts());
        setDrawals(holder.catIV, item);
        TextView v;
        Spanned name;
        TableRow tr_head = null;
        
        // Without this, a recycled row would keep the previous event's link rows and the new ones
        // would pile up beneath them.
        holder.channelLL.removeAllViews();
        // Channel links are laid out two per table row
        for (int i=0;i<item.linkList.size();i++){
            v = new TextView(ctx);
            // Ids are the link index, 0 to n-1, so they are unique only within one event's table.
            v.setId(i);
            v.setTextSize(20);
            v.setBackgroundDrawable(ctx.getResources().getDrawable(R.drawable.link_bg));
            v.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            // The channel name is inserted into the font markup as is, and Html.fromHtml turns it
            // into blue styled text.
            name = Html.fromHtml("<font color='#0000FF'>"+item.linkList.get(i).channelName+"</font>");
            // Each click listener captures its own final copy, so every TextView reports the link
            // at its own index.
            final String link=item.linkList.get(i).channelLink;
            v.setText(name);
            // An even index opens a new row and an odd index joins the row opened just before it;
            // with 5 links, rows are opened at i=0, 2 and 4, holding links (0,1), (2,3) and (4).
            if (i % 2 == 0){
                tr_head = new TableRow(ctx);   
                tr_head.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 
                        ViewGroup.LayoutParams.WRAP_CONTENT));
            } 
            v.setPadding(20,15,20,15);
            // tr_head is never null here, because index 0 is even and creates the first row before
            // any link is added.
            tr_head.addView(v); 
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    linkListener.onLinkClicked(link);
                }
            });
            // A row is attached to the table as soon as it is opened; the odd link added on the
            // next pass still shows because the same row object is being filled.
            if (i % 2 == 0){     
                holder.channelLL.addView(tr_head, new TableLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }   
        }
        return convertView;
    }
    
    /**
     * Holds the looked-up child views of one inflated row, so a recycled row is filled without
     * searching its views again.
     */
    public class ViewHolder {
        public TextView nameTV, teamsTV, startsTV;
        public TableLayout channelLL;
        ImageView catIV;
    }
    
    public void setclickedLink(String name){
        link = name;
    }
    
    public String getclickedLink(){
        return link;
    }
    
    /**
     * Matches the category exactly and case-sensitively, and the first match wins; any other
     * value, including a different spelling or case, gets the "others" drawable.
     */
    public void setDrawals(ImageView catIV, EventData item){
        // Read once and reused by every branch below.
        int sdk = android.os.Build.VERSION.SDK_INT;
        if(item.category.contentEquals("Soccer")){
            // setBackground exists only from API 16 (Jelly Bean), so older devices use
            // setBackgroundDrawable; every branch repeats this same split.
            if(sdk < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                catIV.setBackgroundDrawable(ctx.getResources().getDrawable(R.drawable.soccer));
            } else {
                catIV.setBackground(ctx.getResources().getDrawable(R.drawable.soccer));
            }
        } else if (item.category.contentEquals("Baseball")){
            if(sdk < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                catIV.setBackgroundDrawable(ctx.getResources().getDrawable(R.drawable.baseball));
            } else {
                catIV.setBackground(ctx.getResources().getDrawable(R.drawable.baseball));
            }
        } else if (item.category.contentEquals("Boxing")){
            if(sdk < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                catIV.setBackgroundDrawable(ctx.getResources().getDrawable(R.drawable.boxing));
            } else {
                catIV.setBackground(ctx.getResources().getDrawable(R.drawable.boxing));
            }
        } else if (item.category.contentEquals("Cricket")){
            if(sdk < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                catIV.setBackgroundDrawable(ctx.getResources().getDrawable(R.drawable.cricket));
            } else {
                catIV.setBackground(ctx.getResources().getDrawable(R.drawable.cricket));
            }
        } else if (item.category.contentEquals("Darts")){
            if(sdk < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                catIV.setBackgroundDrawable(ctx.getResources().getDrawable(R.drawable.darts));
            } else {
                catIV.setBackground(ctx.getResources().getDrawable(R.drawable.darts));
            }
        } 
        else if (item.category.contentEquals("Golf")){
            if(sdk < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                catIV.setBackgroundDrawable(ctx.getResources().getDrawable(R.drawable.golf));
            } else {
                catIV.setBackground(ctx.getResources().getDrawable(R.drawable.golf));
            }
        } else if (item.category.contentEquals("Hockey")){
            if(sdk < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                catIV.setBackgroundDrawable(ctx.getResources().getDrawable(R.drawable.hockey));
            } else {
                catIV.setBackground(ctx.getResources().getDrawable(R.drawable.hockey));
            }
        } else if (item.category.contentEquals("Motor")){
            if(sdk < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                catIV.setBackgroundDrawable(ctx.getResources().getDrawable(R.drawable.motor));
            } else {
                catIV.setBackground(ctx.getResources().getDrawable(R.drawable.motor));
            }
        } else if (item.category.contentEquals("Racing")){
            if(sdk < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                catIV.setBackgroundDrawable(ctx.getResources().getDrawable(R.drawable.racing));
            } else {
                catIV.setBackground(ctx.getResources().getDrawable(R.drawable.racing));
            }
        } else if (item.category.contentEquals("Tennis")){
            if(sdk < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                catIV.setBackgroundDrawable(ctx.getResources().getDrawable(R.drawable.tennis));
            } else {
                catIV.setBackground(ctx.getResources().getDrawable(R.drawable.tennis));
            }
        } else if (item.category.contentEquals("Wrestling")){
            if(sdk < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                catIV.setBackgroundDrawable(ctx.getResources().getDrawable(R.drawable.wrestling));
            } else {
                catIV.setBackground(ctx.getResources().getDrawable(R.drawable.wrestling));
            }
        } else if (item.category.contentEquals("Basketball")){
            if(sdk < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                catIV.setBackgroundDrawable(ctx.getResources().getDrawable(R.drawable.basketball));
            } else {
                catIV.setBackground(ctx.getResources().getDrawable(R.drawable.basketball));
            }
        } else if (item.category.contentEquals("Football")){
            if(sdk < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                catIV.setBackgroundDrawable(ctx.getResources().getDrawable(R.drawable.football));
            } else {
                catIV.setBackground(ctx.getResources().getDrawable(R.drawable.football));
            }
        } else{
            if(sdk < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                catIV.setBackgroundDrawable(ctx.getResources().getDrawable(R.drawable.others));
            } else {
                catIV.setBackground(ctx.getResources().getDrawable(R.drawable.others));
            }
        }
            
    }
}
