// Stand-in for the Amazon ads SDK's banner view: a plain placeholder box that keeps the last
// targeting options it was asked to load. No ad is fetched.
package com.amazon.device.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

public class AdLayout extends View {
	private AdTargetingOptions options;

	public AdLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(Color.LTGRAY);
	}

	public boolean loadAd(AdTargetingOptions options) {
		this.options = options;
		return true;
	}
}
