// Stand-in for Google Play services' AdView, which no registry of this project serves. An ad
// service is not rebuilt here: this view stays empty and takes no room, and its calls do nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

	public AdView(Context context) {
		super(context);
	}

	public void setAdSize(AdSize adSize) {
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void loadAd(AdRequest adRequest) {
	}

	public void destroy() {
	}

	public void pause() {
	}

	public void resume() {
	}
}
