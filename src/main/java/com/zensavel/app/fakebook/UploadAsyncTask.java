/*
 * Posts a message, with or without a picture, or saves it for later, while a progress dialog is
 * shown. doInBackground only copies the first Param into fields. onPostExecute, on the UI thread,
 * either hands a dated post to PostFeedActivity.savepostdata or sends it at once through that
 * activity's runner: text goes to me/feed, and a picture goes to me/photos as JPEG bytes. After a
 * save, or after a successful send, it dismisses the dialog and opens MainActivity. The context
 * must be a PostFeedActivity, because onPostExecute casts it.
 */
package com.zensavel.app.fakebook;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadAsyncTask extends AsyncTask<Param, Integer, Integer>{
	Context context;
	ProgressDialog dialog;
	String message = null;
	/**
	 * Unless a Param sets them these stay 0, and a year or day of 0 means the post is sent at
	 * once.
	 */
	Integer year = 0, month = 0, day = 0, hour = 0, minute = 0;
	Uri uri = null;
	
	public UploadAsyncTask(Context context){
		this.context = context;
	}
	
	@Override
	protected Integer doInBackground(Param... params) {
		// Only the first Param is used.
		Param mParams = params[0];
		message = mParams.message;
		year = mParams.year;
		month = mParams.month;
		day = mParams.day;
		hour = mParams.hour;
		minute = mParams.minute;
		uri = mParams.uri;

        return 0;
    }

	@Override
    protected void onPostExecute(Integer result) {
		PostFeedActivity activity = (PostFeedActivity)context;
		
		// A post is treated as scheduled only when year and day are positive and a month is set
		// (counted from 0, as in PostFeedActivity); hour and minute may be zero.
		if(year>0 && month+1>0 && day>0){
			// 日時指定ありの場合は投稿データを保存
			String url=null;
			if(uri!=null){
				url = "file://" + AppUtil.getPath(context, uri);
			}
			activity.savepostdata(year, month, day, hour, minute, message, url);


	        if(dialog != null) {
	            dialog.dismiss();
	            
				// main画面に遷移
	            Intent intent = new Intent(context, MainActivity.class);
	            context.startActivity(intent);
	        }
		} else {
			// 即時投稿
			// 書き込みパラメータ
			Bundle param = new Bundle();
			param.putString("locale", "ja_JP");
			param.putString("message", message); 

			String method = "feed";
			if(uri != null){
				// If decoding fails, bin stays null and the photo request still goes out with a
				// null picture.
				byte[] bin = null;
				try {
					Bitmap mBitmap = AppUtil.getBitmapFromUri(uri, 1, context.getContentResolver());
					ByteArrayOutputStream os = new ByteArrayOutputStream();
					// A quality of 100 compresses the JPEG at full quality.
					mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
					bin = os.toByteArray();
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				String urlstring = null;
				if(uri != null){
					urlstring = "file://" + AppUtil.getPath(context, uri);
					
				}
				param.putString("name",message);
				param.putByteArray("picture", bin);
				param.putString("caption", message);
				method = "photos";
			}
			

			// Only a response without an error closes the dialog and moves on. An error body or
			// invalid JSON is only logged, and the dialog stays up.
			activity.asyncFbRunner.request("me/"+method, param, "POST", new PostRequestListener() {
				@Override
				public void onComplete(String response, Object state) {
				    try {
				    	JSONObject jd = new JSONObject(response);
				    	if(!jd.isNull("error")){
				    		JSONObject json = jd.getJSONObject("error");
				    		Log.i("test", "エラー："+json.getString("message"));
				    	}else{
					        if(dialog != null) {
					            dialog.dismiss();
					            
								// main画面に遷移
					            Intent intent = new Intent(context, MainActivity.class);
					            context.startActivity(intent);
					        }
				    	}
				    } catch (JSONException e) {
				        e.printStackTrace();
				    }
				}
			}, null);
		}
		
	}
	
	@Override
    protected void onPreExecute() {
        // Shown before doInBackground runs and not cancelable, so it stays until onPostExecute or
        // the upload response dismisses it.
        dialog = new ProgressDialog(context);
        dialog.setTitle("Please wait");
        dialog.setMessage("Uploading...");
        dialog.setCancelable(false);
        dialog.show();
    }
	
}
