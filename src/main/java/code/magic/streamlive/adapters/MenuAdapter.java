/*
 * Supplies dashboard menu entries to an adapter view, each shown as an icon with its label.
 * getView inflates a fresh home_menu_item on every call and never reuses convertView. It stretches
 * the icon to full width at StreamLive.PREFERRED_LIST_ITEM_HEIGHT. setData swaps the list without
 * calling notifyDataSetChanged, so the caller has to refresh the view afterwards.
 */
package code.magic.streamlive.adapters;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import code.magic.streamlive.R;
import code.magic.streamlive.activities.DashboardActivity;
import code.magic.streamlive.config.StreamLive;

import com.actionbarsherlock.app.SherlockActivity;

import java.text.DateFormat;
import java.util.List;

public class MenuAdapter extends BaseAdapter { 


    float screenWidthInDp;
    List<DashboardActivity.MenuItem> items;
    SherlockActivity context;
    public boolean isScrolling = false;
    public Integer currentlyPlaying = null;
    String uniq = "adfas";

    private LayoutInflater inflater;

    private String category = null;
    int lvWidth = 0;
    DateFormat dateFormat = DateFormat.getDateInstance();

    public MenuAdapter(SherlockActivity c,  List<DashboardActivity.MenuItem> l){
        context = c;
        this.items = l;
        inflater = LayoutInflater.from(c);

    }

    /**
     * Replaces the backing list only; the view does not redraw until the caller notifies it.
     */
    public void setData(List<DashboardActivity.MenuItem> data){
        items = data;
    }
    public List<DashboardActivity.MenuItem> getData(){
        return items;
    }
    /**
     * There is no null check here, so items must be set before the adapter is queried.
     */
    public int getCount() {
        return items.size();
    }

    public Object getItem(int position) {
        return items.get(position);
    }

    /**
     * The id is just the position, so it changes if items are reordered.
     */
    public long getItemId(int position) {
        return position;
    }

    @SuppressLint("InlinedApi")
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflated against the parent without attaching it, so the parent's layout params apply
        // while the adapter still returns the row itself.
        LinearLayout menuLayout = (LinearLayout)inflater.inflate
                (R.layout.home_menu_item, parent, false);

        ImageView logo = (ImageView)menuLayout.findViewById(R.id.menu_icon);		
        DashboardActivity.MenuItem currentMenuItem = items.get(position);

        TextView itemName = (TextView) menuLayout.findViewById(R.id.menu_label);
        itemName.setText(currentMenuItem.label);

        // Fixes every icon to one shared height whatever the image's own size.
        logo.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,StreamLive.PREFERRED_LIST_ITEM_HEIGHT));
        logo.setImageResource(currentMenuItem.resource);
        itemName.setText(currentMenuItem.label);

        return menuLayout;
    }
}
