/*
 * Shows a title-less, non-cancelable, partly translucent dialog whose layout image plays a frame
 * animation while it is open. The animation starts when onCreate builds the content and stops
 * through the dismiss listener that the constructor registers on the dialog itself.
 */
package com.dralelin.utils;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.axion.reversevideo.R;

@SuppressLint("NewApi")
public class CustomCirProgressBar extends Dialog implements
		DialogInterface.OnShowListener, DialogInterface.OnDismissListener {

	AnimationDrawable mAnimation;
	Context mContext;
	ImageView ivProgress;

	@Override
	public void onDismiss(DialogInterface dialog)
	{
		super.dismiss();
		this.mAnimation.stop();
	}

	@Override
	public void onShow(DialogInterface dialog)
	{
		super.show();
	}

	public CustomCirProgressBar(Context context)
	{
		super(context);
		this.mContext = context;
		setOnShowListener(this);
		// This registration is what makes onDismiss run and stop the animation.
		setOnDismissListener(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Window features must be requested before setContentView adds content, so these window
		// steps stay ahead of it.
		WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
		getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		layoutParams.alpha = 0.8F;
		getWindow().setAttributes(layoutParams);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_progress);
		// Back presses and outside touches cannot close the dialog, so the caller must dismiss it.
		setCancelable(false);
		this.ivProgress = findViewById(R.id.ivProgress);
		// The cast needs the ivProgress image in dialog_progress to hold an AnimationDrawable; any
		// other drawable throws ClassCastException.
		this.mAnimation = ((AnimationDrawable)this.ivProgress.getDrawable());
		this.mAnimation.start();
	}
}
