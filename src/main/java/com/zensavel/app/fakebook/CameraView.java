/*
 * Runs the camera preview on its own surface and captures stills. The surface callbacks own the
 * Camera: surfaceCreated opens it, and surfaceChanged stops the preview, picks preview and picture
 * sizes near the surface's aspect ratio, sets rotation and focus, and restarts it.
 * surfaceDestroyed releases it. shutter starts autofocus, whose callback takes a picture; the JPEG
 * callback downsamples and rotates it, writes a timestamped file, inserts it into MediaStore and
 * restarts the preview.
 */
package com.zensavel.app.fakebook;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

class CameraView extends SurfaceView implements SurfaceHolder.Callback {

	/**
	 * Two aspect ratios match when they differ by at most 0.05: 1280x720 (1.778) matches a
	 * 1920x1080 surface, while 640x480 (1.333) does not.
	 */
	private static final float ASPECT_TOLERANCE = 0.05f;
	/**
	 * Written by setCameraDisplayOrientation and read by getCameraDisplayOrientation; being
	 * static, it is shared by every instance.
	 */
	private static int cameraid = 0;
	private Camera mCamera = null;
	private SurfaceHolder mHolder = null;

	/**
	 * Surface size from the last surfaceChanged, reused when a picture arrives to work out the
	 * picture size again.
	 */
	private int mScrWidth;
	private int mScrHeight;

	private Activity mOwner = null;
	/** Set from the shutter until the preview runs again, since no picture can be taken meanwhile. */
	private boolean mTaking = false;

