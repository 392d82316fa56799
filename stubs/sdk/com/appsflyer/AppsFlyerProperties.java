// Stand-in for AppsFlyer's SDK (ad attribution), which the game ships; only what the plug-ins use.
package com.appsflyer;

public class AppsFlyerProperties {
	public enum EmailsCryptType {
		MD5
	}
}
