/*
 * Checks PluginAppsflyer through command 3 only. The JSON field type picks the action: 0 tracks an
 * event with its params, 1 sets a value chosen by subtype, and 2 answers the AppsFlyer id. The
 * test reads back the static AppsFlyerLib fields to see what the plug-in passed on.
 */
package com.velverel.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.appsflyer.AppsFlyerLib;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

public class PluginAppsflyerTest extends HostTest {
	void send(int requestCode, String msg) throws Exception {
		PluginUtils.loadPlugin("com/velverel/plugin/PluginAppsflyer").sendCommand(requestCode, 3, new JSONObject(msg));
	}

	@Test
	public void tracksAnEventAndKeepsItsId() throws Exception {
		// events is static and HostTest does not clear it, so it is emptied here before index 0 is
		// read.
		AppsFlyerLib.events.clear();
		send(1, "{\"type\":0,\"event\":\"purchase\",\"params\":{\"item\":\"sword\",\"price\":3}}");
		expect(1, 0, null);
		Map<String, Object> values = new HashMap<String, Object>();
		values.put("item", "sword");
		// The JSON params object is expected as a Map, with the number kept as the Integer 3.
		values.put("price", 3);
		assertEquals("purchase", AppsFlyerLib.events.get(0)[0]);
		assertEquals(values, AppsFlyerLib.events.get(0)[1]);

		send(2, "{\"type\":2}");
		// The id is only checked for presence here; it must come back equal when it is asked for
		// again as request 3.
		String id = expect(2, 0, null).details;
		assertNotNull(id);
		send(3, "{\"type\":2}");
		expect(3, 0, id);
	}

	@Test
	public void setsCurrencyUserIdAndHashedMail() throws Exception {
		send(4, "{\"type\":1,\"subtype\":0,\"currency\":\"EUR\"}");
		send(5, "{\"type\":1,\"subtype\":1,\"userId\":\"u7\"}");
		send(6, "{\"type\":1,\"subtype\":2,\"mail\":\"player@example.test\"}");
		// All three results are read after the three sends, in request order 4, 5, 6.
		expect(4, 0, null);
		expect(5, 0, null);
		expect(6, 0, null);
		// The three values are joined with spaces, and the mail appears in the list form of
		// userEmails.
		assertEquals("EUR u7 [3c99094c8975204d39918451c4d81331]", AppsFlyerLib.currencyCode + " " + AppsFlyerLib.appUserId + " " + AppsFlyerLib.userEmails);
	}
}
