// Stand-in for the TV SDK's SkyActivity: an Activity with the SDK's IPC callbacks. Its command
// connector is ready as soon as the activity exists, so onCreate posts onCmdConnectorInit() once
// and makes the activity the listener that SkyContext.getListener() returns.
package com.skyworth.framework.skysdk.ipc;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public abstract class SkyActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SkyContext.listener = this;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				onCmdConnectorInit();
			}
		});
	}

	public abstract String getCmdClassName();

	public abstract byte[] onHandler(String fromtarget, String cmd, byte[] body);

	public abstract void onResult(String fromtarget, String cmd, byte[] body);

	public abstract byte[] requestPause(String fromtarget, String cmd, byte[] body);

	public abstract byte[] requestResume(String fromtarget, String cmd, byte[] body);

	public abstract byte[] requestRelease(String fromtarget, String cmd, byte[] body);

	public abstract byte[] requestStartToVisible(String fromtarget, String cmd, byte[] body);

	public abstract byte[] requestStartToForground(String fromtarget, String cmd, byte[] body);

	public abstract void onCmdConnectorInit();
}
