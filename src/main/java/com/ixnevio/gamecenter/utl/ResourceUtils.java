package com.ixnevio.gamecenter.utl;

import android.content.Context;

/**
 * Finds the app's resources by name, so these helpers need no R class of their own. Answers 0
 * when no resource of that type has the name.
 */
public class ResourceUtils {

	private static int getIdentifier(Context context, String name, String type) {
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}

	public static int getAnimId(Context context, String name) {
		return getIdentifier(context, name, "anim");
	}

	public static int getStyleId(Context context, String name) {
		return getIdentifier(context, name, "style");
	}

	public static int getLayoutId(Context context, String name) {
		return getIdentifier(context, name, "layout");
	}

	public static int getId(Context context, String name) {
		return getIdentifier(context, name, "id");
	}
}
