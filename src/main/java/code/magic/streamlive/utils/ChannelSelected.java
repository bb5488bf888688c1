/*
 * Callback interface that passes a link URL to whatever implements onLinkClicked.
 */
package code.magic.streamlive.utils;

public interface ChannelSelected {

    void onLinkClicked(String url);
}
