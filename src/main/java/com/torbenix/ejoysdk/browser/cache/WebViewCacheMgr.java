package com.torbenix.ejoysdk.browser.cache;

import com.torbenix.ejoysdk.browser.BrowserWebView;
import com.torbenix.ejoysdk.utils.LogUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Pages loaded ahead of time (WEBVIEW_OPERATOR "prepare"), by URL, until a page with that URL is
 * opened or the cache entry is removed. Used on the main thread.
 */
public class WebViewCacheMgr {
	private static final String TAG = "WebViewCacheMgr";
	private static final WebViewCacheMgr sInstance = new WebViewCacheMgr();

	private final Map<String, BrowserWebView> mCache = new HashMap<>();

	public static WebViewCacheMgr instance() {
		return sInstance;
	}

	/** Keeps webView for url; a page kept before for the same URL is released. */
	public void put(String url, BrowserWebView webView) {
		BrowserWebView old = mCache.put(url, webView);
		if (old != null && old != webView) {
			old.release();
		}
	}

	/** Hands over the page kept for url, or null; it is no longer kept. */
	public BrowserWebView take(String url) {
		return mCache.remove(url);
	}

	public void eliminateCache(String url) {
		BrowserWebView webView = mCache.remove(url);
		LogUtil.d(TAG, "eliminateCache " + url + (webView != null ? " released" : " not cached"));
		if (webView != null) {
			webView.release();
		}
	}
}
