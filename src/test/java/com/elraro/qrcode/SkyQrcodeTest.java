/*
 * Drives SkyQrcode end to end under Robolectric with the looper paused. Every AsyncTask build is
 * recorded and run at once, so builds counts them, while results reach the UI only when idle()
 * drains the main looper. Each Weixin request shows up as a started service whose cmd extra
 * nextRequest checks. Answers come back through onHandler, and a code's outcome is read by
 * decoding the shown bitmap and by checking the saved file. The cases cover the cached download
 * code, Weixin failure and success, the one-day expiry of the saved Weixin code, the update and
 * network triggers, and the menu and back keys.
 */
package com.elraro.qrcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SkyQrcodeTest {

	private static final String GET_QRCODE = "com.elraro.micromsgtvservice.getqrcode";
	private static final String ADDRESS = "http://weixin.example/tv/42";

	private final List<Runnable> builds = new ArrayList<>();
	private NetworkInfo network;

	@Before
	public void setUp() {
		// Captured before any test goes offline, so setOnline(true) can put the same network back.
		network = connectivity().getActiveNetworkInfo();
		// The runnable runs synchronously on the test thread; the result is still posted to the
		// main looper and waits for idle().
		ShadowPausedAsyncTask.overrideExecutor(r -> {
			builds.add(r);
			r.run();
		});
	}

	@Test
	@Config(qualifiers = "w1280dp-h720dp-mdpi")
	public void launchLoadsBothCodesOnceCreateAndConnectorInitHaveRun() {
		SkyQrcode activity = Robolectric.buildActivity(SkyQrcode.class).create().get();
		assertEquals(LinearLayout.HORIZONTAL, activity.homeLayout.getOrientation());
		// sizes are scaled from a 1920-wide screen
		assertEquals(183, view(activity).qrCodeDownApkIV.getLayoutParams().width);
		// create() alone builds nothing and sends no request: both wait for onCmdConnectorInit,
		// which the stub's onCreate only posts.
		assertTrue(builds.isEmpty());
		assertNull(nextRequest());

		idle();
		// Only the download code is built locally; the Weixin code is requested from the service
		// instead.
		assertEquals(1, builds.size());
		assertNotNull(nextRequest());
		assertNull(nextRequest());
	}

	@Test
	public void downloadCodeIsShownSavedAndReadBackWithoutBuilding() throws Exception {
		SkyQrcode activity = launch();
		String data = new QrCodeDataGenerator().generatorQrCodeData();
		assertEquals(data, decode(view(activity).qrCodeDownApkIV));
		assertEquals(View.INVISIBLE, view(activity).qrCodeDownApkEmptyTV.getVisibility());
		assertTrue(saved(activity, "qrCodeApk.png"));

		// Cleared so that the empty list after the second launch proves the saved download file
		// was read back rather than rebuilt.
		builds.clear();
		SkyQrcode next = launch();
		assertTrue(builds.isEmpty());
		assertEquals(data, decode(view(next).qrCodeDownApkIV));
	}

	@Test
	public void weixinIsRequestedOnlineAndFailsOffline() {
		launch();
		Intent request = nextRequest();
		assertEquals("com.elraro.micromsgtvservice", request.getComponent().getPackageName());
		assertEquals("com.elraro.micromsgtvservice.MicroMsgPushService", request.getComponent().getClassName());

		// Offline, no request is sent; the user gets the unconnect toast and the Weixin slot shows
		// the failure text.
		setOnline(false);
		SkyQrcode offline = launch();
		assertNull(nextRequest());
		assertEquals(offline.getString(R.string.unconnect), ShadowToast.getTextOfLatestToast());
		assertEquals(offline.getString(R.string.create_qrcode_failed), view(offline).qrCodeWeixinEmptyTV.getText().toString());
	}

	@Test
	public void weixinAddressIsBuiltShownSavedAndTimed() throws Exception {
		SkyQrcode activity = launch();
		// An empty body counts as a failed answer: no image, and no file is saved.
		activity.onHandler("service", "com.elraro.qrcode.getqrcode", new byte[0]);
		idle();
		assertEquals(activity.getString(R.string.create_qrcode_failed), view(activity).qrCodeWeixinEmptyTV.getText().toString());
		assertNull(view(activity).qrCodeWeixinIV.getDrawable());
		assertFalse(saved(activity, "qrCodeWeixin.png"));

		activity.onHandler("service", "com.elraro.qrcode.getqrcode", ADDRESS.getBytes());
		idle();
		assertEquals(ADDRESS, decode(view(activity).qrCodeWeixinIV));
		assertTrue(saved(activity, "qrCodeWeixin.png"));
		// A successful Weixin code stores a positive time in the qrcode preferences, which the
		// expiry test then ages.
		assertTrue(activity.getSharedPreferences("qrcode", Context.MODE_PRIVATE).getLong("time", 0) > 0);
	}

	@Test
	public void savedWeixinCodeIsKeptForADayThenRequestedWhenConnected() throws Exception {
		SkyQrcode activity = launch();
		activity.onHandler("service", "com.elraro.qrcode.getqrcode", ADDRESS.getBytes());
		idle();
		// Drained so that the next assertNull refers only to the relaunch.
		drainRequests();

		// Within a day the saved Weixin code is shown and no new request is sent.
		assertEquals(ADDRESS, decode(view(launch()).qrCodeWeixinIV));
		assertNull(nextRequest());

		activity.getSharedPreferences("qrcode", Context.MODE_PRIVATE).edit()
				.putLong("time", System.currentTimeMillis() - 25 * 60 * 60 * 1000L).commit();
		setOnline(false);
		// Even when expired, the saved code is still shown while offline, and no request is made.
		assertEquals(ADDRESS, decode(view(launch()).qrCodeWeixinIV));
		assertNull(nextRequest());

		setOnline(true);
		launch();
		// Once online again, the expired code leads to a fresh request.
		assertNotNull(nextRequest());
	}

	@Test
	public void updateNoticeAndNetworkChangeRequestAgain() {
		SkyQrcode activity = launch();
		drainRequests();
		// The update notice needs no body and triggers a request at once, without idling.
		activity.onHandler("service", "com.elraro.micromsgtvservice.getisupdateqrcode", null);
		assertNotNull(nextRequest());

		activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// The connectivity broadcast reaches the receiver only when the looper is idled.
		idle();
		assertNotNull(nextRequest());
	}

	@Test
	public void menuKeyDeletesAndRebuildsBoth() {
		SkyQrcode activity = launch();
		activity.onHandler("service", "com.elraro.qrcode.getqrcode", ADDRESS.getBytes());
		idle();
		drainRequests();
		builds.clear();

		// Menu deletes both saved codes and rebuilds: one local download build, and a new Weixin
		// request instead of a build.
		activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		idle();
		assertEquals(1, builds.size());
		assertTrue(saved(activity, "qrCodeApk.png"));
		assertFalse(saved(activity, "qrCodeWeixin.png"));
		assertNotNull(nextRequest());
	}

	@Test
	public void backKeyCancelsTheRunningBuildAndFinishes() {
		// This executor only records the runnable, so the download build stays pending until the
		// test runs it.
		ShadowPausedAsyncTask.overrideExecutor(builds::add);
		SkyQrcode activity = launch();
		assertEquals(1, builds.size());

		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// The build runs only after back has cancelled it, so its result must go to onCancelled:
		// no done log, and nothing saved.
		builds.get(0).run();
		idle();
		assertTrue(activity.isFinishing());
		assertTrue(logged("onQrCodeBuildCancel"));
		assertFalse(logged("onQrCodeBuildDone"));
		assertFalse(saved(activity, "qrCodeApk.png"));
	}

	private SkyQrcode launch() {
		// setup() runs create, start and resume; the idle() after it delivers the connector init
		// and any build results.
		SkyQrcode activity = Robolectric.buildActivity(SkyQrcode.class).setup().get();
		idle();
		return activity;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static QrCodeView2 view(SkyQrcode activity) {
		return (QrCodeView2) activity.homeLayout.getChildAt(0);
	}

	// Robolectric leaves an empty file where a missing one was read, so a saved code is a non-empty file
	private static boolean saved(SkyQrcode activity, String name) {
		return new File(activity.getFilesDir(), "qrCode/" + name).length() > 0;
	}

	private void setOnline(boolean online) {
		shadowOf(connectivity()).setActiveNetworkInfo(online ? network : null);
	}

	private static ConnectivityManager connectivity() {
		return (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	private static Intent nextRequest() {
		// Each call takes one started service, in order; null when none remain.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		if (intent != null) {
			assertEquals(GET_QRCODE, intent.getStringExtra("cmd"));
		}
		return intent;
	}

	private static void drainRequests() {
		// Discards every pending request so later checks see only new ones.
		while (nextRequest() != null) {
		}
	}

	private static boolean logged(String message) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(SkyQrcode.TAG)) {
			// Exact match against messages logged under SkyQrcode.TAG.
			if (item.msg.equals(message)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Reads the shown pixels back and decodes them with ZXing, so tests compare the encoded text,
	 * not bitmap identity. It throws if no code can be found.
	 */
	private static String decode(ImageView image) throws Exception {
		Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
		int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
		bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
		return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
	}
}
