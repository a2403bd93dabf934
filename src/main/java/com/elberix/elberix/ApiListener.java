/*
 * Receives each JSON server reply with its request URL and app version.
 */
package com.elberix.elberix;

import org.json.JSONObject;

public interface ApiListener {
	
	void onResponse(JSONObject json, String requestUrl, String appVersion);

}
