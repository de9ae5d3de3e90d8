package com.torbenix.ejoysdk.grant;

/**
 * The outcome of GrantManager.requestPermissions, once for each permission asked: granted,
 * denied (the system will ask again), or denied with "don't ask again" (only the settings page
 * can grant it now).
 */
public interface GrantCallback {
	void onGranted(String permission);

	void onDeny(String permission);

	void onDenyNeverAsk(String permission);
}
