// Stand-in for Google Play services' GoogleApiClient, which no registry of this project serves. It
// reaches no service: connect and disconnect do nothing.
package com.google.android.gms.common.api;

import android.content.Context;

public class GoogleApiClient {

	private GoogleApiClient() {
	}

	public void connect() {
	}

	public void disconnect() {
	}

	public static final class Builder {
		public Builder(Context context) {
		}

		public Builder addApi(Object api) {
			return this;
		}

		public GoogleApiClient build() {
			return new GoogleApiClient();
		}
	}
}
