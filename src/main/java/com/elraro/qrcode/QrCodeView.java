/*
 * Lays out a full-screen panel with a centered background image, two titles, two descriptions and
 * two QR code slots. Each slot is an image view with a placeholder text over it. The background is
 * added in the constructor. The other children are created once, on the first size change, which
 * sets isViewInited. updateQrCode then fills a slot: a bitmap replaces its placeholder, and a null
 * bitmap turns the placeholder into a failure message. Every position and box size goes through
 * SkyQrcode.getDisplayDived, and every text size through SkyQrcode.getDipDived.
 */
package com.elraro.qrcode;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Locale;

public class QrCodeView extends FrameLayout {
	
    //icons or words for screen
    ImageView bgIV;
    TextView titleDownApkTV;
    TextView titleWeixinTV;
    TextView descDownApkTV;
    TextView descWeixinTV;
    ImageView qrCodeDownApkIV;
    ImageView qrCodeWeixinIV;
    TextView qrCodeDownApkEmptyTV;
    TextView qrCodeWeixinEmptyTV;

    /**
     * Language code of the resource locale, set by getLanguage and tested with contains("zh") to
     * pick the left margins of the two descriptions.
     */
    String language = "";
    Context context;
    /**
     * Set only at the end of initView; it keeps onSizeChanged from building the children twice and
     * makes updateQrCode do nothing until the slots exist.
     */
    private boolean isViewInited = false;

    public QrCodeView(Context context) {
        super(context);
        this.context = context;
        // Runs before any child is built, so the locale-dependent margins in initDescDownloadTV
        // and initDescWeixinTV see the resolved language.
        getLanguage();
        setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Added first, so FrameLayout draws it beneath every child that initView adds later.
        initBGIV();
    }

    /**
     * Reads the language of the configuration locale; if the lookup throws or yields an empty
     * value, it falls back to "zh", so the Chinese margins are the default.
     */
    public void getLanguage() {
        try {
            Locale locale = getResources().getConfiguration().locale;
            language = locale.getLanguage();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (language == null || "".equals(language)) {
            language = "zh";
        }
    }

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// the remaining views are built once, at the first size change
		if (!isViewInited) {
			initView();
		}
	}
    
	/**
	 * Each slot's placeholder is added after its image view, so it draws on top until updateQrCode
	 * hides it; calling this method again would duplicate every child.
	 */
	public void initView(){
		initTitleDownloadTV();
		initTitleWeixinTV();
		initDescDownloadTV();
		initDescWeixinTV();
		initQRCodeDownloadIV();
		initQRCodeWeixinIV();
		isViewInited = true;
	}

    private void initTitleDownloadTV() {
        //init title1 for download by Qrcode
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        lp.leftMargin = SkyQrcode.getDisplayDived(500);
        lp.topMargin = SkyQrcode.getDisplayDived(240);
        titleDownApkTV = new TextView(context);
        titleDownApkTV.setTextSize(SkyQrcode.getDipDived(45));
        titleDownApkTV.setTextColor(Color.parseColor("#01182a"));
        titleDownApkTV.setLayoutParams(lp);
        titleDownApkTV.setSingleLine();
        titleDownApkTV.setGravity(Gravity.CENTER_HORIZONTAL);
        titleDownApkTV.setText(R.string.title_downapk);
        addView(titleDownApkTV);
    }

    private void initTitleWeixinTV() {
        //init title2 for weixin
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(SkyQrcode.getDisplayDived(375), LayoutParams.MATCH_PARENT);
        // Anchored to the right edge: the 375-wide title ends 500 scaled units from the right, and
        // Gravity.RIGHT right-aligns its lines inside that width.
        lp.rightMargin = SkyQrcode.getDisplayDived(500);
        lp.topMargin = SkyQrcode.getDisplayDived(180);
        lp.gravity = Gravity.RIGHT;
        titleWeixinTV = new TextView(context);
        titleWeixinTV.setTextSize(SkyQrcode.getDipDived(45));
        titleWeixinTV.setTextColor(Color.parseColor("#01182a"));
        titleWeixinTV.setLayoutParams(lp);
        titleWeixinTV.setGravity(Gravity.RIGHT);
        titleWeixinTV.setLineSpacing(15, 1);
        titleWeixinTV.setText(R.string.title_weixin);
        addView(titleWeixinTV);
    }

