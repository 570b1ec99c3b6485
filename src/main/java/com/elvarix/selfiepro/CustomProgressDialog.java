/*
 * Shows a full-screen, translucent, non-cancelable loading dialog whose container gravity
 * positions a frame-animation spinner. The animation starts when the dialog is built or when
 * animateStart is called, and stops in animateStop or dismiss.
 */
package com.elvarix.selfiepro;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.LinearLayout;

public class CustomProgressDialog extends Dialog {


	public CustomProgressDialog(Context context, int gravity) {
		super(context, android.R.style.Theme_Translucent);
		// The title feature must be requested before setContentView, or the window rejects the
		// request.
		if (getWindow() != null){
			getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		}
		setContentView(R.layout.dialog_progress);
		setCancelable(false);
		((LinearLayout)findViewById(R.id.layoutLoading)).setGravity(gravity);
		// Starting the animation is posted to the view's queue rather than done inline, so it runs
		// after the view has been laid out.
		findViewById(R.id.ProgressBarThumbnailLoading).post(new Runnable() {
			public void run() {
				((AnimationDrawable)findViewById(R.id.ProgressBarThumbnailLoading).getBackground()).start();
			}
		});

	}
	public void animateStart(int gravity){
		((LinearLayout)findViewById(R.id.layoutLoading)).setGravity(gravity);
		findViewById(R.id.ProgressBarThumbnailLoading).post(new Runnable() {
			public void run() {
				((AnimationDrawable)findViewById(R.id.ProgressBarThumbnailLoading).getBackground()).start();
			}
		});
	}

	public void animateStop(){
		((AnimationDrawable)findViewById(R.id.ProgressBarThumbnailLoading).getBackground()).stop();
	}

	@Override
	public void dismiss() {
		((AnimationDrawable)findViewById(R.id.ProgressBarThumbnailLoading).getBackground()).stop();
		super.dismiss();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Long-pressing Back is swallowed; a plain Back press goes to the superclass, where
		// setCancelable(false) keeps the dialog open.
		if (event.isLongPress() && keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}
}
