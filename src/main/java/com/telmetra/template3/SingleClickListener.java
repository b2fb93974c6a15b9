package com.telmetra.template3;

import android.view.View;

/**
 * Passes only the first click on to onOneClick, so a second tap while a send is under way does
 * nothing. reset() lets the next click through again.
 */
public abstract class SingleClickListener implements View.OnClickListener {

	private boolean clicked = false;

	public abstract void onOneClick(View v);

	@Override
	public final void onClick(View v) {
		if (clicked) {
			return;
		}
		clicked = true;
		onOneClick(v);
	}

	public void reset() {
		clicked = false;
	}
}
