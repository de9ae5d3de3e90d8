/*
 * Builds the list of permissions to ask, passes it to GrantManager.requestPermissions, and gathers
 * each outcome into one results object keyed by permission. The callback answers Lua only once
 * that object has as many keys as the list has permissions. So a single answer is sent, whether
 * permissions were granted at once or waited for the dialog.
 */
package com.torbenix.ejoysdk.grant;

import android.text.TextUtils;

import com.torbenix.ejoysdk.EjoySDK;
import com.torbenix.ejoysdk.LuaCall;
import com.torbenix.ejoysdk.utils.JsonUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * CHECK_PERMISSION: asks for params "permissions" (an array, or one "permission") through the
 * game activity and answers cbid once every one has its outcome:
 * {"granted": all granted, "results": {permission: state}}.
 */
public class GrantDelegate {

	public static void checkPermission(final int cbid, JSONObject params) {
		final List<String> permissions = new ArrayList<>();
		JSONArray array = params.optJSONArray("permissions");
		if (array != null) {
			for (int i = 0; i < array.length(); i++) {
				// Empty names and duplicates are skipped: results is keyed by name, so ["CAMERA",
				// "CAMERA"] would never reach two keys and no answer would come.
				if (!TextUtils.isEmpty(array.optString(i)) && !permissions.contains(array.optString(i))) {
					permissions.add(array.optString(i));
				}
			}
		} else if (!TextUtils.isEmpty(params.optString("permission"))) {
			permissions.add(params.optString("permission"));
		}
		final JSONObject results = new JSONObject();
		// With nothing to ask, the answer is granted false with empty results.
		if (permissions.isEmpty()) {
			answer(cbid, false, results);
			return;
		}
		// A null activity makes GrantManager deny each permission, which still completes the
		// answer.
		GrantManager.requestPermissions(EjoySDK.getInstance().getCtx(), permissions.toArray(new String[0]),
				new GrantCallback() {
					@Override
					public void onGranted(String permission) {
						put(permission, GrantManager.STATE_GRANTED);
					}

					@Override
					public void onDeny(String permission) {
						put(permission, GrantManager.STATE_DENIED);
					}

					@Override
					public void onDenyNeverAsk(String permission) {
						put(permission, GrantManager.STATE_DENIED_NEVER_ASK);
					}

					private void put(String permission, String state) {
						JsonUtil.putString(results, permission, state);
						// For [A, B] with A already granted, onGranted(A) leaves one key and
						// waits; onDeny(B) makes two, and the answer is granted false.
						if (results.length() < permissions.size()) {
							return;
						}
						boolean all = true;
						for (String p : permissions) {
							all &= GrantManager.STATE_GRANTED.equals(results.optString(p));
						}
						answer(cbid, all, results);
					}
				});
	}

	private static void answer(int cbid, boolean granted, JSONObject results) {
		JSONObject json = new JSONObject();
		JsonUtil.putObject(json, "granted", granted);
		JsonUtil.putJSONObject(json, "results", results);
		LuaCall.onAsyncCallResponse(cbid, json, null);
	}
}
