// Stand-in for Google Play services' app indexing Action, which no registry of this project
// serves: the stand-in AppIndex does nothing with it.
package com.google.android.gms.appindexing;

import android.net.Uri;

public final class Action {

	public static final String TYPE_VIEW = "view";

	private Action() {
	}

	public static Action newAction(String type, String name, Uri webUrl, Uri appUri) {
		return new Action();
	}
}
