/*
 * Static helpers for Android screens: dialogs, a toast posted through a Handler, media lookups and
 * bitmap decoding by content URI, string resources looked up by name, hiding the soft keyboard,
 * Jackson serialization of a list, and string parsing of file suffixes and URL hosts. The methods
 * share no state, so each can be called on its own. Those that build dialogs or toasts need a live
 * Activity and its UI thread.
 */
package com.zensavel.app.fakebook;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;

//追加ダイアログ表示関数等ユーティリティメソッド用クラス
public class AppUtil {

	/**
	 * Pressing OK only records RESULT_OK on the activity while the dialog dismisses itself; the
	 * activity stays open, and a caller sees the result only when the activity finishes later.
	 */
	public static void showDialog(final Activity activity, String title, String text){

		//AlertDialog.Builderクラスを使ってAlertDialogを作成(setなど)
		AlertDialog.Builder ad = new AlertDialog.Builder(activity);
		ad.setTitle(title);
		ad.setMessage(text);
		ad.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				//RESULT_OKをActivityの結果としてセット
				activity.setResult(Activity.RESULT_OK);
			}
		});

		//AlertDialogインスタンスを生成
		ad.create();

		//AlertDialogを表示
		ad.show();
	}

	/**
	 * Both buttons share one listener, which tells them apart by its which argument:
	 * DialogInterface.BUTTON_POSITIVE for OK and BUTTON_NEGATIVE for Cancel. Cancelling with the
	 * back key calls neither.
	 */
	public static void confirm(
			Activity activity,
			String title,
			String message,
			DialogInterface.OnClickListener lisner) {
		AlertDialog.Builder b=new AlertDialog.Builder(activity);
		b.setTitle(title);
		b.setIcon(android.R.drawable.ic_dialog_info);
		b.setMessage(message);
		b.setPositiveButton("OK", lisner);   //ok
		b.setNegativeButton("Cancel", lisner);        //cancel
		b.show();
	}


	/**
	 * Same dialog as the two-argument form, but OK runs the caller's listener instead of setting
	 * an activity result.
	 */
	public static void showDialog(final Activity activity, String title, String text,
										DialogInterface.OnClickListener lisner){
		AlertDialog.Builder ad = new AlertDialog.Builder(activity);
		ad.setTitle(title);
		ad.setMessage(text);
		ad.setPositiveButton("OK", lisner);
		ad.create();
		ad.show();
	}

	/**
	 * Reads the file path column for a media URI; null when the provider gives no row.
	 */
	public static String getPath(Context context,Uri uri) {
		//読み出したい項目(ファイルパスの列)
		String[] columns = { MediaStore.Images.Media.DATA };
		ContentResolver contentResolver = context.getContentResolver();
		//Cursorはクエリの結果を扱うクラス
		Cursor cursor = contentResolver.query(uri,
				columns, null, null, null);
		// A null cursor means the query could not run, so there is nothing to close.
		if (cursor == null) {
			return null;
		}
		//リソースの現在位置を移動する関数
		if (!cursor.moveToFirst()) {
			cursor.close();
			return null;
		}
		//現在位置の情報を取得
		String path = cursor.getString(0);
		//カーソルをクローズ(リソースの解放)
		cursor.close();
		return path;
	}

	/**
	 * Each call shows its own message, also when calls follow quickly. The Handler is bound to
	 * the calling thread's Looper, so this must be called from a thread that has one, such as the
	 * UI thread.
	 */
	public static void displayToastThroughHandler(String string , final Activity activity) {
		//Threadクラスからハンドラーを呼び出す時にもHandlerをインスタンス
		final Handler h = new Handler();

		//新しくThread(スレッド)をインスタンス
		new Thread(new Runnable() {
			@Override
			public void run() {
				// post queues the toast on the Looper the Handler was created on, so the toast is
				// shown on that thread even though this runnable runs on the background thread.
				h.post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(activity, string, Toast.LENGTH_LONG).show();
					}
				});
			}
		}, "TestThread")
		//新しいスレッドを生成して実行
				//スレッドの名前は自由(このThreadを識別するため)
				.start();
	}



	//サンプリングサイズを指定してURIからBitmapを生成するメソッド
	//第1引数は読み込むImageURI、第2引数がサンプリングサイズとなる
	//第3引数は、ストリームを開くためのContentResolver
	//この関数の返り値はBitmap型
	public static Bitmap getBitmapFromUri(
		Uri imageUri, int sampleSize, ContentResolver conReslv)
		throws IOException {
		//BitmapFactory.Options.. クラスは、Bitmap 画像を作成・表示するための設定
		BitmapFactory.Options opts = new BitmapFactory.Options();
		//デコードするときのスケール(サンプリング)、2のN乗のみ有効
		opts.inSampleSize = sampleSize;
		//入力ストリームを開く
		InputStream iStream = conReslv.openInputStream(imageUri);
		//sampleSize分だけ元画像の画素単位でサンプリングしてデコード
		Bitmap resizeBitmap = BitmapFactory.decodeStream(iStream, null, opts);
		//ストリームをクローズ(リソースの解放)
		iStream.close();
		// decodeStream returns null when the stream holds no decodable image; the decoder rounds a
		// sample size that is not a power of two down, so 3 decodes like 2.
		return resizeBitmap;
	}


	//サンプルコード(変換)
	private byte[] chngBmpToData(Bitmap src, Bitmap.CompressFormat format, int quality)
			throws Exception {
		//データの入れ物を用意
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		//第1引数で「画像形式」第2引数で「圧縮率」を指定してoutputを入れ物に圧縮データを書き込む
		src.compress(format, quality, output);
		//バイト配列として返す(return)
		return output.toByteArray();
	}

	//サンプルコード(保存)
	private void saveDataToStorage(byte[] data, String dataName)
			throws Exception {

		// Starts as null so the finally block closes the stream only if the constructor managed to
		// open it.
		FileOutputStream fileOutputStream = null;
		try {
			//保存するファイル(画像)のパスを指定
			fileOutputStream = new FileOutputStream(dataName);
			//データを書き込む
			fileOutputStream.write(data);
		} catch(Exception e){
		} finally {
			//データを閉じるときにnullチェックをする
			if ( fileOutputStream != null ) {
				//ストリームのクローズ
				fileOutputStream.close();
			}
		}
	}

	//リソース名から文字列リソース (res/values/xx.xml) を取得する
	public static String getText(String target_string_name , Activity activity_instance){
		// getIdentifier looks the name up among this package's string resources, for example
		// "app_name" for R.string.app_name; an unknown name yields 0, and getString(0) then throws
		// Resources.NotFoundException.
		int target_string_id =
				activity_instance.getResources().getIdentifier(
						target_string_name, "string", activity_instance.getPackageName());
		String target_string = activity_instance.getResources().getString(target_string_id);
		return target_string;
	}

	//キーボードを閉じるメソッド。
	public static void hidekeyboard(View v ,Context context){
		//キーボードを隠す
		InputMethodManager imm =
				(InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
		// The window token of v selects which window's input method to close; flags 0 hide it
		// whether it was opened implicitly or explicitly.
		imm.hideSoftInputFromWindow(
				v.getWindowToken(), 0);
	}

	//ArrayListをStringにして返す関数
	public static String toJSON_ArrayList(ArrayList<Object> list){
		ObjectMapper objectMapper = new ObjectMapper();
		String jsonString = null;
		try {
			jsonString = objectMapper.writeValueAsString(list);
		} catch (JsonGenerationException e) {
			e.printStackTrace();
		} catch (JsonMappingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Stays null after any of the caught exceptions, once its stack trace is printed, so
		// callers must handle a null result.
		return jsonString;
	}

	//ファイル名を受け取り、拡張子を返す関数
	public static String getSuffix(String fileName) {
		if (fileName == null)
			return null;

		// lastIndexOf takes the final dot, so "photo.tar.gz" gives "gz" and ".bashrc" gives
		// "bashrc"; a name with no dot, such as "README", is returned whole.
		int point = fileName.lastIndexOf(".");
		if (point != -1) {
			return fileName.substring(point + 1);
		}
		return fileName;
	}

	//ex)http://www.host.example/rtyry/だったときに、ドメインだけにしたい関数
	public static String makehrefStr(String href){
		//httpを削除
		String s = href.replaceAll("http://","").replaceAll("https://","");
		//http(s):削除 後、最初に出現する「/」の位置を取得
		int index = s.indexOf("/");
		//「/」が無ければ全体がドメイン
		if (index == -1) {
			// With the scheme prefix gone, "host.example" with no slash is returned here
			// unchanged, while "host.example/a/b" is cut at its first slash to "host.example".
			// replaceAll removes the scheme text wherever it occurs, not only at the start.
			return s;
		}
		//httpなど削除 後の文字列から 0 から index までの文字列を抜き出す
		return s.substring(0, index);
	}
}
