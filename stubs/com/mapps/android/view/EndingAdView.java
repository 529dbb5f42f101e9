// Stand-in for the mapps ending (exit dialog) ad view: a plain placeholder box that keeps the
// section it was started with and its listener. No ad is fetched.
package com.mapps.android.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

import com.mapps.android.listner.ManAdListner;

public class EndingAdView extends View {
	private String section;
	private ManAdListner listener;

	public EndingAdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(Color.LTGRAY);
	}

	public void startEndingAdView(String section) {
		this.section = section;
	}

	public void setManAdListner(ManAdListner listener) {
		this.listener = listener;
	}

}
