/*
 * Runs a request for one runtime permission on behalf of an activity and reports the outcome
 * through PermissionCallBack. request checks the target SDK and the current grant, then asks
 * directly or after a rationale dialog. The activity must forward its onRequestPermissionsResult
 * and onActivityResult calls here, where the stored code is matched and the handler accepts, asks
 * again, or offers the settings page. One instance is kept per process, handed to whichever
 * activity asks for it, and dropped when its activity finishes.
 */
package com.ixnevio.gamecenter.utl;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;

import java.util.Arrays;

/***
* 
*  单个权限申请~
* **/
public class SinglePermissionRequest {
	/**
	 * Activity that asks, shows the dialogs and receives the results; getInstance replaces it when
	 * another activity asks.
	 */
	private Activity context;

    /**
     * Passed to reject: FIRST_STEP when the user refuses at the rationale dialog, SECOND_STEP when
     * refusing at the settings dialog.
     */
    public final static int FIRST_STEP = 1001;
	public final static int SECOND_STEP = 1002;

	/**
	 * Code and permission of the pending request, set by request only when it actually asks. Both
	 * result handlers act only on this code.
	 */
	private int PERMISSION_REQEST_CODE = 0;
	private String request_permission = "";
	private PermissionCallBack callBack;

	private static SinglePermissionRequest singleInstance;

	public interface PermissionCallBack {
		/**
		 * askedNow is true only when the system prompt has just granted the permission. It is
		 * false when the permission was already held, not needed below API 23, or granted from the
		 * settings page.
		 */
		void accept(boolean askedNow);

		void reject(int step,int requestCode);
	}
    
