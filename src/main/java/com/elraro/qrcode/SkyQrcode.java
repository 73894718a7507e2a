/*
 * An activity that shows two QR code images, keyed by qrCodeDownApkInt (0) and qrCodeWeixinInt
 * (1), in a single QrCodeView2. Loading starts only on the second call to refreshUI, from onCreate
 * or onCmdConnectorInit, which posts initData to the handler. For each id, a PNG cached under the
 * app's files directory is shown if it decodes and is not stale. Otherwise QrCodeBuilder rebuilds
 * it, and its done callback displays and saves the result. Id 1 needs a payload from another
 * service: getWeixinUrl sends a command, the reply arrives as QRCODE_COMMAND in onHandler, and
 * NetReceiver retries id 1 when the network returns.
 */
package com.elraro.qrcode;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.skyworth.framework.skysdk.android.SkySystemUtil;
import com.skyworth.framework.skysdk.ipc.SkyActivity;
import com.skyworth.framework.skysdk.ipc.SkyApplication;
import com.skyworth.framework.skysdk.ipc.SkyCmdURI;
import com.skyworth.framework.skysdk.ipc.SkyContext;
import com.skyworth.ui.api.SkyToastView;
import com.elraro.net.api.NetApiForCommon;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;

/**
 * 该模块的作用：
 * 生成二维码图片
 * 在某特殊情况下，重新生成二维码图片
 * 显示二维码图片
 */

