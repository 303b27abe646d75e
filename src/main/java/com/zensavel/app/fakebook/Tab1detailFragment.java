/*
 * Shows one news-feed entry as a single-row list and lets the user comment on it or like it
 * through asynchronous Graph requests. onActivityCreated builds the request runner from the
 * activity's session, starts a reload and wires the comment field and send button. postcomment and
 * postlikes each POST against the entry id and call reload once the server answers. reload fetches
 * the entry, rewrites its likes and comments inside the shared item, wraps it in a one-element
 * list and messages spinnerHandler, which sets the adapter. change_list removes this fragment and
 * reattaches the list fragment tagged with tag_name.
 */
package com.zensavel.app.fakebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.FacebookError;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Tab1detailFragment extends ListFragment {
    protected String tag_name="tag1";
	protected AsyncFacebookRunner asyncFbRunner = null;
	private ArrayList<NewsFeedArrayItem> items = null;
    protected NewsFeedArrayItem item = null;
	/**
	 * The item is kept by reference, and reload mutates it in place, so the caller's object also
	 * sees the refreshed likes and comments.
	 */
	public Tab1detailFragment (NewsFeedArrayItem newsFeedArrayItem) {
		item=newsFeedArrayItem;
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		return inflater.inflate(R.layout.fragment_tab1_detail, container, false);
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		MainActivity m = (MainActivity) getActivity();
		// asyncFbRunner has to be set before reload, postcomment or postlikes run, since they use
		// it without a null check.
		asyncFbRunner = new AsyncFacebookRunner(m.facebook);

		reload();
		// Of these three activity menu items only likes stays visible while the detail is shown.
		m.post.setVisible(false);		
		m.likes.setVisible(true);		
		m.back_page.setVisible(false);		

		EditText et=(EditText) getActivity().findViewById(R.id.edittextcomment);
		et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// The keyboard is hidden when the comment field loses focus.
				if (hasFocus==false) {
					AppUtil.hidekeyboard(v,getActivity());
				}
			}
		});
		Button button = (Button) getActivity().findViewById(R.id.btncomment);
		  button.setOnClickListener(new View.OnClickListener() {
		   @Override
		   public void onClick(View v) {
			   EditText et=(EditText) getActivity().findViewById(R.id.edittextcomment);
			   String txt=et.getText().toString();
			   // Only text of 1 to 999 characters is posted: an empty field or one of 1000 or more
			   // characters shows a toast and sends nothing.
			   if (txt.length()==0) {
				   AppUtil.displayToastThroughHandler("メッセージを入力してください", getActivity());
			   } 
			   else if (txt.length() >= 1000) {
				   AppUtil.displayToastThroughHandler("メッセージが長すぎます", getActivity());
			   } else {
				   postcomment(txt);
				   // The field is cleared once the request is handed to the runner, not after the
				   // server confirms it.
				   et.setText("");
			   }
			   // Runs on every branch, so the keyboard closes whether or not the comment was sent.
			   AppUtil.hidekeyboard(v, getActivity());
		   }
		  });
	}

	/**
	 * Sends the text as the message of a POST to the entry's comments edge; failures are only
	 * logged and the user gets no feedback.
	 */
	private void postcomment(String str) {
		String id=item.getId();
	    Bundle params = new Bundle();
	    params.putString("locale", "ja_JP");
	    params.putString("message",str);
		asyncFbRunner.request(id+ "/comments", params,"POST",  
			new PostRequestListener() {
		      @Override
		      public void onComplete(String response, Object state) {
		        // Refetching the whole entry brings in the new comment with its server id and the
		        // updated count.
		        reload();
		      }

		      @Override
		      public void onIOException(IOException e, Object state) {
		        Log.i("test", "IOException");
		      }

		      @Override
		      public void onFileNotFoundException(FileNotFoundException e, Object state) {
		    	  Log.i("test", "onFileNotFoundException");
		      }

		      @Override
		      public void onMalformedURLException(MalformedURLException e, Object state) {
		    	  Log.i("test", "onMalformedURLException");
		      }

		      @Override
		      public void onFacebookError(FacebookError e, Object state) {
		    	  Log.i("test", "onFacebookError");
		      }
		    }, null);		
	}
	/**
	 * Same flow as postcomment but POSTs to the likes edge with no message parameter.
	 */
	public void postlikes() {
		String id=item.getId();
	    Bundle params = new Bundle();
	    params.putString("locale", "ja_JP");
		asyncFbRunner.request(id+ "/likes", params,"POST",  
			new PostRequestListener() {
		      @Override
		      public void onComplete(String response, Object state) {
		        reload();
		      }

		      @Override
		      public void onIOException(IOException e, Object state) {
		        Log.i("test", "IOException");
		      }

		      @Override
		      public void onFileNotFoundException(FileNotFoundException e, Object state) {
					Log.i("test", "onFileNotFoundException");		    	  }

		      @Override
		      public void onMalformedURLException(MalformedURLException e, Object state) {
					Log.i("test", "onMalformedURLException");	    	  }

		      @Override
		      public void onFacebookError(FacebookError e, Object state) {
					Log.i("test", "onFacebookError");	    	  
		      }
		    }, null);		
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Any row click leaves the detail and returns to the list, marking it with a back flag of
		// true.
		change_list(true);
	}
	/**
	 * Requires fragments registered under tag_name plus "detail" and under tag_name; the removal
	 * and the attach go through separate commits, and back_flg is set before the list is attached.
	 */
	protected void change_list(boolean bk_flg) {
		String mTag=tag_name;
		
		MainActivity mActivity=(MainActivity)getActivity();
		ListFragment mFragment=(ListFragment)mActivity.getSupportFragmentManager().findFragmentByTag(mTag+"detail");
	    FragmentManager fm = mActivity.getSupportFragmentManager();
	    fm.beginTransaction().remove(mFragment).commit();
	    Tab1Fragment mNewFragment = (Tab1Fragment)mActivity.getSupportFragmentManager().findFragmentByTag(mTag);	    
	    mNewFragment.back_flg=bk_flg;	    
	    fm.beginTransaction().attach(mNewFragment).commit();		
	}
	public void reload() {
		String id = item.getId();
	    Bundle params = new Bundle();
	    params.putString("locale", "ja_JP");
	    // Without a method argument the runner issues a read of the entry by its id.
	    asyncFbRunner.request(id , params, 
	    		new PostRequestListener() {
	    	      @Override
	    	      public void onComplete(String response, Object state) {
			    	  try {
						JSONObject jd=new JSONObject(response);
						// The likes are cleared and rebuilt only when the response has a likes
						// object; without one the old likes stay.
						if (jd.isNull("likes") == false) {
							item.clear_likes();
							Integer like_cnt=0;
							JSONObject like_obj=jd.getJSONObject("likes");
							if (like_obj.isNull("data") == false) {
								JSONArray like_arr=like_obj.getJSONArray("data");
								for (int j=0;j < like_arr.length();j++) {
									item.setLikes_name(like_arr.getJSONObject(j).getString("name"));
									item.setLikes_id(like_arr.getJSONObject(j).getString("id"));
								}
								// like_cnt is used only when "count" is missing; for example three
								// entries in data and no count store "3".
								like_cnt=like_arr.length();
							}
							if (like_obj.isNull("count") == false) {
								item.setLikes_count(like_obj.getString("count"));
							} else {
								item.setLikes_count(like_cnt.toString());								
							}
						}
						if (jd.isNull("comments") ==  false) {																		
							item.clear_comment();
							JSONObject comments_obj=jd.getJSONObject("comments");
							Integer comment_cnt=0;
							if (comments_obj.isNull("data") == false) {
								JSONArray comments_arr=comments_obj.getJSONArray("data");
								for (int j=0;j<comments_arr.length();j++) {
									// Null entries are skipped but still counted, because
									// comment_cnt is the array length: four entries with one null
									// store three comments and a count of "4" when no count field
									// exists.
									if (comments_arr.isNull(j)) {continue;}
									item.setComments_message(comments_arr.getJSONObject(j).getString("message"));											
									item.setComments_id(comments_arr.getJSONObject(j).getString("id"));
									item.setComments_created_time(comments_arr.getJSONObject(j).getString("created_time"));
									// The sender is optional, so its id and name are stored only
									// when "from" is present.
									if (comments_arr.getJSONObject(j).isNull("from") == false) {
										item.setComments_from_id(comments_arr.getJSONObject(j).getJSONObject("from").getString("id"));
										item.setComments_from_name(comments_arr.getJSONObject(j).getJSONObject("from").getString("name"));											
									}
								}
								comment_cnt=comments_arr.length();
							}
							if (comments_obj.isNull("count") == false) {
								item.setComments_count(comments_obj.getString("count"));
							} else {
								item.setComments_count(comment_cnt.toString());								
							}
						}
						// A new one-element list is built each time and read later by
						// spinnerHandler.
						items=new ArrayList<NewsFeedArrayItem>();
						items.add(item);
				        Message message = new Message();
				        Bundle bundle = new Bundle();
				        bundle.putInt("activate_handler", 1);
				        message.setData(bundle);
				        // The adapter is set through the handler, which runs on the looper of the
				        // thread that created this fragment rather than on the runner's callback
				        // thread.
				        spinnerHandler.sendMessage(message);
					} catch (JSONException e) {
						// A parse error stops here with no adapter update, and the item may
						// already have been cleared and partly refilled.
						e.printStackTrace();
					}
	    	      }

	    	      @Override
	    	      public void onIOException(IOException e, Object state) {
	    	        Log.i("test", "IOException");
	    	      }

	    	      @Override
	    	      public void onFileNotFoundException(FileNotFoundException e, Object state) {
	    	    	  Log.i("test", "onFileNotFoundException");
	    	      }

	    	      @Override
	    	      public void onMalformedURLException(MalformedURLException e, Object state) {
	    	    	  Log.i("test", "onMalformedURLException");
	    	      }

	    	      @Override
	    	      public void onFacebookError(FacebookError e, Object state) {
	    	    	  Log.i("test", "onFacebookError");
	    	      }
	    	    }, null);		
	}
	/**
	 * UI Updater
	 */
	private final Handler  spinnerHandler = new Handler() {
	    @Override
	    public void handleMessage(Message msg) {
			final String mTag=tag_name+"detail";
	    	MainActivity mActivity=(MainActivity)getActivity();
			// If the fragment is no longer attached to an activity, the message is dropped.
			if (mActivity==null) {return;}

	    	ListFragment mFragment=(ListFragment)mActivity.getSupportFragmentManager().findFragmentByTag(mTag);
	    	// The adapter is set unless a fragment found under the detail tag is detached; when
	    	// none is found it is still set.
	    	if (mFragment!=null) {
		    	if (!mFragment.isDetached()) {
		    		ListAdapter list = new NewsFeedDetailArrayAdapter(getActivity(),
		     			   R.layout.newsfeeddetail, items);
		    		setListAdapter(list);
		    	}
	    	} else {
	    		ListAdapter list = new NewsFeedDetailArrayAdapter(getActivity(),
	     			   R.layout.newsfeeddetail, items);
	    		setListAdapter(list);	    		
	    	}
	    }
	};
}
