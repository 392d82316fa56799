// Stand-in for Tapjoy's SDK (ad network), which the game ships; only what the plug-ins use.
package com.tapjoy;

public interface TJEventCallback {
	void sendEventCompleted(TJEvent event, boolean success);

	void sendEventFail(TJEvent event, TJError error);

	void contentIsReady(TJEvent event, int errorCode);

	void didRequestAction(TJEvent event, TJEventRequest eventRequest);

	void contentDidShow(TJEvent event);

	void contentDidDisappear(TJEvent event);
}