	public CameraView(Context context) {
		super(context);
		mHolder = getHolder();
		mHolder.addCallback(this);
		mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	public CameraView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mHolder = getHolder();
		mHolder.addCallback(this);
		mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	public CameraView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mHolder = getHolder();
		mHolder.addCallback(this);
		mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	public void setOwner(Activity owner) {
		mOwner = owner;
	}

	public void surfaceCreated(SurfaceHolder holder) {
		try {
			// Opens the first back-facing camera. If it fails, mCamera may still be null, and it
			// stays null; the other callbacks and the shutter then do nothing.
			mCamera = Camera.open();
			mCamera.setPreviewDisplay(mHolder);
		} catch (Exception ep) {
			ep.printStackTrace();
			if (mCamera != null) {
				mCamera.release();
			}
			mCamera = null;
		}
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		if (mCamera == null) {
			return;
		}
		mCamera.stopPreview();
		mCamera.release();
		mCamera = null;
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		if (mCamera == null) {
			return;
		}
		// The preview is stopped before its size and parameters change and restarted below once
		// they are applied.
		mCamera.stopPreview();

		Camera.Parameters params = mCamera.getParameters();
		List<Camera.Size> listSize = null;

		Camera.Size bestPrevSize = null;
		listSize = params.getSupportedPreviewSizes();
		bestPrevSize = getBestPreviewSize(listSize, width, height);
		params.setPreviewSize(bestPrevSize.width, bestPrevSize.height);

		Camera.Size bestPictureSize = null;
		listSize = params.getSupportedPictureSizes();
		bestPictureSize = getBestPictureSize(listSize, width, height);
		params.setPictureSize(bestPictureSize.width,
				bestPictureSize.height);

		// Orientation is computed for camera id 0 and applies to the preview display only;
		// captured images are rotated separately in makeRotateImage.
		setCameraDisplayOrientation(mOwner,0,mCamera);

		// A camera without autofocus refuses the mode, so it keeps its own.
		if (params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
			params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
		}

		mCamera.setParameters(params);
		// プレビュー開始
		mCamera.startPreview();
		mTaking = false;

		// オートフォーカス開始
		mCamera.autoFocus(null);
		mScrWidth = width;
		mScrHeight = height;
	}

	/**
	 * Swapping w and h makes the target ratio at least 1, like sizes listed as width by height.
	 * Example: a 1080x1440 surface becomes 1440x1080, ratio 1.333; 1920x1080 is skipped, 1280x960
	 * differs in height by 120 and 1440x1080 by 0, so 1440x1080 wins. If no size is within
	 * tolerance, the second loop takes the closest height of any ratio.
	 */
	public static Camera.Size getBestPreviewSize(List<Camera.Size> listPreviewSize, int w, int h) {
		if (listPreviewSize == null)
			return null;
		if (w < h) {
			int tmp = w;
			w = h;
			h = tmp;
		}
		float bestRatio = w / (float) h;
		float minHeightDiff = Float.MAX_VALUE;
		int bestHeight = h;

		Camera.Size bestSize = null;
		float ratio = 0.0f;
		for (Camera.Size curr : listPreviewSize) {
			ratio = curr.width / (float) curr.height;
			if (ASPECT_TOLERANCE < Math.abs(ratio - bestRatio))
				continue;
			if (Math.abs(curr.height - bestHeight) < minHeightDiff) {
				bestSize = curr;
				minHeightDiff = Math.abs(curr.height - bestHeight);
			}
		}
		if (bestSize == null) {
			minHeightDiff = Float.MAX_VALUE;
			for (Camera.Size curr : listPreviewSize) {
				ratio = curr.width / (float) curr.height;
				if (Math.abs(curr.height - bestHeight) < minHeightDiff) {
					bestSize = curr;
					minHeightDiff = Math.abs(curr.height - bestHeight);
				}
			}
		}
		return bestSize;
	}

	/**
	 * Keeps sizes within the aspect tolerance and takes the tallest with a height below 1500. For
	 * ratio 1.333 it prefers 1600x1200 over 1280x960 and skips 4032x3024; if none match, the
	 * fallback takes the tallest under 1500 of any ratio.
	 */
	public static Camera.Size getBestPictureSize(List<Camera.Size> listPreviewSize, int w, int h) {
		if (listPreviewSize == null)
			return null;
		if (w < h) {
			int tmp = w;
			w = h;
			h = tmp;
		}
		float bestRatio = w / (float) h;

		Camera.Size bestSize = null;
		float ratio = 0.0f;
		float before=0;
		int height_limit=1500;

		for (Camera.Size curr : listPreviewSize) {
			ratio = curr.width / (float) curr.height;
			if (ASPECT_TOLERANCE < Math.abs(ratio - bestRatio))
				continue;
			Log.i("test","CameraView:curr.height="+curr.height+" curr.width="+curr.width);
			if (curr.height<height_limit) {
				if (curr.height > before) {
					bestSize = curr;
					before = curr.height;
				}
			}
		}
		if (bestSize == null) {
			before=0;
			for (Camera.Size curr : listPreviewSize) {
				ratio = curr.width / (float) curr.height;
				if (curr.height<height_limit){
					if (curr.height>before) {
						bestSize = curr;
						before=curr.height;
					}
				}
			}
		}
		Log.i("test","CameraView bestSize:height="+bestSize.height+" width="+bestSize.width);
		return bestSize;
	}



//カメラの向きを修正する
	public static void setCameraDisplayOrientation(Activity activity,int cameraId,Camera camera) {
			cameraid=cameraId;
			camera.setDisplayOrientation(getCameraDisplayOrientation(activity));
	}

	public static int getCameraDisplayOrientation(Activity activity) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraid, info);

		int rot = activity.getWindowManager().getDefaultDisplay().getRotation();
		int degree = 0;
		switch (rot) {
			case Surface.ROTATION_0:
				degree = 0;
				break;
			case Surface.ROTATION_90:
				degree = 90;
				break;
			case Surface.ROTATION_180:
				degree = 180;
				break;
			case Surface.ROTATION_270:
				degree = 270;
				break;
		}

		// Example: a back camera mounted at 90 with the display at ROTATION_0 gives (90 - 0 + 360)
		// % 360 = 90; a front camera at 270 with ROTATION_0 gives 270, then 360 - 270 = 90 to undo
		// the mirroring.
		int result;
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			result = (info.orientation + degree) % 360;
			result = (360 - result) % 360; // compensate the mirror
		} else { // back-facing
			result = (info.orientation - degree + 360) % 360;
		}
		return result;
	}



