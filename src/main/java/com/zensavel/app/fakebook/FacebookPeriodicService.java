/*
 * Runs one periodic pass against Facebook using the token stored in default SharedPreferences. For
 * each friend in the stored autofriendlist it sends two asynchronous FQL queries, one for stream
 * posts and one for album photos since a timestamp, and likes what the responses show as not yet
 * liked. It then walks the stored reservation list, posts each entry whose time has come to
 * me/feed or me/photos, and writes back only the entries that are not yet due. A failed post is
 * re-added by putBack from its callback, and makeNextPlan schedules the next run while either list
 * is still stored.
 */
package com.zensavel.app.fakebook;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookPeriodicService extends BasePeriodicService {

	/**
	 * Set at the start of each execTask, so it refers to the last instance that ran; while it is
	 * null, stopResidentIfActive does nothing.
	 */
	public static BasePeriodicService  activeService = null;

	// 何秒毎にループするか。
	@Override
	protected long getIntervalMS(){
		// The resource holds seconds and is converted to milliseconds, e.g. "300" gives 300000; a
		// non-numeric value makes parseInt throw NumberFormatException.
		Integer periodic_service_time = Integer.parseInt(getResources().getString(R.string.periodic_service_time));
		return periodic_service_time * 1000; 
		
	}
	
	/**
	 * Rebuilt on every execTask from the app_id resource, so each run loads its session from
	 * preferences again; postlikes needs asyncFbRunner and so works only after execTask has run
	 * once.
	 */
	Facebook facebook = null;
	private AsyncFacebookRunner asyncFbRunner = null;

	/**
	 * Synchronized with putBack, so a failed post is put back only after this run has written its
	 * remaining reservations.
	 */
	@Override
	protected synchronized void execTask() {
		
		activeService = this;

		// ************************************************************************************************
		//　アプリが自動で友達チェックする動き。Facebookに接続しに行き、自動友達、予約のチェック
		// ************************************************************************************************
		facebook = new Facebook(getResources().getString(R.string.app_id));
		asyncFbRunner = new AsyncFacebookRunner(facebook);
		
		// A missing token comes back as the empty string, which is still set on the session; an
		// expiry of 0 counts as not stored and leaves the SDK's own value.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String access_token = prefs.getString("FacebookToken", "");
		long expires = prefs.getLong("access_expires", 0);
		if(access_token != null) {
			facebook.setAccessToken(access_token);
		}
		if(expires != 0) {
			facebook.setAccessExpires(expires);
		}

		// With an invalid session nothing is liked, posted or rescheduled in this run; only a log
		// line is written.
		if (facebook.isSessionValid()) {
			// 1)自動いいねの動作。非同期処理なので逐次処理は自動友達の処理(2)の後に実行される
			String autofriendlist = prefs.getString("autofriendlist", null);
			// autofriendlist is a JSON array of objects carrying id and since; an absent or empty
			// string skips the whole like pass.
			if (autofriendlist != null && !autofriendlist.equals("")) {
				try {
					Log.i("test", "FacebookPeriodicService autofriendlist start..");

					JSONArray jarr = new JSONArray(autofriendlist);
					for(int index = 0; index < jarr.length(); index ++){
						JSONObject jd = jarr.getJSONObject(index);
						String id = jd.getString("id");
						String since_str = jd.getString("since");
						int since = 0;
						if (since_str != null) {
							// Only the first ten characters of since are parsed, e.g.
							// "1357000000123" gives 1357000000; a shorter string makes substring
							// throw.
							since = Integer.parseInt(since_str.substring(0, 10));
						}
						
						// ここで自動友達の投稿を取得するがここでは実行しない。
						String query = "SELECT post_id, source_id, target_id, message, " +
								"likes, attachment, created_time FROM stream Where source_id = " +
								id + " and created_time > " + since +" order by created_time DESC ";
						// The query selects this friend's stream posts newer than since, newest
						// first, with id and since written straight into the query text.
						Bundle param = new Bundle();
						param.putString("q", query);
						
						// The listener runs when the response arrives, independently of the rest
						// of execTask, and issues its like requests from there.
						asyncFbRunner.request("fql", param, new PostRequestListener(){
						//ここから自動いいね（投稿）
						@Override
						public void onComplete(String response, Object state) {
							try {
								Log.i("test", "FacebookPeriodicService asyncFbRunner ok..");

								JSONObject json = new JSONObject(response);
								// An error response is only logged; no like is attempted and the
								// query is not retried.
								if (!json.isNull("error")){
									// エラーだった場合はエラーを表示
									JSONObject json_err = json.getJSONObject("error");
									Log.i("test", "FacebookPeriodicService エラー：" +
											json_err.getString("message"));
								} else {
									JSONArray data = json.getJSONArray("data");

									if (data != null){
										for(int index = 0; index < data.length(); index ++){
											JSONObject jd = data.getJSONObject(index);

											// いいね！が押されていなければ、いいねする。押されていれば何もしない。
											JSONObject json_likes = jd.getJSONObject("likes");
											// getJSONObject throws when a row has no likes object,
											// and the JSONException handler then ends the loop for
											// the rest of this response.
											if (!json_likes.isNull("user_likes") &&
													json_likes.getString("user_likes") == "false") {
												// いいね！を押す（投稿）
												String post_id = jd.getString("post_id");
												Bundle param = new Bundle();
												param.putString("locale", "ja_JP");

												Log.i("test", "FacebookPeriodicService post_id=" + post_id);
												// Each like is a POST to post_id/likes; its listener
												// only logs the outcome, so a failed like is not
												// retried.
												asyncFbRunner.request(post_id + "/likes", param , "POST",
														new PostRequestListener() {
														@Override
														public void onComplete(String response, Object state) {
															Log.i("test", "likes onComplete");
														}
														@Override
														public void onFacebookError(FacebookError e,
																Object state) {
															Log.i("test", "likes onFacebookError");
														}
														@Override
														public void onFileNotFoundException(
																FileNotFoundException e, Object state) {
															Log.i("test", "likes onFileNotFoundException");
														}
														@Override
														public void onIOException(IOException e,
																Object state) {
															Log.i("test", "likes IOException");
														}
														@Override
														public void onMalformedURLException(
																MalformedURLException e, Object state) {
															Log.i("test", "likes onMalformedURLException");
														}
													},
													null
												);
											}

											// Logged for every row, whether or not a like was
											// sent.
											Log.i("test", "FacebookPeriodicService send OK：");
											}
										}
									}
								} catch (FacebookError e) {
									Log.i("test", "FacebookPeriodicService FacebookError..");
									e.printStackTrace();
								} catch (JSONException e) {
									Log.i("test", "FacebookPeriodicService JSONException..");
									e.printStackTrace();
								}
							}
						}, null);

						// Second query: photos in any album owned by this friend that were created
						// at or after since, newest first.
						String query_p = "SELECT pid,caption,caption_tags,like_info, comment_info,link,src, " +
								"object_id, owner, created from photo " +
								"where  aid IN (SELECT aid FROM album WHERE owner = " + id +
								") AND created >= " + since +
								" order by created DESC ";
						Bundle param_p = new Bundle();
						param_p.putString("q", query_p);
						asyncFbRunner.request("fql", param_p, new PostRequestListener(){
							@Override
							public void onComplete(String response, Object state) {
								try {
									// An error response has no data array, so getJSONArray throws
									// here and the exception is only printed.
									JSONObject jd = new JSONObject(response);
									JSONArray data = jd.getJSONArray("data");
									if (data != null){
										for(int index = 0; index < data.length(); index ++){
											JSONObject jde = data.getJSONObject(index);

											if (!jde.isNull("like_info")) {
												// いいね！が押されていなければ、いいねする。押されていれば何もしない。
												JSONObject like_obj = jde.getJSONObject("like_info");
												// A photo is liked through its object_id, not its
												// pid, and only when like_info both allows a like
												// and shows none from the user.
												if (like_obj.getString("can_like") == "true" &&
														like_obj.getString("user_likes") == "false") {
													// いいね！を押す（投稿）
													String post_id = jde.getString("object_id");
													Bundle param = new Bundle();
													param.putString("locale", "ja_JP");

													Log.i("test", "FacebookPeriodicService post_id=" + post_id);
													asyncFbRunner.request(post_id + "/likes", param , "POST",
															new PostRequestListener() {
															@Override
															public void onComplete(String response, Object state) {
																Log.i("test", "likes onComplete");
															}
															@Override
															public void onFacebookError(FacebookError e,
																	Object state) {
																Log.i("test", "likes onFacebookError");
															}
															@Override
															public void onFileNotFoundException(
																	FileNotFoundException e, Object state) {
																Log.i("test", "likes onFileNotFoundException");
															}
															@Override
															public void onIOException(IOException e,
																	Object state) {
																Log.i("test", "likes IOException");
															}
															@Override
															public void onMalformedURLException(
																	MalformedURLException e, Object state) {
																Log.i("test", "likes onMalformedURLException");
															}
														},
														null
													);
												}

												Log.i("test", "FacebookPeriodicService send OK：");
												}
											}
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						});
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
			
			// 2)予約投稿の動き
			String reservation = prefs.getString("reservation", null);
			String result_string = null;
			if (reservation != null) {
				try {
					ArrayList<Object> mArrayList = new ArrayList<Object>();
					JSONArray jarr = new JSONArray(reservation);
					if( jarr != null){
						for(int index = 0; index < jarr.length(); index ++){
							JSONObject jd = jarr.getJSONObject(index);
							String message = jd.getString("message");
							String pictureurl = jd.getString("picture");
							// month is passed unchanged to Calendar.set in compare_date, so it is
							// taken there as zero-based.
							int year = Integer.parseInt(jd.getString("year"));
							int month = Integer.parseInt(jd.getString("month"));
							int day = Integer.parseInt(jd.getString("day"));
							int hour = Integer.parseInt(jd.getString("hour"));
							int minute = Integer.parseInt(jd.getString("minute"));
							// A result of zero or less means the scheduled time has been reached,
							// e.g. 10:05 checked at 10:07 posts, while 10:08 stays reserved.
							if (compare_date(year,month,day,hour,minute) <= 0) {
								// 時刻が一致しているときだけ投稿（現在時刻を過ぎているときmm
								// とりあえずfeedとPhotoでpostするところはわける。pictureがなければ単にfeedにmessageをおくるだけだ
								String method = "feed";
								Bundle param = new Bundle();
								param.putString("locale", "ja_JP");
								param.putString("message", message);
								// A picture that loads as a bitmap switches the post to me/photos,
								// with the image JPEG-encoded at quality 100 and the message
								// reused as name and caption; a null bitmap or an IOException
								// leaves a plain me/feed post of the message.
								if (pictureurl != null){
									Uri uri = Uri.parse(pictureurl);

									try{
										Bitmap mBitmap = AppUtil.getBitmapFromUri(uri, 1, getContentResolver());
										if (mBitmap != null){
											//　添付ファイルが存在する。publish/photoに切り替え。
											ByteArrayOutputStream os = new ByteArrayOutputStream();
											mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);

											byte[] bin = os.toByteArray();
											param.putString("name", message);
											param.putByteArray("picture", bin);	
											param.putString("caption", message);	
											method = "photos";
										}
									} catch(IOException e) {
										e.printStackTrace();
									}	
								}
								// The entry is dropped from the list written below; a request that
								// fails puts it back (the entry is the request's state) for the next
								// run.
								asyncFbRunner.request("me/" + method , param , "POST", 
										new PostRequestListener() {
											@Override
											public void onComplete(String response, Object state) {
												try {
													// An error object re-queues the entry; if the
													// response itself fails to parse, the exception is
													// printed and the entry is not put back.
													JSONObject jd = new JSONObject(response);
													if (!jd.isNull("error")) {
														JSONObject json = jd.getJSONObject("error");					
														Log.i("test", "FacebookPeriodicService エラー：" + json.getString("message"));							
														putBack((JSONObject) state);
													}else{	
														Log.i("test", "FacebookPeriodicService send OK：");		
													}
												} catch (JSONException e) {
													e.printStackTrace();
												}
											}
											@Override
											public void onIOException(IOException e, Object state) {
												// Besides an error response, this is the only
												// failure callback here that calls putBack.
												putBack((JSONObject) state);
											}
										},
										jd
								);			
								} else {
									// 時刻が現在を過ぎていないから（送信時刻になっていないからたまりつづけてpostれていないので、再度予約投稿に置く）
									// 予約投稿に置く
									HashMap<String, String> mData = new HashMap<String, String>();
									// Not-yet-due entries are rebuilt as string maps with the same
									// keys they were read with, so the next run parses them the
									// same way.
									mData.put("message",message);
									mData.put("picture",pictureurl);
									mData.put("year",String.valueOf(year));
									mData.put("month",String.valueOf(month));
									mData.put("day",String.valueOf(day));
									mData.put("hour",String.valueOf(hour));
									mData.put("minute",String.valueOf(minute));
									mArrayList.add(mData);
								}
							}	
						}
						// The stored list is replaced with only the not-yet-due entries; writing
						// null removes the key, so the check below then sees no reservation. A
						// callback's putBack waits on this object's lock until execTask returns
						// and appends after this write.
						if (mArrayList.size() > 0 ){
							// 送信されなかった投稿がセットされる
							result_string = AppUtil.toJSON_ArrayList(mArrayList);
							prefs.edit().putString("reservation", result_string).commit();
						} else {
							// 送信されなかった投稿だけなので誰もいないのでnullになる
							prefs.edit().putString("reservation", null).commit();	
						}

					} catch (JSONException e1) {
						e1.printStackTrace();
					}
				}
				
			// 自動友達か予約があるときは動作が起動ぶし次の実行予定を設定する。この２つがなければ次は見ない
			String _autofriendlist = prefs.getString("autofriendlist", null);
			String _reservation = prefs.getString("reservation", null);
			// When neither key is stored, no next run is planned here; a later putBack still plans
			// one.
			if(_autofriendlist != null || _reservation != null) {
				makeNextPlan();			
			}
			Log.i("test", "FacebookPeriodicService:" + result_string);
		} else {
			Log.i("test", "FacebookPeriodicService facebook session is out..");
		}
		
	}
	
	/**
	 * Adds a reserved post whose request failed to the stored list again and plans the next run.
	 */
	private synchronized void putBack(JSONObject entry) {
		// Appends to whatever list is stored when the callback runs, so a re-added entry goes
		// after the kept ones, with no check for duplicates. If the stored string does not parse,
		// the preference is left unchanged but the next run is still planned.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String reservation = prefs.getString("reservation", null);
		try {
			JSONArray jarr = reservation == null ? new JSONArray() : new JSONArray(reservation);
			prefs.edit().putString("reservation", jarr.put(entry).toString()).commit();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		makeNextPlan();
	}

	/**
	 * The result follows Calendar.compareTo: negative when the scheduled time is before the
	 * current time, positive when it is after; both calendars are set with seconds zero.
	 */
	private int compare_date(int yea, int mon, int day, int hor, int min) {
		
		Calendar calendar1 = Calendar.getInstance();
		
		calendar1.set(yea, mon, day, hor, min, 0);
		
		Calendar calendar2 = Calendar.getInstance();
	   	Calendar c = Calendar.getInstance();
    	
        // 時間を取得する 
    	int nowYear = c.get(Calendar.YEAR);
    	int nowMonth = c.get(Calendar.MONTH);
    	int nowDay = c.get(Calendar.DATE);
    	int nowHour = c.get(Calendar.HOUR_OF_DAY); 
    	int nowMinute = c.get(Calendar.MINUTE);

    	calendar2.set(nowYear, nowMonth, nowDay, nowHour, nowMinute, 0);
		
		//比較して結果を返す
		int diff = calendar1.compareTo(calendar2);
		return diff;
	}
	
	/**
	 * Sends the same like request that execTask uses, for a given object id; the outcome is only
	 * logged.
	 */
	protected void postlikes(String id){

		Bundle param = new Bundle();
		param.putString("locale", "ja_JP");

		asyncFbRunner.request(id + "/likes", param , "POST",
				new PostRequestListener() {
				@Override
				public void onComplete(String response, Object state) {
					Log.i("test", "onComplete");
				}
				@Override
				public void onFacebookError(FacebookError e,
						Object state) {
					Log.i("test", "onFacebookError");
				}
				@Override
				public void onFileNotFoundException(
						FileNotFoundException e, Object state) {
					Log.i("test", "onFileNotFoundException");
				}
				@Override
				public void onIOException(IOException e,
						Object state) {
					Log.i("test", "IOException");
				}
				@Override
				public void onMalformedURLException(
						MalformedURLException e, Object state) {
					Log.i("test", "onMalformedURLException");
				}
			},
			null
		);
	}

	/**
	 * Called after a pass that still has stored lists and from putBack; the timing itself is left
	 * to scheduleNextTime.
	 */
	@Override
	public void makeNextPlan(){
    	scheduleNextTime();
		
	}
	
	/**
	 * Lets callers without an instance stop the last service that ran, using the caller's context.
	 */
	public static void stopResidentIfActive(Context context) {
		if(activeService != null) {
			activeService.stopResident(context);
		}
	}
	
	
	
}
