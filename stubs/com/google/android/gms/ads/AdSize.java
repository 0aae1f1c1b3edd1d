// Stand-in for Google Play services' AdSize, which no registry of this project serves: only the
// banner size that the app asks for.
package com.google.android.gms.ads;

public final class AdSize {

	public static final AdSize BANNER = new AdSize();

	private AdSize() {
	}
}
