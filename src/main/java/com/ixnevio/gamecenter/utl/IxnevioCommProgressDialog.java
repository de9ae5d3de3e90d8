/*
 * Builds a progress dialog entirely in code: a rounded panel that holds a dashed ring above an
 * optional line of text. The ring turns only while the dialog is shown, and only when an animation
 * resource id was given; dismiss stops it. setMessage sets the text and also shows or hides it,
 * and returns the dialog so calls can be chained.
 */
package com.ixnevio.gamecenter.utl;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The progress dialog of DialogManager: a spinning ring (turned by the anim resource that
 * createDialog is given) above a message, in the Ixnevio_CommProgressDialog style.
 */
public class IxnevioCommProgressDialog extends Dialog {

	/**
	 * The animation resource applied to the ring on show; 0 means the ring stays still.
	 */
	private final int animId;
	private ImageView spinner;
	private TextView messageView;

	private IxnevioCommProgressDialog(Context context, int theme, int animId) {
		super(context, theme);
		this.animId = animId;
		// Sizes are given in dp and scaled to pixels: at density 2.0, pad is 32 px and the ring is
		// 80 px square.
		float density = context.getResources().getDisplayMetrics().density;
		int pad = (int) (16 * density);
		int size = (int) (40 * density);

		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setGravity(Gravity.CENTER);
		root.setPadding(pad, pad, pad, pad);
		GradientDrawable bg = new GradientDrawable();
		bg.setColor(0xCC000000);
		bg.setCornerRadius(8 * density);
		root.setBackground(bg);

		GradientDrawable ring = new GradientDrawable();
		ring.setShape(GradientDrawable.OVAL);
		// The outline is dashed rather than solid, so a rotation of the ring can be seen.
		ring.setStroke((int) (4 * density), Color.WHITE, 12 * density, 6 * density);
		spinner = new ImageView(context);
		spinner.setImageDrawable(ring);
		root.addView(spinner, new LinearLayout.LayoutParams(size, size));

		messageView = new TextView(context);
		messageView.setTextColor(Color.WHITE);
		messageView.setGravity(Gravity.CENTER);
		messageView.setPadding(0, pad / 2, 0, 0);
		messageView.setVisibility(View.GONE);
		root.addView(messageView);
		setContentView(root);
	}

	public static IxnevioCommProgressDialog createDialog(Context context, int animId) {
		return new IxnevioCommProgressDialog(context,
				ResourceUtils.getStyleId(context, "Ixnevio_CommProgressDialog"), animId);
	}

	/** Shows message under the ring; an empty message hides the text. */
	public IxnevioCommProgressDialog setMessage(Context context, String message) {
		messageView.setText(message);
		// Null also counts as empty here, so a null message hides the text line too.
		messageView.setVisibility(TextUtils.isEmpty(message) ? View.GONE : View.VISIBLE);
		return this;
	}

	public void setMessageColor(int color) {
		messageView.setTextColor(color);
	}

	@Override
	public void show() {
		super.show();
		// The animation is loaded anew on every show, after the window is up.
		if (animId != 0) {
			spinner.startAnimation(AnimationUtils.loadAnimation(getContext(), animId));
		}
	}

	@Override
	public void dismiss() {
		spinner.clearAnimation();
		super.dismiss();
	}
}
