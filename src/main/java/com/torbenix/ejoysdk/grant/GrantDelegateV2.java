package com.torbenix.ejoysdk.grant;

import android.text.TextUtils;

import com.torbenix.ejoysdk.EjoySDK;
import com.torbenix.ejoysdk.LuaCall;
import com.torbenix.ejoysdk.utils.JsonUtil;

import org.json.JSONObject;

/**
 * CHECK_PERMISSION_V2: asks for the one permission in params "permission" and answers cbid with
 * {"permission", "granted", "state"}, so that Lua can tell a plain denial from "never ask" and
 * offer the settings page for the latter.
 */
public class GrantDelegateV2 {

	public static void checkPermission(final int cbid, JSONObject params) {
		String permission = params.optString("permission");
		if (TextUtils.isEmpty(permission)) {
			JSONObject json = GrantManager.stateJson(permission, GrantManager.STATE_DENIED);
			JsonUtil.putString(json, "msg", "no permission given");
			LuaCall.onAsyncCallResponse(cbid, json, null);
			return;
		}
		GrantManager.requestPermissions(EjoySDK.getInstance().getCtx(), new String[]{permission},
				new GrantCallback() {
					@Override
					public void onGranted(String permission) {
						answer(cbid, permission, GrantManager.STATE_GRANTED);
					}

					@Override
					public void onDeny(String permission) {
						answer(cbid, permission, GrantManager.STATE_DENIED);
					}

					@Override
					public void onDenyNeverAsk(String permission) {
						answer(cbid, permission, GrantManager.STATE_DENIED_NEVER_ASK);
					}
				});
	}

	private static void answer(int cbid, String permission, String state) {
		LuaCall.onAsyncCallResponse(cbid, GrantManager.stateJson(permission, state), null);
	}
}
