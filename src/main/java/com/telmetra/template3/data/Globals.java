package com.telmetra.template3.data;

import java.util.ArrayList;

/**
 * Content loaded by HTTPService: the feed's items, empty until the feed arrives, and the
 * gallery's image URLs, null until the gallery arrives.
 */
public class Globals {
	public static ArrayList<FeedItem> xmlFeedItems = new ArrayList<FeedItem>();
	public static String[] galleryList = null;
}
