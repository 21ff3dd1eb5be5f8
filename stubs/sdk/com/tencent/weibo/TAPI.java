/*
 * Stand-in for the Tencent Weibo SDK's TAPI (com.tencent.weibo), not the real one. It reaches no
 * Tencent server: calls block like the real HTTP calls and accept only tokens granted by the
 * stand-in OAuthV2AuthorizeWebView in this process. An accepted post is kept in posts
 * ({text, local picture path, picture URL}, unused ones null) for the run to read and answered
 * {"ret":0,"msg":"ok","data":{"id":"<its number>"}}; otherwise the answer has ret 3.
 */
package com.tencent.weibo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TAPI {
	/** Posts accepted, oldest first. */
	public static final List<String[]> posts = Collections.synchronizedList(new ArrayList<String[]>());

	private static final Map<String, Long> granted = new HashMap<String, Long>();

	static synchronized void grant(String accessToken, long expiresInSeconds) {
		granted.put(accessToken, System.currentTimeMillis() + expiresInSeconds * 1000);
	}

	public String add(OAuthV2 oAuth, String content) {
		return post(oAuth, content, null, null);
	}

	public String addPic(OAuthV2 oAuth, String content, String picPath) {
		return post(oAuth, content, picPath, null);
	}

	public String addPicUrl(OAuthV2 oAuth, String content, String picUrl) {
		return post(oAuth, content, null, picUrl);
	}

	private String post(OAuthV2 oAuth, String content, String picPath, String picUrl) {
		Long until;
		synchronized (TAPI.class) {
			until = granted.get(oAuth.getAccessToken());
		}
		if (until == null || until < System.currentTimeMillis()) {
			return "{\"ret\":3,\"msg\":\"invalid access token\"}";
		}
		synchronized (posts) {
			posts.add(new String[] { content, picPath, picUrl });
			return "{\"ret\":0,\"msg\":\"ok\",\"data\":{\"id\":\"" + posts.size() + "\"}}";
		}
	}
}
