/*
 * Holds one sports event read by HandleLiveSportsXML: text fields for category, name, teams and
 * start and end times, plus the channel links that carry the event, exposed through plain getters.
 */
package code.magic.streamlive.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class EventData implements Parcelable {
    /**
     * Each string starts as its own field name and keeps that value when the feed omits the
     * matching element.
     */
    public String category = "category";
    public String name = "name";
    public String teams = "teams";
    public String starts = "starts";
    public String ends = "ends";
    public ArrayList<SportsChannelData> linkList;

    public String getCategory() {
        return category;
    }

    public String getName() {
        return name;
    }

    public String getTeams() {
        return teams;
    }

    public String getStarts() {
        return starts;
    }

    /**
     * Null when the event had no channels element.
     */
    public ArrayList<SportsChannelData> getChannelLinkList() {
        return linkList;
    }

    public String getEnds() {
        return ends;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
    }
}
