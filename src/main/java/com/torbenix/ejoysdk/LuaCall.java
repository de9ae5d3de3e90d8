/*
 * Routes requests from Lua script code to Android-side handlers and sends results and events back
 * to Lua. There are three entry points, and each takes a call type, a JSON text and a byte chunk.
 * async_call queues the work through UIHandler and answers later under the caller's cbid, usually
 * through onAsyncCallResponse. invoke handles a few calls inline and passes every other type to
 * uiInvoke, which runs it on the activity's UI thread. sync_call maps the type to a local op code
 * and returns the handler's result as text. Each dispatcher compares the type with a chain of
 * equals checks where the first match wins. Traffic the other way, from SDKProxy channels or the
 * JS handler, goes to Lua through EjoySDK.onLuaCallback, and onUnisdkEvent relies on the
 * event-name table that init fills.
 */
package com.torbenix.ejoysdk;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.torbenix.ejoysdk.apmhelper.EjoyDeviceInfo;
import com.torbenix.ejoysdk.apmhelper.EjoyNetworkInfo;
import com.torbenix.ejoysdk.apmhelper.EjoyScreenInfo;
import com.torbenix.ejoysdk.badge.BadgeManager;
import com.torbenix.ejoysdk.broadcast.BroadcastManager;
import com.torbenix.ejoysdk.browser.floater.FloatBrowserOpener;
import com.torbenix.ejoysdk.ejoylog.EjoyLog;
import com.torbenix.ejoysdk.grant.GrantDelegate;
import com.torbenix.ejoysdk.grant.GrantDelegateV2;
import com.torbenix.ejoysdk.grant.GrantManager;
import com.torbenix.ejoysdk.hpatchz.HPatchzUtils;
import com.torbenix.ejoysdk.img.picker.DocumentPicker;
import com.torbenix.ejoysdk.img.picker.ImagePickerHelper;
import com.torbenix.ejoysdk.push.LocalNotificationManager;
import com.torbenix.ejoysdk.res.EjoyRes;
import com.torbenix.ejoysdk.scan.base.ScanQrCode;
import com.torbenix.ejoysdk.sensor.EjoyGyroscopeManager;
import com.torbenix.ejoysdk.sensor.EjoyShakeManager;
import com.torbenix.ejoysdk.sensor.EjoyVibratorManager;
import com.torbenix.ejoysdk.share.SystemShare;
import com.torbenix.ejoysdk.shop.play.Google;
import com.torbenix.ejoysdk.utils.AudioMuteManager;
import com.torbenix.ejoysdk.utils.CalendarEventUtils;
import com.torbenix.ejoysdk.utils.DeviceInfoUtil;
import com.torbenix.ejoysdk.utils.EjoyUtils;
import com.torbenix.ejoysdk.utils.FileUtil;
import com.torbenix.ejoysdk.utils.GpuUtil;
import com.torbenix.ejoysdk.utils.JsonUtil;
import com.torbenix.ejoysdk.utils.LogUtil;
import com.torbenix.ejoysdk.utils.QRCodeUtil;
import com.torbenix.ejoysdk.utils.ResultInfo;
import com.torbenix.ejoysdk.utils.SimulatorUtil;
import com.torbenix.ejoysdk.utils.UIHandler;
import com.torbenix.unisdk.SDKProxy;
import com.torbenix.unisdk.SDKProxyInterface;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The static side serves calls that start in Lua. The instance side overrides the Call callbacks,
 * and its only state is the unisdkEvents table and the JS handler.
 */
public class LuaCall extends Call {

	private static final String TAG = "LuaCall";

	/**
	 * Numeric ids sent to Lua as the second argument of UNISDK_EVENT callbacks. init maps each
	 * channel event name to one of them, for example "pay" to 3.
	 */
	private static final int UNISDK_EVENT_EVENT = 4;
	private static final int UNISDK_EVENT_LOGOUT = 2;
	private static final int UNISDK_EVENT_EXIT = 6;
	private static final int UNISDK_EVENT_INIT = 5;
	private static final int UNISDK_EVENT_LOGIN = 1;
	private static final int UNISDK_EVENT_PAY = 3;
	private static final int UNISDK_EVENT_SWITCH = 7;
	/**
	 * Created and filled only in init and read in onUnisdkEvent, so it is null until init has run.
	 */
	private Map<String,Integer> unisdkEvents;
	/**
	 * Call types passed to onLuaCallback: UNISDK_EVENT for channel events and LUA_EVENT for
	 * messages from dispatchLuaMessage.
	 */
	private static final String UNISDK_EVENT = "UNISDK_EVENT";
	private static final String LUA_EVENT = "LUA_CALL_EVENT";
	/**
	 * getSDKVersionName compares the requested name with this one to decide whether to read the
	 * version by reflection instead of through an SDKProxy adapter.
	 */
	private static final String SDK_NAME_UNITY_SDK = "UNITYSDK";
	/**
	 * Second argument of onLuaCallback for LUA_EVENT callbacks. dispatchLuaMessage always sends
	 * EVENT_LUA_B64_INVOKE.
	 */
	private static final int EVENT_LUA_PLAIN_INVOKE = 1;
	private static final int EVENT_LUA_B64_INVOKE = 2;

