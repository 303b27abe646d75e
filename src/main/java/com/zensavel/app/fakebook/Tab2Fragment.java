/*
 * Lists the user's friends under two header rows, marking the friends whose ids are stored in the
 * autofriendlist preference, and lets the user add a friend to or remove one from that stored
 * list, or open a per-friend list. Load_data requests me/friends, builds header and body rows,
 * sorts them by user kind and messages spinnerHandler, which sets the adapter, registers the
 * context menu and clears load_flg. The context menu's second item rewrites the preference JSON,
 * starts FacebookPeriodicService when entries remain and reloads. load_flg blocks overlapping
 * loads and row navigation while a load runs.
 */
package com.zensavel.app.fakebook;

import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.FacebookError;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Tab2Fragment extends ListFragment {
	protected AsyncFacebookRunner asyncFbRunner = null;
	/**
	 * Rebuilt on every load; change_list indexes into it directly by list position.
	 */
	protected List<FriendListArrayItem> items = null;
	protected String tag_name="tag2";
	/**
	 * Guards against overlapping loads; it is reset by the handler, on an error answer, on a JSON
	 * error and on a lost connection.
	 */
	protected boolean load_flg=false;
	/**
	 * Cached in onActivityCreated; spinnerHandler returns early while it is null.
	 */
	private MainActivity mActivity=null;
	private SharedPreferences prefs = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_tab2, container, false);
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mActivity=(MainActivity)getActivity();
		asyncFbRunner = new AsyncFacebookRunner(mActivity.facebook);	
		prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());		

		mActivity.post.setVisible(true);		
		mActivity.likes.setVisible(false);		
		mActivity.back_page.setVisible(false);		
		Load_data();
	}
	@Override
	public void setEmptyText(CharSequence text)	{
		// Assumes the list view's empty view is a TextView.
		TextView tv = (TextView)getListView().getEmptyView();
		tv.setText(text);
	}

	private void Load_data() {
		Log.i("test","load_data runnning..");
		// A load already in progress makes this call return without a new request.
		if (load_flg) {return;}
		load_flg=true;
		items = new ArrayList<FriendListArrayItem>();
	    Bundle params = new Bundle();
		params.putString("locale", "ja_JP");

		setEmptyText("更新中・・・");
		asyncFbRunner.request("me/friends", params, new PostRequestListener() {
	      @Override
	      public void onComplete(String response, Object state) {
			Log.i("test","asyncFbRunner start..");
	    	  try {
				JSONObject json =new JSONObject(response);
				// An error object only logs its message and clears load_flg; the adapter is
				// untouched and the empty text stays at the updating text.
				if (json.isNull("error") == false) {
					JSONObject err=json.getJSONObject("error");
					Log.i("test","エラー：" + err.getString("message"));
					load_flg=false;
				} else {
					JSONArray data = json.getJSONArray("data");
					if (data != null) {
						String autofriendlist=prefs.getString("autofriendlist", "");

						// Header kinds 1 and 3 bracket the body kinds 2 and 4, so sorting gives:
						// first header, auto friends (2), second header, all other friends (4).
						FriendListArrayItem hItem = new FriendListArrayItem();
						hItem.setType(1);//header
						hItem.setName(getActivity().getResources().getString(R.string.friend_list_caption_auto_like));
						hItem.setUserKind(1);
						items.add(hItem);

						hItem = new FriendListArrayItem();
						hItem.setType(1);//header
						hItem.setName(getActivity().getResources().getString(R.string.friend_list_caption_namual_like));
						hItem.setUserKind(3);
						items.add(hItem);

						 for(int i1 = 0; i1 < data.length(); i1++){
							 JSONObject jd=data.getJSONObject(i1);
							 FriendListArrayItem aItem=new FriendListArrayItem();
							 aItem.setId(jd.getString("id"));
							 if (jd.isNull("name") == false) {
								 aItem.setName(jd.getString("name"));
							 }
				 			 aItem.setType(2);//body
				 			 aItem.setUserKind(4);//不可
							 // A friend becomes kind 2 when any stored entry's id equals its id;
							 // the stored JSON is parsed again for each friend.
							 if (autofriendlist.equals("") == false) {
								JSONArray jarr = new JSONArray(autofriendlist);
								for (int j=0;j < jarr.length();j++) {
									JSONObject jd2=jarr.getJSONObject(j);
									String auto_id=jd2.getString("id");
									if (auto_id.equals(jd.getString("id"))) {
										aItem.setUserKind(2);//自動可
									}
								}
							 }
							 items.add(aItem);
							 if (jd.isNull("id")) {continue;}
						 }
						// Collections.sort is stable, so friends of equal kind keep the order the
						// server returned.
						Collections.sort(items, new ListComparator());//ユーザー種別順にソート
				        Message message = new Message();
				        Bundle bundle = new Bundle();
				        bundle.putInt("activate_handler", 1);
				        message.setData(bundle);
				        spinnerHandler.sendMessage(message);
					} 
	 			}
			} catch (FacebookError e) {
				load_flg=false;	
				e.printStackTrace();
			} catch (JSONException e) {
				load_flg=false;	
				e.printStackTrace();
			}
	      }
	      @Override
	      public void onIOException(IOException e, Object state) {
			load_flg=false;
	      }
	    });
	}
	class ListComparator implements Comparator {
        //比較メソッド
        public int compare(Object s, Object t) {
        	// Kinds range from 1 to 4, so the subtraction cannot overflow.
        	return ((FriendListArrayItem) s).getUserKind() - ((FriendListArrayItem) t).getUserKind();
        }
    }
	protected final Handler  spinnerHandler = new Handler() {
	    @Override
	    public void handleMessage(Message msg) {
	    	Log.i("test","spinnerHandler start..");
	    	if (mActivity==null) {return;}
	    	String mTag=tag_name;
	    	ListFragment mFragment=(ListFragment)mActivity.getSupportFragmentManager().findFragmentByTag(mTag);
	    	if (mFragment!=null && !mFragment.isDetached()) {
	    		if (items.size()==0) {
	    			setEmptyText("データがありません");
	    		}
	    		ListAdapter list = new FriendListArrayAdapter(mActivity,
		    			 R.layout.friendrow, items);
	    		setListAdapter(list);	    		
	            try {
					// getListView throws IllegalStateException when the content view is not yet
					// created; that case is logged and the rest goes on.
					registerForContextMenu(getListView());
				} catch (IllegalStateException e) {
					Log.i("test",	"TabListFragmentBase :" + e.getMessage());
				}
	            // The cast assumes the layout's list is a FriendListView.
	            FriendListView n = (FriendListView)getListView();
	            Drawable d = getResources().getDrawable(R.drawable.actionbar_tab_bg);
	            n.setOverscrollHeader(d);		//pullupの下がった時の外観
	            n.scroll_stop_flg=false; 
	            Log.i("test","spinnerHandler end.." + items.size());
	    	}
	    	// Cleared even when the fragment is missing or detached, so a later load is never
	    	// blocked.
	    	load_flg=false;	
	    }
	};
	public void reload() {
		Load_data();
   }

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
        AdapterView.AdapterContextMenuInfo adapterinfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
		 // The row as shown; during a reload items is a new list being filled.
		 FriendListArrayItem a = (FriendListArrayItem) getListAdapter().getItem(adapterinfo.position);
		 
        // コンテキメニューにアイテムを追加する
        menu.setHeaderTitle(R.string.tab2menutitle);
        menu.add(Menu.NONE, 1, Menu.NONE, R.string.tab2menu1);
        // Both labels share id 2; onContextItemSelected decides by the row's kind whether to add
        // or remove.
        if (a.getUserKind()==4) {
        	menu.add(Menu.NONE, 2, Menu.NONE, R.string.tab2menu2);
        } else {
        	menu.add(Menu.NONE, 2, Menu.NONE, R.string.tab2menu3);
        }
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result;
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

		switch (item.getItemId()) {
		case 1:
			change_list(info.position);
			result = true;
			break;
		case 2:
			{//個別自動のセットへ
					// Rows are read from the adapter, because items may already be a new list
					// being filled.
					FriendListArrayItem item3 = (FriendListArrayItem) getListAdapter().getItem(info.position);
					String id = item3.getId();
					int kind=item3.getUserKind();
					String autofriendlist=prefs.getString("autofriendlist", "");	
					if (autofriendlist.equals("") == false) {	
						ArrayList<Object> mArrayList = new ArrayList<Object>();
						try {
							JSONArray jarr = new JSONArray(autofriendlist);
							if (jarr != null) {
								for (int i=0;i < jarr.length();i++) {
				            		HashMap<String,String> mData = new HashMap<String,String>();									
									JSONObject jd=jarr.getJSONObject(i);
									String userid=jd.getString("id");
									// Removing: every other entry is kept with its since reset to
									// now, e.g. stored A and B, removing B leaves A with a new
									// since.
									if (kind==2) {	//可（再）
										if (userid.equals(id) == false) {	//一致しない場合はキープ
						            		mData.put("id", userid);
						            		mData.put("since",String.valueOf(System.currentTimeMillis()));
						            		mArrayList.add(mData); 
										}
									} else if (kind==4) {	//不可
					            		mData.put("id", userid);
					            		mData.put("since", jd.getString("since"));
					            		mArrayList.add(mData);    					
									}
								}
								String result_string="";
								if (kind==4) {	//不可
				            		HashMap<String,String> mData = new HashMap<String,String>();									
				            		mData.put("id", id);
				            		mData.put("since",String.valueOf(System.currentTimeMillis()));
				            		mArrayList.add(mData);    					
								}
								// With no entries left an empty string is stored and the service
								// is not started.
								if (mArrayList.size() > 0) {
									result_string = AppUtil.toJSON_ArrayList(mArrayList);						
							        FacebookPeriodicService rec=new FacebookPeriodicService();
							        rec.startResident(mActivity);										
								}
				        		prefs.edit().putString("autofriendlist",result_string).commit();    								
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					} else {
			        	// Without a stored list, a one-entry list with this id is written and the
			        	// service is started.
			        	HashMap<String,String> mData = new HashMap<String,String>();									
		        		mData.put("id", id);
		        		mData.put("since",String.valueOf(System.currentTimeMillis()));
		        		ArrayList<Object> mArrayList = new ArrayList<Object>();		        			
		        		mArrayList.add(mData);
		        		String result_string = AppUtil.toJSON_ArrayList(mArrayList);						
	        		prefs.edit().putString("autofriendlist",result_string).commit();    							        	
				        //サービス新規登録
				        FacebookPeriodicService rec=new FacebookPeriodicService();
				        rec.startResident(mActivity);						
					}
			// Reload re-reads the preference so the marks update; it does nothing if a load is
			// already running.
			reload();
			result = true;
			break;
		}
		default:
			result = super.onContextItemSelected(item);
			break;
		}
		return result;
	}
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		change_list(position);
	}

	/**
	 * Ignored during a load, since items may then be a list being refilled; otherwise detaches
	 * this list and adds a Tab2ListFragment for the chosen friend under tag_name plus "list" in
	 * R.id.container.
	 */
	protected void change_list(int position) {
		if (load_flg) {return;}
		
		String mTag=tag_name;
		ListFragment mFragment=(ListFragment)mActivity.getSupportFragmentManager().findFragmentByTag(mTag);
	    FragmentManager fm = mActivity.getSupportFragmentManager();
	    fm.beginTransaction().detach(mFragment).commit();
		 FriendListArrayItem item3 = items.get(position);
		 String id = item3.getId();
	    Tab2ListFragment mNewFragment = new Tab2ListFragment();
	    mNewFragment.user_id=id;
	    
	    fm.beginTransaction().add(R.id.container, mNewFragment,mTag+"list").commit();		
	}
}
