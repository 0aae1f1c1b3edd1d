// Stand-in for Google Play services' AppIndex, which no registry of this project serves. App
// indexing is not rebuilt here: starting and ending a view do nothing.
package com.google.android.gms.appindexing;

import com.google.android.gms.common.api.GoogleApiClient;

public final class AppIndex {

	public static final Object API = new Object();

	private AppIndex() {
	}

	public static final class AppIndexApi {
		public static void start(GoogleApiClient client, Action action) {
		}

		public static void end(GoogleApiClient client, Action action) {
		}
	}
}
