// Stand-in for Google Play services (Google sign-in and push), which the game ships; only what the plug-ins use.
package com.google.android.gms.plus;

import com.google.android.gms.common.AccountPickerActivity;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.plus.model.people.Person;

public class Plus {
	public static final Object API = new Object();
	public static final Object SCOPE_PLUS_LOGIN = "https://www.googleapis.com/auth/plus.login";
	public static final People PeopleApi = new People();
	public static final Accounts AccountApi = new Accounts();

	public static class People {
		/** The chosen account's person, or null when the client is not connected. */
		public Person getCurrentPerson(GoogleApiClient client) {
			String account = AccountPickerActivity.choice(client.getContext()).getString("account", null);
			return client.isConnected() && account != null ? new Person(account) : null;
		}
	}

	public static class Accounts {
		public void clearDefaultAccount(GoogleApiClient client) {
			AccountPickerActivity.choice(client.getContext()).edit().remove("account").commit();
		}

		/** Succeeds while the client is connected; the client is disconnected after. */
		public PendingResult<Status> revokeAccessAndDisconnect(GoogleApiClient client) {
			Status status = new Status(client.isConnected());
			clearDefaultAccount(client);
			client.disconnect();
			return new PendingResult<Status>(status);
		}
	}
}
