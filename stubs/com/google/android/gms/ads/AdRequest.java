// Stand-in for Google Play services' AdRequest, which no registry of this project serves: an empty
// request that the stand-in AdView ignores.
package com.google.android.gms.ads;

public final class AdRequest {

	private AdRequest() {
	}

	public static final class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
