/*
 * News-feed tab list that supplies its FQL query and overscroll behaviour to TabListFragmentBase
 * and registers under the tag "tag1". A long press offers opening a detail view or liking the
 * post. Opening details detaches this fragment and adds a Tab1detailFragment under "tag1detail" in
 * the same container.
 */
package com.zensavel.app.fakebook;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

//NewsFeedのクラス
public class Tab1Fragment extends TabListFragmentBase  {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The tag is used by change_detail to find this fragment and to name the detail fragment.
		super.tag_name = "tag1";
		return inflater.inflate(R.layout.fragment_tab1, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
	      super.onActivityCreated(savedInstanceState);
	      //投稿アイコンを表示し、いいねアイコンを隠す
	      MainActivity mActivity =(MainActivity)getActivity();
	      // The MainActivity menu items must already exist when this runs, or the cast chain
	      // throws.
	      mActivity.post.setVisible(true);
	      mActivity.likes.setVisible(false);

	}

	@Override
	protected  String makeQuery(String uid ,String type,String fql_option) {
	     // uid and type are inserted directly into the query text. Rows come from stream filtered
	     // by the user's stream_filter keys of that type, with hidden posts excluded.
	     String fql_sql = 	"SELECT post_id , source_id, actor_id , target_id , message, comments, likes, attachment, description, created_time"
                 + " FROM stream WHERE filter_key in "
                 + "(SELECT filter_key FROM stream_filter WHERE uid="+ uid +
                 " AND "+"type"+"="+"'"+ type +"' ) " +
                 "AND is_hidden=0 ";

        if (fql_option != null){
		        // "next" adds a strict upper bound on created_time (with nexttime 1000: "AND
		        // created_time < 1000"), and "prev" adds a strict lower bound from prevtime. Any
		        // other value adds no bound.
		        if(fql_option=="next"){
		          fql_sql += "AND "+"created_time"+" < "+nexttime;
                }else if(fql_option=="prev"){
                  fql_sql += "AND "+"created_time"+" > "+prevtime;
               }
        }

        // Newest first, capped at the list_limit_count resource.
        fql_sql += " order by created_time DESC LIMIT "+ getResources().getString(R.string.list_limit_count);
        return fql_sql;
     }

	@Override
	protected void init_overscroll(String pagekind){

    	NewsFeedListView n =  (NewsFeedListView) getListView();
        Drawable d = getResources().getDrawable(R.drawable.actionbar_tab_bg);
	    // For "prev" only the header drawable is set. "next" also sets the footer and moves the
	    // list.
	    if (pagekind=="prev")
		   {
             n.setOverscrollHeader(d);
		   }else if(pagekind=="next")
		   {
			  n.setOverscrollFooter(d);
			  int y = n.getTop();
		      int position;
		      //参照するときはoffset変数分引く
		      position = before_position -1;
		      n.setSelectionFromTop(position,y);

		   }
	     // Reset for every page kind, including unknown ones.
	     n.scroll_stop_flg=false;

	 }

	 @Override
	 public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) {
	    super.onCreateContextMenu(menu, v, menuInfo);

	    menu.setHeaderTitle(R.string.tab1menutitle);

	    // Item ids 1 and 2 are the cases handled in onContextItemSelected.
	    menu.add(0, 1, 0, R.string.tab1menu1);
	    menu.add(0, 2, 0, R.string.tab1menu2);

	  }

	  @Override
	  public boolean onContextItemSelected(MenuItem item) {

	    boolean isTrue = true;

	    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
	        .getMenuInfo();

	    switch (item.getItemId()) {
	      case 1:

	    	  change_detail(info.position);
	        break;

	      case 2:
	    	  //いいねを押す
	    	  NewsFeedArrayItem item3 = (NewsFeedArrayItem) getListAdapter().getItem(info.position);
	    	  String id = item3.getId();
	    	  postlikes(id);
	    	  break;

	      default:
	        isTrue = super.onContextItemSelected(item);
	        break;
	    }

	    return isTrue;
	  }

	  @Override
	  protected void change_detail(int position){
		//pullToRefreshの途中にポジションを抜いてきてはいけない

       	if (!load_flg){

        String mTag = tag_name;
        MainActivity mActivity =(MainActivity)getActivity();
        ListFragment mFragment = (ListFragment)mActivity.getSupportFragmentManager().findFragmentByTag(mTag);
        FragmentManager fm = mActivity.getSupportFragmentManager();
        // Detach and add are committed as two separate transactions. The detail fragment takes the
        // container slot under "tag1detail".
        FragmentTransaction t = fm.beginTransaction().detach(mFragment);
        t.commit();

        //ここまでいったらとりあえず今あるリストを捨てる
        Tab1detailFragment mNewFragment = new Tab1detailFragment(items.get(position));
        FragmentTransaction t2 = fm.beginTransaction();
        t2.add(R.id.container, mNewFragment,mTag + "detail");
        t2.commit();
       }

	  }


}
