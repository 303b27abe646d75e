/*
 * Loads a wall through two chained FQL requests: stream posts for userid, then photos for the same
 * owner, merged by timestamp into items. Load_data builds the stream query and keeps the eligible
 * posts in a map keyed by created_time. It counts the media entries that are photos and uses that
 * count as the photo query's limit. The photo rows join the same map, the keys are sorted in
 * descending order, and each entry becomes a NewsFeedArrayItem, inserted at the top for "prev" and
 * appended otherwise. prevtime and nexttime bound later stream pages, prevtime_p and nexttime_p
 * bound photo pages, and spinnerHandler finally receives pagekind.
 */
package com.zensavel.app.fakebook;

import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import com.facebook.android.FacebookError;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TabListForWallFragmentBase extends TabListFragmentBase{
	/**
	 * These are the bounds of the photo rows seen so far, kept apart from the stream bounds
	 * because photos page on their own created column.
	 */
	protected String prevtime_p = null;
	protected String nexttime_p = null;
	@Override
	protected void Load_data(final String pagekind) {
		Log.i("test", "load_data runnning..");
		// The error paths below clear load_flg; the success path in this method leaves it set.
		if(this.load_flg) return;
		this.load_flg = true;
		Log.i("test", "load data start..");

		setEmptyText("更新中・・・");
		// A null pagekind means a full reload, so the list starts empty; other pages fill a copy,
		// so the shown adapter's list changes only with the new adapter.
		if (pagekind == null) {
			items = new ArrayList<NewsFeedArrayItem>();
		} else {
			items = new ArrayList<NewsFeedArrayItem>(items);
		}
		// A null kind asks for the newest page, "next" asks for posts older than nexttime, and
		// "prev" asks for posts newer than prevtime.
		final String query = makeQuery( userid, method_name,pagekind);
		// リクエストパラメータ生成
		Bundle param = new Bundle();
		param.putString("locale", "ja_JP");
		param.putString("q", query);
		asyncFbRunner.request(
			"fql",
			param,
			new PostRequestListener(){
				@Override
				public void onComplete(final String response, final Object state) {
					Log.i("test", "asyncFbRunner start..");
					try{
						JSONObject json = new JSONObject(response);
						if(!json.isNull("error")){
							JSONObject err = json.getJSONObject("error");
							Log.i("test","エラー："+err.getString("message"));
							load_flg = false;
							return;
						}
						// This is recorded before any row is added, so init_overscroll can scroll
						// to the boundary between old and new rows.
						if(pagekind == "next"){
							before_position = items.size();
						}
						JSONArray data = json.getJSONArray("data");
						HashMap<String,JSONObject> hashdata = new HashMap<String,JSONObject>();

						String tmp_prev = null;
						String tmp_next = null;
						String limit = null;
						Integer photo_count = 0;
						if(data !=null ){
							int i=0;
							for(i=0; i < data.length(); ++i){
								JSONObject jd = data.getJSONObject(i);
								// created_time
								if(jd.isNull("created_time")) continue;
								// The bounds move before any filtering, so skipped posts still
								// shift them. The stream comes newest first, so on a full load
								// prevtime is the first row's time and nexttime is the last row's
								// time.
								if (pagekind == null) {
									if (i == 0)
										prevtime = jd.getString("created_time");
									nexttime = jd.getString("created_time");
								} else if (pagekind == "prev") {
									if (i == 0)
										prevtime = jd.getString("created_time");
								} else if (pagekind == "next") {
									nexttime = jd.getString("created_time");
								}

								// attachment
								if(!jd.isNull("attachment")){
									JSONObject attachment_obj = jd.getJSONObject("attachment");
									if(!attachment_obj.isNull("media")){
										JSONArray media_arr = attachment_obj.getJSONArray("media");
										Boolean photoFlg = false;
										// Each media entry of type "photo" with a non-empty alt
										// adds one to photo_count. For example, posts with 1 and 2
										// such entries give a limit of "3". The post itself is
										// then skipped, because its photos come back from the
										// photo query.
										for(int mediaIndex = 0; mediaIndex < media_arr.length(); mediaIndex++){
											JSONObject media_jo = media_arr.getJSONObject(mediaIndex);
											if(!media_jo.isNull("type")){
												if( media_jo.getString("type").equals("photo") &&
													!media_jo.isNull("alt") &&
													!(media_jo.getString("alt").equals("") )){
													photo_count++;
													photoFlg = true;
												}
											}
										}
										if(photoFlg) continue;
									}
								}
								// type 65 は除外
								if(!jd.isNull("type") && jd.getString("type").equals("65")){
									continue;
								}

								// comments
								if(!jd.isNull("comments")){
									JSONObject comments_obj = jd.getJSONObject("comments");
									if(!comments_obj.isNull("can_post")){
										// Posts whose comments report can_post "false" are
										// skipped.
										if(comments_obj.getString("can_post").equals("false")) continue;
									}
								}
								// The key is the created time, so an entry with the same time
								// replaces one put earlier; this includes photo rows added later.
								hashdata.put(jd.getString("created_time"),jd);
							}
								// On a full load, photos must be newer than the oldest post time.
								// For example, with nexttime 1000 and a limit of 3, the query
								// appends "AND created > 1000 ... LIMIT 3", and with no kept posts
								// there is no lower bound. "prev" starts from the newest photo
								// seen. "next" lies between nexttime and nexttime_p.
								if (pagekind == null) {
									limit = photo_count.toString();
									tmp_next = nexttime;
									if(hashdata.size() == 0)
										tmp_next = null;
								} else if (pagekind == "prev") {
									limit = photo_count.toString();
									tmp_next = prevtime_p;
									if(tmp_next == null)
										tmp_next = prevtime;
								} else if (pagekind == "next") {
									limit = photo_count.toString();
									tmp_prev = nexttime_p;
									tmp_next = nexttime;
									if(hashdata.size() == 0)
										tmp_next = null;
								}
								String query = makePhotoQuery(userid,tmp_prev,tmp_next,limit);
								Bundle param = new Bundle();
								param.putString("locale", "ja_JP");
								param.putString("q", query);
								asyncFbRunner.request(
									"fql",
									param,
									new PostRequestListener(){
										@Override
										public void onComplete(final String response, final Object state) {
											try{
												JSONObject json = new JSONObject(response);
												JSONArray data = json.getJSONArray("data");
												int i;
												for( i=0; i <data.length(); i++){
													JSONObject jd = data.getJSONObject(i);
													if(jd.isNull("created")) continue;
													// Tracks the photo bounds the same way as the post
													// bounds, using the created column.
													if (pagekind == null) {
														if (i == 0)
															prevtime_p = jd.getString("created");
														nexttime_p = jd.getString("created");
													} else if (pagekind == "prev") {
														if (i == 0)
															prevtime_p = jd.getString("created");
													} else if (pagekind == "next") {
														nexttime_p = jd.getString("created");
													}
													hashdata.put(jd.getString("created"),jd);
												}
												// The keys are Strings, so reverseOrder sorts them
												// descending lexicographically, which puts
												// equal-length numeric times newest first.
												Object hashKey[] = hashdata.keySet().toArray() ;

												Arrays.sort(hashKey, Collections.reverseOrder());
												for( i=0; i<hashKey.length; i++){
													JSONObject jd = hashdata.get(hashKey[i]) ;
													// 画像データをセット
													NewsFeedArrayItem aItem = setData(jd,i);
													UserInfo userInfo = UserInfo.getInstance();
													if(!jd.isNull("object_id" )) aItem.setId( jd.getString("object_id") );
													if(!jd.isNull("owner" )){
														aItem.setFrom_id( jd.getString("owner") );
														if(userInfo.getUserName( jd.getString("owner")) != null )
															aItem.setFrom_name( userInfo.getUserName( jd.getString("owner")) );
													}
													if(!jd.isNull("caption" )) aItem.setMessage( jd.getString("caption") );

													// photo
													if(!jd.isNull("src")){
														aItem.setPictureType(0, "photo");
														aItem.setPictureHref(0 ,  jd.getString("link"));
														String srcimage = jd.getString("src");
														// Replaces every "_s" in the source URL with "_n"
														// before the URL is stored as the first picture.
														srcimage = srcimage.replace("_s", "_n");
														aItem.setPicture(0 ,  srcimage );
													}

													// いいね数
													JSONObject like_obj ;
													if(!jd.isNull("like_info")){
														like_obj = jd.getJSONObject("like_info");
														if(!like_obj.isNull("like_count")){
															aItem.setLikes_count( like_obj.getString("like_count") );
														}
													}

													// コメント数
													JSONObject comments_obj;
													if(!jd.isNull("comment_info")){
														comments_obj = jd.getJSONObject("comment_info");
														if(!comments_obj.isNull("comment_count")){
															aItem.setComments_count( comments_obj.getString("comment_count") );
														}
													}

													if(!jd.isNull("created")){
														aItem.setCreated_time( jd.getString("created") );
													}
													// 最新を入れるから先にここでいれる
													if( pagekind == "prev"){
														items.add( i, aItem);
													} else{
														items.add(aItem);
													}
												}
												// The handler receives activate_handler 1 and the
												// pagekind, so it can tell which page finished.
												Message message = new Message();
												Bundle bundle = new Bundle();
												bundle.putInt("activate_handler", 1);
												bundle.putString("pagekind", pagekind);
												message.setData(bundle);
												spinnerHandler.sendMessage(message);
											} catch (final JSONException e) {
												// A parse failure clears the flag so that a later
												// load can start.
												load_flg = false;
												e.printStackTrace();
												return;
											}
										}
										@Override
										public void onIOException(IOException e, Object state) {
											// A lost connection during the photo request also ends
											// the load.
											load_flg = false;
										}
									}

								);
							}
					} catch (final FacebookError e) {
						// Stream parse or API failures clear load_flg the same way.
						load_flg = false;
						e.printStackTrace();
					} catch (final JSONException e) {
						load_flg = false;
						e.printStackTrace();
					}
				}
				@Override
				public void onIOException(IOException e, Object state) {
					// A lost connection ends the load too, so a later pull can run.
					load_flg = false;
				}
			}
		);

	}
	@Override
	protected String makeQuery(String uid, String type,String kind) {
		// uid and the times are concatenated straight into the FQL text.
		String query =
				"SELECT post_id , source_id, actor_id , target_id , message, comments, likes, attachment,description,type, created_time"
				+ " FROM stream"
				+ " WHERE source_id = "+uid +
				" AND is_hidden=0 ";

		// A bound is added only when its time is known; for example, "next" with nexttime 1000
		// appends "AND created_time < 1000". The page size comes from the list_limit_count
		// resource.
		if (kind != null) {
			if (kind == "next") {
				if(nexttime != null )
					query += "AND created_time < " + nexttime;
			} else if (kind == "prev") {
				if(prevtime != null )
					query += "AND created_time > " + prevtime;
			}
		}
		query += " order by created_time DESC LIMIT "+getResources().getString(R.string.list_limit_count);


		return query;
	}

	// 写真取得クエリ生成
	private String makePhotoQuery(String owner,String prev,String next,String limit) {
		String query =
				"SELECT pid,caption,caption_tags,like_info, comment_info,link,src, owner,object_id, created from photo where owner="+owner ;
		// Each bound is added only when it is non-null. next becomes a lower bound (created >) and
		// prev an upper bound (created <), and LIMIT is omitted when limit is null.
		if( next != null ) query += " AND created > "+ next;
		if( prev != null ) query += " AND created < "+ prev;
		query += " order by created DESC ";
		if(limit != null) query += " LIMIT " + limit;
		return query;
	}

}
