// Stand-in for Google Play services (Google sign-in and push), which the game ships; only what the plug-ins use.
package com.google.android.gms.plus.model.people;

import java.util.UUID;

public class Person {
	private final String account;

	public Person(String account) {
		this.account = account;
	}

	/** Stable for the account. */
	public String getId() {
		// A hash of the account name, not a profile id.
		return String.valueOf(UUID.nameUUIDFromBytes(account.getBytes()).getMostSignificantBits() & Long.MAX_VALUE);
	}

	public String getName() {
		return account;
	}

	public String getAboutMe() {
		return null;
	}

	public String getUrl() {
		return null;
	}
}
