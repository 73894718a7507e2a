/*
 * Runs one launch as the host would and saves what appears. The download code is awaited first,
 * then the first started service intent is answered through onHandler. After the Weixin code is
 * awaited, the decor view is drawn to a PNG and the saved code files are printed. No executor is
 * overridden here, so builds finish on AsyncTask threads and waitFor has to poll.
 */
package com.elraro.qrcode;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start example, the host's part and no more: launches SkyQrcode on a 1920x1080 TV screen,
 * answers the Weixin service's part with the address given as -Dweixin, waits for the builds and
 * writes the screen to target/screen.png. Run by the README's start command, not by the tests.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-television-mdpi")
public class Start {

	@Test
	public void start() throws Exception {
		// Without -Dweixin the body is empty, which SkyQrcode treats as a failed answer, so the
		// Weixin wait simply runs out.
		String address = System.getProperty("weixin", "");
		SkyQrcode activity = Robolectric.buildActivity(SkyQrcode.class).setup().get();
		QrCodeView2 view = (QrCodeView2) activity.homeLayout.getChildAt(0);
		waitFor(view.qrCodeDownApkIV);

		// the Weixin service's part: it answers the getqrcode request with its address
		Intent request = shadowOf(activity).getNextStartedService();
		System.out.println("request: " + request.getComponent().flattenToShortString() + " cmd=" + request.getStringExtra("cmd"));
		// The request's target class stands as fromtarget, as if the service itself were
		// answering.
		activity.onHandler(request.getComponent().getClassName(), "com.elraro.qrcode.getqrcode", address.getBytes("UTF-8"));
		waitFor(view.qrCodeWeixinIV);

		View decor = activity.getWindow().getDecorView();
		// The decor size follows the 1920x1080 qualifiers on the class.
		Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(screen));
		File png = new File("target/screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen: " + png.getAbsolutePath());
		for (File file : new File(activity.getFilesDir(), "qrCode").listFiles()) {
			System.out.println("saved: " + file.getAbsolutePath());
		}
	}

	private static void waitFor(ImageView image) throws InterruptedException {
		// Up to 500 polls of 10 ms, about 5 seconds. A timeout ends silently and draws whatever is
		// shown.
		for (int i = 0; i < 500 && image.getDrawable() == null; i++) {
			Thread.sleep(10);
			// Idling delivers results that the background threads have posted to the main looper.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