    private void initDescDownloadTV() {
        //init desc for download by qrcode
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        // Any language code containing "zh" gets the 520 margin, and every other language starts
        // 50 units further left at 470; the Weixin description follows the same rule with 1080
        // versus 1050.
        if (language.contains("zh")) {
            lp.leftMargin = SkyQrcode.getDisplayDived(520);
        } else {//other languages
            lp.leftMargin = SkyQrcode.getDisplayDived(470);
        }
        lp.topMargin = SkyQrcode.getDisplayDived(700);
        descDownApkTV = new TextView(context);
        descDownApkTV.setTextSize(SkyQrcode.getDipDived(36));
        descDownApkTV.setTextColor(Color.parseColor("#006f44"));
        descDownApkTV.setLayoutParams(lp);
        descDownApkTV.setGravity(Gravity.LEFT);
        descDownApkTV.setLineSpacing(15, 1);
        descDownApkTV.setText(R.string.desc_downapk);
        addView(descDownApkTV);
    }

    private void initDescWeixinTV() {
        //init desc2 for weixin
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(SkyQrcode.getDisplayDived(376), LayoutParams.MATCH_PARENT);
        if (language.contains("zh")) {
            lp.leftMargin = SkyQrcode.getDisplayDived(1080);
        } else {//other languages
            lp.leftMargin = SkyQrcode.getDisplayDived(1050);
        }
        lp.topMargin = SkyQrcode.getDisplayDived(665);
        descWeixinTV = new TextView(context);
        descWeixinTV.setTextSize(SkyQrcode.getDipDived(36));
        descWeixinTV.setTextColor(Color.parseColor("#054b86"));
        descWeixinTV.setLayoutParams(lp);
        descWeixinTV.setGravity(Gravity.LEFT);
        descWeixinTV.setLineSpacing(15, 1);
        descWeixinTV.setText(R.string.desc_weixin);
        addView(descWeixinTV);
    }

    private void initQRCodeDownloadIV() {
        //init QrCode Showing ImageView for DownloadingApk
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(SkyQrcode.getDisplayDived(330), SkyQrcode.getDisplayDived(330));
        lp.leftMargin = SkyQrcode.getDisplayDived(500);
        lp.topMargin = SkyQrcode.getDisplayDived(330);
        qrCodeDownApkIV = new ImageView(context);
        qrCodeDownApkIV.setLayoutParams(lp);
        addView(qrCodeDownApkIV);

        //init QrCode Text TextView for DownApk
        FrameLayout.LayoutParams lp2 = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        // Placed inside the image square: the image spans left 500 to 830 and top 330 to 660, so
        // the placeholder starts 50 units right of and 120 below the image's corner.
        lp2.leftMargin = SkyQrcode.getDisplayDived(550);
        lp2.topMargin = SkyQrcode.getDisplayDived(450);

        qrCodeDownApkEmptyTV = new TextView(context);
        qrCodeDownApkEmptyTV.setTextSize(SkyQrcode.getDipDived(30));
        qrCodeDownApkEmptyTV.setTextColor(Color.parseColor("#01182a"));
        qrCodeDownApkEmptyTV.setLayoutParams(lp2);
        qrCodeDownApkEmptyTV.setSingleLine();
        qrCodeDownApkEmptyTV.setGravity(Gravity.CENTER_HORIZONTAL);
        qrCodeDownApkEmptyTV.setText(R.string.create_qrcode);
        addView(qrCodeDownApkEmptyTV);
    }

