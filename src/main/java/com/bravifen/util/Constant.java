package com.bravifen.util;

/**
 * App-wide constants.
 */
public class Constant {

	/**
	 * The server's hosts, tried in order until one connects. Read from the system property
	 * "talpic.host" (comma separated); this machine when it is not set.
	 */
	public static final String[] HOST = System.getProperty("talpic.host", "localhost").split(",");

	/**
	 * What a LoadMoreThread loads next.
	 */
	public enum LoadMoreType {
		ITEM_TYPE_HOT, ITEM_TYPE_TIME, ITEM_TYPE_FOLLOW, ITEM_TYPE_USER, ITEM_TYPE_SEARCH,
		USER_TYPE_FOLLOWER, USER_TYPE_FANS, USER_TYPE_SEARCH,
		MESSAGE_PRIVATE, MESSAGE_NOTIFY, ITEM_COMMENT
	}
}
