/*
 * Blocks entry to GameCenterActivity until four runtime permissions are granted, asking for them
 * one at a time. checkPhonePermission starts the chain, sometimes behind a first-run explanation
 * dialog. requestNeedPermission asks for a single permission, showing a rationale dialog first
 * when the platform says one is due. onRequestPermissionsResult and onActivityResult then re-check
 * and either ask for the next missing permission or call jump. The pending permission and request
 * code live in fields that are saved across recreation, and refusing at any dialog leads to
 * exitDialog, which ends the process.
 */
package com.ixnevio.gamecenter;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;

import com.ixnevio.notification.SharePreferenceUtl;

import java.util.ArrayList;
import java.util.Arrays;

public class IxnevioPermissionActivity extends Activity {

	/**
	 * Code used for the permission requests started here and for the settings screen.
	 */
	private static final int REQUEST_PHONE_PERMISSION_CODE = 10001;
	/**
	 * Code of the pending request. onRequestPermissionsResult and onActivityResult act only on
	 * results that carry this code.
	 */
	private int currentRequestCode = REQUEST_PHONE_PERMISSION_CODE;
	/**
	 * Permission currently being asked for, null before the first request. It is static, so it
	 * outlives a recreated instance, and it is also written to the saved state.
	 */
	private static String currentRequestPermission;
	/**
	 * True after a restore from saved state. onCreate has then already re-checked the pending
	 * permission and issued the next request, so the next onActivityResult call is skipped and the
	 * flag cleared, to avoid asking twice.
	 */
	private boolean isSavedInstanceState = false;
	
	/**
	 * Checked in this order, so the first still-missing entry is always the one asked next.
	 * requestNeedPermission picks its rationale text by index into this array, so reordering it
	 * changes which message goes with which permission.
	 */
	private String[] allpermisison = new String[] {
			Manifest.permission.READ_PHONE_STATE,
			Manifest.permission.RECORD_AUDIO,
			Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE,
			};
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        System.out.println("onCreate.....");
        
