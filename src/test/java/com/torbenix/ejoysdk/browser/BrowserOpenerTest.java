/*
 * Tests the full-screen browser that Lua opens and drives through WEBVIEW_* calls on top of the
 * game activity. Pages are found by searching the activity's content view for a BrowserWebView.
 * Robolectric's ShadowWebView reports what each page loaded, evaluated, navigated or destroyed.
 * Closing a page, replacing it or dropping its hidden cache is reported as a WEBVIEW_EVENT keyed
 * by BrowserWebView.EVENT_CLOSE, whose message carries the page URL and any close_event_data given
 * at open. Each test closes the browser afterwards.
 */
package com.torbenix.ejoysdk.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;

import com.torbenix.ejoysdk.EjoySDK;
import com.torbenix.ejoysdk.LuaCall;
import com.torbenix.host.GameHost;

import java.io.File;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class BrowserOpenerTest {
	/**
	 * data: URLs carry their page inline, so loading them needs no network.
	 */
	private static final String A = "data:text/html,A";
	private static final String B = "data:text/html,B";

	private Activity game;

	@Before
	public void start() throws Exception {
		game = GameHost.startGame();
	}

	@After
	public void stop() {
		// Closing after each test keeps a page from one test from being found by the next.
		BrowserOpener.close();
	}

	/**
	 * Depth-first search for the first BrowserWebView under v, or null when none is attached.
	 */
	private static BrowserWebView find(View v) {
		if (v instanceof BrowserWebView) {
			return (BrowserWebView) v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				BrowserWebView w = find(((ViewGroup) v).getChildAt(i));
				if (w != null) {
					return w;
				}
			}
		}
		return null;
	}

	/**
	 * Returns the page in the content view after GameHost.idle(); null means no page is on screen,
	 * which the tests use to show a page was closed or hidden.
	 */
	private BrowserWebView page() {
		GameHost.idle();
		return find(game.findViewById(android.R.id.content));
	}

	private static void open(String url, String option) {
		// The option is spliced in raw, so callers pass a JSON fragment; this lets a test pass a
		// string where an object is expected.
		LuaCall.invoke("WEBVIEW_OPEN", "{\"url\":\"" + url + "\",\"injection\":{},\"option\":" + option + "}", null);
	}

	private static void operate(String type, String data) {
		LuaCall.invoke("WEBVIEW_OPERATOR", "{\"type\":\"" + type + "\",\"data\":" + data + "}", null);
	}

	private static String sync(String type, String json) {
		GameHost.idle();
		return LuaCall.sync_call(type, json, null);
	}

	private static JSONObject closeEvent() throws Exception {
		// Waits up to 2000 for the close event and fails the test when none arrives.
		EjoySDK.LuaCallbackAction a = GameHost.await("WEBVIEW_EVENT", BrowserWebView.EVENT_CLOSE, 2000);
		assertNotNull("close event", a);
		return new JSONObject(a.msg);
	}

	private static ShadowWebView shadow(BrowserWebView w) {
		return shadowOf(w);
	}

	@Test
	public void openTwoPagesInTurnAndClose() throws Exception {
		open(A, "{\"close_event_data\":{\"page\":\"A\"}}");
		assertEquals(A, shadow(page()).getLastLoadedUrl());
		assertEquals("{\"isOpened\":true}", sync("WEBVIEW_IS_OPENED", "{}"));
		open(B, "{\"close_event_data\":{\"page\":\"B\"}}");
		// Opening B while A is up closes A first, and A's own close_event_data comes back with A's
		// URL.
		JSONObject event = closeEvent();
		assertEquals(A, event.getString("url"));
		assertEquals("A", event.getJSONObject("close_event_data").getString("page"));
		assertEquals(B, shadow(page()).getLastLoadedUrl());
		LuaCall.invoke("WEBVIEW_CLOSE", "{}", null);
		assertEquals("B", closeEvent().getJSONObject("close_event_data").getString("page"));
		assertNull(page());
		assertEquals("{\"isOpened\":false}", sync("WEBVIEW_IS_OPENED", "{}"));
	}

	@Test
	public void badOptionOpensNothingAndSendsClose() throws Exception {
		// An option that is not an object opens no page but still sends a close event, with the
		// URL and no close_event_data.
		open(A, "\"not an object\"");
		JSONObject event = closeEvent();
		assertEquals(A, event.getString("url"));
		assertFalse(event.has("close_event_data"));
		assertNull(page());
	}

	@Test
	public void syncOperatorsAndErrorUrl() throws Exception {
		open(A, "{}");
		// go_back answers false while the page has no history to go back to.
		assertEquals("{\"value\":false}", sync("WEBVIEW_OPERATOR", "{\"type\":\"go_back\"}"));
		LuaCall.async_call("WEBVIEW_ERROR", 0, "{\"errorUrl\":\"" + B + "\"}", null);
		ShadowWebView web = shadow(page());
		assertEquals(B, web.getLastLoadedUrl());
		// Two history entries give go_back and go_forward somewhere to go; each operator then
		// answers true and reaches the web view exactly once.
		web.pushEntryToHistory(A);
		web.pushEntryToHistory(B);
		assertEquals("{\"value\":true}", sync("WEBVIEW_OPERATOR", "{\"type\":\"go_back\"}"));
		assertEquals("{\"value\":true}", sync("WEBVIEW_OPERATOR", "{\"type\":\"go_forward\"}"));
		assertEquals("{\"value\":true}", sync("WEBVIEW_OPERATOR", "{\"type\":\"reload\"}"));
		assertEquals(1, web.getGoBackInvocations());
		assertEquals(1, web.getGoForwardInvocations());
		assertEquals(1, web.getReloadInvocations());
		assertEquals("{\"value\":true}",
			sync("WEBVIEW_OPERATOR", "{\"type\":\"update_toolbar\",\"data\":{\"title\":\"Shop\"}}"));
		assertNotNull(findText(game.findViewById(android.R.id.content), "Shop"));
		// An unknown operator type gives null from sync_call and is ignored by invoke, leaving the
		// page open.
		assertNull(sync("WEBVIEW_OPERATOR", "{\"type\":\"no_such_type\"}"));
		operate("no_such_type", "{}");
		assertEquals("{\"isOpened\":true}", sync("WEBVIEW_IS_OPENED", "{}"));
	}

	/**
	 * Like find, but matches any TextView whose text equals text; contentEquals also handles a
	 * non-String CharSequence.
	 */
	private static View findText(View v, String text) {
		if (v instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) v).getText())) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View w = findText(((ViewGroup) v).getChildAt(i), text);
				if (w != null) {
					return w;
				}
			}
		}
		return null;
	}

	@Test
	public void openAppLoadsCoverWithStatus() {
		open(A, "{}");
		LuaCall.async_call("WEBVIEW_OPEN_APP", 0, "{\"coverUrl\":\"file:///c.html\",\"can_open_url\":true}", null);
		// With can_open_url true, the cover page is loaded with status=success appended as its
		// query.
		assertEquals("file:///c.html?status=success", shadow(page()).getLastLoadedUrl());
	}

	@Test
	public void hideShowAndRemoveHideCache() throws Exception {
		open(A, "{}");
		BrowserWebView web = page();
		operate("hide", "{}");
		// hide takes the page off screen, and the browser then reports itself not opened; show
		// puts back the same view instance.
		assertNull(page());
		assertEquals("{\"isOpened\":false}", sync("WEBVIEW_IS_OPENED", "{}"));
		operate("show", "{}");
		assertSame(web, page());
		operate("hide", "{}");
		// Dropping the hidden cache closes the hidden page, sending its close event and destroying
		// the web view, so a later show has nothing to put back.
		operate("remove_hide_cache", "{}");
		assertEquals(A, closeEvent().getString("url"));
		assertTrue(shadow(web).wasDestroyCalled());
		operate("show", "{}");
		assertNull(page());
	}

	@Test
	public void preparedPageIsReusedUntilCacheRemoved() {
		String js = "{\"script\":\"prepared()\"}";
		// A prepared page takes scripts before it is opened; opening the same URL reuses it, so
		// the script shows up as already evaluated.
		operate("prepare", "{\"url\":\"" + A + "\"}");
		LuaCall.invoke("WEBVIEW_CALL_JS", js, null);
		open(A, "{}");
		assertEquals("prepared()", shadow(page()).getLastEvaluatedJavascript());
		LuaCall.invoke("WEBVIEW_CLOSE", "{}", null);
		operate("prepare", "{\"url\":\"" + B + "\"}");
		LuaCall.invoke("WEBVIEW_CALL_JS", js, null);
		// Once the cache for B is removed, opening B builds a fresh page that never saw the
		// script.
		LuaCall.invoke("WEBVIEW_REMOVE_CACHE", "{\"url\":\"" + B + "\"}", null);
		open(B, "{}");
		assertNull(shadow(page()).getLastEvaluatedJavascript());
	}

	@Test
	public void scriptsReachThePageByHash() {
		open(A, "{}");
		BrowserWebView web = page();
		ShadowWebView shadow = shadow(web);
		// A script tagged with another page's web_hash is not run on this page.
		LuaCall.invoke("WEBVIEW_CALL_JS", "{\"script\":\"other()\",\"ext\":{\"web_hash\":\"x\"}}", null);
		GameHost.idle();
		assertNull(shadow.getLastEvaluatedJavascript());
		LuaCall.invoke("WEBVIEW_CALL_JS", "{\"script\":\"mine()\",\"ext\":{\"web_hash\":\"" + web.getHash() + "\"}}", null);
		GameHost.idle();
		assertEquals("mine()", shadow.getLastEvaluatedJavascript());
		// A callback with no cb_id is dropped; with one, the page gets a guarded call to
		// window.ejoysdkCallback with the id and the message.
		LuaCall.invoke("WEBVIEW_CALLBACK_JS", "{\"message\":\"lost\"}", null);
		GameHost.idle();
		assertEquals("mine()", shadow.getLastEvaluatedJavascript());
		LuaCall.invoke("WEBVIEW_CALLBACK_JS", "{\"cb_id\":\"7\",\"message\":\"ok\"}", null);
		GameHost.idle();
		assertEquals("window.ejoysdkCallback && window.ejoysdkCallback(\"7\", \"ok\");",
			shadow.getLastEvaluatedJavascript());
	}

	/**
	 * Asks for a capture under callback id cbid and waits up to 5000 for its answer, failing when
	 * none comes.
	 */
	private static JSONObject capture(int cbid) throws Exception {
		LuaCall.async_call("WEBVIEW_CAPTURE", cbid, "{}", null);
		EjoySDK.LuaCallbackAction a = GameHost.await("ASYNC_CALL", cbid, 5000);
		assertNotNull("capture answer", a);
		return new JSONObject(a.msg);
	}

	@Test
	public void captureSavesPageOrTellsWhy() throws Exception {
		// With no page open, the capture answers with err_code -99 in its body.
		assertEquals(-99, capture(1).getJSONObject("body").getInt("err_code"));
		open(A, "{}");
		page();
		JSONObject ok = capture(2);
		assertEquals(ok.toString(), 0, ok.getInt("code"));
		// substring(7) strips the first seven characters of img_uri, its scheme prefix, leaving
		// the path of the saved image file.
		assertTrue(new File(ok.getJSONObject("body").getString("img_uri").substring(7)).isFile());
		String perm = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		// With storage permission denied, the capture asks for it; feeding the activity a denial
		// for the same request code makes the capture answer err_code -97.
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(perm);
		LuaCall.async_call("WEBVIEW_CAPTURE", 3, "{}", null);
		GameHost.idle();
		int code = shadowOf(game).getLastRequestedPermission().requestCode;
		game.onRequestPermissionsResult(code, new String[] {perm}, new int[] {PackageManager.PERMISSION_DENIED});
		EjoySDK.LuaCallbackAction a = GameHost.await("ASYNC_CALL", 3, 5000);
		assertEquals(-97, new JSONObject(a.msg).getJSONObject("body").getInt("err_code"));
	}
}
