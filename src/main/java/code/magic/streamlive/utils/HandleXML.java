/*
 * Downloads XML over HTTP and hands a pull parser to parseXMLAndStoreIt, which subclasses override
 * to build their lists. Subclasses set parsingComplete to false after a successful parse. Any
 * failure only prints a stack trace and leaves the flag true.
 */
package code.magic.streamlive.utils;

import code.magic.streamlive.libs.XmlparseListener;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class HandleXML {

    private String urlString = null;
    private XmlPullParserFactory xmlFactoryObject;
    /**
     * Volatile so that a change made on the parsing thread is seen by other threads that read it.
     */
    public volatile boolean parsingComplete = true;
    XmlparseListener listen;

    public HandleXML(String url) {
        this.urlString = url;
    }

    public void setListener(XmlparseListener listen) {
        this.listen = listen;
    }

    public void parseXMLAndStoreIt(XmlPullParser myParser) {
    }

    public void fetchXML() {
        try {
            HttpClient httpclient = new DefaultHttpClient();
            HttpResponse response = httpclient.execute(new HttpGet(urlString));
            StatusLine statusLine = response.getStatusLine();
            if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                InputStream out = response.getEntity().getContent();
                xmlFactoryObject = XmlPullParserFactory.newInstance();
                XmlPullParser myparser = xmlFactoryObject.newPullParser();
                // With namespace processing off, prefixed names are reported as written.
                myparser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                try {
                    // A null encoding lets the parser detect it from the document.
                    myparser.setInput(out, null);
                    parseXMLAndStoreIt(myparser);
                } finally {
                    out.close();
                }
            } else {
                response.getEntity().getContent().close();
                // Thrown into the catch below, so a non-200 reply ends like any other failure: it
                // is printed and parsingComplete is unchanged.
                throw new IOException(statusLine.getReasonPhrase());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