//シャッターボタン用

	public void shutter() {
		// Presses are ignored while the camera is missing or a capture is pending, so only one
		// takePicture runs at a time.
		if (mCamera == null || mTaking) {
			return;
		}
		mTaking = true;
		//写真を撮る
		mCamera.autoFocus(mAutofocusListener);
	}

	private Camera.AutoFocusCallback mAutofocusListener = new Camera.AutoFocusCallback() {
		public void onAutoFocus(boolean success, Camera camera) {
			// takePicture runs whether or not focusing succeeded; no raw callback is given, only
			// the shutter and JPEG ones.
			camera.takePicture(mShutterListener, null, mPictureListener);

		}
	};

	private Camera.ShutterCallback mShutterListener = new Camera.ShutterCallback() {
		public void onShutter() {
			// シャッター音を鳴らしたい場合使用する
			Log.i("Shutter", "シャッター押された");
		}
	};

	private Camera.PictureCallback mPictureListener = new Camera.PictureCallback() {
		public void onPictureTaken(byte[] data, Camera camera) {
			if (data != null) {
				Camera.Parameters params = camera.getParameters();
				List<Camera.Size> listSize = params.getSupportedPictureSizes();
				Camera.Size bestPictureSize = getBestPictureSize(listSize,mScrWidth,mScrHeight);

				// maxPixel is the chosen picture size's area, e.g. 1600x1200 gives 1920000.
				// insertImage adds the rotated bitmap to MediaStore and returns the new URI as a
				// string, or null.
				Bitmap bmp = makeRotateImage(mOwner,data,bestPictureSize.width*bestPictureSize.height);
				String uriStr = MediaStore.Images.Media.insertImage(getContext().getContentResolver(),bmp, "", null);
				Log.i("test", "写真が取れました" + ":uriStr=" + uriStr);

				// The preview stops after takePicture, so it is restarted here before the shutter
				// is allowed again.
				camera.startPreview();
				mTaking = false;
			}
		}
	};




	/**
	 * Builds the external path plus /tryCameraOverlay/ and a yyyyMMddHHmmss.jpg name from the
	 * current time, creating the directory if needed.
	 */
	private static String makeImagePath(){
		String filePath = CameraView.getExternalStoragePath();
		filePath += "/tryCameraOverlay/";
		final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		String fileName = sdf.format(Calendar.getInstance().getTime());
		fileName += ".jpg";
		filePath += fileName;

		File imageFile = new File(filePath);
		File fileDir = imageFile.getParentFile();
		if (!fileDir.exists()) {
			fileDir.mkdirs();
		}
		return filePath;
	}


	public static String getExternalStoragePath(){
		//外部ストレージのパスを取得する

		String path = "/mnt/extSdCard";
		//path＝外部ストレージのパス
		File file = new File(path);
		// Tries the fixed path, then the environment variables in order, and without
		// EXTERNAL_STORAGE the primary external storage.
		if (!file.exists()) {
			//外部ストレージのパス
			path = System.getenv("EXTERNAL_ALT_STORAGE");
			if (path == null) {
				path = System.getenv("EXTERNAL_STORAGE2");
				if (path == null) {
					path = System.getenv("EXTERNAL_STORAGE");
					if (path == null) {
						path = Environment.getExternalStorageDirectory().getPath();
					}
					// The ext_sd subfolder is tried only in this branch, after EXTERNAL_STORAGE or
					// the primary storage path was chosen.
					file = new File(path + "/ext_sd");
					if (file.exists()) {
						path = file.getPath();
					}
				}
			}
		}
		return path;
	}



	public static Bitmap makeRotateImage(Activity activity,byte[] data,int maxPixel) {
		Bitmap bitmapSrc = makeTargetPixelImage(data, maxPixel);
		int degree = getCameraDisplayOrientation(activity);
		int destWidth = 0;
		int destHeight = 0;
		// A 90 or 270 degree turn swaps the output's width and height.
		if (degree % 180 == 0) {
			destWidth = bitmapSrc.getWidth();
			destHeight = bitmapSrc.getHeight();
		} else {
			destWidth = bitmapSrc.getHeight();
			destHeight = bitmapSrc.getWidth();
		}

		Bitmap bitmapDest = Bitmap.createBitmap(destWidth, destHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmapDest);
		canvas.save();
		canvas.rotate(degree, destWidth / 2, destHeight / 2);
		// Rotation is about the output's centre, but the source is drawn at the origin with the
		// swapped size; the offset moves it so its centre meets that pivot. Example: a 1600x1200
		// source at 90 degrees gives a 1200x1600 output and offset (400 / 2) * (-90) / 90 = -200,
		// so it is drawn at x -200, y 200, centred on (600, 800); at 0 or 180 the offset is 0.
		int offset = (destHeight - destWidth) / 2 * ((degree - 180) % 180) / 90;
		canvas.translate(offset, -offset);
		canvas.drawBitmap(bitmapSrc, 0, 0, null);
		canvas.restore();
		bitmapSrc.recycle();

		//回転後の画像をファイルに保存
		try {
			OutputStream os = new FileOutputStream(new File(makeImagePath()));
			bitmapDest.compress(Bitmap.CompressFormat.JPEG, 100, os);
			os.close();
		} catch (IOException e) {
			// A failed write is only printed; the rotated bitmap is still returned.
			e.printStackTrace();
		}

		return bitmapDest;
	}

	private static Bitmap makeTargetPixelImage(byte[] data,int maxPixel) {
		// Bitmap Factory
		BitmapFactory.Options option = new BitmapFactory.Options();
		int samplingSize = 1;
		// inJustDecodeBounds を true にすると画像が読み込まれず、サイズの値のみ取得できる
		option.inJustDecodeBounds = true;
		// 適切な縮小サイズを取得
		option.inSampleSize = 0;
		BitmapFactory.decodeByteArray(data, 0, data.length, option);
		// Example: a 3200x2400 image (7680000 pixels) with maxPixel 1920000 gives overPixel 4 and
		// samplingSize (int)(2 + 1) = 3; an image at or under maxPixel keeps 1.
		if (maxPixel<option.outWidth*option.outHeight) {
			double overPixel = (double) (option.outWidth * option.outHeight) / (double) maxPixel;
			samplingSize = (int) (Math.sqrt(overPixel) + 1.0d);
		}
		// 縮小サイズを設定して画像を取得
		option.inJustDecodeBounds = false;
		option.inSampleSize = samplingSize;
		Bitmap bm = BitmapFactory.decodeByteArray(data, 0, data.length,option);

		return bm;
	}

	private Bitmap makeFitBitmap(Bitmap src,int destWidth,int destHeight){
		float scale = getBestFitScale(src.getWidth(), src.getHeight(), destWidth, destHeight);
		Matrix matScale = new Matrix();
		matScale.postScale(scale, scale);
		Bitmap dstbmp = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matScale, true);
		return dstbmp;
	}


	//最良のスケールを取得
	private static float getBestFitScale (int srcWidth,int srcHeight,int destWidth,int destHeight){
		// A portrait target fits the height, then shrinks to the width if that would overflow: a
		// 1200x1600 source into 1080x1920 first gets 1920 / 1600 = 1.2, making it 1440 wide, so
		// 1080 / 1200 = 0.9 is used. A landscape target scales by destHeight / srcHeight.
		float scale = 0.0f;
		if (destWidth < destHeight) {
			// 縦送り
			if (srcWidth < destHeight) {
				scale = destHeight / (float) srcHeight;
				if (destWidth < srcWidth*scale) {
					scale = destWidth/ (float)srcWidth;
				}
			} else {
				scale = destWidth/ (float)srcWidth;
			}
		} else {
			// 横送り
			if (srcWidth < destHeight) {
				scale = destHeight / (float) srcHeight;
			} else {
				scale = destHeight / (float) srcHeight;
				if (destHeight < srcHeight*scale) {
					scale = destHeight/ (float) srcHeight;
				}
			}
		}
		return scale;
	}

}