    private SinglePermissionRequest(Activity activity,PermissionCallBack callBack){

        if (!(activity instanceof Activity)) {
            try {
                throw new Exception("context must be Activity child");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Required because every outcome is reported through it.
        if (callBack == null){
            throw  new NullPointerException("PermissionCallBack can not be null !");
        }
        this.context = activity;
        this.callBack = callBack;
        // Listens to the application's activities so the instance can be released when its own
        // activity finishes.
        activity.getApplication().registerActivityLifecycleCallbacks(new ReleaseOnFinish());
    }

    /**
     * Process-wide single instance. A call from another activity (such as the same screen
     * recreated) hands the instance to that activity and its callback, keeping a pending request;
     * a call from the same activity ignores its callback.
     */
    public static SinglePermissionRequest getInstance(Activity activity,PermissionCallBack callBack){
        if (singleInstance == null) {
            synchronized (SinglePermissionRequest.class) {
                if (singleInstance == null) {
                    singleInstance = new SinglePermissionRequest(activity,callBack);
                }
            }
        } else if (singleInstance.context != activity) {
            singleInstance.context = activity;
            singleInstance.callBack = callBack;
        }
        return singleInstance;
    }

    /**
     * Drops the instance once its activity is destroyed for good (not recreated), so neither that
     * activity nor its callback stays alive.
     */
    private static class ReleaseOnFinish implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityDestroyed(Activity activity) {
            if (singleInstance != null && singleInstance.context == activity && activity.isFinishing()) {
                singleInstance = null;
                // Removes only this instance's listener; the next constructor call registers a new
                // one.
                activity.getApplication().unregisterActivityLifecycleCallbacks(this);
            }
        }

        @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
        @Override public void onActivityStarted(Activity activity) {}
        @Override public void onActivityResumed(Activity activity) {}
        @Override public void onActivityPaused(Activity activity) {}
        @Override public void onActivityStopped(Activity activity) {}
        @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
    }

	/**
	 * Set true when the settings dialog is offered; this class never sets it back to false.
	 */
	public static boolean SettingsOpen = false;

	/**
	 *
	 * 首次申请 / 禁止后 显示权限
	 *
	 * */
	private boolean IsNeedNotice(String p){
		System.out.println("isNeedNotice...p:"+p);
		// False both before the first ask and after "don't ask again", which
		// onRequestPermissionsResult uses after a denial to tell the second case apart.
		if (ActivityCompat.shouldShowRequestPermissionRationale(context,p)) {
			return true;
		}else{
			return false;
		}
	}

	private boolean IsHasPermission(String p){
		if (ActivityCompat.checkSelfPermission(context, p) != PackageManager.PERMISSION_GRANTED) {
			return false;
		}else{
			return true;
		}
	}

	/**
	 * Rationale dialog with a fixed microphone message, whatever permission is passed. Its
	 * positive button asks the system again with the same code, and its negative button ends with
	 * reject(FIRST_STEP).
	 */
	private void showDialog(int requestCode,String p){
		new AlertDialog.Builder(context)
				.setTitle("提示")
				.setMessage("遊戲的語音聊天需要使用您的麥克風。")
				.setNegativeButton("拒絕", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						callBack.reject(FIRST_STEP,requestCode);
					}
				})
				.setPositiveButton("返回", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						ActivityCompat.requestPermissions(context,
								new String[]{p},
								requestCode);
					}
				})
				.setCancelable(false)
				.show();
	}

	/**
	 * Offered after a denial with no rationale due. The positive button opens the settings page,
	 * and the negative button reports reject(SECOND_STEP).
	 */
	private void openSettingDialog(int requestCode) {
		new AlertDialog.Builder(context)
				.setTitle("提示")
				.setMessage("拒絕【錄音】權限將無法使用語音聊天功能。")
				.setNegativeButton("確認", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						callBack.reject(SECOND_STEP,requestCode);
					}
				})
				.setPositiveButton("設置", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						detailSetting(requestCode);
					}
				})
				.setCancelable(false)
				.show();
	}

	public void detailSetting(int requestCode) {
		Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS
				,Uri.parse("package:"+context.getPackageName())
		);
		// The result reaches the activity's onActivityResult under requestCode and must be
		// forwarded to onActivityResult here to be handled.
		context.startActivityForResult(intent,requestCode);
	}

	public void request(int requestCode, String permission){
		//Android 6.0之前的版本，不用申请权限
		if(context.getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.M) {
			System.out.println("低于6.0 不需要申请权限");
			callBack.accept(false);
			return;
		}
		// Already granted: accept(false) without touching the pending code or permission.
		if (IsHasPermission(permission)){
			System.out.println("已經具備 不需要申请权限");
			callBack.accept(false);
			return;
		}

		// Stored before asking so the forwarded results can be matched and the same permission
		// asked again.
		request_permission = permission;
		PERMISSION_REQEST_CODE = requestCode;

		if (IsNeedNotice(permission)){
			showDialog(requestCode,permission);
		}else {
			System.out.println("开始申请");
			// 直接去发起请求
			System.out.println("code= " + requestCode + " p=" + permission);
			ActivityCompat.requestPermissions(context,
					new String[]{permission},
					requestCode);
		}
	}

	public void onRequestPermissionsResult(int requestCode, String[] permissions,int[] grantResults){
		System.out.println("onRequestPermissionsResult....code ="+requestCode
				+" permissions:"+ Arrays.toString(permissions)
				+" grantResults:"+ Arrays.toString(grantResults)
				+"  PackageManager.PERMISSION_GRANTED="+PackageManager.PERMISSION_GRANTED);

		// Results for other codes are left to the activity. An empty grantResults array counts as
		// a denial.
		if (PERMISSION_REQEST_CODE == requestCode) {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				//同意了这个权限
				System.out.println("同意了这个权限。。。。");
				callBack.accept(true);
			} else {
				//拒绝了这个权限
				if(!IsNeedNotice(request_permission)){
					System.out.println("拒绝了这个权限 ......点了不在提示  让他设置中打开权限");
					SettingsOpen = true;
					openSettingDialog(requestCode);
				}else {
					System.out.println("拒绝了这个权限 ......重新申请");
					// Rationale now due: request again, which shows the rationale dialog first.
					// This repeats until the user grants or refuses there.
					request(requestCode,request_permission);
				}

			}
		}
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data){
		if (requestCode == PERMISSION_REQEST_CODE){
			// Back from settings: accept if granted. Otherwise request again, which leads to the
			// rationale dialog, or straight to the system, whose denial brings the settings dialog
			// back.
			if (IsHasPermission(request_permission)){
				callBack.accept(false);
			}else{
				request(requestCode,request_permission);
			}
		}
	}

}
