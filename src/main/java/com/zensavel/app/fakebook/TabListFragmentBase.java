/*
 * Loads a feed with an FQL request, turns each returned row into a NewsFeedArrayItem and shows the
 * rows through a NewsFeedArrayAdapter; subclasses supply the query text, the overscroll setup and
 * the row click handling. On creation, if no user id is known yet, it first fetches the signed-in
 * user and their friends into the UserInfo singleton, because setData looks up names there, and
 * then starts the first load through startHandler. Load_data sends the query and hands the parsed
 * rows to spinnerHandler, which installs a new adapter on the thread that created the fragment.
 * load_flg blocks overlapping loads from the start of a load until spinnerHandler runs or an error
 * clears it. postlikes and postDel send a write and then reload the whole list.
 */
package com.zensavel.app.fakebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.FacebookError;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TabListFragmentBase extends ListFragment {
	/**
	 * Built in onActivityCreated from the activity's facebook session and null before that, so no
	 * request can be sent until then.
	 */
	protected AsyncFacebookRunner asyncFbRunner = null;
	/**
	 * The rows the adapter shows. Each load assigns a new list here rather than clearing the old
	 * one; see Load_data.
	 */
	protected List<NewsFeedArrayItem> items = null;
	/**
	 * The created_time of the last returned row that has one, set by full and "next" loads,
	 * whether or not that row is kept for display.
	 */
	protected String nexttime;
	/**
	 * The created_time of row 0, set by full and "prev" loads only when row 0 carries the field.
	 */
	protected String prevtime;
	/**
	 * Must match the tag the fragment was added with, because spinnerHandler finds this fragment
	 * by that tag before it touches the view.
	 */
	protected String tag_name = null;
	/**
	 * Passed to makeQuery as the type argument; userid below is passed as the uid argument.
	 */
	protected String method_name = "newsfeed";
	protected String userid = "me()";
	protected boolean back_flg = false;
	protected MainActivity mActivity = null;
	/**
	 * True while a load is in flight. Load_data ignores any call made while it is set.
	 */
	protected boolean load_flg = false;
	/**
	 * Set from the list size just before a "next" page is appended, so it is the index of the
	 * first appended row.
	 */
	protected int before_position; 

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mActivity = (MainActivity) getActivity();
		asyncFbRunner = new AsyncFacebookRunner(mActivity.facebook);
		
		UserInfo userInfo = UserInfo.getInstance();
		if(userInfo.getMyId()!=null){
			// back_flg skips one reload when the fragment is re-created on returning to it,
			// keeping the existing items, whose new list view is registered for the context menu;
			// it is cleared after that one skip.
			if(!back_flg){
				Load_data(null);
			}else{
				back_flg = false;
				registerForContextMenu(getListView());
			}
		}else{
			Bundle param = new Bundle();

			param.putString("locale", "ja_JP");
			
			// setEmptyText throws IllegalStateException when the list view does not exist yet;
			// that case is only logged and the request still goes out.
			try{
				this.setEmptyText("更新中・・・");
			}catch(IllegalStateException e){
		  		Log.i("test", "TabListFragmentBase onActivityCreated:"+e.getMessage());
			}
			asyncFbRunner.request("me", param, 
				new PostRequestListener() {
					@Override
					public void onComplete(String response, Object state) {
			  			Log.i("test", "asyncFbRunner me start..");
					    try {
					    	JSONObject json = new JSONObject(response);
					    	// An error object in the body means nothing is stored and no load
					    	// starts.
					    	if(!json.isNull("error")){
					    		JSONObject err = json.getJSONObject("error");
					    		Log.i("test", "エラー："+err.getString("message"));
					    	}else{
					    		UserInfo userInfo = UserInfo.getInstance();
					    		userInfo.setUserInfo(json.getString("id"), json);
					    		// Once this id is set, a later onActivityCreated skips the whole
					    		// lookup.
					    		userInfo.setMyId(json.getString("id"));
					    		Bundle param = new Bundle();

			  					param.putString("locale", "ja_JP");
						    	asyncFbRunner.request("me/friends", param, 
						    		new PostRequestListener() {
										@Override
										public void onComplete(String response, Object state) {
								  			Log.i("test", "asyncFbRunner start..");
										    try {
										    	JSONObject json = new JSONObject(response);
										    	if(!json.isNull("error")){
										    		JSONObject err = json.getJSONObject("error");
										    		Log.i("test", "エラー："+err.getString("message"));
										    	}else{
										    		JSONArray data = json.getJSONArray("data");
												    if(data != null){
										    			for (int i = 0; i < data.length(); i++)
										    			{
										    				JSONObject jd = data.getJSONObject(i);
											        		UserInfo userInfo = UserInfo.getInstance();
											        		userInfo.setUserInfo(jd.getString("id"), jd);
										    			}
												    }
												    
												    // The runner calls onComplete on its own background
												    // thread, so the load is started through
												    // startHandler on the handler's thread.
												    Message message = new Message();
													startHandler.sendMessage(message);
										    	}
										    }catch (FacebookError e) {
										    	load_flg = false;
										    	e.printStackTrace();
										    }catch(JSONException e) {
										    	load_flg = false;
							                    e.printStackTrace();
							                }
										}
								});
					    	}
					    }catch (FacebookError e) {
					    	load_flg = false;
					    	e.printStackTrace();
					    }catch(JSONException e) {
					    	load_flg = false;
		                    e.printStackTrace();
		                }
					}
			});
		}
		
	}
	
	/**
	 * Any message starts a full refresh; the message contents are not read.
	 */
	protected final Handler startHandler = new Handler(){
		@Override
		public void handleMessage(Message msg){
			Load_data(null);			
		}
	};
	
	/**
	 * Returns the FQL text for a user, a method and a page kind (null, "prev" or "next"). The base
	 * returns null, so subclasses override it.
	 */
	protected String makeQuery(String uid, String type, String kind){
		return null;
	}
	
	/**
	 * A null pagekind rebuilds the list. "prev" puts the kept rows in front of the existing ones
	 * and "next" appends them.
	 */
	protected void Load_data(final String pagekind) {
		Log.i("test", "load_data runnning..");
		// A call made while a load is running is dropped, not queued.
		if(!load_flg){
			load_flg = true;
			Log.i("test", "load data start..");
		    try{
		    	setEmptyText("更新中・・・");
			}catch(IllegalStateException e){
				Log.i("test", "TabListFragmentBase Load_data:"+e.getMessage());
				// The guard is cleared again because no request is sent.
				load_flg = false;
		    	return;
			}
	    	
			// A null pagekind is a full refresh and starts a new list; "prev" and "next" add to
			// a copy of the existing one, so the shown adapter's list changes only with the new
			// adapter.
			if(pagekind==null){			
				items = new ArrayList<NewsFeedArrayItem>();
			} else {
				items = new ArrayList<NewsFeedArrayItem>(items);
			}
	    	
			String query = makeQuery(userid, method_name, pagekind);
			
			Bundle param = new Bundle();
			param.putString("locale", "ja_JP");
			param.putString("q", query);

			
			asyncFbRunner.request("fql",param,
	    		new PostRequestListener() {
					@Override
					public void onComplete(String response, Object state) {
			  			Log.i("test", "asyncFbRunner start..");
						
	    				try {
	    					JSONObject json = new JSONObject(response);
	    					// Clearing load_flg on an error body lets the next reload run.
	    					if(!json.isNull("error")){
	    						JSONObject err = json.getJSONObject("error");
	    						Log.i("test", "エラー："+err.getString("message"));
	    						load_flg = false;
				    		}else{
	    						// Example: with 20 rows already shown, before_position becomes 20,
	    						// the index of the first new row.
	    						if(pagekind=="next"){
	    							before_position = items.size();
	    						}
	    						JSONArray data = json.getJSONArray("data");
							    if(data != null){
									// Example for "prev": kept rows A, B and C go to indexes 0, 1
									// and 2, ahead of the old first row.
									int inserted = 0;
									for (int i = 0; i < data.length(); i++)
									{
										JSONObject jd = data.getJSONObject(i);
							        	
							        	// The paging times come from every returned row that has
							        	// created_time, including rows dropped below. A full load
							        	// sets both times, "prev" sets only prevtime and "next"
							        	// sets only nexttime.
							        	if(!jd.isNull("created_time")){
								        	if(pagekind==null){
								        		if(i==0){
										    		prevtime = jd.getString("created_time");
								        		}
								        		nexttime = jd.getString("created_time");
								        	}else if(pagekind=="prev"){
								        		if(i==0){
											    	prevtime = jd.getString("created_time");
								        		}
								        	}else if(pagekind=="next"){
								        		nexttime = jd.getString("created_time");
								        	}
							        	}
							        	
							        	// A row is dropped only when comments.can_post reads as
							        	// the text "false". A missing comments object or a missing
							        	// can_post keeps the row.
							        	boolean comment_flg=true;
							        	if(!jd.isNull("comments")){
							        		JSONObject comments_obj = jd.getJSONObject("comments");
							        		if(!comments_obj.isNull("can_post")){
							        			if(comments_obj.getString("can_post").equals("false")){
							        				comment_flg=false;
							        			}
							        		}
							        	}
				
							        	if(comment_flg){
											NewsFeedArrayItem aItem = setData(jd, i);
								        	
							        		if(pagekind=="prev"){
												// "prev" rows go in at the front in response order,
												// counting only the rows kept.
												items.add(inserted++, aItem);
							        		}else{
												items.add(aItem);
							        		}
							        	}
									}
								    
									// This is sent only after data was parsed. The message carries
									// pagekind so that spinnerHandler can pass it on to
									// init_overscroll.
									Message message = new Message();
									Bundle bundle = new Bundle();
									bundle.putInt("activate_handler", 1);
									bundle.putString("pagekind",pagekind);
									message.setData(bundle);
									// UI work is posted to spinnerHandler; load_flg stays set
									// until that handler runs. An error clears it above.
									spinnerHandler.sendMessage(message);
							    }
				    		}
	    				}catch (FacebookError e) {
	    			    	load_flg = false;
	    			    	e.printStackTrace();
	    			    }catch(JSONException e) {
	    			    	load_flg = false;
	                        e.printStackTrace();
	                    } 
					}
					@Override
					public void onIOException(IOException e, Object state) {
						// A lost connection ends the load too, so a later pull can run.
						load_flg = false;
					}
			});
		}
	}
	
	/**
	 * Copies the non-null fields of one FQL row into a new item. Names are looked up in UserInfo
	 * by id: a source with no known name keeps its id but gets no name, while an actor with no
	 * known name also loses its id. A wrongly typed field throws JSONException, which ends the
	 * whole load in Load_data's catch.
	 */
	protected NewsFeedArrayItem setData(JSONObject jd, Integer i) throws JSONException{
		NewsFeedArrayItem aItem = new NewsFeedArrayItem();
		
		UserInfo userInfo = UserInfo.getInstance();
		if(!jd.isNull("post_id")){
			aItem.setId(jd.getString("post_id"));
		}
		if(!jd.isNull("source_id")){
			aItem.setFrom_id(jd.getString("source_id"));
	    	if(userInfo.getUserName(jd.getString("source_id"))!=null){
	    		aItem.setFrom_name(userInfo.getUserName(jd.getString("source_id")));
	    	}
		}
		if(!jd.isNull("actor_id")){
			aItem.setActor_id(jd.getString("actor_id"));
    		if(userInfo.getUserName(jd.getString("actor_id"))!=null){
    			aItem.setActor_name(userInfo.getUserName(jd.getString("actor_id")));
    		}else{
    			aItem.setActor_id(null);
    		}
		}
		if(!jd.isNull("message")){
	    	aItem.setMessage(jd.getString("message"));
		}
		if(!jd.isNull("description")){
	    	aItem.setStory(jd.getString("description"));
		}

		if(!jd.isNull("attachment")){
			JSONObject attachment_obj = jd.getJSONObject("attachment");
			if(!attachment_obj.isNull("name")){
				aItem.setPictureName(attachment_obj.getString("name"));
			}
			if(!attachment_obj.isNull("caption")){
				aItem.setPictureCaption(attachment_obj.getString("caption"));
			}
			// Property and media entries are stored by their array index j, so each entry's fields
			// stay at the same position in the item.
			if(!attachment_obj.isNull("properties")){
				JSONArray prop_arr = attachment_obj.getJSONArray("properties");
				for(int j = 0; j < prop_arr.length(); j++) {
					JSONObject properties_jo = prop_arr.getJSONObject(j);
					if(!properties_jo.isNull("href")){
						aItem.setPicturePropHref(j, properties_jo.getString("href"));
					}
					if(!properties_jo.isNull("text")){
						aItem.setPicturePropText(j, properties_jo.getString("text"));
					}
					if(!properties_jo.isNull("name")){
						aItem.setPicturePropName(j, properties_jo.getString("name"));
					}
				}
			}
            if(!attachment_obj.isNull("href")){
				aItem.setAttachmentHref(attachment_obj.getString("href"));
            }
            if(!attachment_obj.isNull("media")){
				JSONArray media_arr = attachment_obj.getJSONArray("media");
				for(int j = 0; j < media_arr.length(); j++) {
					JSONObject media_jo = media_arr.getJSONObject(j);
					if(!media_jo.isNull("type")){
						aItem.setPictureType(j, media_jo.getString("type"));
					}
					if(!media_jo.isNull("href")){
						aItem.setPictureHref(j, media_jo.getString("href"));
					}
					if(!media_jo.isNull("alt")){
						aItem.setPictureAlt(j, media_jo.getString("alt"));
					}
					if(!media_jo.isNull("src")){
						String srcimage = media_jo.getString("src");
						if(!media_jo.isNull("type")){
							if(!media_jo.getString("type").equals("link")){
								// For any media type other than "link", every "_s" in the src is
								// replaced by "_n". A missing type leaves the src unchanged.
								srcimage = srcimage.replace("_s", "_n");
							}
						}
						aItem.setPicture(j, srcimage);
					}

					// ビデオの場合
					if(!media_jo.isNull("video")){
						JSONObject video_jo = media_jo.getJSONObject("video");
						if(!video_jo.isNull("display_url")){
							aItem.setVideoDisplay_url(j, video_jo.getString("display_url"));
						}
						if(!video_jo.isNull("source_type")){
							aItem.setVideoSource_type(j, video_jo.getString("source_type"));
						}
						if(!video_jo.isNull("source_url")){
							aItem.setVideoSource_url(j, video_jo.getString("source_url"));
						}
					}
				}
            }
		}

		if(!jd.isNull("created_time")){
	    	aItem.setCreated_time(jd.getString("created_time"));
		}
		if(!jd.isNull("likes")){
	    	JSONObject like_obj = jd.getJSONObject("likes");
	    	if(!like_obj.isNull("count")){
	    		aItem.setLikes_count(like_obj.getString("count"));
	    	}
		}
		if(!jd.isNull("comments")){
			JSONObject comments_obj = jd.getJSONObject("comments");
			// count is read without a null check, so a comments object without count throws
			// JSONException and ends the load.
			aItem.setComments_count(comments_obj.getString("count"));
		}

		return aItem;
	}
	
	/**
	 * A hook called after each adapter swap with that load's pagekind; it does nothing here.
	 */
	protected void init_overscroll(String pagekind){
		
	}
	
	/**
	 * Builds a new adapter over items and shows it, but only when the fragment found by tag_name
	 * exists and is not detached. load_flg is cleared whenever mActivity is set, even if the view
	 * was left alone.
	 */
	protected final Handler spinnerHandler = new Handler(){
		@Override
		public void handleMessage(Message msg){
			Log.i("test", "spinnerHandler start..");
			String mTag = tag_name;
			if(mActivity != null){
				ListFragment mFragment = (ListFragment) mActivity.getSupportFragmentManager()
						.findFragmentByTag(mTag);
				String pagekind = msg.getData().getString("pagekind");
		
				if (mFragment != null && !mFragment.isDetached()) {
					try{
						// For an empty list the empty view gets a no-data message, and the adapter
						// is still set so that the empty view is what appears.
						if(items.size()==0){
							setEmptyText("データがありません");
						}
						ListAdapter list = new NewsFeedArrayAdapter(mActivity,R.layout.newsfeedrow,items);
						setListAdapter(list);
						
		  				registerForContextMenu(getListView());
		  				
		  				init_overscroll(pagekind);
		  				
					}catch(IllegalStateException e){
						Log.i("test", "TabListFragmentBase :"+e.getMessage());
					}
					
					Log.i("test", "spinnerHandler end.."+items.size());
				}
				load_flg = false;
			}
		}
	};

	@Override
	public void setEmptyText(CharSequence text) {
        View emptyView = getListView().getEmptyView();
        TextView mEmptyText = (TextView)emptyView;
		mEmptyText.setText(text);
	}

	/**
	 * Follows the same rules as Load_data, so a call made while a load is running does nothing.
	 */
	public void reload(String pagekind){
		Load_data(pagekind);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		change_detail(position);
	}
	
	protected void change_detail(int position){
		
	}
	
	/**
	 * POSTs to id/likes. Any completed response, even one whose body holds an error, starts a full
	 * reload. Failures are only logged and the list stays as it is.
	 */
	protected void postlikes(String id){
		Bundle param = new Bundle();
		param.putString("locale", "ja_JP");
		
		asyncFbRunner.request(id+"/likes",param,"POST",new PostRequestListener(){
			@Override
			public void onComplete(String response, Object state) {
				reload(null);
			}
			
			@Override
            public void onFacebookError(FacebookError e, Object state) {
				Log.i("test", "onFacebookError");
			}
			@Override
            public void onFileNotFoundException(FileNotFoundException e,
                                                Object state) {
				Log.i("test", "onFileNotFoundException");
			}
			@Override
            public void onIOException(IOException e, Object state) {
				Log.i("test", "IOException");
			}
			@Override
            public void onMalformedURLException(MalformedURLException e,
                                                Object state) {
				Log.i("test", "onMalformedURLException");
			}
		},null);
	}
	
	/**
	 * Sends a DELETE for the object id. As with postlikes, any completed response starts a full
	 * reload and failures are only logged.
	 */
	protected void postDel(String id){
		Bundle param = new Bundle();
		param.putString("locale", "ja_JP");

		asyncFbRunner.request(id,param,"DELETE",
			new PostRequestListener() {
				@Override
				public void onComplete(String response, Object state) {
					reload(null);
			    }
				@Override
				public void onFacebookError(FacebookError e, Object state) {
					Log.i("test", "onFacebookError");
				}
				@Override
				public void onFileNotFoundException(FileNotFoundException e,
                                                    Object state) {
					Log.i("test", "onFileNotFoundException");
				}
				@Override
				public void onIOException(IOException e, Object state) {
					Log.i("test", "IOException");
				}
				@Override
				public void onMalformedURLException(MalformedURLException e,
                                                    Object state) {
					Log.i("test", "onMalformedURLException");
				}
		},null);
	}

}
