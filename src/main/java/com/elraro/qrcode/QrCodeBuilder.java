/*
 * Each build runs in its own AsyncTask that carries the caller's id. The listener hears start
 * before encoding, then exactly one of done, error or cancel on the main thread. Only the latest
 * task is kept, so stopBuildQrCode cancels just that one. The listener is read when each callback
 * fires, so it can be set after a build starts, and a null listener drops the callbacks.
 */
package com.elraro.qrcode;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.EnumMap;
import java.util.Map;

/**
 * Encodes a text into a black-on-white square QR code bitmap off the main thread, and reports to
 * its listener on the main thread.
 */
public class QrCodeBuilder {

	public static final String TAG = "QrCodeBuilder";
	/**
	 * Side of the square bitmap in pixels; encode scales the modules and margin to fill all
	 * 400x400.
	 */
	private static final int qrCodeSize = 400;

	public interface QrCodeBuilderListener {
		void onQrCodeBuildStart();

		void onQrCodeBuildDone(int id, Object obj);

		void onQrCodeBuildCancel();

		void onQrCodeBuildError(int id);
	}

	private QrCodeBuilderListener listener = null;
	private BuildTask task = null;

	public void setQrCodeBuilderListener(QrCodeBuilderListener listener) {
		this.listener = listener;
	}

	public void startBuildQrCode(int id, String data) {
		task = new BuildTask(id);
		task.execute(data);
	}

	public void stopBuildQrCode() {
		if(task != null) {
			// After cancel(true), onPostExecute is skipped and onCancelled runs instead, so the
			// listener hears cancel rather than done or error.
			task.cancel(true);
		}
	}

	private class BuildTask extends AsyncTask<String, Void, Bitmap> {

		private final int id;

		BuildTask(int id) {
			this.id = id;
		}

		@Override
		protected void onPreExecute() {
			if(listener != null)
				listener.onQrCodeBuildStart();
		}

		@Override
		protected Bitmap doInBackground(String... data) {
			Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
			hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
			// One module of quiet zone around the code, rather than ZXing's default of four.
			hints.put(EncodeHintType.MARGIN, 1);
			BitMatrix matrix;
			try {
				matrix = new QRCodeWriter().encode(data[0], BarcodeFormat.QR_CODE, qrCodeSize, qrCodeSize, hints);
			} catch (WriterException | IllegalArgumentException e) {
				Log.i(TAG, "encode failed: " + e.getMessage());
				return null;
			}
			int[] pixels = new int[qrCodeSize * qrCodeSize];
			for (int y = 0; y < qrCodeSize; y++) {
				for (int x = 0; x < qrCodeSize; x++) {
					// Row-major: pixel (x=3, y=2) lands at index 2*400+3 = 803.
					pixels[y * qrCodeSize + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
				}
			}
			return Bitmap.createBitmap(pixels, qrCodeSize, qrCodeSize, Bitmap.Config.ARGB_8888);
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			if(listener == null)
				return;
			if(bitmap == null) {
				listener.onQrCodeBuildError(id);
			}else{
				listener.onQrCodeBuildDone(id, bitmap);
			}
		}

		@Override
		protected void onCancelled(Bitmap bitmap) {
			if(listener != null)
				listener.onQrCodeBuildCancel();
		}
	}
}
