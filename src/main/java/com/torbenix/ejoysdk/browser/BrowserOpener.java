package com.torbenix.ejoysdk.browser;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torbenix.ejoysdk.browser.cache.WebViewCacheMgr;
import com.torbenix.ejoysdk.utils.LogUtil;
import com.torbenix.ejoysdk.utils.UIHandler;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * The in-game browser: one page at a time over the game's screen, with a toolbar (back, forward,
 * reload, title, close). A hidden page stays alive until it is shown again, removed, or another
 * page opens. Every page that ends tells Lua (BrowserWebView.sendCloseBrowserEvent).
 * View work runs on the main thread; callers on other threads wait for it.
 */
public class BrowserOpener {

	private static final String TAG = "BrowserOpener";
	private static final long UI_WAIT_MS = 3000;

	private static class Page {
		String url;
		BrowserOption option;
		BrowserWebView webView;
		/** The page's area under the toolbar, what capture draws. */
		View frame;
		View root;
		View toolbar;
		TextView title;
		volatile boolean hidden;
	}

	private static volatile Page sPage;

	/** Opens url over the game; a page open before is closed. Throws when it cannot open. */
	public static void open(Activity ctx, String url, String injection, String rawOption) {
		if (ctx == null) {
			throw new IllegalStateException("no activity");
		}
		if (TextUtils.isEmpty(url)) {
			throw new IllegalArgumentException("url is empty");
		}
		close();
		Page page = new Page();
		page.url = url;
		page.option = new BrowserOption(rawOption);
		page.webView = WebViewCacheMgr.instance().take(url);
		if (page.webView != null) {
			LogUtil.d(TAG, "open prepared page " + url);
			page.webView.setInjection(injection);
		} else {
			page.webView = new BrowserWebView(ctx, injection);
			page.webView.loadUrl(url);
		}
		buildViews(ctx, page);
		applyToolbar(page);
		attach(ctx, page);
		sPage = page;
	}

	public static void close() {
		Page page = sPage;
		if (page == null) {
			return;
		}
		sPage = null;
		detach(page);
		page.webView.release();
		BrowserWebView.sendCloseBrowserEvent(page.url, page.option.closeEventData, null);
	}

	/** Shows the hidden page again. */
	public static void show(Activity ctx, JSONObject data) {
		Page page = sPage;
		if (page == null || !page.hidden || ctx == null) {
			LogUtil.w(TAG, "show: no hidden page");
			return;
		}
		attach(ctx, page);
		page.webView.onResume();
		page.hidden = false;
	}

	/** Takes the page off the screen and keeps it. */
	public static void hide(JSONObject data) {
		Page page = sPage;
		if (page == null || page.hidden) {
			LogUtil.w(TAG, "hide: no page shown");
			return;
		}
		page.hidden = true;
		page.webView.onPause();
		detach(page);
	}

	/** Loads { url, injection } ahead of time, so that opening that URL shows it at once. */
	public static void prepare(Activity ctx, JSONObject data) {
		String url = data == null ? "" : data.optString("url");
		if (ctx == null || TextUtils.isEmpty(url)) {
			LogUtil.w(TAG, "prepare: no url");
			return;
		}
		JSONObject injection = data.optJSONObject("injection");
		BrowserWebView webView = new BrowserWebView(ctx, injection == null ? null : injection.toString());
		webView.loadUrl(url);
		WebViewCacheMgr.instance().put(url, webView);
	}

	/** Ends the hidden page. */
	public static void removeHideCache(JSONObject data) {
		Page page = sPage;
		if (page != null && page.hidden) {
			close();
		}
	}

	public static void loadUrl(String url) {
		Page page = sPage;
		if (page == null || TextUtils.isEmpty(url)) {
			LogUtil.w(TAG, "loadUrl: no page or no url");
			return;
		}
		page.webView.loadUrl(url);
	}

	/** The shown page as a picture, or null when no page is shown or it has no size yet. */
	public static Bitmap capture() {
		return runOnUi(new Callable<Bitmap>() {
			@Override
			public Bitmap call() {
				Page page = sPage;
				if (page == null || page.hidden) {
					return null;
				}
				View frame = page.frame;
				if (frame.getWidth() <= 0 || frame.getHeight() <= 0) {
					return null;
				}
				Bitmap bitmap = Bitmap.createBitmap(frame.getWidth(), frame.getHeight(), Bitmap.Config.ARGB_8888);
				frame.draw(new Canvas(bitmap));
				return bitmap;
			}
		}, null);
	}

