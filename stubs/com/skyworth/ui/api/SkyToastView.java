// Stand-in for the TV SDK's SkyToastView: shows its text as an android.widget.Toast.
package com.skyworth.ui.api;

import android.content.Context;
import android.widget.Toast;

public class SkyToastView {

	public enum ShowTime {
		SHOTTIME
	}

	private final Context context;
	private String text;

	public SkyToastView(Context context) {
		this.context = context;
	}

	public void setTostString(String text) {
		this.text = text;
	}

	// The second argument, which callers leave null, is not used by this stand-in.
	public void showToast(ShowTime time, Object extra) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}
}
