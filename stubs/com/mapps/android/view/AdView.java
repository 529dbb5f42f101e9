// Stand-in for the mapps banner ad view: a plain placeholder box that only records whether its
// ad service was started. No ad is fetched.
package com.mapps.android.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
	private boolean started = false;

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(Color.LTGRAY);
	}

	public void StartService() {
		started = true;
	}

	public void StopService() {
		started = false;
	}

	public boolean isStarted() {
		return started;
	}
}
