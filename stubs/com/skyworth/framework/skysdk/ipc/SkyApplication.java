// Stand-in for the TV SDK's SkyApplication: sends a command to its target the Android way, by
// starting the service that the URI names, with the command and its body as extras.
package com.skyworth.framework.skysdk.ipc;

import android.content.Context;
import android.content.Intent;

public class SkyApplication {

	private static final SkyApplication application = new SkyApplication();

	public static SkyApplication getApplication() {
		return application;
	}

	public void sendCommand(Context caller, SkyCmdURI uri, byte[] body) {
		Intent intent = new Intent();
		intent.setClassName(uri.getPackageName(), uri.getClassName());
		intent.putExtra("cmd", uri.getCmd());
		intent.putExtra("body", body);
		caller.startService(intent);
	}
}
