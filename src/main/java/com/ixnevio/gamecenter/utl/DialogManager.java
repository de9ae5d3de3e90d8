/*
 * Static helpers that hold at most one progress dialog and one two-button alert at a time, both
 * built from resources looked up by name through ResourceUtils. showProgress creates and shows the
 * progress dialog only when none is held, and dismiss releases it. showDialog reuses the held
 * alert, sets its layout, and binds the title, message and buttons into static fields. The colour
 * setters restyle those fields, so they affect the alert from the latest showDialog call, and they
 * return that alert, which is null after dialogDismiss.
 */
package com.ixnevio.gamecenter.utl;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class DialogManager {

	private static AlertDialog tDialog;
	private static TextView message;
	private static Button yesButtton, cancleButton;

	private static TextView title;
	/**
	 * Held progress dialog. Null means none is held, which lets the next showProgress create one.
	 */
	private static IxnevioCommProgressDialog dialog;
	
	public static void showProgress(Context context, CharSequence message,
			boolean indeterminate, boolean cancelable) {
		// A call while a progress dialog is held does nothing, and its new message is not applied.
		if (null == dialog) {
			dialog = IxnevioCommProgressDialog.createDialog(context,ResourceUtils.getAnimId(context,"ixnevio_progressdialog_anim"));
			dialog.setMessage(context, "" + message);
			if (dialog == null){
				return;
			}else{
				dialog.setCancelable(cancelable);
				// Cancelling goes through dismiss so the static field is cleared and a later
				// showProgress can show again.
				if(cancelable){
					dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
	                    @Override
	                    public void onCancel(DialogInterface dialog) {
	                        dismiss();
	                    }
	                });
				}
				dialog.show();
			}
		}
	}

	public static void setProgressMessageColor(int messagecolor) {
		// Needs a held progress dialog, so call it between showProgress and dismiss.
		dialog.setMessageColor(messagecolor);
	}
	
	public static void dismiss() {
		if (null != dialog) {
			dialog.dismiss();
			dialog = null;
		}
	}
	
	/*****
	*  Common Dialog Manager
	*  
	* *****/
	public static void showDialog(Context context, String title_text,
			String mess, String yes_text,
			View.OnClickListener yesclick, String cancel_text,View.OnClickListener cancelclick) {
		// The alert is kept across calls; only the window content and the static view fields are
		// rebound each time.
		if (null == tDialog) {
			tDialog = new AlertDialog.Builder(context,ResourceUtils.getStyleId(context,"Ixnevio_CommProgressDialog")).create();
			tDialog.setCancelable(false);
			tDialog.setCanceledOnTouchOutside(false);
		}
		// Shown first so the custom layout set next replaces the alert's default content, instead
		// of being replaced by it when the dialog is created.
		tDialog.show();
		tDialog.getWindow().setContentView(ResourceUtils.getLayoutId(context,"ixnevio_alerdialog_layout"));
		title = tDialog.getWindow().findViewById(ResourceUtils.getId(context,"ixnevio_dialog_title_textview"));
		title.setText(title_text);
		message = tDialog.getWindow().findViewById(ResourceUtils.getId(context,"ixnevio_dialog_message_textview"));
	    // Lets a long message scroll inside the text view.
	    message.setMovementMethod(ScrollingMovementMethod.getInstance());
		message.setText(mess);
		yesButtton = tDialog.getWindow().findViewById(ResourceUtils.getId(context,"ixnevio_dialog_yes_button"));
		yesButtton.setOnClickListener(yesclick);
		yesButtton.setText(yes_text);
		cancleButton = tDialog.getWindow().findViewById(ResourceUtils.getId(context,"ixnevio_dialog_cancel_button"));
		cancleButton.setOnClickListener(cancelclick);
		cancleButton.setText(cancel_text);
	}

	public static void dialogDismiss() {
		if (null != tDialog) {
			tDialog.dismiss();
			// Cleared so the next showDialog builds a new alert with the context it is given.
			tDialog = null;
		}
	}
	
	public static AlertDialog setDialogTitleTextColor(int title_color){
		// Does nothing before the first showDialog call, since the view field is still null.
		if(title != null){
			title.setTextColor(title_color);
		}
		return tDialog;
	}

	public static AlertDialog setDialogMessageTextColor(int message_color){
		if(message != null){
			message.setTextColor(message_color);
		}
		return tDialog;
	}

	public static AlertDialog setDialogButtonTextColor(int button_color){
		if(yesButtton != null){
			yesButtton.setTextColor(button_color);
		}
		if(cancleButton != null){
			cancleButton.setTextColor(button_color);
		}
		return tDialog;
	}
	
}
