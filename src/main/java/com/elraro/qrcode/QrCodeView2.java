/*
 * Lays out two QR code slots, each an image view with a placeholder text drawn over it, and fills
 * them through updateQrCode as bitmaps arrive. Unlike QrCodeView, the constructor builds both
 * slots at once. As a result, isViewInited is true as soon as construction returns, and updates
 * are accepted immediately. A null bitmap turns a slot's placeholder into a failure message, and a
 * bitmap hides the placeholder and shows the image.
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

public class QrCodeView2 extends FrameLayout {
	
    //icons or words for screen
    ImageView bgIV;
    ImageView qrCodeDownApkIV;
    ImageView qrCodeWeixinIV;
    TextView qrCodeDownApkEmptyTV;
    TextView qrCodeWeixinEmptyTV;

    String language = "";
    Context context;
    /**
     * Set at the end of initView, which the constructor calls, so it is false only during
     * construction.
     */
    private boolean isViewInited = false;

    public QrCodeView2(Context context) {
        super(context);
        this.context = context;
        getLanguage();
        setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Builds the slots here instead of waiting for onSizeChanged, so updateQrCode works right
        // after construction.
        initView();
    }

    /**
     * Same fallback as in QrCodeView: a failing lookup or an empty code leaves "zh".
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
        // Only logs; unlike QrCodeView, no children are built here.
        Log.i("qrcode", "onSizeChanged");
	}
    
	/**
	 * Adds each placeholder after its image view so it draws over the image until updateQrCode
	 * hides it; a second call would add duplicate slots.
	 */
	public void initView(){
		initQRCodeDownloadIV();
		initQRCodeWeixinIV();
		isViewInited = true;
	}

    private void initQRCodeDownloadIV() {
        //init QrCode Showing ImageView for DownloadingApk
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(SkyQrcode.getDisplayDived(275), SkyQrcode.getDisplayDived(280));
        lp.leftMargin = SkyQrcode.getDisplayDived(170);
        lp.topMargin = SkyQrcode.getDisplayDived(725);
        qrCodeDownApkIV = new ImageView(context);
        qrCodeDownApkIV.setLayoutParams(lp);
        addView(qrCodeDownApkIV);

        //init QrCode Text TextView for DownApk
        FrameLayout.LayoutParams lp2 = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        lp2.leftMargin = SkyQrcode.getDisplayDived(185);
        lp2.topMargin = SkyQrcode.getDisplayDived(845);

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
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(SkyQrcode.getDisplayDived(275), SkyQrcode.getDisplayDived(280));
        lp.leftMargin = SkyQrcode.getDisplayDived(574);
        lp.topMargin = SkyQrcode.getDisplayDived(724);
        qrCodeWeixinIV = new ImageView(context);
        qrCodeWeixinIV.setLayoutParams(lp);
        addView(qrCodeWeixinIV);

        //init QrCode Text TextView for weixin
        FrameLayout.LayoutParams lp2 = new FrameLayout.LayoutParams(SkyQrcode.getDisplayDived(275), LayoutParams.MATCH_PARENT);
        lp2.leftMargin = SkyQrcode.getDisplayDived(574);
        lp2.topMargin = SkyQrcode.getDisplayDived(825);

        qrCodeWeixinEmptyTV = new TextView(context);
        qrCodeWeixinEmptyTV.setTextSize(SkyQrcode.getDipDived(30));
        qrCodeWeixinEmptyTV.setTextColor(Color.parseColor("#01182a"));
        qrCodeWeixinEmptyTV.setLayoutParams(lp2);
        qrCodeWeixinEmptyTV.setGravity(Gravity.CENTER_HORIZONTAL);
        qrCodeWeixinEmptyTV.setText(R.string.create_qrcode);
        addView(qrCodeWeixinEmptyTV);
    }

    private void initBGIV() {
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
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
    	// Returns silently while isViewInited is false, which here can only happen during
    	// construction.
    	if(!isViewInited){
    		return;
    	}
        if (id == SkyQrcode.qrCodeDownApkInt) {
            // With a null bitmap the image view stays unchanged and the placeholder switches to
            // the failure text.
            if (bitmap == null) {
                qrCodeDownApkEmptyTV.setText(R.string.create_qrcode_failed);
            } else {
            	Log.i("SkyQrcode", "updateQrCode : " + bitmap.getWidth() + ", " + bitmap.getHeight());
                qrCodeDownApkIV.setVisibility(View.VISIBLE);
                qrCodeDownApkIV.setImageBitmap(bitmap);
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