        // After recreation, resume from the pending permission instead of showing the first-run
        // dialog again. If no permission was pending, the gate starts over.
        if (savedInstanceState != null) {
        	isSavedInstanceState = true;
        	currentRequestPermission = savedInstanceState.getString("permission",null);
        	currentRequestCode = savedInstanceState.getInt("requestcode");
        	System.out.println("onCreate  currentRequestPermission="+currentRequestPermission);
        	if (!TextUtils.isEmpty(currentRequestPermission)){
        		// Granted while away, for example on the settings page: go on to the next missing
        		// permission, or open the game if none is left.
        		if(hasPermission(currentRequestPermission)){
        			ArrayList<String> list = needPermissionsList(allpermisison);
        			if (list.size() == 0){
        				jump();
        			}else{
        				System.out.println("还需要申请的个数："+list.size());
        				requestNeedPermission(currentRequestCode,list.get(0));
        			}
        			// Return so checkPhonePermission below does not start a second chain beside
        			// this one.
        			return;
        		}else{
        			// Still denied: ask for the same permission again, which may show the
        			// rationale dialog first.
        			requestNeedPermission(currentRequestCode,currentRequestPermission);
        			return;
        		}
        		
        	}
        	// No settings result is awaited then, so none is to be skipped.
        	isSavedInstanceState = false;
        	checkPhonePermission();
        }else{
        	System.out.println("没有被系统意外回收");
        	// Fresh start with no saved state, so the full check runs, including the first-run
        	// dialog.
        	checkPhonePermission();	
        }      
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	// Stores the pending permission and code so that onCreate can resume at the same step
    	// after recreation.
    	super.onSaveInstanceState(outState);
       	System.out.println("onSaveInstanceState  currentRequestPermission="+currentRequestPermission);
       	//保存临时变量
       	outState.putString("permission", currentRequestPermission);
       	outState.putInt("requestcode", currentRequestCode);
       	
    }
       
    /**
     * Keeps the input order and returns an empty list when all are granted. Callers treat size
     * zero as the signal to jump and use get(0) as the next permission to request.
     */
    public ArrayList<String> needPermissionsList(String[] permissions){
    	ArrayList<String> list = new ArrayList<String>();
		for (String p : permissions) {
			if (ActivityCompat.checkSelfPermission(this, p) != PackageManager.PERMISSION_GRANTED) {
				list.add(p);
			}
		}
		return list;
    }
    
    /**
     * 
     *  Check  has this  Permission .
     * */
    public boolean hasPermission(String p){
    	System.out.println("hasPermission.....");
    	// Same test as needPermissionsList, applied to one permission.
    	if (ActivityCompat.checkSelfPermission(this, p) != PackageManager.PERMISSION_GRANTED) {
			return false;
		}else{
			return true;
		}
    }
    
    /**
     * 
     * 首次申请 / 禁止后 显示权限 
     * 
     * */
    public boolean isNeedNotice(String p){
    	System.out.println("isNeedNotice...p:"+p);
    	// True after an earlier plain denial. False both before the first request and after the
    	// user chose not to be asked again, which is how the denial branch of
    	// onRequestPermissionsResult tells those apart.
    	if (ActivityCompat.shouldShowRequestPermissionRationale(this, p)) {  
			return true;
		}else{
			return false;
		}
    }
    
    public void requestNeedPermission(int requestCode,String p){
    	// Recorded before any dialog or request, so the result handlers, the saved state and the
    	// confirm listener all see this permission.
    	currentRequestCode = requestCode;
    	currentRequestPermission = p;
    	System.out.println( "requestNeedPermission...");

		if (isNeedNotice(p)) {
			System.out.println( "需要提示......");
			// Stays empty for a permission not in allpermisison, so the dialog then shows no
			// message text.
			String noticeMsg = "";
			if(TextUtils.equals(p, allpermisison[0])){
				noticeMsg = "Obtain device number can accurately analysis the advertising statistic to get better gaming experience";
			}else if (TextUtils.equals(p, allpermisison[1])){
				noticeMsg = "The voice chatting requires your microphone.";
			}else if (TextUtils.equals(p, allpermisison[2])|| TextUtils.equals(p, allpermisison[3])){
				noticeMsg = "The game needs to store some data to let you experience the game much better";
			}
			System.out.println( "noticeMsg:"+noticeMsg);
			// 这儿只要判断一个失败了，就提示用户即可，
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Tips").setMessage(noticeMsg);
			// Not cancelable, so back or an outside tap cannot close it without a choice.
			builder.setCancelable(false);
			builder.setPositiveButton("confirm",
					new DialogInterface.OnClickListener() {

						// Reads currentRequestCode when clicked, not when the dialog was built.
						@Override
						public void onClick(DialogInterface dialog, int which) {

							// 发起请求，弹出权限请求提示框
							ActivityCompat
									.requestPermissions(
											IxnevioPermissionActivity.this,
											new String[] { p },
											currentRequestCode);
						}
					});
			builder.setNegativeButton("deny",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Posted to the main looper so exitDialog is shown after this click
							// has been handled.
							new Handler(Looper.getMainLooper())
									.post(new Runnable() {
										@Override
										public void run() {
											exitDialog();
										}
									});
						}
					});
			builder.show();
			System.out.println( "dialog show......");
		} else {
			System.out.println("开始申请");
			// 直接去发起请求
			System.out.println("code= " + currentRequestCode + " p=" + p);
			// No rationale due, so the request goes out at once. If the user had chosen not to be
			// asked again, the system answers with a denial right away, and
			// onRequestPermissionsResult turns that into the settings dialog.
			ActivityCompat.requestPermissions(IxnevioPermissionActivity.this,
					new String[] { p }, currentRequestCode);
		}
    }
    
    /**
     * Opens this app's system details page. Its return arrives in onActivityResult under the same
     * code, which then re-checks currentRequestPermission.
     */
    public void detailSetting(int requestCode) {
    	Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS
        		,Uri.parse("package:"+this.getPackageName())
        		);
        startActivityForResult(intent,requestCode);
    }
    
    
    
    /**
     * Shown when a denied permission no longer gets a rationale, so another request would be
     * refused without asking. Confirm leads to the settings page and Cancel leads to exitDialog.
     */
    private void openSettings(int requestCode) {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Tips")
        .setMessage("For a better gaming experience,please open the following permissions:\nObtain device number:Accurately analysis the advertising statistic to get better gaming experience.\nAccess data:The game needs to store some data to let you experience the game much better.\nMicrophone:The voice chatting requires your microphone.")
				.setPositiveButton("Confirm",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								detailSetting(requestCode);
							}
						});
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				new Handler(Looper.getMainLooper()).post(new Runnable() {
							@Override
							public void run() {
								exitDialog();
							}
						});
			}
		});
        builder.setCancelable(false);
        AlertDialog dialog = builder.create();
        dialog.show();
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode,
    		String[] permissions, int[] grantResults) {
    	System.out.println("onRequestPermissionsResult....code ="+requestCode+" permissions:"+Arrays.toString(permissions)+" grantResults:"+Arrays.toString(grantResults)+"  PackageManager.PERMISSION_GRANTED="+PackageManager.PERMISSION_GRANTED);

		// Results for other codes are ignored. Every request carries one permission, the pending
		// currentRequestPermission, so only grantResults[0] is read; a cancelled request brings
		// empty arrays and counts as a denial.
		if (currentRequestCode == requestCode) {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				//同意了这个权限
				System.out.println("同意了这个权限。。。。");
				ArrayList<String> list = needPermissionsList(allpermisison);
				if (list.size() == 0){
					jump();
				}else{
					System.out.println("还需要申请的个数："+list.size());
					// Asks for the next missing permission with the default code.
					requestNeedPermission(REQUEST_PHONE_PERMISSION_CODE,list.get(0));
				}
			} else {
				//拒绝了这个权限
				System.out.println("拒绝了这个权限   判断是否点击了不再提示");					
				// Denied with no rationale due: treated as "don't ask again", so only the settings
				// page can grant it now.
				if(!isNeedNotice(currentRequestPermission)){
					System.out.println("拒绝了这个权限 ......点了不在提示  让他设置中打开权限");
					openSettings(requestCode);
				}else{
					System.out.println("拒绝了这个权限 ......重新申请");	
					// Denied, but a rationale is due: ask again, which shows the rationale dialog
					// first. This repeats until the user grants or picks deny.
					requestNeedPermission(requestCode, currentRequestPermission);
				}			
			}
			System.out.println("...........");
		}
		
		System.out.println("onRequestPermissionsResult....end");
    }
   	    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {		
		super.onActivityResult(requestCode, resultCode, data);
		if(isSavedInstanceState){
			isSavedInstanceState = false;
			return;
		}
		
		if (requestCode == currentRequestCode) {		
			System.out.println("onActivityResult......requestcode="+
			requestCode+" resultCode="+resultCode+"currentRequestPermission==="+currentRequestPermission);
			// Back from the settings page: continue if the pending permission is now granted.
			// Otherwise ask for it again, which leads back to the rationale or the settings
			// dialog.
			if(hasPermission(currentRequestPermission)){
    			ArrayList<String> list = needPermissionsList(allpermisison);
    			if (list.size() == 0){
    				jump();
    			}else{
    				System.out.println("还需要申请的个数："+list.size());
    				requestNeedPermission(currentRequestCode,list.get(0));
    			}
			}else{
				requestNeedPermission(currentRequestCode,currentRequestPermission);
			}
		}
	}

	private void checkPhonePermission() {
	    //Android 6.0之前的版本，不用申请权限
		if(getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.M) {
			System.out.println("低于6.0 不需要申请权限");
		    jump();
		    return;
		}
		// The explanation dialog appears while this stored check returns false. The flag is
		// written true only after Confirm has started a request.
		if (!SharePreferenceUtl.showFirstDialog(this, "showFirstDialog")) {
			System.out.println("弹出对话框....");
			new AlertDialog.Builder(this)
					.setTitle("Permission")
					.setMessage("For a better gaming experience, please open the following permissions.\n"
					+ "Obtain device number: Accurately analysis the advertising statistic to get better gaming experience.\n"
					+ "Access data: The game needs to store some data to let you experience the game much better.\n"
					+ "Microphone: The voice chatting requires your microphone.")
					// 第一次进入，点击确定后，发起请求
					.setPositiveButton("Confirm",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,int which) {
									ArrayList<String> list = needPermissionsList(allpermisison);
									if (list.size() == 0){
										jump();
									}else{
										requestNeedPermission(REQUEST_PHONE_PERMISSION_CODE,list.get(0));							    
										// Written after the request is issued. If everything was
										// already granted, jump runs and the flag stays unset.
										SharePreferenceUtl.putValue(IxnevioPermissionActivity.this, "showFirstDialog", true);
									}
								}
							})
					.setCancelable(false)
					.create().show();
		} else {
			//再次进入
			ArrayList<String> list = needPermissionsList(allpermisison);
			if (list.size() == 0){
				jump();
			}else{
				requestNeedPermission(REQUEST_PHONE_PERMISSION_CODE,list.get(0));
			}
		}
	}
	
	
	/**
	 * Finishes this activity after starting the game, so going back from the game does not return
	 * to the gate.
	 */
	private void jump(){
		Intent i = new Intent();
		i.setClass(IxnevioPermissionActivity.this, GameCenterActivity.class);
		startActivity(i);
		finish();
	}
	
	
	/**
	 * 
	 *  此游戏的基础权限  不授权 退出游戏
	 * */
	public void exitDialog() {
		// Final notice for a refused permission. Its only button calls System.exit(0), which ends
		// the whole process, not just this activity.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(false);
		builder.setTitle("Tips");
		builder.setMessage("These are the basic permissions of the game. Because the permissions are not authorized, clicking Confirm will exit the game.");
		builder.setPositiveButton("confirm",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						System.exit(0);
					}
				});
		builder.create().show();
	}
}
