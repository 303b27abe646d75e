/*
 * Shows a full-screen camera preview sized to a 4:3 frame, with an inflated control layer on top.
 * Its shutter button asks the preview view to take a picture, and its gallery button opens the
 * gallery screen. The extras this activity was started with are read only when the gallery button
 * is pressed, and are passed on to that screen.
 */
package com.zensavel.app.fakebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Display;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

public class CameraActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// フルスクリーン表示にする
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// タイトルバーを非表示に
		requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);

		//フルスクリーンでアプリを実行したときの
		//画像の幅と高さを取得。
		// ディスプレイの情報をセット
		WindowManager wm = (WindowManager) getApplicationContext()
				.getSystemService(Context.WINDOW_SERVICE);
		Display disp = wm.getDefaultDisplay();

		int disp_width = -1;
		int CameraView_height = -1;
		double num = 4.0 / 3.0;
		// Sizes the preview as 4:3 from the display's shorter side: a 1080-pixel-tall landscape
		// display gives 1440 x 1080, and a 1080-wide portrait display gives 1080 x 1440. In any
		// other orientation both values stay -1, which equals ViewGroup.LayoutParams.MATCH_PARENT.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			CameraView_height = disp.getHeight();
			disp_width = (int) (CameraView_height * num);
		} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			disp_width = disp.getWidth();
			CameraView_height = (int) (disp_width * num);
		}

		// プレビュー表示を自分で用意したサーフェイスに差し替える
		final CameraView cameraView = new CameraView(this);

		cameraView.setZOrderMediaOverlay(false);
		cameraView.setZOrderOnTop(false);
		setContentView(cameraView, new ViewGroup.LayoutParams(
				disp_width, CameraView_height));
		// The view reads its owner when the surface changes and when a picture arrives, to get the
		// display rotation, so it must be set before those callbacks run.
		cameraView.setOwner(this);
		// プレビューの上にコントロールを重ねる
		RelativeLayout controlOverlayView = (RelativeLayout) getLayoutInflater()
				.inflate(R.layout.overlay, null);

		// addContentView stacks the overlay above the preview set by setContentView, covering the
		// whole window.
		addContentView(controlOverlayView, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		ImageButton shutter = (ImageButton) controlOverlayView.findViewById(R.id.button_shutter2);
		shutter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cameraView.shutter();
			}
		});

		//アルバム呼び出しのボタン
		ImageButton gallery = (ImageButton) controlOverlayView
				.findViewById(R.id.button_gallery);
		gallery.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				Intent intent = new Intent(
						getApplicationContext(), GalleryActivity.class);

				Bundle bundle = getIntent().getExtras();

				String text = (String)bundle.get("text");

				//受け取ったテキストを次の画面へ引き継ぐ
				intent.putExtra("text", text);

				// getInt returns 0 for a missing key, so absent date or time fields are forwarded
				// as 0.
				int year = bundle.getInt("year");
				int month = bundle.getInt("month");
				int day = bundle.getInt("day");

				int hour = bundle.getInt("hour");
				int minute = bundle.getInt("minute");



				intent.putExtra("year", year);
				intent.putExtra("month", month);
				intent.putExtra("day", day);

				intent.putExtra("hour", hour);
				intent.putExtra("minute", minute);

				startActivity(intent);


			}
		});

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

}
