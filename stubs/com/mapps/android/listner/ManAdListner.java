// Stand-in for the mapps ad SDK's listener (the ad service is not rebuilt here).
package com.mapps.android.listner;

import android.view.View;

public interface ManAdListner {
	void onFailedToReceive(View view, int errType);

	void onChargeableBannerType(View view, boolean isChargeable);
}