public class SkyQrcode extends SkyActivity implements
		QrCodeBuilder.QrCodeBuilderListener{

	public static final String TAG = "SkyQrcode";
	/**
	 * These ids are the keys passed to QrCodeBuilder and QrCodeView2 and used to pick a cache
	 * file; every switch in this class handles only 0 and 1.
	 */
	public static final int qrCodeDownApkInt = 0;
	public static final int qrCodeWeixinInt = 1;
	// qrCode store
	private static final String qrCodeDownApkFileName = "qrCodeApk.png";
	private static final String qrCodeWeixinFileName = "qrCodeWeixin.png";
	// command
	private static final String QRCODE_COMMAND = "com.elraro.qrcode.getqrcode";
	/**
	 * Sent out by getWeixinUrl; the answer is expected back as QRCODE_COMMAND with the payload in
	 * the body.
	 */
	private static final String GET_QRCODE_COMMAND = "com.elraro.micromsgtvservice.getqrcode";
	/**
	 * Receiving this only repeats the request made by getWeixinUrl; the new payload still arrives
	 * through QRCODE_COMMAND.
	 */
	private static final String CHECK_QRCODE_COMMAND = "com.elraro.micromsgtvservice.getisupdateqrcode";
	
	/**
	 * Set in onCreate so the anonymous Handler can register the activity as builder listener,
	 * since this inside the Handler is the Handler.
	 */
	public static SkyQrcode instance;
	// layout 
	protected LinearLayout homeLayout =  null; 
	private QrCodeView2 qrCodeView = null;
	/**
	 * Kept as fields so exit can stop builds that are still running.
	 */
	private QrCodeBuilder qrCodeDownApkBuilder = null;
	private QrCodeBuilder qrCodeWeixinBuilder = null;
	
	private NetReceiver netReceiver;
	/**
	 * Static and shared with the static getters below; stays 1.0, meaning no scaling, until
	 * onCreate computes it.
	 */
	private static float resolutionDiv = 1.0f;
	private static float dipDiv = 1.0f;

	// handler
	public static final int handlerInitData = 0;
	public static final int handlerWeixinQrcode = 1;
	
	/**
	 * First refreshUI call only sets this; every later call posts initData, so loading waits for
	 * both onCreate and onCmdConnectorInit.
	 */
	private boolean canRefresh = false;
	/**
	 * Bound to the looper of the thread that constructs the activity, so initData and builds
	 * started here run on that thread.
	 */
	Handler handler = new Handler(Looper.myLooper()){
		@Override
		public void handleMessage(Message msg) {
			if(msg.what == handlerInitData) {
				initData();
			}else if(msg.what == handlerWeixinQrcode) {
				// String.valueOf turns a null msg.obj into the text "null" rather than failing.
				qrCodeWeixinBuilder = new QrCodeBuilder();
				qrCodeWeixinBuilder.setQrCodeBuilderListener(instance);
				qrCodeWeixinBuilder.startBuildQrCode(qrCodeWeixinInt,String.valueOf(msg.obj));
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
	    Log.i(TAG, "onCreate start ##");

		// 1 create root layout
		homeLayout = new LinearLayout(this);

		homeLayout.setOrientation(LinearLayout.HORIZONTAL);
		homeLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		homeLayout.setGravity(Gravity.TOP | Gravity.LEFT);
		
		// 2 init display scale and view
		setDisplayDivedAndDipDived();
		// Must run before refreshUI and before the receiver is registered, because both paths
		// reach qrCodeView.
		initView();
		
		// 3 set view to core
		setContentView(homeLayout);

		// init data
		refreshUI();
		
		// net change
		netReceiver = new NetReceiver();
		IntentFilter mFilter = new IntentFilter();
		mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		// Unregistered in onDestroy.
		registerReceiver(netReceiver, mFilter);

	    Log.i(TAG, "onCreate finish ##");
	}
	
	@Override
	protected void onResume() {
		Log.i(TAG, "skyQrcode onResume");
		super.onResume();
	}
	
	private void initView() {
		qrCodeView = new QrCodeView2(this);
		homeLayout.addView(qrCodeView);
	}
	
	private void initData() {
		Log.i(TAG, "skyQrcode initData");
		// Id 0 is loaded before id 1; each decides on its own between the cache and a rebuild.
		initQRCodeBitmap(qrCodeDownApkInt);
		initQRCodeBitmap(qrCodeWeixinInt);
		System.out.println("skyQrcode initData end");
	}
	
	// show bitmap
	private void initQRCodeBitmap(int id) {
		// get bitmap from local
		Bitmap qrBitmap = getQRCodeBitmap(id);

		// check whether the stored qr code has to be rebuilt
		boolean isNeed = isNeedUpdate(id);
		Log.i(TAG, "isneed " + isNeed+",,id==="+id);
		// Id 0 is never stale, so it is rebuilt only when its file is missing or cannot be
		// decoded.
		if(qrBitmap != null && !isNeed) {
			// show bitmap
			qrCodeView.updateQrCode(id, qrBitmap);
		}else{
			// Id 0 is built right away from locally generated data. Id 1 cannot be, because its
			// data comes from another service, so it is only requested here.
			switch(id) {
			case qrCodeDownApkInt:
				qrCodeDownApkBuilder = new QrCodeBuilder();
				qrCodeDownApkBuilder.setQrCodeBuilderListener(this);
				qrCodeDownApkBuilder.startBuildQrCode(id,new QrCodeDataGenerator().generatorQrCodeData());
				break;

			case qrCodeWeixinInt:
				getWeixinUrl();
				break;
			}
		}
	}
	/**
	 * use set the position dived the diplay 
	 */
	private void setDisplayDivedAndDipDived() {
		// Scale relative to a 1920-pixel-wide layout: a 1280-wide display gives 1920/1280 = 1.5,
		// and density 1.0 then gives dipDiv 1.5.
		resolutionDiv = 1920f / SkySystemUtil.getDisplayWidth(this);
		dipDiv = resolutionDiv * SkySystemUtil.getDisplayDensity(this);
	}
	
	/**
	 * use get dived resolution
	 * @param x
	 * @return
	 */
	public static int getDisplayDived(int x) {
		// With resolutionDiv 1.5, getDisplayDived(300) gives 200. Negative values, such as the
		// layout constants MATCH_PARENT and WRAP_CONTENT, are returned unscaled.
		if( x >= 0 ) {
			return (int)(x / resolutionDiv);}
		return x;
	}

	
	/**
	 * use get dived dip
	 * @param x
	 * @return
	 */
	public static int getDipDived(int x) {
		if( x >= 0 ) {
			// Divides by resolution and density together: at 1920 width and density 1.5, 30
			// becomes 20. The cast truncates toward zero.
			return (int)(x / dipDiv);}
		return x;
	}

	@Override
	public String getCmdClassName() {
		    return this.getClass().getName();
	}

	@Override
	public byte[] onHandler(String fromtarget, String cmd, byte[] body) {
		Log.i(TAG, "skyQrcode onHandle: cmd=" + cmd);
		if(cmd.equals(QRCODE_COMMAND)) {
			String code  = new String(body);
			Log.i(TAG, "skyQrcode code: code=" + code);
			// The body is decoded with the platform default charset and handed to the handler, so
			// the build starts on the handler's looper rather than the caller's thread.
			Message msg = new Message();
			msg.what = handlerWeixinQrcode;
			msg.obj = code;
			handler.sendMessage(msg);
		}else if(cmd.equals(CHECK_QRCODE_COMMAND)) {
			Log.i(TAG, "weixin qrcode is new, begin get weixin qrcode");
			getWeixinUrl();
		}
		// No reply body is returned for any command.
		return null;
	}

	@Override
	public void onResult(String fromtarget, String cmd, byte[] body) {
		
	}

	@Override
	public byte[] requestPause(String fromtarget, String cmd, byte[] body) {
		return null;
	}

	@Override
	public byte[] requestResume(String fromtarget, String cmd, byte[] body) {
		return null;
	}

	@Override
	public byte[] requestRelease(String fromtarget, String cmd, byte[] body) {
		return null;
	}

	@Override
	public byte[] requestStartToVisible(String fromtarget, String cmd,
			byte[] body) {
		return null;
	}

	@Override
	public byte[] requestStartToForground(String fromtarget, String cmd,
			byte[] body) {
		return null;
	}

	@Override
	public void onCmdConnectorInit() {
		Log.i(TAG, "~~ onCmdConnectorInit ~~");
        // One of the two refreshUI calls needed before data is loaded.
        refreshUI();
	}
	
	private boolean checkNetwork() {
		ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni=cm.getActiveNetworkInfo();
		// Reports offline both when there is no active network and when it is not available.
		if(ni==null || !ni.isAvailable())
			return false;
		return true;
	}
	
	private void showUnConnect() {
		// A toast failure is logged and ignored, so the caller goes on clearing the image.
		try{
			SkyToastView toastView=new SkyToastView(this);
			toastView.setTostString(getString(R.string.unconnect));
			toastView.showToast(SkyToastView.ShowTime.SHOTTIME, null);
		}catch(Exception e){
			e.printStackTrace();
			Log.i(TAG, "show net error");
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		 if (event.getAction() == KeyEvent.ACTION_DOWN) {
	            // The super call below still runs for both keys, so the default back handling
	            // follows exit.
	            switch (keyCode) {
	            case KeyEvent.KEYCODE_BACK:
	            	Log.i(TAG, "qrcode onKeyBack");
	            	exit();
	                break;
	            case KeyEvent.KEYCODE_MENU:
	    			// Deleting every cached file makes getQRCodeBitmap return null, so initData
	    			// rebuilds or re-requests both codes.
	    			deleteFileInQRCodeDir();
	    			initData();
	                break;
	            }
	     }
		return super.onKeyDown(keyCode, event);
	}
	
	private void exit() {
		if(qrCodeDownApkBuilder != null)
			qrCodeDownApkBuilder.stopBuildQrCode();
		if(qrCodeWeixinBuilder != null)
			qrCodeWeixinBuilder.stopBuildQrCode();
		finish();
	}
	
	@Override
	public void onDestroy() {
		Log.i(TAG, "onDestory ##");
		super.onDestroy();
	    try {
	        unregisterReceiver(netReceiver);
	    } catch (Exception e) {
	    	e.printStackTrace();
	    }
	    canRefresh = false;
	    // The process is killed after cleanup, so static state such as instance and the scale
	    // factors starts fresh on the next launch.
	    android.os.Process.killProcess(android.os.Process.myPid());
	}

	// qrCodeBuilder listener 
	@Override
	public void onQrCodeBuildStart() {
		Log.i(TAG, "onQrCodeBuildStart");
	}

	@Override
	public void onQrCodeBuildDone(int id,Object obj) {
		Log.i(TAG, "onQrCodeBuildDone");
		// A null bitmap is still passed on to the view, but only a non-null one is written to the
		// cache.
		Bitmap bitmap = (Bitmap) obj;
		//show bitmap
		qrCodeView.updateQrCode(id,bitmap);
		// save bitmap
		if(bitmap != null) {
			saveQRCodeBitmap(id,bitmap);
		}
	}

	@Override
	public void onQrCodeBuildCancel() {
		Log.i(TAG, "onQrCodeBuildCancel");
	}

	@Override
	public void onQrCodeBuildError(int id) {
		Log.i(TAG, "onQrCodeBuildError ： " + id);
		// Clears the image for this id rather than leaving an older one shown.
		qrCodeView.updateQrCode(id, null);
	}
	
	/*
	 * Local operate file method 
	 */
	
	/**
	 * Get Bitmap from dir
	 */
	private Bitmap getQRCodeBitmap(int id) {
		File dir = getQRCodeDir();
		if (dir == null) {
			return null;
		}

		File dest = null;
		switch (id) {
		case qrCodeDownApkInt:
			dest = new File(dir, qrCodeDownApkFileName);
			break;

		case qrCodeWeixinInt:
			dest = new File(dir, qrCodeWeixinFileName);
			break;
		}
		// decodeFile yields null for a missing or undecodable file, which initQRCodeBitmap treats
		// as needing a rebuild.
		return BitmapFactory.decodeFile(dest.getAbsolutePath());
	}
	
	/**
	 * Unlike getQRCodeBitmap, id 1 comes from the bundled asset instead of the cache directory.
	 */
	private Bitmap getOldQRCodeBitmap(int id) {
		Bitmap bitmap = null;
		switch (id) {
		case qrCodeDownApkInt:
			File dir = getQRCodeDir();
			if (dir == null) {
				return null;
			}
			File dest = new File(dir, qrCodeDownApkFileName);
			bitmap = BitmapFactory.decodeFile(dest.getAbsolutePath());
			break;

		case qrCodeWeixinInt:
			bitmap = getWeixinQRCodeBitmap();
			break;
		}
		return bitmap;
	}
	
	private Bitmap getWeixinQRCodeBitmap() {
		Bitmap bitmap = null;
		try {
			InputStream inputStream = getAssets().open("weixin_qrcode.png");
			bitmap = BitmapFactory.decodeStream(inputStream);
			if (inputStream != null)
				inputStream.close();
		} catch (IOException e) {
			// On an IOException the error is logged and null is returned.
			e.printStackTrace();
		}
		return bitmap;
	}
	
	/**
	 * save Bitmap to local 
	 */
	private void saveQRCodeBitmap(int id,Bitmap bitmap) {
		File dir = getQRCodeDir();
		if (dir == null || bitmap == null) {
			return;
		}
		File dest = null;
		switch (id) {
		case qrCodeDownApkInt:
			dest = new File(dir, qrCodeDownApkFileName);
			break;

		case qrCodeWeixinInt:
			dest = new File(dir, qrCodeWeixinFileName);
			break;
		}

		// dest stays null for ids other than 0 and 1, so nothing is written.
		if (dest != null) {
			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(dest);
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
				// The timestamp is written only for id 1 and only after compress returns, so it
				// records when the cached copy was replaced.
				if(id == qrCodeWeixinInt){
					saveWeixinQrCodeTime();
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} finally {
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	/**
	 * delete file
	 */
	private void deleteFileInQRCodeDir() {
		File file = getQRCodeDir();
		if (file == null || !file.exists()) {
			return;
		}
		// Only entries directly inside the directory are deleted, not the directory itself;
		// listFiles gives null when the path cannot be listed.
		File[] files = file.listFiles();
		if(files == null)
			return;
		for (int i = 0; i < files.length; i++)
			files[i].delete();
	}
	/**
	 * get Dir
	 */
	private File getQRCodeDir() {
		File path = getFilesDir();
		// A null result makes every caller skip file work: reads return null and saves are
		// dropped.
		if (path == null || !path.canWrite()) {
			return null;
		}
		File dir = new File(path, "qrCode");
		if (dir != null && !dir.exists()) {
			dir.mkdir();
		}
		return dir;
	}

	/**
	 * get weiXin data to generator qrCode
	 */
	private void getWeixinUrl() {
		
		try {
			// When offline, no request is sent; the user gets a toast and the id 1 image is
			// cleared.
			if(!checkNetwork()){
				showUnConnect();
				qrCodeView.updateQrCode(qrCodeWeixinInt, null);//清除微信二维码
				return;
			}
			String str = "elraro://com.elraro.micromsgtvservice/com.elraro.micromsgtvservice.MicroMsgPushService?cmd="+GET_QRCODE_COMMAND;
			SkyCmdURI uri = new SkyCmdURI(str);
			Log.i(TAG, "weixin path : " + str);
			// The request carries no body; the payload comes back later and asynchronously through
			// onHandler.
			SkyApplication.getApplication().sendCommand(this, uri, null);
		} catch (URISyntaxException e1) {
			e1.printStackTrace();
		} catch (SkyCmdURI.SkyCmdPathErrorException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * check is update
	 */
	private void checkWeixinUrl() {
		// Same request as getWeixinUrl, but silent when offline: no toast and the image is left as
		// it is.
		try {
			if(!checkNetwork()){
				return;
			}
			String str = "elraro://com.elraro.micromsgtvservice/com.elraro.micromsgtvservice.MicroMsgPushService?cmd="+GET_QRCODE_COMMAND;
			SkyCmdURI uri = new SkyCmdURI(str);
			Log.i(TAG, "weixin path : " + str);
			SkyApplication.getApplication().sendCommand(this, uri, null);
		} catch (URISyntaxException e1) {
			e1.printStackTrace();
		} catch (SkyCmdURI.SkyCmdPathErrorException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * store the time the weixin qr code was saved
	 */
	private void saveWeixinQrCodeTime(){
		SharedPreferences sp = getSharedPreferences("qrcode", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = sp.edit();
		// Milliseconds since the epoch, read back by isNeedUpdate; commit writes synchronously.
		edit.putLong("time", System.currentTimeMillis());
		edit.commit();
	}
	
	/**
	 * weixin qr code needs an update when connected and the last save is older than one day
	 */
	private boolean isNeedUpdate(int id) {
		if(id == qrCodeWeixinInt) {
			boolean isConnect = true;
			try {
				// If the check throws, isConnect stays true and the age test below decides.
				isConnect = new NetApiForCommon(SkyContext.getListener()).isConnect();
			} catch (Exception e) {}
			Log.i(TAG, " isNeedUpdate  isConnect =="+isConnect);
			// When offline, a stale cached image is still shown, since a rebuild could not get its
			// data anyway.
			if (!isConnect)
				return false;
			long time = getSharedPreferences("qrcode", Context.MODE_PRIVATE).getLong("time", 0);
			Log.i(TAG, "time==" + time);
			// A missing time (0) forces an update. A save made 25 hours ago is 90,000,000 ms old,
			// which is not below 86,400,000, so it is rebuilt.
			if (time != 0 && System.currentTimeMillis() - time < 24 * 60 * 60 * 1000) {
				return false;
			}
			return true;
		}
		return false;
	}
	
	private void refreshUI() {
		if(!canRefresh) {
			canRefresh = true;
		}else{
			// Posted to the handler, so initData runs on the handler's looper after the current
			// call returns.
			handler.sendEmptyMessage(handlerInitData);
		}
	}

	class NetReceiver extends BroadcastReceiver{

		@Override
        public void onReceive(Context context, Intent intent) {
			// Any connectivity change that leaves an available network re-runs the id 1 path,
			// which still uses the cache if it is fresh.
			if(intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				Log.d(TAG, "net connect");
				ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				
				NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                if (networkInfo != null && networkInfo.isAvailable()) {
                	// Skips updates until the view is ready to take them.
                	if(qrCodeView != null && qrCodeView.isViewInited()){
	                	initQRCodeBitmap(qrCodeWeixinInt);
                	}
                }
			}
        }
		
	}

}