	/** True while a page is shown (a hidden page is not). */
	public static boolean isOpened() {
		Page page = sPage;
		return page != null && !page.hidden;
	}

	/** Takes { show, title }; false when there is no page or no config. */
	public static Boolean updateToolbarConfig(final JSONObject data) {
		return runOnUi(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				Page page = sPage;
				if (page == null || !page.option.updateToolbar(data)) {
					return false;
				}
				applyToolbar(page);
				return true;
			}
		}, false);
	}

	public static Boolean goBack() {
		return runOnUi(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				Page page = sPage;
				if (page == null || !page.webView.canGoBack()) {
					return false;
				}
				page.webView.goBack();
				return true;
			}
		}, false);
	}

	public static Boolean goForward() {
		return runOnUi(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				Page page = sPage;
				if (page == null || !page.webView.canGoForward()) {
					return false;
				}
				page.webView.goForward();
				return true;
			}
		}, false);
	}

	public static Boolean reloadPage() {
		return runOnUi(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				Page page = sPage;
				if (page == null) {
					return false;
				}
				page.webView.reload();
				return true;
			}
		}, false);
	}

	/**
	 * Runs job on the main thread and returns its answer; fallback when it throws or the main
	 * thread does not answer in time.
	 */
	public static <T> T runOnUi(Callable<T> job, T fallback) {
		try {
			if (Looper.myLooper() == Looper.getMainLooper()) {
				return job.call();
			}
			FutureTask<T> task = new FutureTask<>(job);
			UIHandler.postDelayed(task, 0);
			return task.get(UI_WAIT_MS, TimeUnit.MILLISECONDS);
		} catch (Exception e) {
			LogUtil.w(TAG, "ui job failed: " + e);
			return fallback;
		}
	}

	private static void buildViews(Activity ctx, final Page page) {
		LinearLayout root = new LinearLayout(ctx);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(Color.WHITE);
		root.setClickable(true);

		LinearLayout toolbar = new LinearLayout(ctx);
		toolbar.setOrientation(LinearLayout.HORIZONTAL);
		toolbar.setGravity(Gravity.CENTER_VERTICAL);
		toolbar.setBackgroundColor(Color.rgb(0x30, 0x30, 0x30));
		int barHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48,
			ctx.getResources().getDisplayMetrics());
		toolbar.addView(toolButton(ctx, "\u2039", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goBack();
			}
		}));
		toolbar.addView(toolButton(ctx, "\u203a", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goForward();
			}
		}));
		toolbar.addView(toolButton(ctx, "\u21bb", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				reloadPage();
			}
		}));
		TextView title = new TextView(ctx);
		title.setTextColor(Color.WHITE);
		title.setSingleLine(true);
		title.setGravity(Gravity.CENTER);
		toolbar.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		toolbar.addView(toolButton(ctx, "\u2715", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				close();
			}
		}));

		root.addView(toolbar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, barHeight));
		FrameLayout frame = new FrameLayout(ctx);
		frame.addView(page.webView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.MATCH_PARENT));
		root.addView(frame, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		page.frame = frame;
		page.root = root;
		page.toolbar = toolbar;
		page.title = title;
	}

	private static Button toolButton(Activity ctx, String text, View.OnClickListener listener) {
		Button button = new Button(ctx);
		button.setText(text);
		button.setTextColor(Color.WHITE);
		button.setBackgroundColor(Color.TRANSPARENT);
		button.setOnClickListener(listener);
		return button;
	}

	private static void applyToolbar(Page page) {
		page.toolbar.setVisibility(page.option.showToolbar ? View.VISIBLE : View.GONE);
		page.title.setText(page.option.title);
	}

	private static void attach(Activity ctx, Page page) {
		ViewGroup content = ctx.findViewById(android.R.id.content);
		content.addView(page.root, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.MATCH_PARENT));
	}

	private static void detach(Page page) {
		ViewGroup parent = (ViewGroup) page.root.getParent();
		if (parent != null) {
			parent.removeView(page.root);
		}
	}
}
