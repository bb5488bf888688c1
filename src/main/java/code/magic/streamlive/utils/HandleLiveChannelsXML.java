/*
 * Turns a channel-list XML feed into LiveChannelItem objects stored in the shared static
 * channelList. HandleXML.fetchXML downloads the document and calls parseXMLAndStoreIt, which walks
 * the pull-parser events. A channel start tag creates an item and text is remembered. Each closing
 * child tag copies that text into the matching field, and the closing channel tag appends the
 * item.
 */
package code.magic.streamlive.utils;

import code.magic.streamlive.models.LiveChannelItem;

import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

public class HandleLiveChannelsXML extends HandleXML {
    /**
     * Static and shared by all instances, and parsing appends to it without clearing it, so
     * parsing twice doubles the entries.
     */
    public static ArrayList<LiveChannelItem> channelList = new ArrayList<>();

    public HandleLiveChannelsXML(String url) {
        super(url);
    }

    @Override
    public void parseXMLAndStoreIt(XmlPullParser myParser) {
        int event;
        String text = null;
        LiveChannelItem channel = null;
        try {
            event = myParser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                String name = myParser.getName();
                switch (event) {
                    case XmlPullParser.START_TAG:
                        if (name.equals("channel")) {
                            channel = new LiveChannelItem();
                        }
                        // falls through: a start tag resets the collected text
                    case XmlPullParser.TEXT:
                        text = myParser.getText();
                        break;

                    // Example: for <channel><id>7</id></channel>, the id end tag sets channel.id
                    // to "7", then the channel end tag adds the item; unknown tags are ignored.
                    case XmlPullParser.END_TAG:
                        switch (name) {
                            case "channel":
                                channelList.add(channel);
                                break;
                            case "id":
                                // A field end tag before any channel start tag finds channel null
                                // here; the exception is caught below and parsing stops.
                                channel.id = text;
                                break;
                            case "name":
                                channel.name = text;
                                break;
                            case "cat_id":
                                channel.cat_id = text;
                                break;
                            case "category":
                                channel.category = text;
                                break;
                            case "image":
                                channel.image = text;
                                break;
                            case "language":
                                channel.language = text;
                                break;
                            case "viewers":
                                channel.viewers = text;
                                break;
                            case "views":
                                channel.views = text;
                                break;
                        }
                        break;
                }
                event = myParser.next();
            }
            // Reached only when the loop ends without an exception; turning the flag from true to
            // false is the completion signal.
            parsingComplete = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
