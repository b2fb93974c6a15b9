package com.telmetra.template3.data;

/**
 * One item of the RSS feed: its title and its HTML content.
 */
public class FeedItem {
	public String title;
	public String content;

	public FeedItem(String title, String content) {
		this.title = title;
		this.content = content;
	}
}
