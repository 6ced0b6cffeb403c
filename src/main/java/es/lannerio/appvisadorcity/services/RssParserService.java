package es.lannerio.appvisadorcity.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import es.lannerio.appvisadorcity.managers.DataManager;
import es.lannerio.appvisadorcity.models.RssItem;
import es.lannerio.appvisadorcity.models.RssParser;

import java.util.ArrayList;

/**
 * Service class to parse the response from the server which contains the RSS news and notices.
 * As there might be a bunch of news and notices, the parser has been implemented as a Service
 * so that the parsing runs on a worker thread.
 */
public class RssParserService extends IntentService {

    private static final String RSSPARSERSERVICE_NAME = "cat.llinarsdelvalles.app:RssParserService";
    public static final String ARG_RSS_TYPE = "cat.llinarsdelvalles.app:RssType";

    public RssParserService() {
        super(RSSPARSERSERVICE_NAME);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Get parameter to know which is the RSS feed being parsed
        Bundle extras = intent.getExtras();
        if (extras != null) {
            RssItem.RssType rssType = (RssItem.RssType) extras.getSerializable(ARG_RSS_TYPE);
            if (rssType == RssItem.RssType.CALENDAR) {
                // Create RssItems received
                ArrayList<RssItem> calendarItems = RssParser.parseXML(DataManager.getInstance().getCalendarResponse());
                RssParser.getInstance().setCalendarItems(calendarItems);

                // Use LocalBroadcast to refresh data once we have received data from the server
                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(RssParser.BROADCAST_RELOAD_CALENDAR));
            } else if (rssType == RssItem.RssType.NEWS) {
                // Create RssItems received
                ArrayList<RssItem> newsItems = RssParser.parseXML(DataManager.getInstance().getNewsResponse());
                RssParser.getInstance().setNewsItems(newsItems);

                // Use LocalBroadcast to refresh data once we have received data from the server
                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(RssParser.BROADCAST_RELOAD_NEWS));
            }
        }
    }
}
