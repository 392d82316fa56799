// Stand-in for Tapjoy's SDK (ad network), which the game ships; only what the plug-ins use.
package com.tapjoy;

public class TJEventRequest {
}