	/**
	 * Starts an asynchronous request and returns at once. The chosen helper answers later under
	 * cbid, so Lua must keep cbid until the answer arrives. json must parse as a JSON object.
	 * chunk is passed unchanged to the helpers that take it.
	 */
	public static void async_call(final String call_type, final int cbid, final String json,
			final byte[] chunk){
		// A zero delay still defers both the JSON parse and the dispatch into the posted Runnable,
		// so no helper work happens on the caller's stack.
		UIHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				JSONObject params;
				try {
					// On a JSONException only a log line is written and the request ends there, so
					// no response is ever sent for this cbid.
					params = new JSONObject(json);
				}catch (JSONException e) {
					Log.d("ejoysdk","async call json error "+json);
					return ;
				}
				// Types are tested in order and the first equal one wins. Each branch passes cbid
				// on so the helper can answer that request.
				if (call_type.equals("FLOATER")) {
					FloatBrowserOpener.operate(cbid, params, chunk);
				}
				else if(call_type.equals("HTTP_HEADERS")){
					// The HTTP branches pass params and chunk through to EjoyHttp, which replies
					// under cbid. The two download-list branches further down take no chunk.
					EjoyHttp.getHeaders(cbid, params, chunk);
				}
				else if(call_type.equals("HTTP_ADD_CERT")){
					EjoyHttp.addCert(cbid, params, chunk);
				}
				else if(call_type.equals("HTTP_GET")){
					EjoyHttp.get(cbid, params, chunk);
				}
				else if(call_type.equals("HTTP_STOP")) {
					EjoyHttp.stop(cbid, params, chunk);
				}
				else if(call_type.equals("HTTP_POST")){
					EjoyHttp.post(cbid, params, chunk);
				}
				else if (call_type.equals("submit_download_list")) {
					EjoyHttp.submit_download_list(cbid, params);
				}
				else if (call_type.equals("update_download_priority")) {
					EjoyHttp.update_download_priority(cbid, params);
				}
				else if(call_type.equals("DETECT_PERMISSION")) {
					GrantManager.checkPermission(EjoySDK.getInstance().getCtx(),cbid,params);
				}
				else if(call_type.equals("CHECK_PERMISSION")) {
					GrantDelegate.checkPermission(cbid,params);
				}
				else if(call_type.equals("CHECK_PERMISSION_V2")) {
					GrantDelegateV2.checkPermission(cbid,params);
				}
				else if(call_type.equals("MODAL_OPEN")) {
					EjoyModal.open(cbid,params,chunk);
				}
				else if (call_type.equals("TIMER_ONCE")){
					EjoyTimer.once(cbid, params, chunk);
				}
				else if (call_type.equals("MEDIA_START_RECORD")){
					Log.d("MEDIA_START_RECORD", json);
					EJoyMedia.startRecord(EjoySDK.getInstance().getCtx(), cbid, params, chunk);
				}
				else if (call_type.equals("MEDIA_STOP_RECORD")){
					Log.d("MEDIA_STOP_RECORD", json);
					EJoyMedia.stopRecord(EjoySDK.getInstance().getCtx(),cbid, params, chunk);
				}
				else if (call_type.equals("MEDIA_START_PLAY")){
					Log.d("MEDIA_START_PLAY", json);
					EJoyMedia.startPlay(cbid, params, chunk);
				}
				else if (call_type.equals("MEDIA_STOP_PLAY")){
					Log.d("MEDIA_STOP_PLAY", json);
					EJoyMedia.stopPlay(cbid, params, chunk);
				}
				else if (call_type.equals("MEDIA_DELETE")){
					Log.d("MEDIA_DELETE", json);
					EJoyMedia.delete(cbid, params, chunk);
				}
				else if (call_type.equals("MEDIA_FETCH_AUDIO_STREAM")){
					EJoyMedia.fetchAudioStream(cbid, params, chunk);
				}
				else if(call_type.equals("UNISDK_ASYNC_CALL")){
					Log.d("UNISDK_ASYNC_CALL", json);
					// unisdkAsyncCall removes channel and type before forwarding the other keys to
					// SDKProxy. If either key is missing, nothing is forwarded and no response
					// follows.
					unisdkAsyncCall(cbid, params, chunk);
				}
				//QR_CODE_SCAN
				else if(call_type.equals("QRCODE_SCAN")){
					Log.d("QRCODE_SCAN", json);
					// Scanning gets the activity from getCtx as well as cbid and params.
					ScanQrCode.getInstance().scan(EjoySDK.getInstance().getCtx(), cbid, params);
				}
				else if (call_type.equals("GET_GOOGLE_ADVERTISING_ID")){
					EjoySysinfo.getGoogleAdvertisingIdAysnc(cbid);
				}
				//get screen refresh rate
				else if(call_type.equals("GET_SCREEN_REFRESH_RATE")) {
					// A new EjoyScreenInfo is made for each request, and the refresh rate comes
					// back through cbid.
					EjoyScreenInfo screenInfo = new EjoyScreenInfo();
					screenInfo.getScreenRefreshRate(EjoySDK.getInstance().getCtx(),cbid);
				}
				else if(call_type.equals("SYSINFO_MEMORY_V2")) {
					EjoyDeviceInfo.getInstance().getMemoryInfo(cbid);
				}
				else if(call_type.equals("SYSINFO_CPU_USAGE")) {
					EjoyDeviceInfo.getInstance().getCpuData(cbid);
				}
				else if(call_type.equals("SYSINFO_BATTERY_V2")) {
					EjoySysinfo.getBatteryV2(cbid);
				}
				else if (call_type.equals("SYSINFO_BATTERY_EXT")) {
					EjoySysinfo.getBatteryExt(cbid, params);
				}
				else if (call_type.equals("SHARE_TO_SYSTEM")) {
					SystemShare.share(cbid, params, chunk);
				}
				else if (call_type.equals("SHARE_TO_APP")){
					SystemShare.shareToApp(cbid, params, chunk);
				}
				else if (call_type.equals("WEBVIEW_CAPTURE")){
					EjoyWebView.capture(cbid, params, chunk);
				}
				else if(call_type.equals("SAVE_TO_ALBUM")){
					EjoyUtils.savePhotoToAlbum(cbid, params, chunk);
				}
				else if(call_type.equals("RELASE_BUILTIN_RES")) {
					EjoyUtils.releaseFromAssets(cbid, params, chunk);
				}
				else if(call_type.equals("UNZIP")) {
					EjoyUtils.unzip(cbid, params, chunk);
				}
				else if(call_type.equals("APP_REVIEWS")) {
					EjoyUtils.appReviews(cbid, params, chunk);
				}
				else if(call_type.equals("GET_GPU_INFO")) {
					GpuUtil.getGpuInfoWithCbid(cbid, params, chunk);
				}
				else if(call_type.equals("ZIP_FILE")){
					EjoyUtils.zipFile(cbid, params, chunk);
				}
				//log file
				else if (call_type.equals("OPEN_LOG_WITH_CONFIG")) {
					EjoyLog.openLogWithConfig(cbid, params, chunk);
				}
				else if (call_type.equals("GET_CURRENT_LOG_FILE")) {
					EjoyLog.getCurrnetLogFile(cbid, params, chunk);
				}
				else if (call_type.equals("GET_LOG_FILES")) {
					EjoyLog.getLogFiles(cbid, params, chunk);
				}
				else if(call_type.equals("CALENDAR_ADD_EVENT")) {
					// The calendar branches all pass the activity from getCtx, and each reports
					// back under cbid.
					CalendarEventUtils.addCalendarEvent(EjoySDK.getInstance().getCtx(), cbid, params);
				}
				else if(call_type.equals("CALENDAR_DEL_EVENT")) {
					CalendarEventUtils.deleteCalendarEvent(EjoySDK.getInstance().getCtx(), cbid, params);
				}
				else if(call_type.equals("CALENDAR_UPDATE_EVENT")) {
					CalendarEventUtils.updateCalendarEvent(EjoySDK.getInstance().getCtx(), cbid, params);
				}
				else if(call_type.equals("CALENDAR_QUERY_EVENT")) {
					CalendarEventUtils.queryCalendarEvent(EjoySDK.getInstance().getCtx(), cbid, params);
				}
				else if(call_type.equals("CALENDAR_QUERY_EVENT_ID")) {
					CalendarEventUtils.queryCalendarEventId(EjoySDK.getInstance().getCtx(), cbid, params);
				}
				else if(call_type.equals("SYSINFO_SCREEN_CONTENT_SIZE")) {
					DeviceInfoUtil.asyncGetContentWidthHeight(cbid);
				}
				else if(call_type.equals("GET_GOOGLE_PURCHASE_ITEMS")) {
					// The reply is built inline. A failure gives {"succ":false,"code":..,"msg":..}
					// and a success gives {"succ":true,"data":..,"origin_data":..,"type":"json"}.
					// Both go to Lua as ASYNC_CALL with a null chunk.
					Google.getPurchaseItems(new Google.Callback() {
						@Override
						public void onFail(int code, String msg) {
							JSONObject result = new JSONObject();
							JsonUtil.putObject(result,"succ",false);
							JsonUtil.putInt(result,"code",code);
							JsonUtil.putString(result,"msg",msg);
							LuaCall.onAsyncCallResponse(cbid, result, null);
						}

						@Override
						public void onSucc(JSONArray data, JSONArray originData) {
							JSONObject result = new JSONObject();
							JsonUtil.putObject(result,"succ",true);
							JsonUtil.putObject(result,"data",data);
							JsonUtil.putObject(result,"origin_data",originData);
							JsonUtil.putString(result,"type","json");
							LuaCall.onAsyncCallResponse(cbid, result, null);
						}
					});
				}
				else if (call_type.equals("FILE_BATCH_RENAME")){
					// The batch file helpers take params before cbid, the reverse of most other
					// branches.
					FileUtil.batchRename(params, cbid);
				}
				else if (call_type.equals("FILE_BATCH_COPY")) {
					FileUtil.batchCopy(params, cbid);
				}
				else if (call_type.equals("FILE_BATCH_REMOVE")) {
					FileUtil.batchRemove(params, cbid);
				}
				else if (call_type.equals("FILE_BATCH_MD5")) {
					FileUtil.batchMd5(params, cbid);
				}
				else if (call_type.equals("FILE_BATCH_INFO")) {
					FileUtil.batchInfo(params, cbid);
				}
				else if (call_type.equals("FILE_LIST_DIRECTORY")) {
					FileUtil.listDirectory(params, cbid);
				}
				else if (call_type.equals("FILE_LIST_BUNDLE")) {
					// Bundle listing uses the context from getAppCtx, not the activity from
					// getCtx.
					FileUtil.listAssetsDirectory(EjoySDK.getInstance().getAppCtx(),params, cbid);
				}
				else if(call_type.equals("PATCH_DIR")){
					HPatchzUtils.patchDir(params, cbid);
				}
				else if(call_type.equals("PATCH_FILES")){
					HPatchzUtils.patchFiles(params, cbid);
				}
				else if(call_type.equals("PICKER")){
					DocumentPicker.pick(params, cbid);
				}
				else if(call_type.equals("IMAGE_PICKER")){
					ImagePickerHelper.pick(EjoySDK.getInstance().getCtx(), params, cbid);
				}
				else if(call_type.equals("INSTALL_APP")){
					EjoySysinfo.launchInstallation(params, cbid);
				}
				else if(call_type.equals("WEBVIEW_ERROR")) {
					// These two webview branches get no cbid, only params and chunk.
					EjoyWebView.loadErrorUrl(params, chunk);
				}
				else if(call_type.equals("WEBVIEW_OPEN_APP")) {
					EjoyWebView.loadCoverUrl(params, chunk);
				}
				else if(call_type.equals("LOADING_SHOW")) {
					// LOADING_SHOW is also handled in uiInvoke through the one-argument show. This
					// form passes cbid as well.
					EjoyLoading.show(params, cbid);
				}
				else {
					// An unknown type is only logged, and its cbid never gets a response.
					Log.d("ejoysdk","async call type " + call_type + " not found");
				}
			}
		},0);
	}

	/**
	 * Returns the version text for the SDK named by params "name". The result is "" when params is
	 * null, the name is missing or empty, the reflection lookup fails, or no adapter exists for
	 * the name. EJOYSDK gives a fixed literal, UNITYSDK reads a static field by reflection, and
	 * any other name is asked of its SDKProxy adapter.
	 */
	private static String getSDKVersionName(JSONObject params) {
		String sdkName = "", sdkVersionName = "";
		if (params != null) {
			sdkName = params.optString("name");
		}
		if (!TextUtils.isEmpty(sdkName)) {
			if ("EJOYSDK".equals(sdkName)) {
				sdkVersionName = "2.10.91";
			}
			else if (SDK_NAME_UNITY_SDK.equals(sdkName)) {
				try {
					// The class is loaded by name, so this code compiles without it being present.
					// A missing class or missing VERSION_NAME field is logged, and the method then
					// returns "". get(null) is valid because the field is read as a static.
					Class<?> classType = Class.forName("com.torbenix.unitysdk.BuildConfig");
					Field versionName = classType.getField("VERSION_NAME");
					sdkVersionName = String.valueOf(versionName.get(null));
				} catch (ClassNotFoundException e) {
					LogUtil.e(TAG, e.getMessage());
				} catch (NoSuchFieldException e) {
					LogUtil.e(TAG, e.getMessage());
				} catch (IllegalAccessException e) {
					LogUtil.e(TAG, e.getMessage());
				}
			}
			else {
				SDKProxyInterface adapter = SDKProxy.getInstance().getSDKAdatper(sdkName);
				if (adapter != null) {
					sdkVersionName = adapter.getSDKVersionName();
				}
			}
		}
		return sdkVersionName;
	}

	/**
	 * Feature flags that Lua can test before it uses newer call types. Every flag is the constant
	 * true except image_picker, which is worked out by ImagePickerHelper.isSupport("picker") on
	 * each call.
	 */
	private static JSONObject getSupportFunctions() {
		JSONObject jsonObject = new JSONObject();
		JsonUtil.putObject(jsonObject, "http_stop", true);
		JsonUtil.putObject(jsonObject, "make_dirs", true);
		JsonUtil.putObject(jsonObject, "http_download_range_v2", true);
		JsonUtil.putObject(jsonObject, "notification_permission", true);
		JsonUtil.putObject(jsonObject, "download_single_pool", true);
		JsonUtil.putObject(jsonObject, "open_common_setting", true);
		JsonUtil.putObject(jsonObject, "add_calendar_event", true);
		JsonUtil.putObject(jsonObject, "get_google_purchase_items", true);
		JsonUtil.putObject(jsonObject, "get_brightness", true);
		JsonUtil.putObject(jsonObject, "set_brightness", true);
		JsonUtil.putObject(jsonObject, "reset_brightness", true);
		JsonUtil.putObject(jsonObject, "vibrate", true);
		JsonUtil.putObject(jsonObject, "is_vibrate_support", true);
		JsonUtil.putObject(jsonObject, "register_shake", true);
		JsonUtil.putObject(jsonObject, "unregister_shake", true);
		JsonUtil.putObject(jsonObject, "is_shake_support", true);
		JsonUtil.putObject(jsonObject, "get_screen_refresh_rate", true);
		JsonUtil.putObject(jsonObject, "get_system_properties", true);
		JsonUtil.putObject(jsonObject, "http_batch_stop", true);
		JsonUtil.putObject(jsonObject, "support_progress_notification_native_only", true);
		JsonUtil.putObject(jsonObject, "batch_file_operation", true);
		JsonUtil.putObject(jsonObject, "file_dir_operation", true);
		JsonUtil.putObject(jsonObject, "timer_float_interval", true);
		JsonUtil.putObject(jsonObject, "support_webview_preload", true);
		JsonUtil.putObject(jsonObject, "support_file_batch_operation_base_path", true);
		JsonUtil.putObject(jsonObject, "support_multi_download_request", true);
		JsonUtil.putObject(jsonObject, "picker", true);
		JsonUtil.putObject(jsonObject, "support_custom_loading", true);
		JsonUtil.putObject(jsonObject, "image_picker", ImagePickerHelper.isSupport("picker"));
		return jsonObject;
	}

	/**
	 * Handles calls that return nothing and carry no cbid. json is parsed on the caller's thread,
	 * and a parse error is logged and the call is dropped. The types listed here run at once on
	 * that thread, and every other type goes to uiInvoke.
	 */
	public static void invoke(final String callType, final String json,
							  final byte[] chunk) {

		JSONObject params;
		try {
			params = new JSONObject(json);
		}catch (JSONException e) {
			Log.d("ejoysdk","invoke json error "+json);
			return ;
		}
		LogUtil.d(TAG,"invoke received, call_type:"+ callType);
		if (callType.equals("LOG_PARAMS")) {
			LogUtil.i("[ejoysdk lua] log params: " + params.toString());
		} else if (callType.equals("OPEN_LOG")) {
			EjoyLog.openLog(params);
		} else if(callType.equals("KEYSTORE_SET")) {
			EjoyUtils.setKey(params, chunk);
		} else if(callType.equals("KEYSTORE_DELETE")) {
			EjoyUtils.deleteKey(params, chunk);
		} else if(callType.equals("KEYSTORE_CLEAR")) {
			EjoyUtils.clearData(params, chunk);
		} else if (callType.equals("GOTO_APPLICATION_SETTINGS")) {
			EjoyPermissionHelper.gotoAppSettings(EjoySDK.getInstance().getCtx());
		} else if (callType.equals("LUA_ADAPTER_OUTPUT")) {
			// Only the message field is forwarded to SDKCall, and any other keys in params are
			// ignored.
			SDKCall.getIntance().onLuaAdapterOutput(params.optString("message"));
		} else if (callType.equals("HTTP_UPDATE_CONFIG")) {
			EjoyHttp.updateConfig(params);
		} else if (callType.equals("UPDATE_BADGE_CONFIG")) {
			// refreshTree receives the raw json text, not the parsed params, so for this type the
			// parse above serves only to reject malformed input.
			BadgeManager.instance().refreshTree(json);
		}
		else {
			// Every unmatched type lands here, unknown ones included. uiInvoke logs any type it
			// does not recognise.
			uiInvoke(callType,params,chunk);
		}
	}
	//lua call callback
	public static void onAsyncCallResponse(int cbid,final JSONObject params,final byte[] chunk){

		sendEventToLua("ASYNC_CALL",cbid,params,chunk);
	}
	/**
	 * Converts params to JSON text and passes it, with the call type, cbid and chunk, to
	 * EjoySDK.onLuaCallback.
	 */
	public static void sendEventToLua(String call_type,final int cbid,final JSONObject params,final byte[] chunk) {

		String json = params.toString();
		EjoySDK.getInstance().onLuaCallback(call_type,cbid,json,chunk);
	}
	/**
	 * Does the same as sendEventToLua with the fixed call type GPB_EVENT, but calls onLuaCallback
	 * directly.
	 */
	public static void sendGooglePlayBillingEvent(int cbid,final JSONObject params,final byte[] chunk){
		String json = params.toString();
		EjoySDK.getInstance().onLuaCallback("GPB_EVENT",cbid,json,chunk);
	}

	/**
	 * Webview events reach Lua as call type WEBVIEW_EVENT under the given cbid.
	 */
	public static void sendWebViewEvent(int cbid,final JSONObject params,final byte[] chunk) {

		sendEventToLua("WEBVIEW_EVENT",cbid, params, chunk);
	}

	/**
	 * Runs a request on the caller's thread and returns the result as text. A JSONObject becomes
	 * its JSON form, a Boolean becomes "true" or "false", and a number becomes its decimal form.
	 * null is returned when json does not parse, the type is unknown, or the op leaves result
	 * null, as the monitor start and stop ops do.
	 */
	public static String sync_call(final String callType, final String json,
								   final byte[] chunk) {
		JSONObject params;
		try {
			params = new JSONObject(json);
		}catch (JSONException e) {
			Log.d("ejoysdk","sync call json error "+json);
			return null;
		}
		// The op codes are final locals set from constants, which makes them constant variables
		// that may serve as case labels below. Each value must differ from all the others or the
		// switch will not compile. The numbers only link the lookup chain to the switch and are
		// never returned to Lua.
		final int FLOATER                           = 0x00;
		final int SYSINFO_DEVICE_ANDROID_ID         = 0x01;
		final int SYSINFO_DEVICE_ID                 = 0x02;
		final int GET_UTDID                         = 0x03;
		final int GET_OAID									= 0x04;
		final int GET_UUID									= 0x05;
		final int UNISDK_SYNC_CALL                  = 0x06;
		final int SYSINFO_BATTERY                   = 0x07;
		final int SYSINFO_LAUNCH_BATTERY            = 0x08;
		final int SYSINFO_NETWORK_TYPE              = 0x09;
		final int SYSINFO_NETWORK_TYPE_NAME         = 0x0a;
		final int SYSINFO_NETWORK_CURRENT_STATE     = 0x0b;
		final int SYSINFO_NETWORK_MONITOR_START     = 0x0c;
		final int SYSINFO_NETWORK_MONITOR_STOP      = 0x0d;
		final int SYSINFO_GYROSCOPE_SUPPORT         = 0x0e;
		final int SYSINFO_GYROSCOPE_STATIS_FUNC     = 0x0f;
		final int SYSINFO_SCREEN                    = 0x10;
		final int SYSINFO_CPU_STOP_MONITOR          = 0x12;
		final int SYSINFO_CPU_START_MONITOR         = 0x11;
		final int SYSINFO_CPU_MONITOR_ENABLE        = 0x13;
		final int SYSINFO_MEMORY                    = 0x14;
		final int SYSINFO_STORAGE                   = 0x15;
		final int GET_STORAGE_INFO                  = 0x16;
		final int KILL_APP                          = 0x17;
		final int SYSINFO_OPENGL                    = 0x18;
		final int SYSINFO_APP_NAME                  = 0x19;
		final int SYSINFO_APP_VERSION_CODE          = 0x1a;
		final int SYSINFO_APP_VERSION_NAME          = 0x1b;
		final int SYSINFO_OS_VERSION                = 0x1c;
		final int SYSINFO_MODEL                     = 0x1d;
		final int SYSINFO_PACKAGE_NAME              = 0x1e;
		final int SYSINFO_BRAND                     = 0x1f;
		final int SYSINFO_STATIC_LIST               = 0x20;
		final int SYSINFO_WIFI_INFO                 = 0x21;
		final int SYSINFO_MOBILE_INFO               = 0x22;
		final int SYSINFO_VPN_CONNECTED             = 0x23;
		final int GET_SDK_INFOS                     = 0x24;
		final int KEYSTORE_GET                      = 0x25;
		final int GET_MANIFEST_META_DATA            = 0x26;
		final int WEBVIEW_IS_OPENED                 = 0x27;
		final int UNISDK_GET_ABILITY                = 0x28;
		final int MEDIA_RECORD_DIR                  = 0x29;
		final int GET_GOOGLE_ADVERTISING_ID			= 0x2a;
		final int SYSINFO_LAUNCH_TIME  				= 0x49;
		final int GET_CUTOUT_INFO					= 0x2b;
		final int GET_LAST_OPENURL_DATA				= 0x2c;
		final int GET_SDK_VERSION_NAME				= 0x2d;
		final int ADD_LOCAL_NOTIFICATION                     = 0x2e;
		final int ADD_LOCAL_PROGRESS_NOTIFICATION            = 0x2f;
		final int UPDATE_LOCAL_PROGRESS_NOTIFICATION         = 0x30;
		final int CANCEL_NOTIFICATION                        = 0x31;
		final int SETUP_PASSIVE_MODE_PROGRESS_NOTI_PRESENTER_INFO
															  = 0x32;
		final int GET_EXT_STG_DIR                             = 0x33;
		final int GET_SYS_PATHS	                              = 0x34;
		final int GET_DATA_DIR								= 0x35;
		final int HAS_PKG_INSTALLED						  = 0x36;
		final int OPEN_APP									  = 0x37;
		final int CAN_RESOLVE_ACTIVITY						  = 0x38;
		final int SUPPORT_SAVE_TO_ALBUM						  = 0x39;
		final int SUPPORT_COMPLIANCE_CHECK					  = 0x3a;
		final int SUPPORT_APP_REVIEWS						  = 0x3b;
		final int OPEN_PERMISSION_SETTING						  = 0x44;
		final int OPEN_PERMISSION_COMMON_SETTING              = 0x45;
		final int GET_REQUESTED_PERMISSIONS                   = 0x46;
		final int COPY_CLIPBOARD                            = 0x47;
		final int GET_LUA_RES_LOCATION                      = 0x48;
		final int STOP_LISTEN_AUDIO_MUTE_INFO				  = 0x4d;
		final int SYSINFO_AUDIO_MUTE_INFO					  = 0x4b;
		final int START_LISTEN_AUDIO_MUTE_INFO				  = 0x4c;
		final int UPATE_CUTOUT_INFO					  	  = 0x4a;
		final int FLUSH_LOG									  = 0x4f;
		final int IS_AUDIO_MUTE_LISTEN_OPEN					  = 0x4e;
		final int IS_SUPPORT_HANDLING_VIBRATE				  = 0x41;
		final int IS_SUPPORT_HANDLING_BRIGHTNESS			  = 0x40;
		final int IS_SUPPORT_HANDLING_FILE_CACHE			  = 0x42;
		final int IS_SUPPORT_HARDWARE_INFO					  = 0x43;
		final int MODAL_CLOSE								  = 0x3f;
		final int CAN_OPEN_URL								  = 0x3e;
		final int FILE_COPY									  = 0x3d;
		final int FILE_DELETE	 							  = 0x3c;
		final int WEBVIEW_OPERATOR							  = 0x57;
		final int SCROLL_LOG_FILE							  = 0x50;
		final int GET_SUPPORT_FUNCTIONS						  = 0x51;
		final int MAKE_DIRS									  = 0x52;
		final int GET_FILE_MD5								  = 0x53;
		final int SET_SIMULATOR_FLAG						  = 0x54;
		final int IS_SIMULATOR_BY_C_NATIVE					  = 0x55;
		final int IS_EJOYSDK_DEBUGABLE						  = 0x56;
		final int ACT_SENSOR_SHAKE_REGISTER					  = 0x5A;
		final int ACT_SENSOR_SHAKE_UNREGISTER				  = 0x5B;
		final int ACT_SENSOR_SET_THRESHOLD					  = 0x59;
		final int IS_SENSOR_SHAKE_SUPPORT					  = 0x58;
		final int GET_BRIGHTNESS			  	= 0x5e;
		final int SET_BRIGHTNESS			  	= 0x5f;
		final int RESET_BRIGHTNESS				= 0x60;
		final int VIBRATE					  	= 0x5d;
		final int SUPPORT_VIBRATE			 	= 0x5c;
		final int GET_SYSTEM_PROPERTIES			= 0x61;
		final int FILE_IS_DIRECTORY			    = 0x62;
		final int UPDATE_DOWNLOAD_STRATEGY	 	= 0x63;


		// -1 matches no case, so an unknown type falls to default and returns null.
		int op = -1;
		if (callType.equals("FLOATER")) {
			op = FLOATER;
		}else if(callType.equals("SYSINFO_DEVICE_ANDROID_ID")){
			op = SYSINFO_DEVICE_ANDROID_ID;
		}else if(callType.equals("SYSINFO_DEVICE_ID")){
			op = SYSINFO_DEVICE_ID;
		}else if (callType.equals("GET_UTDID")) {
			op = GET_UTDID;
		}else if(callType.equals("GET_OAID")){
			op = GET_OAID;
		}else if(callType.equals("GET_UUID")){
			op = GET_UUID;
		}
		else if(callType.equals("UNISDK_SYNC_CALL")){
			op = UNISDK_SYNC_CALL;
		}
		else if(callType.equals("SYSINFO_BATTERY")) {
			op = SYSINFO_BATTERY;
		}
		else if(callType.equals("SYSINFO_LAUNCH_BATTERY")) {
			op = SYSINFO_LAUNCH_BATTERY;
		}
		else if(callType.equals("SYSINFO_NETWORK_TYPE")) {
			op = SYSINFO_NETWORK_TYPE;
		}
		else if(callType.equals("SYSINFO_NETWORK_TYPE_NAME")) {
			op = SYSINFO_NETWORK_TYPE_NAME;
		}
		else if(callType.equals("SYSINFO_NETWORK_CURRENT_STATE")) {
			op = SYSINFO_NETWORK_CURRENT_STATE;
		}
		else if(callType.equals("SYSINFO_NETWORK_MONITOR_START")) {
			op = SYSINFO_NETWORK_MONITOR_START;
		}
		else if(callType.equals("SYSINFO_NETWORK_MONITOR_STOP")) {
			op = SYSINFO_NETWORK_MONITOR_STOP;
		}
		else if(callType.equals("SYSINFO_GYROSCOPE_SUPPORT")) {
			op = SYSINFO_GYROSCOPE_SUPPORT;
		}
		else if(callType.equals("SYSINFO_GYROSCOPE_STATIS_FUNC")) {
			op = SYSINFO_GYROSCOPE_STATIS_FUNC;
		}
		else if(callType.equals("SYSINFO_SCREEN")) {
			op = SYSINFO_SCREEN;
		}
		else if(callType.equals("SYSINFO_CPU_START_MONITOR")) {
			op = SYSINFO_CPU_START_MONITOR;
		}
		else if(callType.equals("SYSINFO_CPU_STOP_MONITOR")) {
			op = SYSINFO_CPU_STOP_MONITOR;
		}
		else if(callType.equals("SYSINFO_CPU_MONITOR_ENABLE")) {
			op = SYSINFO_CPU_MONITOR_ENABLE;
		}
		else if(callType.equals("SYSINFO_MEMORY")) {
			op = SYSINFO_MEMORY;
		}
		else if(callType.equals("SYSINFO_STORAGE")) {
			op = SYSINFO_STORAGE;
		}
		else if (callType.equals("GET_STORAGE_INFO")) {
			op = GET_STORAGE_INFO;
		}
		else if(callType.equals("KILL_APP")) {
			op = KILL_APP;
		}
		else if(callType.equals("SYSINFO_OPENGL")) {
			op = SYSINFO_OPENGL;
		}
		else if(callType.equals("SYSINFO_APP_NAME")) {
			op = SYSINFO_APP_NAME;
		}
		else if(callType.equals("SYSINFO_APP_VERSION_CODE")) {
			op = SYSINFO_APP_VERSION_CODE;
		}
		else if(callType.equals("SYSINFO_APP_VERSION_NAME")) {
			op = SYSINFO_APP_VERSION_NAME;
		}
		else if(callType.equals("SYSINFO_OS_VERSION")) {
			op = SYSINFO_OS_VERSION;
		}
		else if(callType.equals("SYSINFO_MODEL")) {
			op = SYSINFO_MODEL;
		}
		else if(callType.equals("SYSINFO_PACKAGE_NAME")) {
			op = SYSINFO_PACKAGE_NAME;
		}
		else if(callType.equals("SYSINFO_BRAND")) {
			op = SYSINFO_BRAND;
		}
		else if(callType.equals("SYSINFO_STATIC_LIST")) {
			op = SYSINFO_STATIC_LIST;
		}
		else if(callType.equals("SYSINFO_WIFI_INFO")) {
			op = SYSINFO_WIFI_INFO;
		}
		else if(callType.equals("SYSINFO_MOBILE_INFO")) {
			op = SYSINFO_MOBILE_INFO;
		}
		else if(callType.equals("SYSINFO_VPN_CONNECTED")) {
			op = SYSINFO_VPN_CONNECTED;
		}
		else if(callType.equals("GET_SDK_INFOS")) {
			op = GET_SDK_INFOS;
		}
		else if(callType.equals("KEYSTORE_GET")) {
			op = KEYSTORE_GET;
		}
		else if(callType.equals("GET_MANIFEST_META_DATA")) {
			op = GET_MANIFEST_META_DATA;
		}
		else if(callType.equals("WEBVIEW_IS_OPENED")) {
			op = WEBVIEW_IS_OPENED;
		}
		else if(callType.equals("UNISDK_GET_ABILITY")) {
			op = UNISDK_GET_ABILITY;
		}
		else if (callType.equals("MEDIA_RECORD_DIR")){
			op = MEDIA_RECORD_DIR;
		}
		//GET_GOOGLE_ADVERTISING_ID
		else if (callType.equals("GET_GOOGLE_ADVERTISING_ID")){
			op = GET_GOOGLE_ADVERTISING_ID;
		}
		else if (callType.equals("SYSINFO_LAUNCH_TIME")) {
			op =SYSINFO_LAUNCH_TIME;
		}
		else if (callType.equals("GET_CUTOUT_INFO")) {
			op = GET_CUTOUT_INFO;
		}
		else if (callType.equals("GET_LAST_OPENURL_DATA")) {
			op =GET_LAST_OPENURL_DATA;
		}
		else if (callType.equals("GET_SDK_VERSION_NAME")) {
			op = GET_SDK_VERSION_NAME;
		}
		else if (callType.equals("ADD_LOCAL_NOTIFICATION")) {
			op = ADD_LOCAL_NOTIFICATION;
		}
		else if (callType.equals("ADD_LOCAL_PROGRESS_NOTIFICATION")) {
			op = ADD_LOCAL_PROGRESS_NOTIFICATION;
		}
		else if (callType.equals("UPDATE_LOCAL_PROGRESS_NOTIFICATION")) {
			op = UPDATE_LOCAL_PROGRESS_NOTIFICATION;
		}
		else if (callType.equals("CANCEL_NOTIFICATION")) {
			op = CANCEL_NOTIFICATION;
		}
		else if(callType.equals("SETUP_PASSIVE_MODE_PROGRESS_NOTI_PRESENTER_INFO")) {
			op =  SETUP_PASSIVE_MODE_PROGRESS_NOTI_PRESENTER_INFO;
		}
		else if(callType.equals("GET_EXT_STG_DIR")) {
			op =  GET_EXT_STG_DIR;
		}
		else if(callType.equals("GET_SYS_PATHS")) {
			op =  GET_SYS_PATHS;
		}
		else if (callType.equals("GET_DATA_DIR")) {
			op = GET_DATA_DIR;
		}
		else if (callType.equals("HAS_PKG_INSTALLED")) {
			op = HAS_PKG_INSTALLED;
		}
		else if (callType.equals("OPEN_APP")) {
			op = OPEN_APP;
		}
		else if(callType.equals("CAN_RESOLVE_ACTIVITY")) {
			op = CAN_RESOLVE_ACTIVITY;
		}
		else if(callType.equals("SUPPORT_SAVE_TO_ALBUM")) {
			op = SUPPORT_SAVE_TO_ALBUM;
		}
		else if(callType.equals("SUPPORT_COMPLIANCE_CHECK")) {
			op = SUPPORT_COMPLIANCE_CHECK;
		}
		else if(callType.equals("SUPPORT_APP_REVIEWS")) {
			op = SUPPORT_APP_REVIEWS;
		}
		else if(callType.equals("OPEN_PERMISSION_SETTING")) {
			op = OPEN_PERMISSION_SETTING;
		}
		else if(callType.equals("OPEN_PERMISSION_COMMON_SETTING")) {
			op = OPEN_PERMISSION_COMMON_SETTING;
		}
		else if(callType.equals("GET_REQUESTED_PERMISSIONS")) {
			op = GET_REQUESTED_PERMISSIONS;
		}
		else if(callType.equals("COPY_CLIPBOARD")) {
			op = COPY_CLIPBOARD;
		}
		else if(callType.equals("GET_LUA_RES_LOCATION")) {
			op = GET_LUA_RES_LOCATION;
		}
		else if(callType.equals("STOP_LISTEN_AUDIO_MUTE_INFO")) {
			op = STOP_LISTEN_AUDIO_MUTE_INFO;
		}
		else if(callType.equals("SYSINFO_AUDIO_MUTE_INFO")) {
			op = SYSINFO_AUDIO_MUTE_INFO;
		}
		else if(callType.equals("START_LISTEN_AUDIO_MUTE_INFO")) {
			op = START_LISTEN_AUDIO_MUTE_INFO;
		}
		else if(callType.equals("UPATE_CUTOUT_INFO")) {
			op = UPATE_CUTOUT_INFO;
		}
		else if(callType.equals("FLUSH_LOG")) {
			op = FLUSH_LOG;
		}
		else if(callType.equals("IS_AUDIO_MUTE_LISTEN_OPEN")) {
			op = IS_AUDIO_MUTE_LISTEN_OPEN;
		}
		else if(callType.equals("IS_SUPPORT_HANDLING_VIBRATE")) {
			op = IS_SUPPORT_HANDLING_VIBRATE;
		}
		else if(callType.equals("IS_SUPPORT_HANDLING_BRIGHTNESS")) {
			op = IS_SUPPORT_HANDLING_BRIGHTNESS;
		}
		else if(callType.equals("IS_SUPPORT_HANDLING_FILE_CACHE")) {
			op = IS_SUPPORT_HANDLING_FILE_CACHE;
		}
		else if(callType.equals("IS_SUPPORT_HARDWARE_INFO")) {
			op = IS_SUPPORT_HARDWARE_INFO;
		}
		else if(callType.equals("MODAL_CLOSE")) {
			op = MODAL_CLOSE;
		}
		else if(callType.equals("SYSINFO_CAN_OPEN_URL")) {
			op = CAN_OPEN_URL;
		}
		else if(callType.equals("FILE_COPY")) {
			op = FILE_COPY;
		}
		else if(callType.equals("FILE_DELETE")) {
			op = FILE_DELETE;
		}
		else if(callType.equals("WEBVIEW_OPERATOR")) {
			op = WEBVIEW_OPERATOR;
		}
		else if(callType.equals("SCROLL_LOG_FILE")) {
			op = SCROLL_LOG_FILE;
		}
		else if(callType.equals("GET_SUPPORT_FUNCTIONS")) {
			op = GET_SUPPORT_FUNCTIONS;
		}
		else if(callType.equals("MAKE_DIRS")) {
			op = MAKE_DIRS;
		}
		else if(callType.equals("GET_FILE_MD5")) {
			op = GET_FILE_MD5;
		}
		else if(callType.equals("SET_SIMULATOR_FLAG")) {
			op = SET_SIMULATOR_FLAG;
		}
		else if(callType.equals("IS_SIMULATOR_BY_C_NATIVE")) {
			op = IS_SIMULATOR_BY_C_NATIVE;
		}
		else if(callType.equals("IS_EJOYSDK_DEBUGABLE")) {
			op = IS_EJOYSDK_DEBUGABLE;
		}
		else if(callType.equals("ACT_SENSOR_SHAKE_REGISTER")) {
			op = ACT_SENSOR_SHAKE_REGISTER;
		}
		else if(callType.equals("ACT_SENSOR_SHAKE_UNREGISTER")) {
			op = ACT_SENSOR_SHAKE_UNREGISTER;
		}
		else if(callType.equals("ACT_SENSOR_SET_THRESHOLD")) {
			op = ACT_SENSOR_SET_THRESHOLD;
		}
		else if(callType.equals("IS_SENSOR_SHAKE_SUPPORT")) {
			op = IS_SENSOR_SHAKE_SUPPORT;
		}
		else if(callType.equals("GET_BRIGHTNESS")) {
			op = GET_BRIGHTNESS;
		}
		else if(callType.equals("SET_BRIGHTNESS")) {
			op = SET_BRIGHTNESS;
		}
		else if(callType.equals("RESET_BRIGHTNESS")) {
			op = RESET_BRIGHTNESS;
		}
		else if(callType.equals("VIBRATE")) {
			op = VIBRATE;
		}
		else if(callType.equals("SUPPORT_VIBRATE")) {
			op = SUPPORT_VIBRATE;
		}
		else if(callType.equals("GET_SYSTEM_PROPERTIES")) {
			op = GET_SYSTEM_PROPERTIES;
		}
		else if(callType.equals("FILE_IS_DIRECTORY")) {
			op = FILE_IS_DIRECTORY;
		}
		else if(callType.equals("update_download_strategy")) {
			op = UPDATE_DOWNLOAD_STRATEGY;
		}
		else {
			Log.d("ejoysdk","sync call type "+callType+" not found");
			op = -1;
 		}
		// result stays null for ops that only act, so those calls return null to Lua.
		Object result = null;
		switch (op){
			case FLOATER:{
				result = FloatBrowserOpener.operate(params, chunk);
				break;
			}
			case SYSINFO_DEVICE_ANDROID_ID:{
				result = EjoySysinfo.getDeviceWithAndroidId(params,chunk);
				break;
			}
			case SYSINFO_DEVICE_ID:{
				result = EjoySysinfo.deviceId();
				break;
			}
			case GET_UTDID:
			{
				// toResultJson wraps plain values, so Lua receives {"value":...}. A null id gives
				// {}.
				result = toResultJson(EjoySysinfo.getUtdid());
				break;
			}
			case GET_OAID:{
				result = toResultJson(EjoySysinfo.getOAID());
				break;
			}
			case GET_UUID:{
				result = toResultJson(EjoySysinfo.getUuid());
				break;
			}
			case UNISDK_SYNC_CALL:{
				Log.d("UNISDK_SYNC_CALL", json);
				result = unisdkSyncCall(params,chunk);
				break;
			}
			case SYSINFO_BATTERY:{
				//direct invoke
				result = EjoySysinfo.getBattery();
				break;
			}
			case SYSINFO_LAUNCH_BATTERY:{
				// Reads the launchBatteryInfo field held by EjoySDK and converts it with
				// convertJsonObj.
				result = EjoySDK.getInstance().launchBatteryInfo.convertJsonObj();
				break;
			}
			case SYSINFO_NETWORK_TYPE:{
				result = EjoySysinfo.getNetworkType();
				break;
			}
			case SYSINFO_NETWORK_TYPE_NAME:{
				result = EjoySysinfo.getNetworkTypeName();
				break;
			}
			case SYSINFO_NETWORK_CURRENT_STATE:{
				// The answer is 0 when EjoySDK has no network info, and otherwise the value from
				// getNetStatus().getValue().
				int state = 0;
				EjoyNetworkInfo networkInfo = EjoySDK.getInstance().getNetworkCurrentState();
				if (networkInfo != null){
					state = networkInfo.getNetStatus().getValue();
				}
				result = state;
				break;
			}
			case SYSINFO_NETWORK_MONITOR_START:{
				EjoySDK.getInstance().networkMonitorStart();
				break;
			}
			case SYSINFO_NETWORK_MONITOR_STOP:{
				EjoySDK.getInstance().networkMonitorStop();
				break;
			}
			case SYSINFO_GYROSCOPE_SUPPORT:{
				result = EjoyGyroscopeManager.getInstance().isSupport();
				break;
			}
			case SYSINFO_GYROSCOPE_STATIS_FUNC:{
				result = EjoyGyroscopeManager.getInstance().gyroStatisFuncHandler(params);
				break;
			}
			case SYSINFO_SCREEN:{
				result = EjoySysinfo.getScreen(params,chunk);
				break;
			}
			case SYSINFO_CPU_START_MONITOR:{
				EjoyDeviceInfo.getInstance().startCpuMonitor();
				break;
			}
			case SYSINFO_CPU_STOP_MONITOR:{
				EjoyDeviceInfo.getInstance().stopCpuMonitor();
				break;
			}
			case SYSINFO_CPU_MONITOR_ENABLE:{
				result = EjoyDeviceInfo.getInstance().getMonitorEnable();
				break;
			}
			case SYSINFO_MEMORY:{
				result = EjoySysinfo.getMemory(EjoySDK.getInstance().getCtx());
				break;
			}
			case SYSINFO_STORAGE:{
				result = EjoySysinfo.getStorage(EjoySDK.getInstance().getCtx());
				break;
			}
			case GET_STORAGE_INFO:{
				result = EjoySysinfo.getStorageInfo(EjoySDK.getInstance().getCtx());
				break;
			}
			case KILL_APP:{
				// Ends the current process. The empty string is returned only if killProcess
				// returns before the process is gone.
				android.os.Process.killProcess(android.os.Process.myPid());
				return "";
			}
			case SYSINFO_OPENGL:{
				result = EjoySysinfo.getOpenGLInfo(params,chunk);
				break;
			}
			case SYSINFO_APP_NAME:{
				result = EjoySysinfo.getAppName();
				break;
			}
			case SYSINFO_APP_VERSION_CODE:{
				result = EjoySysinfo.getAppVersionCode();
				break;
			}
			case SYSINFO_APP_VERSION_NAME:{
				result = EjoySysinfo.getAppVersionName();
				break;
			}
			case SYSINFO_OS_VERSION:{
				result = EjoySysinfo.getOSVersion();
				break;
			}
			case SYSINFO_MODEL:{
				result = EjoySysinfo.getModel();
				break;
			}
			case SYSINFO_PACKAGE_NAME:{
				result = EjoySysinfo.getPackageName();
				break;
			}
			case SYSINFO_BRAND:{
				result = EjoySysinfo.getBrand();
				break;
			}
			case SYSINFO_STATIC_LIST:{
				result = EjoySysinfo.getDeviceStaticInfo();
				break;
			}
			case SYSINFO_WIFI_INFO:{
				result = EjoySysinfo.getWifiInfo();
				break;
			}
			case SYSINFO_MOBILE_INFO:{
				result = EjoySysinfo.getMobileInfo();
				break;
			}
			case SYSINFO_VPN_CONNECTED:{
				result = EjoySysinfo.isVPNConnected();
				break;
			}
			case GET_SDK_INFOS:{
				result = SDKProxy.getInstance().getSDKInfos();
				break;
			}
			case KEYSTORE_GET:{
				result = EjoyUtils.getKey(params, chunk);
				break;
			}
			case GET_MANIFEST_META_DATA:{
				result = EjoyUtils.getMetaData(params);
				break;
			}
			case WEBVIEW_IS_OPENED:{
				result = EjoyWebView.isOpened(params,chunk);
				break;
			}
			case UNISDK_GET_ABILITY:{
				result = unisdkAbility(params, chunk);
				break;
			}
			case MEDIA_RECORD_DIR:{
				Log.d("MEDIA_RECORD_DIR", json);
				result = EJoyMedia.get_record_dir();
				break;
			}
			case GET_GOOGLE_ADVERTISING_ID:{
				result = toResultJson(EjoySysinfo.getGoogleAdvertisingId());
				break;
			}
			case SYSINFO_LAUNCH_TIME: {
				result = EjoySDK.getInstance().launchTime;
				break;
			}
			case GET_CUTOUT_INFO: {
				result = toResultJson(EjoySysinfo.getCutoutInfo());
				break;
			}
			case GET_LAST_OPENURL_DATA:{
				result = toResultJson(EjoySDK.getInstance().getLastOpenUrlData());
				break;
			}
			case GET_SDK_VERSION_NAME:{
				result = toResultJson(getSDKVersionName(params));
				break;
			}
			case ADD_LOCAL_NOTIFICATION:{
				result = LocalNotificationManager.addLocalNotification(EjoySDK.getInstance().getCtx(), params);
				break;
			}
			case ADD_LOCAL_PROGRESS_NOTIFICATION:{
				result = LocalNotificationManager.addOrUpdateProgressBarNotification(EjoySDK.getInstance().getCtx(), params);
				break;
			}
			case UPDATE_LOCAL_PROGRESS_NOTIFICATION:{
				result = LocalNotificationManager.postUpdateProgressBarNotification(params);
				break;
			}
			case CANCEL_NOTIFICATION:{
				result = LocalNotificationManager.cancelNotification(EjoySDK.getInstance().getCtx(),params);
				break;
			}
			case SETUP_PASSIVE_MODE_PROGRESS_NOTI_PRESENTER_INFO:{
				result = LocalNotificationManager.setupPassiveModeNotificationPresenterInfo(EjoySDK.getInstance().getCtx(),params);
				break;
			}
			case GET_EXT_STG_DIR:{
				Log.d("GET_EXT_STG_DIR", json);
				result = EjoyUtils.get_ext_stg_dir(EjoySDK.getInstance().getCtx());
				break;
			}
			case GET_SYS_PATHS:{
				Log.d("GET_SYS_PATHS", json);
				result = EjoyUtils.get_sys_paths(EjoySDK.getInstance().getCtx());
				break;
			}
			case GET_DATA_DIR: {
				result = EjoyUtils.getDataPath(EjoySDK.getInstance().getCtx());
				break;
			}
			case HAS_PKG_INSTALLED: {
				// A missing pkgName becomes "" through optString and is passed on as that.
				String pkgName = params.optString("pkgName");
				result = EjoySysinfo.hasPkgInstalled(EjoySDK.getInstance().getCtx(), pkgName);
				break;
			}
			case OPEN_APP: {
				String pkgName = params.optString("pkgName");
				result = EjoySysinfo.openApp(EjoySDK.getInstance().getCtx(), pkgName);
				break;
			}
			case CAN_RESOLVE_ACTIVITY: {
				result = EjoySysinfo.canResolveActivity(EjoySDK.getInstance().getCtx(), params);
				break;
			}
			// These two types always answer "{}", whatever params contains.
			case SUPPORT_SAVE_TO_ALBUM:
				result = new JSONObject();
				break;
			case SUPPORT_COMPLIANCE_CHECK:
				result = new JSONObject();
				break;
			case SUPPORT_APP_REVIEWS:
				result = EjoyUtils.isSupportedAppReviews();
				break;
			case OPEN_PERMISSION_SETTING:{
				// ok is wrapped, so Lua receives {"value":true} or {"value":false}.
				boolean ok = GrantManager.gotoPermissionSetting(EjoySDK.getInstance().getCtx(), params);
				result = toResultJson(ok);
				break;
			}
			case OPEN_PERMISSION_COMMON_SETTING:{
				boolean ok = GrantManager.gotoCommonPermissionSettings(EjoySDK.getInstance().getCtx());
				result = toResultJson(ok);
				break;
			}
			case GET_REQUESTED_PERMISSIONS:{
				String[] requestedPermissions = EjoyUtils.getRequestedPermissions();
				// The requested permission names come back as {"value":[name, ...]}.
				result = toResultJson(new JSONArray(Arrays.asList(requestedPermissions)));
				break;
			}
			case COPY_CLIPBOARD:{
				result = EjoyUtils.copyToClipboard(params);
				break;
			}
			case GET_LUA_RES_LOCATION:{
				result = EjoyRes.getLuaResLocation();
				break;
			}
			// Starting and stopping the listener only act and return null. The info and
			// listen-state queries below return values.
			case STOP_LISTEN_AUDIO_MUTE_INFO:{
				AudioMuteManager.getInstance().stopListen();
				break;
			}
			case SYSINFO_AUDIO_MUTE_INFO:{
				result = AudioMuteManager.getInstance().getMuteInfo();
				break;
			}
			case START_LISTEN_AUDIO_MUTE_INFO:{
				AudioMuteManager.getInstance().startListen();
				break;
			}
			case IS_AUDIO_MUTE_LISTEN_OPEN:{
				result = AudioMuteManager.getInstance().isListenOpen();
				break;
			}
			case UPATE_CUTOUT_INFO:{
				EjoySysinfo.setManualCutoutInfo(params);
				break;
			}
			case FLUSH_LOG: {
				EjoyLog.flush();
				break;
			}
			// Four capability probes fall through to a single body that always answers
			// {"value":true}.
			case IS_SUPPORT_HANDLING_VIBRATE: //fall
			case IS_SUPPORT_HANDLING_BRIGHTNESS: //fall
			case IS_SUPPORT_HANDLING_FILE_CACHE: //fall
			case IS_SUPPORT_HARDWARE_INFO: {
				result = toResultJson(true);
				break;
			}
			case SCROLL_LOG_FILE: {
				EjoyLog.scrollFileName();
				break;
			}
			case GET_SUPPORT_FUNCTIONS: {
				result = getSupportFunctions();
				break;
			}
			case MAKE_DIRS: {
				result = EjoyUtils.makeDir(params);
				break;
			}
			case GET_FILE_MD5: {
				// A missing path becomes "", which still builds a File. The reply is
				// {"value":md5}, or {} when md5 returns null.
				String path = params.optString("path");
				File file = new File(path);
				String md5 = FileUtil.md5(file);
				result = toResultJson(md5);
				break;
			}
			case SET_SIMULATOR_FLAG: {
				SimulatorUtil.setSimulatorFlagByLua(params);
				break;
			}
			case IS_SIMULATOR_BY_C_NATIVE: {
				result = SimulatorUtil.isSimulatorByCNative();
				break;
			}
			case IS_EJOYSDK_DEBUGABLE: {
				result = EjoyLog.ejoysdkDebuggable;
				break;
			}
			case WEBVIEW_OPERATOR:{
				result = EjoyWebView.operator(params);
				break;
			}
			case FILE_COPY: {
				// Missing keys fall back to empty paths and no overwrite. The reply copies succ,
				// code and msg out of the ResultInfo.
				String srcPath = params.optString("src_path", "");
				String dstPath = params.optString("dst_path", "");
				boolean needOverride = params.optBoolean("need_override", false);
				ResultInfo resultInfo = FileUtil.copyFileOrDir(srcPath, dstPath, needOverride);
				JSONObject copyResult = new JSONObject();
				JsonUtil.putObject(copyResult, "succ", resultInfo.succ);
				JsonUtil.putObject(copyResult, "code", resultInfo.code);
				JsonUtil.putObject(copyResult, "msg", resultInfo.msg);
				result = copyResult;
				break;
			}
			case CAN_OPEN_URL: {
				result = EjoySysinfo.canOpenUrl(params);
				break;
			}
			case MODAL_CLOSE:
				EjoyModal.close();
				break;
			case FILE_DELETE: {
				// An empty or missing path skips deletion and answers {"succ":false}. A directory
				// goes to removeDir and anything else to removeFile, and the reply carries only
				// their succ flag.
				String path = params.optString("path", "");
				boolean succ = false;
				if (TextUtils.isEmpty(path)) {
					LogUtil.w(TAG, "remove failed path is nil");
				} else {
					File file = new File(path);
					ResultInfo ri;
					if (file.isDirectory()) {
						ri = FileUtil.removeDir(file);
					} else {
						ri = FileUtil.removeFile(file);
					}
					succ = ri.succ;
				}
				JSONObject deleteResult = new JSONObject();
				JsonUtil.putObject(deleteResult, "succ", succ);
				result = deleteResult;
				break;
			}
			case ACT_SENSOR_SHAKE_REGISTER:
				// This case has no braces, so activity stays in scope for the rest of the switch
				// block and no later case can declare another variable named activity.
				Activity activity = EjoySDK.getInstance().getCtx();
				EjoyShakeManager.getInstance().startMotionShake(activity, params);
				break;
			case ACT_SENSOR_SHAKE_UNREGISTER:
				EjoyShakeManager.getInstance().stopMotionShake();
				break;
			case ACT_SENSOR_SET_THRESHOLD: {
				EjoyShakeManager.getInstance().setTimeThreshold(params);
				break;
			}
			case IS_SENSOR_SHAKE_SUPPORT: {
				result = EjoyShakeManager.getInstance().checkSupportShake(EjoySDK.getInstance().getCtx());
				break;
			}
			case GET_SYSTEM_PROPERTIES: {
				result = EjoySysinfo.getSystemProperties(params);
				break;
			}
			case SUPPORT_VIBRATE: {
				result = EjoyVibratorManager.getInstance().support();
				break;
			}
			case VIBRATE: {
				EjoyVibratorManager.getInstance().vibrate(params);
				break;
			}
			case GET_BRIGHTNESS: {
				result = EjoySysinfo.getAppBrightness(EjoySDK.getInstance().getCtx());
				break;
			}
			case SET_BRIGHTNESS: {
				EjoySysinfo.setAppBrightness(EjoySDK.getInstance().getCtx(), params);
				break;
			}
			case RESET_BRIGHTNESS: {
				EjoySysinfo.resetBrightness(EjoySDK.getInstance().getCtx());
				break;
			}
			case FILE_IS_DIRECTORY: {
				result = FileUtil.isDirectory(params);
				break;
			}
			case UPDATE_DOWNLOAD_STRATEGY: {
				boolean updated = EjoyHttp.updateDownloadStrategy(params);
				result = toResultJson(updated);
				break;
			}
			// Reached for op -1 and for any op that has no case of its own.
			default:
				result = null;
				break;
		}
		return result == null?null:result.toString();
	}

	/**
	 * Returns whatever EjoySDK.pollAction yields. This method adds no logic of its own.
	 */
	public static EjoySDK.LuaCallbackAction tick(){
		return EjoySDK.getInstance().pollAction();
	}

	/*
	 * util
	 */

	private static JSONObject toResultJson(Object value){
		// Wraps a value as {"value": value}, for example "abc" becomes {"value":"abc"}.
		// JSONObject.put with a null value removes the key, so a null value yields {}. A put that
		// throws also leaves {}.
		JSONObject json = new JSONObject();
		try {
			json.put("value", value);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return json;
	}

	/**
	 * Runs calls that return nothing on the activity's UI thread through runOnUiThread. That call
	 * runs the Runnable at once when already on the UI thread and queues it otherwise. getCtx must
	 * not return null here. Unknown types are logged and ignored.
	 */
	private static void uiInvoke(final String call_type,final JSONObject params,final byte[] chunk) {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				LogUtil.d(TAG,"uiInvoke received, call_type:" + call_type + " params:"+(params != null? params.toString():""));
				if(call_type.equals("WEBVIEW_OPEN"))
				{
					EjoyWebView.open(params, chunk);
				}
				else if(call_type.equals("WEBVIEW_CLOSE"))
				{
					EjoyWebView.close(params, chunk);
				}
				//WEBVIEW_REMOVE_CACHE
				else if(call_type.equals("WEBVIEW_REMOVE_CACHE")) {
					EjoyWebView.removeCache(params, chunk);
				}
				else if (call_type.equals("TOAST_OPEN")){
					EjoyToast.open(params, chunk);
				}
				else if(call_type.equals("LOADING_SHOW")) {
					EjoyLoading.show(params);
				}
				else if(call_type.equals("LOADING_DISMISS")) {
					EjoyLoading.dismiss();
				}
				else if(call_type.equals("SYSINFO_OPEN_URL")) {
					EjoySysinfo.openUrl(params, chunk);
				}
				//unisdk call
				else if (call_type.equals("UNISDK_INIT")) {
					unisdkInit(params, chunk);
				}
				else if (call_type.equals("UNISDK_LOGIN")) {
					unisdkLogin(params, chunk);
				}
				//unisdk call
				else if (call_type.equals("UNISDK_LOGOUT")) {
					unisdkLogout(params, chunk);
				}
				else if (call_type.equals("UNISDK_PAY")) {
					unisdkPay(params, chunk);
				}
				//unisdk call
				else if (call_type.equals("UNISDK_SET_PLAYER_INFO")) {
					unisdkSetPlayerInfo(params, chunk);
				}
				else if (call_type.equals("UNISDK_CAST")) {
					unisdkCast(params, chunk);
				}
				else if (call_type.equals("UNISDK_EXIT")){
					unisdkExit(params, chunk);
				}
				else if (call_type.equals("REMOVE_LOCAL_NOTIFICATION")){
					LocalNotificationManager.removeLocalNotification(EjoySDK.getInstance().getCtx(), params);
				}
				else if (call_type.equals("STOP_FOREGROUND_SERVICE")){
					LocalNotificationManager.stopForeground(EjoySDK.getInstance().getCtx(), params);
				}
				else if (call_type.equals("LOCAL_NOTIFICATION_INIT")){
					LocalNotificationManager.onLuaInitFinish();
				}
				else if (call_type.equals("SHOW_QRCODE")) {
					QRCodeUtil.showQRCode(params);
				}
				else if (call_type.equals("WEBVIEW_CALLBACK_JS")) {
					EjoyWebView.callbackJS(params);
				}
				else if (call_type.equals("WEBVIEW_CALL_JS")) {
					EjoyWebView.callJS(params);
				}
				else if (call_type.equals("SEND_BROADCAST")) {
					BroadcastManager.getInstance().sendBroadcast(params);
				}
				else if (call_type.equals("WEBVIEW_OPERATOR")) {
					// Here WEBVIEW_OPERATOR calls invokeOperator and discards any outcome, whereas
					// sync_call's WEBVIEW_OPERATOR calls operator and returns its value.
					EjoyWebView.invokeOperator(params);
				} else if (call_type.equals("ASR_TEXT_UPDATE")) {
					AsrTextFloater.update(params);
				} else if (call_type.equals("ASR_TEXT_DISMISS")) {
					AsrTextFloater.dismiss();
				}else {
					Log.d("ejoysdk","invoke type "+call_type + "not found");
                }
			}
		};
		EjoySDK.getInstance().getCtx().runOnUiThread(runnable);
	}

	/**
	 * Returns {"sdks":[...]} holding the names SDKProxy lists for params "ability". The array is
	 * empty when the list is null. The result is {} when ability is missing, because getString
	 * throws before sdks is set.
	 */
	private static JSONObject unisdkAbility(JSONObject params, byte[] chunk) {
		JSONObject ret  =  new JSONObject();
		try {
			String ability = params.getString("ability");
			ArrayList<String> arr = SDKProxy.getInstance().getSDKByAbility(ability);
			JSONArray jsonArray = new JSONArray();
			if (arr != null) {
				for (String name: arr) {
					jsonArray.put(name);
				}
			}
			ret.put("sdks", jsonArray);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * channel and type are removed from the caller's params object, so the channel gets only the
	 * remaining keys as JSON text. For example, {"channel":"x","type":"y","a":1} forwards {"a":1}.
	 * If either key is missing, getString throws before any removal and the call is skipped
	 * without a response.
	 */
	private static void unisdkAsyncCall(int cbid, JSONObject params, byte[] chunk) {
		try {
			String channelName = params.getString("channel");
			String type = params.getString("type");
			params.remove("channel");
			params.remove("type");
			SDKProxy.getInstance().jsonAsyncCall(channelName, type, cbid, params.toString(), chunk);
		} catch (JSONException ignored) {
		}
	}

	/**
	 * Unpacks params the same way as unisdkAsyncCall, but forwards through jsonCast, which takes
	 * no cbid.
	 */
	private static void unisdkCast(JSONObject params, byte[] chunk) {
		try {
			String channelName = params.getString("channel");
			String type = params.getString("type");
			params.remove("channel");
			params.remove("type");
			SDKProxy.getInstance().jsonCast(channelName, type, params.toString(), chunk);
		} catch (JSONException ignored) {
		}
	}

	/**
	 * Only channel is read. Without it the exit is skipped silently.
	 */
	private static void unisdkExit(JSONObject params, byte[] chunk) {
		try {
			String channelName = params.getString("channel");
			EjoySDK.getInstance().exit(channelName);
		} catch (JSONException ignored) {
		}
	}

	/**
	 * A null params or a missing "params" key both lead to initUnisdk receiving null.
	 */
	private static void unisdkInit(JSONObject params, byte[] chunk) {
		JSONObject sdk_params = params != null?params.optJSONObject("params"):null;
		EjoySDK.getInstance().initUnisdk(sdk_params);
	}

	/**
	 * Needs channel and an object under "params". Otherwise the exception is printed and login is
	 * not called.
	 */
	private static void unisdkLogin(JSONObject params, byte[] chunk) {
		try {
			String channelName = params.getString("channel");
			JSONObject sdk_params = params.getJSONObject("params");
			EjoySDK.getInstance().login(channelName,sdk_params);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private static void unisdkLogout(JSONObject params, byte[] chunk) {
		try {
			String channelName = params.getString("channel");
			EjoySDK.getInstance().logout(channelName);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * orderId is passed as the purchase id, and channel, orderId and params must all be present
	 * for pay to be called.
	 */
	private static void unisdkPay(JSONObject params, byte[] chunk) {
		try {
			String channelName = params.getString("channel");
			String epurchaseId = params.getString("orderId");
			JSONObject sdk_params = params.getJSONObject("params");
			EjoySDK.getInstance().pay(channelName, epurchaseId, sdk_params);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only the nested "params" object is sent, with channel and type as separate arguments. The
	 * outer object is not changed here.
	 */
	private static void unisdkSetPlayerInfo(JSONObject params, byte[] chunk) {
		try {
			String channelName = params.getString("channel");
			String type = params.getString("type");
			JSONObject sdk_params = params.getJSONObject("params");
			EjoySDK.getInstance().setPlayerInfo(channelName,type,sdk_params);
		} catch (JSONException ignored) {
		}
	}
	/**
	 * Returns the channel's reply parsed as a JSON object. It returns null when the channel gives
	 * null, channel or type is missing, or the reply is not a JSON object.
	 */
	private static JSONObject unisdkSyncCall(JSONObject params, byte[] chunk) {
		try {
			String channelName = params.getString("channel");
			String type = params.getString("type");
			params.remove("channel");
			params.remove("type");
			String jsonStr = SDKProxy.getInstance().jsonSyncCall(channelName,type,params.toString(),chunk);
			return jsonStr != null?new JSONObject(jsonStr):null;
		} catch (JSONException ignored) {
		}
		return null;
	}

	/*
	 * unisdk - lua
	 */
	@Override
	void init(Context context) {
		// Builds the event-name table that onUnisdkEvent reads, so init must run before any
		// channel event arrives.
		unisdkEvents = new HashMap<>();
		unisdkEvents.put("init",UNISDK_EVENT_INIT);
		unisdkEvents.put("login",UNISDK_EVENT_LOGIN);
		unisdkEvents.put("logout",UNISDK_EVENT_LOGOUT);
		unisdkEvents.put("pay",UNISDK_EVENT_PAY);
		unisdkEvents.put("exit",UNISDK_EVENT_EXIT);
		unisdkEvents.put("event",UNISDK_EVENT_EVENT);
		unisdkEvents.put("switch",UNISDK_EVENT_SWITCH);
	}


	/**
	 * cbid arrives as text and is converted with Integer.valueOf, so it must hold a decimal
	 * integer or a NumberFormatException is thrown. The reply reaches Lua as ASYNC_CALL, the same
	 * call type that onAsyncCallResponse uses.
	 */
	@Override
	void onUnisdkAsyncCallback(String channelName, String type, String cbid, JSONObject params, byte[] chunk) {
		EjoySDK.getInstance().onLuaCallback("ASYNC_CALL",Integer.valueOf(cbid), params, chunk);
	}

	@Override
	void onAsyncCallback(String channelName, String type, String cbid, JSONObject params, byte[] chunk) {

	}

	/**
	 * type must be one of the seven names put in init, for example "pay" sends UNISDK_EVENT with
	 * id 3. For any other name, get returns null and unboxing it into int throws a
	 * NullPointerException. params must not be null, because the log line calls toString on it.
	 */
	@Override
	void onUnisdkEvent(String channelName, String type, JSONObject params, byte[] chunk) {
		LogUtil.i("LuaCall onUnisdkEvent channel: " + channelName + " ,type: " + type +", params: " + params.toString());
		int eventID = unisdkEvents.get(type);
		EjoySDK.getInstance().onLuaCallback(UNISDK_EVENT,eventID,params,chunk);
	}

	@Override
	void onEvent(String channelName, String type, JSONObject params, byte[] chunk) {

	}

	/**
	 * JS bridge set through setHandler. While it is null, adapter output is not forwarded to JS.
	 */
	JSHandler handler;

	public void setHandler(JSHandler handler) {
		this.handler = handler;
	}

	/**
	 * Sends the text to Lua unchanged, as LUA_CALL_EVENT with the EVENT_LUA_B64_INVOKE id and a
	 * null chunk.
	 */
	public void dispatchLuaMessage(String message) {
		EjoySDK.getInstance().onLuaCallback(LUA_EVENT, EVENT_LUA_B64_INVOKE, message, null);
	}

	/**
	 * Runs the base behaviour first, then copies the same message to the JS handler when one has
	 * been set.
	 */
	@Override
	void onLuaAdapterOutput(String message) {
		super.onLuaAdapterOutput(message);
		if (handler != null) {
			handler.sendToJS(message);
		}
	}
}
