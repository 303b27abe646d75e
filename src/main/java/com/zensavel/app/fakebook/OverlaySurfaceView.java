/*
 * A transparent SurfaceView layered as a media overlay that can paint a band of fading horizontal
 * lines. Each constructor sets the transparent pixel format, registers the view as its own surface
 * callback and sets the overlay Z order. surfaceChanged records the surface size, whose width draw
 * uses as the line length. onDraw locks the holder's canvas, draws, and posts it.
 */
package com.zensavel.app.fakebook;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

class OverlaySurfaceView extends SurfaceView implements SurfaceHolder.Callback, Runnable{
	private static final int MAX_FRAME_SKIPS = 5;	//最大スキップフレーム数
	private static final int ONE_FRAME_TICK = 40;	//1フレームあたりの時間[ms]

	private static final int LINE_COUNT = 50;
	private static final int LINE_STEP = 4;

	private Thread mThreadMove;
	private SurfaceHolder mHolder = getHolder();
	private int mScrWidth, mScrHeight;

	private int mLineY;

	public OverlaySurfaceView(Context context) {
		super(context);

		// ビューを透明にする為の設定を行う
		mHolder.setFormat(PixelFormat.TRANSPARENT);		//背景を透明にする
		mHolder.addCallback(this);
		setZOrderMediaOverlay(true);	//ウインドウ面をアクティビティ面をの間に設置して、ウインドウ面を表示する
	}

	public OverlaySurfaceView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// ビューを透明にする為の設定を行う
		mHolder.setFormat(PixelFormat.TRANSPARENT);		//背景を透明にする
		mHolder.addCallback(this);
		setZOrderMediaOverlay(true);	//ウインドウ面をアクティビティ面をの間に設置して、ウインドウ面を表示する
	}

	public OverlaySurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// ビューを透明にする為の設定を行う
		mHolder.setFormat(PixelFormat.TRANSPARENT);		//背景を透明にする
		mHolder.addCallback(this);
		setZOrderMediaOverlay(true);	//ウインドウ面をアクティビティ面をの間に設置して、ウインドウ面を表示する
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		mScrWidth = w;
		mScrHeight = h;
	}

	public void surfaceCreated(SurfaceHolder holder) {
		mThreadMove = new Thread(this);
		mThreadMove.start();
	}

	public void start(){
		mThreadMove = new Thread(this);
		mThreadMove.start();
	}
	public void surfaceDestroyed(SurfaceHolder holder) {
		mThreadMove = null;
	}

	public void run() {

	}

	private void move(){
		mLineY += 20;

		if( mScrHeight + LINE_COUNT * LINE_STEP < mLineY )
			mLineY = 0;
	}
	public void onDraw(){
		Canvas canvas = mHolder.lockCanvas();
		draw(canvas);
		mHolder.unlockCanvasAndPost(canvas);
	}
	@Override
	public void draw(Canvas canvas) {
		Paint p = new Paint();
		p.setStrokeWidth(1);
		for(int i = 0; i < LINE_COUNT; i++){
			// 255 / 50 is 5 in integer division, so alpha falls from 255 at i = 0 to 10 at i = 49,
			// with each line drawn 4 pixels further above mLineY.
			p.setColor(Color.argb(255 - i * (255 / LINE_COUNT), 127, 255, 127));
			canvas.drawLine(0, mLineY - i * LINE_STEP, mScrWidth, mLineY - i * LINE_STEP, p);
		}
	}

}
