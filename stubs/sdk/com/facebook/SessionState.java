// Stand-in for the Facebook SDK (sign-in and sharing), which the game ships; only what the plug-ins use.
package com.facebook;

public enum SessionState {
	CREATED, OPENING, OPENED, OPENED_TOKEN_UPDATED, CLOSED_LOGIN_FAILED, CLOSED
}
