// Stand-in for the TV SDK's NetApiForCommon: the active network's state from ConnectivityManager,
// read through the listener's Context.
package com.elraro.net.api;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetApiForCommon {

	private final Context context;

	public NetApiForCommon(Context listener) {
		this.context = listener;
	}

	public boolean isConnect() {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		return ni != null && ni.isConnected();
	}
}
