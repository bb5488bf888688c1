/*
 * One channel for an event: its display name and stream link.
 */
package code.magic.streamlive.models;

public class SportsChannelData {
    public String channelName;
    public String channelLink;
}
