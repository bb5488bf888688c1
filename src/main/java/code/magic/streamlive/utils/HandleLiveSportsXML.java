/*
 * Turns a sports-event XML feed into EventData objects appended to the shared static eventList,
 * each with a list of SportsChannelData links. Start tags create objects: event makes an
 * EventData, channels a new link list, and name a new SportsChannelData. End tags copy the last
 * text into fields. The closing channels tag attaches the link list, and the closing event tag
 * adds the event.
 */
package code.magic.streamlive.utils;

import code.magic.streamlive.models.EventData;
import code.magic.streamlive.models.SportsChannelData;

import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

public class HandleLiveSportsXML extends HandleXML {
    public static ArrayList<EventData> eventList = new ArrayList<>();

    public HandleLiveSportsXML(String urlString) {
        super(urlString);
    }

    @Override
    public void parseXMLAndStoreIt(XmlPullParser myParser) {
        int event;
        String text = null;
        EventData eventData = null;
        // True once a channels tag has opened in the current event, so a later name goes to the
        // channel rather than the event; only the next event start resets it.
        boolean eventTag = false;
        ArrayList<SportsChannelData> linkList = null;
        SportsChannelData linksData = null;
        try {
            event = myParser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                String name = myParser.getName();
                switch (event) {
                    // Unlike the channel parser, a start tag does not reset text, so an empty
                    // element such as <teams/> takes whatever text came before it, such as
                    // whitespace between tags.
                    case XmlPullParser.START_TAG:
                        if (name.equals("event")) {
                            eventData = new EventData();
                            eventTag = false;
                        }
                        if (name.equals("channels")) {
                            linkList = new ArrayList<>();
                            eventTag = true;
                        }
                        if (name.equals("name")) {
                            linksData = new SportsChannelData();
                        }
                        break;
                    case XmlPullParser.TEXT:
                        text = myParser.getText();
                        break;

                    case XmlPullParser.END_TAG:
                        if (name.equals("event")) {
                            eventList.add(eventData);
                        }
                        // The list is attached only when channels closes; before that
                        // eventData.linkList is null.
                        if (name.equals("channels")) {
                            eventData.linkList = linkList;
                        }
                        // Example: <channels><name>A</name><link>u</link></channels> sets
                        // channelName to "A", then the link end tag sets channelLink to "u" and
                        // adds it, so a link has to follow its name.
                        if (name.equals("link")) {
                            linksData.channelLink = text;
                            linkList.add(linksData);
                        }
                        if (name.equals("category")) {
                            eventData.category = text;
                        } else if (name.equals("name")) {
                            if (eventTag)
                                linksData.channelName = text;
                            else
                                eventData.name = text;
                        } else if (name.equals("teams")) {
                            eventData.teams = text;
                        } else if (name.equals("starts")) {
                            eventData.starts = text;
                        } else if (name.equals("ends")) {
                            eventData.ends = text;
                        }
                        break;
                }
                event = myParser.next();
            }
            parsingComplete = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
