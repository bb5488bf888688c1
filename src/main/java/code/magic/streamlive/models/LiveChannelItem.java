/*
 * Holds one live channel whose string fields HandleLiveChannelsXML fills from same-named child
 * elements of a channel element.
 */
package code.magic.streamlive.models;

import android.os.Parcel;
import android.os.Parcelable;

public class LiveChannelItem implements Parcelable {
    /**
     * HandleLiveChannelsXML does not set this flag.
     */
    public boolean favorite = false;
    /**
     * A field whose element is missing keeps its field-name default.
     */
    public String id = "id";
    public String name = "name";
    public String cat_id = "cat_id";
    public String category = "category";
    public String image = "image";
    public String language = "language";
    public String viewers = "viewers";
    public String views = "views";

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
    }
}