    private void initQRCodeWeixinIV() {
        //init QrCode Showing ImageView for Weixin
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(SkyQrcode.getDisplayDived(330), SkyQrcode.getDisplayDived(330));
        lp.leftMargin = SkyQrcode.getDisplayDived(1080);
        lp.topMargin = SkyQrcode.getDisplayDived(320);
        qrCodeWeixinIV = new ImageView(context);
        qrCodeWeixinIV.setLayoutParams(lp);
        addView(qrCodeWeixinIV);

        //init QrCode Text TextView for weixin
        FrameLayout.LayoutParams lp2 = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        // The Weixin image spans left 1080 to 1410 and top 320 to 650, so this placeholder starts
        // 40 units right of and 130 below its corner.
        lp2.leftMargin = SkyQrcode.getDisplayDived(1120);
        lp2.topMargin = SkyQrcode.getDisplayDived(450);

        qrCodeWeixinEmptyTV = new TextView(context);
        qrCodeWeixinEmptyTV.setTextSize(SkyQrcode.getDipDived(30));
        qrCodeWeixinEmptyTV.setTextColor(Color.parseColor("#01182a"));
        qrCodeWeixinEmptyTV.setLayoutParams(lp2);
        qrCodeWeixinEmptyTV.setSingleLine();
        qrCodeWeixinEmptyTV.setGravity(Gravity.CENTER_HORIZONTAL);
        qrCodeWeixinEmptyTV.setText(R.string.create_qrcode);
        addView(qrCodeWeixinEmptyTV);
    }

    private void initBGIV() {
        // Fixed 1380 by 1017 scaled size, centered both ways by Gravity.CENTER whatever the
        // panel's actual size.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(SkyQrcode.getDisplayDived(1380), SkyQrcode.getDisplayDived(1017));
        lp.gravity = Gravity.CENTER;
        bgIV = new ImageView(context);
        bgIV.setLayoutParams(lp);
        bgIV.setImageResource(R.drawable.bg);
        addView(bgIV);
    }

    /**
     * Shows the bitmap in the Weixin QrCode ImageView (if id is 1) or
     * the DownloadApk QrCode ImageView (if id is 0); a null bitmap
     * shows the failure text instead.
     *
     * @param id which QrCode to update
     * @param bitmap the QrCode image
     */
    public void updateQrCode(int id, Bitmap bitmap) {
    	// Before the first size change the slot fields are still null; a bitmap passed then is
    	// dropped, not queued, so callers can check isViewInited and retry.
    	if(!isViewInited){
    		return;
    	}
        if (id == SkyQrcode.qrCodeDownApkInt) {
            // A null bitmap leaves the image view as it is and only swaps the placeholder to the
            // failure string, which stays visible.
            if (bitmap == null) {
                qrCodeDownApkEmptyTV.setText(R.string.create_qrcode_failed);
            } else {
            	Log.i("SkyQrcode", "updateQrCode : " + bitmap.getWidth() + ", " + bitmap.getHeight());
                qrCodeDownApkIV.setVisibility(View.VISIBLE);
                qrCodeDownApkIV.setImageBitmap(bitmap);
                // Hiding the placeholder uncovers the image, since the placeholder was added after
                // the image view and overlaps it.
                qrCodeDownApkEmptyTV.setVisibility(View.INVISIBLE);
            }
        } else if (id == SkyQrcode.qrCodeWeixinInt) {
            if (bitmap == null) {
                qrCodeWeixinEmptyTV.setText(R.string.create_qrcode_failed);
            } else {
            	Log.i("SkyQrcode", "updateQrCode : " + bitmap.getWidth() + ", " + bitmap.getHeight());
                qrCodeWeixinIV.setVisibility(View.VISIBLE);
                qrCodeWeixinIV.setImageBitmap(bitmap);
                qrCodeWeixinEmptyTV.setVisibility(View.INVISIBLE);
            }
        }
    }
    
    public boolean isViewInited(){
    	return isViewInited;
    }

}
