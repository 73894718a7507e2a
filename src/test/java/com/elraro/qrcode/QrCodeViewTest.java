/*
 * Checks that QrCodeView builds its panel only on its first size change, places descriptions by
 * locale, and shows a bitmap or a failure text per id. It also checks how SysUtils scales from a
 * 1920-wide design.
 */
package com.elraro.qrcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-xhdpi")
public class QrCodeViewTest {

	@Test
	public void panelIsBuiltOnFirstSizeChangeAndShowsCodes() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		QrCodeView view = new QrCodeView(activity);
		Bitmap bitmap = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
		view.updateQrCode(0, bitmap);
		// Updating before any size is known must not build the panel; only the initial child
		// exists.
		assertEquals(1, view.getChildCount());

		view.layout(0, 0, 1280, 720);
		// The first layout builds the full panel of nine children.
		assertEquals(9, view.getChildCount());
		assertEquals(activity.getString(R.string.title_weixin), view.titleWeixinTV.getText().toString());
		assertEquals(SkyQrcode.getDisplayDived(470), ((FrameLayout.LayoutParams) view.descDownApkTV.getLayoutParams()).leftMargin);
		view.updateQrCode(0, bitmap);
		assertSame(bitmap, ((BitmapDrawable) view.qrCodeDownApkIV.getDrawable()).getBitmap());
		assertEquals(View.INVISIBLE, view.qrCodeDownApkEmptyTV.getVisibility());
		// Id 1 is the Weixin slot: a null bitmap clears its image and shows the failure text.
		view.updateQrCode(1, null);
		assertNull(view.qrCodeWeixinIV.getDrawable());
		assertEquals(activity.getString(R.string.create_qrcode_failed), view.qrCodeWeixinEmptyTV.getText().toString());
		view.layout(0, 0, 720, 1280);
		// A second size change, even to portrait, keeps nine children, so the panel is not built
		// twice.
		assertEquals(9, view.getChildCount());
	}

	@Test
	@Config(qualifiers = "zh")
	public void chineseDescriptionsTakeTheirOwnMargins() {
		QrCodeView view = new QrCodeView(Robolectric.buildActivity(Activity.class).setup().get());
		view.layout(0, 0, 1280, 720);
		assertEquals(SkyQrcode.getDisplayDived(520), ((FrameLayout.LayoutParams) view.descDownApkTV.getLayoutParams()).leftMargin);
		assertEquals(SkyQrcode.getDisplayDived(1080), ((FrameLayout.LayoutParams) view.descWeixinTV.getLayoutParams()).leftMargin);
	}

	@Test
	public void sysUtilsScalesFromA1920WideScreen() {
		SysUtils.getInstance(RuntimeEnvironment.getApplication());
		// The test config gives a 1280-pixel width, so 300 scales by 1280/1920 to 200, and 30 to
		// 20, which halves to 10 at xhdpi density 2. The value -1 passes through unscaled.
		assertEquals(200, SysUtils.getDisplayDived(300));
		assertEquals(10, SysUtils.getDipDived(30));
		assertEquals(-1, SysUtils.getDisplayDived(-1));
	}
}
