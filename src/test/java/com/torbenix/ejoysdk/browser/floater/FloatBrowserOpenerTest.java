/*
 * Tests the floating browser window that Lua shows, moves and closes through FLOATER calls, and
 * how touches on it become click, drag_start and drop answers. The window is found among the views
 * Robolectric's window manager holds, and its layout params give its position on screen. A shown
 * window keeps answering on the callback id of its show call, which is how the drag test reads one
 * event after another. Each test closes the floater afterwards.
 */
package com.torbenix.ejoysdk.browser.floater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.torbenix.ejoysdk.EjoySDK;
import com.torbenix.ejoysdk.LuaCall;
import com.torbenix.ejoysdk.floater.view.DragableWindowView;
import com.torbenix.host.GameHost;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class FloatBrowserOpenerTest {
	/**
	 * A 120 by 120 window at 40,60 with 10 pixels of drag padding on each side.
	 */
	private static final String SHOW = "{\"type\":\"show\",\"url\":\"data:text/html,f\",\"x\":40,\"y\":60,"
		+ "\"width\":120,\"height\":120,\"drag_padding\":{\"left\":10,\"top\":10,\"right\":10,\"bottom\":10}}";

	private Activity game;

	@Before
	public void start() throws Exception {
		game = GameHost.startGame();
	}

	@After
	public void stop() throws Exception {
		FloatBrowserOpener.operate(new JSONObject("{\"type\":\"close\"}"), null);
	}

	private static JSONObject answer(int cbid) throws Exception {
		EjoySDK.LuaCallbackAction a = GameHost.await("ASYNC_CALL", cbid, 2000);
		// Null when no answer arrives within the wait, otherwise the parsed message.
		return a == null ? null : new JSONObject(a.msg);
	}

	/**
	 * The first DragableWindowView the window manager holds, or null once the floater is gone.
	 */
	private DragableWindowView floater() {
		GameHost.idle();
		for (View v : ((ShadowWindowManagerImpl) Shadow.extract(game.getWindowManager())).getViews()) {
			if (v instanceof DragableWindowView) {
				return (DragableWindowView) v;
			}
		}
		return null;
	}

	private static JSONObject sync(String json) throws Exception {
		return new JSONObject(LuaCall.sync_call("FLOATER", json, null));
	}

	@Test
	public void showMoveAndClose() throws Exception {
		LuaCall.async_call("FLOATER", 20, SHOW, null);
		// The show answer echoes the position the window was placed at.
		assertEquals("{\"code\":0,\"x\":40,\"y\":60}", answer(20).toString());
		assertNotNull(floater());
		assertEquals("{\"code\":0,\"x\":100,\"y\":150}", sync("{\"type\":\"move\",\"x\":100,\"y\":150}").toString());
		WindowManager.LayoutParams lp = (WindowManager.LayoutParams) floater().getLayoutParams();
		assertEquals(100, lp.x);
		assertEquals(150, lp.y);
		// An unknown type answers code -1.
		assertEquals(-1, sync("{\"type\":\"spin\"}").getInt("code"));
		LuaCall.async_call("FLOATER", 21, "{\"type\":\"close\"}", null);
		assertEquals("{\"code\":0}", answer(21).toString());
		assertNull(floater());
		// Close and move both answer -1 once no floater is showing.
		assertEquals(-1, sync("{\"type\":\"close\"}").getInt("code"));
		assertEquals(-1, sync("{\"type\":\"move\",\"x\":1}").getInt("code"));
	}

	/**
	 * Coordinates are given on screen; offsetting by the window's x and y turns them into
	 * view-local ones, e.g. screen 100,100 on a window at 40,60 becomes 60,40.
	 */
	private static void touch(View v, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
		WindowManager.LayoutParams lp = (WindowManager.LayoutParams) v.getLayoutParams();
		e.offsetLocation(-lp.x, -lp.y);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	/**
	 * One down, a single move, and an up at the end point.
	 */
	private static void gesture(View v, float x0, float y0, float x1, float y1) {
		touch(v, MotionEvent.ACTION_DOWN, x0, y0);
		touch(v, MotionEvent.ACTION_MOVE, x1, y1);
		touch(v, MotionEvent.ACTION_UP, x1, y1);
	}

	@Test
	public void dragRules() throws Exception {
		LuaCall.async_call("FLOATER", 30, SHOW, null);
		answer(30);
		DragableWindowView w = floater();
		// window at 40,60 (120x120), drag area 50..150 x 70..170
		// a move of 10 pixels is still a tap
		gesture(w, 100, 100, 110, 100);
		assertEquals("click", answer(30).getString("event"));
		// a touch that starts in the padding never drags
		gesture(w, 45, 100, 90, 140);
		assertEquals("click", answer(30).getString("event"));
		// a drag reports the window's new top-left: finger minus its offset at DOWN (60, 40)
		gesture(w, 100, 100, 130, 120);
		assertEquals("drag_start", answer(30).getString("event"));
		JSONObject drop = answer(30);
		assertEquals("{\"code\":0,\"event\":\"drop\",\"x\":70,\"y\":80}", drop.toString());
		WindowManager.LayoutParams lp = (WindowManager.LayoutParams) w.getLayoutParams();
		assertEquals(70, lp.x);
		assertEquals(80, lp.y);
		// Each gesture answered exactly the events read above, with nothing left over on the
		// queue.
		assertTrue(GameHost.drain().isEmpty());
		LuaCall.async_call("FLOATER", 31, "{\"type\":\"show\",\"url\":\"data:,g\",\"draggable\":false,"
			+ "\"drag_padding\":{\"left\":1}}", null);
		answer(31);
		// draggable false wins over a padding
		gesture(floater(), 50, 50, 110, 110);
		// Nothing at all reaches the queue for this gesture.
		assertTrue(GameHost.drain().isEmpty());
	}
}
