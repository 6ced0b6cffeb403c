/*
 * Downloads two RSS feeds, a news feed and a calendar feed, through the shared Volley queue and
 * turns feed XML into RssItem objects. For each feed that succeeds, the raw text is stored in
 * DataManager and then RssParserService is started with the feed type, so parsing happens away
 * from the Volley callback. The static parseXML is a single-pass pull parser that needs no
 * instance state. The singleton also holds the news and calendar item lists, which stay null until
 * a caller sets them.
 */
package es.lannerio.appvisadorcity.models;

import android.content.Context;
import android.content.Intent;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import es.lannerio.appvisadorcity.managers.DataManager;
import es.lannerio.appvisadorcity.managers.NetworkManager;
import es.lannerio.appvisadorcity.services.RssParserService;
import es.lannerio.appvisadorcity.utils.PCTUtils;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import timber.log.Timber;

public final class RssParser {
    /**
     * Element names are compared case-insensitively against these constants. The parser is
     * namespace aware, so a prefixed element is matched by its local name alone.
     */
    private static final String RSS_ITEM = "item";
    private static final String RSS_LINK = "link";
    private static final String RSS_TITLE = "title";
    private static final String RSS_IMAGE = "content";
    private static final String RSS_IMG_ENCLOSURE = "enclosure";
    private static final String RSS_GUID = "guid";
    private static final String RSS_PUBDATE = "pubDate";

    private static final String RSS_STARTDATE = "startDate";
    private static final String RSS_ENDATE = "endDate";

    private static final String RSS_SHORT_DESCRIPT = "description";
    private static final String RSS_DESCRIPTION = "fullDescription";

    private static final String RSS_ALTERNATE_DESCRIPTION = "encoded";
    private static final String RSS_LOCATION = "location";
    private static final String RSS_PLACE = "lloc";

    /**
     * Created lazily by getInstance and never replaced after that.
     */
    private static RssParser mInstance;
    /**
     * Only the setter assigns this list, so the getter returns null until a caller stores one.
     */
    private ArrayList<RssItem> newsItems;
    private ArrayList<RssItem> calendarItems;

    /**
     * Public action strings naming the reload broadcasts for news and calendar data.
     */
    public static final String BROADCAST_RELOAD_NEWS = "cat.llinarsdelvalles.app:BROADCAST_RELOAD_NEWS";
    public static final String BROADCAST_RELOAD_CALENDAR = "cat.llinarsdelvalles.app:BROADCAST_RELOAD_CALENDAR";

    /**
     * Listener which handles all Errors that have happened in the Request.
     */
    private final com.android.volley.Response.ErrorListener errorListener = new com.android.volley.Response.ErrorListener() {

        // Shared by both feed requests: a failure only logs, nothing is stored and the parse
        // service is not started for that feed.
        @Override
        public void onErrorResponse(VolleyError error) {
            Timber.e(error);
        }
    };

    public ArrayList<RssItem> getNewsItems() {
        return newsItems;
    }

    public ArrayList<RssItem> getCalendarItems() {
        return calendarItems;
    }

    public void setNewsItems(ArrayList<RssItem> newsItems) {
        this.newsItems = newsItems;
    }

    public void setCalendarItems(ArrayList<RssItem> calendarItems) {
        this.calendarItems = calendarItems;
    }

    /**
     * Private, so getInstance is the only way to get an instance.
     */
    private RssParser() {
    }

    /**
     * Synchronized so that two threads calling this at once cannot each create their own instance.
     */
    public static synchronized RssParser getInstance() {
        if (mInstance == null) {
            mInstance = new RssParser();
        }
        return mInstance;
    }

