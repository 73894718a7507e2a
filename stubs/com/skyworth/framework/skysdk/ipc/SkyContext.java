// Stand-in for the TV SDK's SkyContext: holds the command listener, the SkyActivity last created.
package com.skyworth.framework.skysdk.ipc;

public class SkyContext {

	static SkyActivity listener;

	public static SkyActivity getListener() {
		return listener;
	}
}
