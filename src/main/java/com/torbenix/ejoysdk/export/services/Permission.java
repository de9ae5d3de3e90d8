/*
 * Wraps permission queries and dialogs as calls to the inherited handler's invoke, under the
 * module name "ejoysdk" with method names prefixed "Permission.", and defines the callbacks that
 * unpack the JSONArray reply. Every callback here calls onResult with whatever the slots hold,
 * with no success gate, and its onFailure takes no arguments. checkPermission is the exception: it
 * sends a CheckPermissionListener, a map from "onDeny" and "onGrant" to retained OnDeny and
 * OnGrant callbacks that forward to the listener's own abstract methods.
 */
package com.torbenix.ejoysdk.export.services;

import android.util.Log;

import com.torbenix.ejoysdk.channel.callback.SdkCallback;
import com.torbenix.ejoysdk.lua.export.ISDK;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class Permission extends Service {

    public Permission(ISDK sdk) {
        super(sdk);
    }

    /**
     * The permission string and callback are forwarded positionally; nothing checks the string
     * before sending.
     */
    public void asyncGetDesc(String permission, PermissionAsyncGetDescCallback callback) {
        handler.invoke("ejoysdk", "Permission.async_get_desc", permission, callback );
    }

    public void asyncGetRequestedPermissions(AsyncGetRequestedPermissionsCallback callback) {
        handler.invoke("ejoysdk", "Permission.async_get_requested_permissions", callback );
    }

    public void asyncSupportComplianceCheck(AsyncSupportComplianceCheckCallback callback) {
        handler.invoke("ejoysdk", "Permission.async_support_compliance_check", callback );
    }

    /**
     * Sends a map rather than a single callback, so the receiver can look up the "onDeny" or
     * "onGrant" entry to answer.
     */
    public void checkPermission(JSONObject packed, CheckPermissionListener packed_listener) {
        handler.invoke("ejoysdk", "Permission.checkPermission", packed, packed_listener );
    }

    /**
     * Takes a single permission name; checkPermissionV3 takes a JSONObject instead, and both
     * callbacks decode the reply the same way.
     */
    public void checkPermissionV2(String permission, CheckPermissionV2Callback callback) {
        handler.invoke("ejoysdk", "Permission.check_permission_v2", permission, callback );
    }

    public void checkPermissionV3(JSONObject params, CheckPermissionV3Callback callback) {
        handler.invoke("ejoysdk", "Permission.check_permission_v3", params, callback );
    }

    public void detectPermission(String permission, DetectPermissionCallback callback) {
        handler.invoke("ejoysdk", "Permission.detect_permission", permission, callback );
    }

    /**
     * No arguments and no callback, so the caller gets no outcome.
     */
    public void openSetting() {
        handler.invoke("ejoysdk", "Permission.openSetting");
    }

    /**
     * Sends both values with no callback, so dialog results do not come back through this method.
     */
    public void settingDialog(String permission, JSONObject packed) {
        handler.invoke("ejoysdk", "Permission.setting_dialog", permission, packed);
    }

    public void showUsageDialog(JSONObject params, ShowUsageDialogCallback callback) {
        handler.invoke("ejoysdk", "Permission.show_usage_dialog", params, callback );
    }

    /**
     * Raw HashMap keyed by the strings "onDeny" and "onGrant". Subclasses implement only the two
     * abstract methods, and the map entries reach them.
     */
    public static abstract class CheckPermissionListener extends HashMap {
        public CheckPermissionListener() {
            // Entries are filled in during construction, so the map is complete before any
            // subclass code runs. The anonymous OnDeny has no onDeny method of its own, so the
            // inner call resolves to this listener's onDeny.
            put(
            "onDeny",
            new OnDeny() {
                @Override
                public void onResult() {
                    onDeny();
                }
            });

            put(
            "onGrant",
            new OnGrant() {
                @Override
                public void onResult() {
                    onGrant();
                }
            });
        }

        public abstract void onDeny();
        public abstract void onGrant();
    }

    /**
     * onResult receives the int from slot 0.
     */
    public static abstract class ShowUsageDialogCallback extends SdkCallback<JSONArray> {
        @Override
        public final void onSuccess(JSONArray result) {
            try {
                // optInt returns 0 when slot 0 is missing or not numeric, so an empty reply reads
                // as choice 0.
                int choice = result.optInt(0);
                onResult( choice );
            } catch (Exception e) {
                Log.w("Permission", "ShowUsageDialogCallback#onSuccess" +" exception found, msg: " + e.getMessage());
            }
        }

        @Override
        public final void onFail(int code, String message) {
            onFailure();
        }

        @Override
        public final boolean isRetained() {
            return false;
        }

        abstract public void onResult(int choice );

        public void onFailure() {}
    }

    /**
     * Passes slot 0 on as a JSONArray.
     */
    public static abstract class PermissionAsyncGetDescCallback extends SdkCallback<JSONArray> {
        @Override
        public final void onSuccess(JSONArray result) {
            try {
                // optJSONArray yields null when slot 0 is not an array, so onResult may receive
                // null.
                JSONArray descriptions = result.optJSONArray(0);
                onResult( descriptions );
            } catch (Exception e) {
                Log.w("Permission", "PermissionAsyncGetDescCallback#onSuccess" +" exception found, msg: " + e.getMessage());
            }
        }

        @Override
        public final void onFail(int code, String message) {
            onFailure();
        }

        @Override
        public final boolean isRetained() {
            return false;
        }

        abstract public void onResult(JSONArray descriptions );

        public void onFailure() {}
    }

    /**
     * Ignores the reply contents entirely; retained, like OnDeny, so the same listener entry can
     * fire again.
     */
    public static abstract class OnGrant extends SdkCallback<JSONArray> {
        @Override
        public final void onSuccess(JSONArray result) {
            try {
                onResult(  );
            } catch (Exception e) {
                Log.w("Permission", "OnGrant#onSuccess" +" exception found, msg: " + e.getMessage());
            }
        }

        @Override
        public final void onFail(int code, String message) {
            onFailure();
        }

        @Override
        public final boolean isRetained() {
            return true;
        }

        abstract public void onResult( );

        public void onFailure() {}
    }

    public static abstract class OnDeny extends SdkCallback<JSONArray> {
        @Override
        public final void onSuccess(JSONArray result) {
            try {
                onResult(  );
            } catch (Exception e) {
                Log.w("Permission", "OnDeny#onSuccess" +" exception found, msg: " + e.getMessage());
            }
        }

        @Override
        public final void onFail(int code, String message) {
            onFailure();
        }

        @Override
        public final boolean isRetained() {
            return true;
        }

        abstract public void onResult( );

        public void onFailure() {}
    }

    /**
     * Slot 0 is the granted flag and slot 1 extra data, both passed through unchanged.
     */
    public static abstract class DetectPermissionCallback extends SdkCallback<JSONArray> {
        @Override
        public final void onSuccess(JSONArray result) {
            try {
                // optBoolean returns false when slot 0 is missing, so an empty reply reads as not
                // granted rather than as a failure.
                boolean granted = result.optBoolean(0);
                JSONObject data = result.optJSONObject(1);
                onResult( granted, data );
            } catch (Exception e) {
                Log.w("Permission", "DetectPermissionCallback#onSuccess" +" exception found, msg: " + e.getMessage());
            }
        }

        @Override
        public final void onFail(int code, String message) {
            onFailure();
        }

        @Override
        public final boolean isRetained() {
            return false;
        }

        abstract public void onResult(boolean granted, JSONObject data );

        public void onFailure() {}
    }

    /**
     * Same decoding as DetectPermissionCallback; a reply [true] gives onResult(true, null).
     */
    public static abstract class CheckPermissionV3Callback extends SdkCallback<JSONArray> {
        @Override
        public final void onSuccess(JSONArray result) {
            try {
                boolean granted = result.optBoolean(0);
                JSONObject data = result.optJSONObject(1);
                onResult( granted, data );
            } catch (Exception e) {
                Log.w("Permission", "CheckPermissionV3Callback#onSuccess" +" exception found, msg: " + e.getMessage());
            }
        }

        @Override
        public final void onFail(int code, String message) {
            onFailure();
        }

        @Override
        public final boolean isRetained() {
            return false;
        }

        abstract public void onResult(boolean granted, JSONObject data );

        public void onFailure() {}
    }

    /**
     * Identical decoding to CheckPermissionV3Callback, used by checkPermissionV2.
     */
    public static abstract class CheckPermissionV2Callback extends SdkCallback<JSONArray> {
        @Override
        public final void onSuccess(JSONArray result) {
            try {
                boolean granted = result.optBoolean(0);
                JSONObject data = result.optJSONObject(1);
                onResult( granted, data );
            } catch (Exception e) {
                Log.w("Permission", "CheckPermissionV2Callback#onSuccess" +" exception found, msg: " + e.getMessage());
            }
        }

        @Override
        public final void onFail(int code, String message) {
            onFailure();
        }

        @Override
        public final boolean isRetained() {
            return false;
        }

        abstract public void onResult(boolean granted, JSONObject data );

        public void onFailure() {}
    }

    public static abstract class AsyncSupportComplianceCheckCallback extends SdkCallback<JSONArray> {
        @Override
        public final void onSuccess(JSONArray result) {
            try {
                // A missing or non-boolean slot 0 reads as false, so an empty reply is treated as
                // unsupported.
                boolean supported = result.optBoolean(0);
                onResult( supported );
            } catch (Exception e) {
                Log.w("Permission", "AsyncSupportComplianceCheckCallback#onSuccess" +" exception found, msg: " + e.getMessage());
            }
        }

        @Override
        public final void onFail(int code, String message) {
            onFailure();
        }

        @Override
        public final boolean isRetained() {
            return false;
        }

        abstract public void onResult(boolean supported );

        public void onFailure() {}
    }

    public static abstract class AsyncGetRequestedPermissionsCallback extends SdkCallback<JSONArray> {
        @Override
        public final void onSuccess(JSONArray result) {
            try {
                // optJSONObject gives null when slot 0 is not an object.
                JSONObject permissions = result.optJSONObject(0);
                onResult( permissions );
            } catch (Exception e) {
                Log.w("Permission", "AsyncGetRequestedPermissionsCallback#onSuccess" +" exception found, msg: " + e.getMessage());
            }
        }

        @Override
        public final void onFail(int code, String message) {
            // The code and message from the channel are dropped here, as in every onFail in this
            // file.
            onFailure();
        }

        @Override
        public final boolean isRetained() {
            return false;
        }

        abstract public void onResult(JSONObject permissions );

        public void onFailure() {}
    }

}