    /**
     * The two GET requests are queued independently and can finish in either order or fail
     * separately. Each success callback keeps using the given context after the response arrives
     * in order to start the service.
     */
    public void retrieveRss(final Context context) {
        StringRequest stringRequest = new StringRequest(Request.Method.GET, "https://www.city-news.example/rss/11",
                new com.android.volley.Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        // The response is stored before the service starts, so the raw text is
                        // already in DataManager when the parse intent is sent.
                        DataManager.getInstance().setNewsResponse(response);
                        // Start Parse service
                        parseSuccessByType(RssItem.RssType.NEWS, context);
                    }
                }, errorListener);

        // Add a request to our queue.
        NetworkManager.getInstance(context).addToRequestQueue(context, stringRequest);

        // Same pattern as the news request, but the text is stored as the calendar response and
        // the service is started with the CALENDAR type.
        StringRequest stringCalendarRequest = new StringRequest(Request.Method.GET, "https://www.city-news.example/rss/12",
                new com.android.volley.Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        DataManager.getInstance().setCalendarResponse(response);

                        // Start Parse service
                        parseSuccessByType(RssItem.RssType.CALENDAR, context);

                    }
                }, errorListener);

        // Add a request to our queue.
        NetworkManager.getInstance(context).addToRequestQueue(context, stringCalendarRequest);
    }

    /**
     * Builds an explicit intent for RssParserService and passes the feed type as an extra so the
     * service knows which feed to handle.
     */
    private void parseSuccessByType(RssItem.RssType type, Context context) {
        Intent parseIntent = new Intent(context, RssParserService.class);
        parseIntent.putExtra(RssParserService.ARG_RSS_TYPE, type);
        context.startService(parseIntent);
    }

    /**
     * Keeps two pieces of state across events: currentRSS is the item being built, and TagValue
     * names the field that is waiting for its text. Returns a non-null list, which is empty when
     * the XML contains no complete item.
     */
    public static ArrayList<RssItem> parseXML(String xml) {
        ArrayList<RssItem> result = new ArrayList<>();
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xmlPullParser = factory.newPullParser();
            // Set when a recognised start tag is seen and cleared by the first text event that
            // follows. An element with no text leaves it set, so the next text event, even
            // whitespace between tags, goes into that field.
            String TagValue = null;

            xmlPullParser.setInput(new StringReader(xml));
            int eventType = xmlPullParser.getEventType();
            RssItem currentRSS = null;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        Timber.d("Start XML");
                        break;
                    case XmlPullParser.START_TAG:
                        String tagName = xmlPullParser.getName();
                        Timber.d(tagName);
                        // Each item start tag begins a fresh RssItem. An earlier item that was
                        // never closed is dropped without being added.
                        if (tagName.equalsIgnoreCase(RSS_ITEM)) {
                            currentRSS = new RssItem();
                        } else if (currentRSS != null) {
                            if (tagName.equalsIgnoreCase(RSS_TITLE)) {
                                TagValue = RSS_TITLE;
                            } else if (tagName.equalsIgnoreCase(RSS_LINK)) {
                                TagValue = RSS_LINK;
                            } else if (tagName.equalsIgnoreCase(RSS_DESCRIPTION)) {
                                TagValue = RSS_DESCRIPTION;
                            } else if (tagName.equalsIgnoreCase(RSS_ALTERNATE_DESCRIPTION)) {
                                TagValue = RSS_ALTERNATE_DESCRIPTION;
                            } else if (tagName.equalsIgnoreCase(RSS_SHORT_DESCRIPT)) {
                                TagValue = RSS_SHORT_DESCRIPT;
                            } else if (tagName.equalsIgnoreCase(RSS_GUID)) {
                                TagValue = RSS_GUID;
                            } else if (tagName.equalsIgnoreCase(RSS_PUBDATE)) {
                                TagValue = RSS_PUBDATE;
                            } else if (tagName.equalsIgnoreCase(RSS_IMAGE)) {
                                TagValue = RSS_IMAGE;
                                // The logo comes from the url attribute at the start tag, not from
                                // the element text. getAttributeValue returns null when the
                                // attribute is missing, and that null replaces any logo set
                                // earlier.
                                currentRSS.setLogo(xmlPullParser.getAttributeValue(null, "url"));
                            } else if (tagName.equalsIgnoreCase(RSS_IMG_ENCLOSURE)) {
                                TagValue = RSS_IMG_ENCLOSURE;
                                // Whichever of content or enclosure comes later in the item
                                // decides the logo. Their text matches no branch below and is
                                // dropped when TagValue is cleared.
                                currentRSS.setLogo(xmlPullParser.getAttributeValue(null, "url"));
                            } else if (tagName.equalsIgnoreCase(RSS_STARTDATE)) {
                                TagValue = RSS_STARTDATE;
                            } else if (tagName.equalsIgnoreCase(RSS_PLACE)) {
                                TagValue = RSS_PLACE;
                            } else if (tagName.equalsIgnoreCase(RSS_LOCATION)) {
                                TagValue = RSS_LOCATION;
                            } else if (tagName.equalsIgnoreCase(RSS_ENDATE)) {
                                TagValue = RSS_ENDATE;
                            }
                        }
                        break;
                    case XmlPullParser.TEXT:
                        String value = xmlPullParser.getText();
                        if (currentRSS != null && TagValue != null) {
                            if (TagValue.equalsIgnoreCase(RSS_TITLE)) {
                                // Title, link, guid, dates and place go through PCTUtils.getHtml
                                // and toString. Both description fields below keep the raw text.
                                currentRSS.setTitle(PCTUtils.getHtml(value).toString());
                            } else if (TagValue.equalsIgnoreCase(RSS_LINK)) {
                                currentRSS.setLink(PCTUtils.getHtml(value).toString());
                            } else if (TagValue.equalsIgnoreCase(RSS_DESCRIPTION)) {
                                // fullDescription and encoded write the same field, so whichever
                                // appears later in the item wins.
                                currentRSS.setDescriptionText(value);
                            } else if (TagValue.equalsIgnoreCase(RSS_ALTERNATE_DESCRIPTION)) {
                                currentRSS.setDescriptionText(value);
                            } else if (TagValue.equalsIgnoreCase(RSS_SHORT_DESCRIPT)) {
                                currentRSS.setShortDescriptionText(value);
                            } else if (TagValue.equalsIgnoreCase(RSS_GUID)) {
                                currentRSS.setGuid(PCTUtils.getHtml(value).toString());
                            } else if (TagValue.equalsIgnoreCase(RSS_PUBDATE)) {
                                currentRSS.setPubDate(PCTUtils.getHtml(value).toString());
                            } else if (TagValue.equalsIgnoreCase(RSS_STARTDATE)) {
                                currentRSS.setStartDate(PCTUtils.getHtml(value).toString());
                            } else if (TagValue.equalsIgnoreCase(RSS_PLACE) || TagValue.equalsIgnoreCase(RSS_LOCATION)) {
                                currentRSS.setPlace(PCTUtils.getHtml(value).toString());
                            } else if (TagValue.equalsIgnoreCase(RSS_ENDATE)) {
                                currentRSS.setEndDate(PCTUtils.getHtml(value).toString());
                            }
                            // Clearing here means each recognised tag takes exactly one text
                            // event. Later text chunks and whitespace between tags are ignored
                            // until another recognised tag appears.
                            TagValue = null;
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        // Only the closing item tag adds the built item to the result. Resetting
                        // currentRSS means any text after it is ignored until the next item
                        // starts.
                        if (xmlPullParser.getName().equalsIgnoreCase(RSS_ITEM) && currentRSS != null) {
                            result.add(currentRSS);
                            currentRSS = null;
                        }
                    default:
                        break;
                }
                // next reports text events without merging in the tag events, so the switch sees
                // start, text and end events in document order.
                eventType = xmlPullParser.next();
            }
        } catch (XmlPullParserException | IOException e) {
            // A malformed document is only logged. Items closed before the error stay in the
            // result, and the partly built item is lost.
            Timber.e(e);
        }

        return result;
    }

}
