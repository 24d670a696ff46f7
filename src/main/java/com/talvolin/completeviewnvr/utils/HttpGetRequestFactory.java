/*
 * Builds an Apache HttpGet carrying Basic authorization, client and user-agent headers, and
 * returns null when HttpGet rejects the URL.
 */
package com.talvolin.completeviewnvr.utils;

import android.util.Base64;

import org.apache.http.client.methods.HttpGet;

public class HttpGetRequestFactory {
	public static HttpGet getInstance(String sURL, String sUsername, String sPassword) {
		HttpGet get;
		try {
			get = new HttpGet(sURL);
		}
		catch (IllegalArgumentException e) {
			// URL is not valid
			return null;
		}
		// Base64 with NO_WRAP keeps the encoded "user:password" on one line, as a header value
		// needs.
		get.setHeader("Authorization", "Basic " + Base64.encodeToString((sUsername + ":" + sPassword).getBytes(), Base64.NO_WRAP));
		get.setHeader("Client", "Android");
		get.setHeader("User-Agent", TouchViewMobile.getUserAgentHeaderValue());
		return get;
	}
}
