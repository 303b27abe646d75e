/*
 * Binds one news feed item to the detail layout: author, time, message, a likes sentence, a
 * comment list built at run time, the author's profile picture and up to ten attached pictures.
 * getView fills in whatever is already at hand and starts a new thread for each missing image.
 * Each thread stores its result in a synchronized map, pictureinfo for attached pictures and
 * h_image_p for commenter pictures. It then sends a message that carries only the lookup key. The
 * handlers run on the thread that built the adapter, read the map by that key and update the
 * views, so each map entry must be written before its message is sent.
 */
package com.zensavel.app.fakebook;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NewsFeedDetailArrayAdapter extends FeedArrayAdapterBase {
	public NewsFeedDetailArrayAdapter(Context context, int textViewResourceId, List<NewsFeedArrayItem> items){
		super(context, textViewResourceId, items);
	}

	/**
	 * Keyed by picture index only, not by row; the detail list has one row. Worker threads write
	 * it, so it is synchronized.
	 */
	Map<Integer,List> pictureinfo = Collections.synchronizedMap(new HashMap<Integer,List>());
	
	/**
	 * Runs on the thread that built the adapter; the list order here must match the order
	 * imageTask adds entries.
	 */
	private final Handler spinnerHandler = new Handler() {
		// Unpacks, by position, the nine-value list stored for the message's picture index, shows
		// the drawable, then passes the same views and picture fields to changeImg.
		public void handleMessage(Message msg){
			// Bundle.getInt yields 0 when the key is absent, so a message without "position" would
			// read the entry for picture 0.
			Integer position = msg.getData().getInt("position");
			List list = pictureinfo.get(position);
			LinearLayout picture_layout = (LinearLayout)list.get(0);
			ImageView imageview = (ImageView)list.get(1);
			Drawable image_draw = (Drawable)list.get(2);
			TextView textView = (TextView)list.get(3);
			String type = (String)list.get(4);
			String href = (String)list.get(5);
			String alt = (String)list.get(6);
			String href_name = (String)list.get(7);
			String caption = (String)list.get(8);
			
			imageview.setImageDrawable(image_draw);
			
			changeImg(picture_layout, imageview, image_draw, textView,
					type, href, href_name, alt, caption);
		}
	};
	
	/**
	 * Downloads one attached picture off the UI thread and caches it on the item. It records the
	 * target views and picture fields in pictureinfo under its index, then posts that index to
	 * spinnerHandler so the view changes happen on the handler's thread.
	 */
	public class imageTask implements Runnable {
		private Integer i;
		NewsFeedArrayItem item;
		ImageView imageview;
		TextView textView;
		LinearLayout picture_layout;
		public imageTask(Integer  index, NewsFeedArrayItem _item, ImageView _imageview, TextView _textview, LinearLayout _picture_layout){
			this.i = index;
			item = _item;
			imageview = _imageview;
			textView = _textview;
			picture_layout = _picture_layout;
		}
		
		@Override
		public void run() {
			Drawable image_draw = ImageOperations(item.getPictureString(this.i));
			// Caching on the item first lets any getView call after this point take the direct
			// branch instead of starting another download.
			item.setPictureDrawable(i,image_draw);
			
			String type = item.getPictureType(i);
			String href = item.getPictureHref(i);
			String alt =  item.getPictureAlt(i);
			String href_name = item.getPictureName();
			String caption = item.getPictureCaption();
			
			List keys = new ArrayList();
			keys.add(picture_layout);
			keys.add(imageview);
			keys.add(image_draw);
			keys.add(textView);
			keys.add(type);
			keys.add(href);
			keys.add(alt);
			keys.add(href_name);
			keys.add(caption);
			// put replaces any earlier list for the same index, so when two tasks for one index
			// overlap, each message reads whichever list was stored last; the put must come before
			// sendMessage.
			pictureinfo.put(i, keys);
			
			Message message = new Message();
			Bundle bundle = new Bundle();
            bundle.putInt("position"  , i);
            message.setData(bundle);
            spinnerHandler.sendMessage(message);		
		}
	}

	/**
	 * Comment picture views keyed by their tag ("imgUser_" and the comment index), so each
	 * comment of a user receives the downloaded picture; the pictures are keyed by commenter ID
	 * and written by worker threads.
	 */
	HashMap<String, ImageView> h_pv = new HashMap<String, ImageView>();
	Map<String, Drawable> h_image_p = Collections.synchronizedMap(new HashMap<String, Drawable>());

	
	/**
	 * Looks up the target view by tag only when the message is handled, so if a later getView
	 * stored a newer view under the same tag, the picture lands on that newer view.
	 */
	private final Handler profimageHandler = new Handler() {
		public void handleMessage(Message msg){
			String comment_user_id = msg.getData().getString("comment_user_id");
			ImageView imageview = h_pv.get(msg.getData().getString("image_tag"));
			Drawable image_draw = h_image_p.get(comment_user_id);
			
			imageview.setImageDrawable(image_draw);
		}
	};

	

	/**
	 * Reuses convertView or inflates the layout, then fills every section from items.get(position)
	 * and starts threads for missing images. Comment views are appended to the panel once per
	 * comment index, tracked by the item's make flag.
	 */
	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		final View view;
		if (convertView != null) {
			view = convertView;
		} else {
			view = inflater.inflate(this.textViewResourceId, null);
	    }		
		
		NewsFeedArrayItem item = items.get(position);
		
		// 投稿者の名前をセット
		TextView textView = (TextView) view.findViewById(R.id.from_name);
		setFromName(textView, item);
		
		// 投稿日時
		textView = (TextView) view.findViewById(R.id.created_time);
		textView.setText(item.getCreated_time());
		
		// メッセージ
		textView = (TextView) view.findViewById(R.id.message);
		setMessageText(textView, item, item.getMessage());
		
		// いいね関係
		if (Integer.parseInt(item.getLikes_count()) > 0) {
			TextView textView2 = (TextView) view.findViewById(R.id.likes);
			String likenameString = "";
			String likeString = "の";
			for (int i = 0; i < Integer.parseInt(item.getLikes_count()); i++) {
				if (item.getLikes_name(i) != null) {
					likenameString += item.getLikes_name(i) + "さん ";
				} else {
					likeString = "等、";
				}
			}
			textView2.setText(likenameString + likeString
					+ item.getLikes_count() + "人が「いいね！」と言っています");
		} else {
			TextView textView2 = (TextView) view.findViewById(R.id.likes);
			textView2.setVisibility(View.GONE);
		}
		
		// コメント関係
		if (Integer.parseInt(item.getComments_count()) > 0) {
			TextView textView3 = (TextView) view.findViewById(R.id.comments);
			textView3.setText(item.getComments_count()
					+ "件のコメント");
			
			// The header text uses getComments_count, while this loop runs to
			// getComments_all_count; comments without a sender ID are skipped.
			for(int i = 0; i <(item.getComments_all_count());i++){
				// コメントを付けた人のIDが取れなかったらコメントを表示しない
				if (item.getComments_from_id(i) != null) {
					LinearLayout newsfeedl = (LinearLayout) view.findViewById(R.id.newsfeedcommentpanel);
					final String comment_user_id = item.getComments_from_id(i);
					String com_name = item.getComments_from_name(i);
					String com_text = item.getComments_message(i);
					String com_time = item.getComments_created_time(i);

					//プロフィールサイズ
					int profile_image_wh_small_pad = (int)getContext().getResources().getDimension(R.dimen.profile_image_wh_small_pad);

					//layoutparamsを作って、間隔をあけてみる
					LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
					// The dimension is read in pixels as a float and truncated by the int cast;
					// this one params object is shared by the name, text and time views.
					layoutParams.leftMargin = profile_image_wh_small_pad;
					
					//プロフィールサイズ
					int profile_image_wh = (int)getContext().getResources().getDimension(R.dimen.profile_image_wh_small);
					
					//layoutparamsを作って、サイズを変えてみる
					LinearLayout.LayoutParams layoutParamsImg = new LinearLayout.LayoutParams(profile_image_wh, profile_image_wh);


					ImageView imgUser	= null;
					TextView txtName 	= null;
					TextView txtText 	= null;
					TextView txtCtime	= null;					
					// A make flag above 0 means the views for comment index i were appended
					// earlier, so they are looked up in the panel by tag. When none are found, as
					// in a freshly inflated view, new views are built and the flag is reset to 0
					// so that the append step below runs.
					if(item.getComments_make_flg(i).intValue() > 0){
						//すでに作成済みの場合（コメントを取る）
						imgUser = (ImageView) newsfeedl.findViewWithTag("imgUser_" + i);
						txtName = (TextView)  newsfeedl.findViewWithTag("txtName_" + i);
						txtText = (TextView)  newsfeedl.findViewWithTag("txtText_" + i);
						txtCtime= (TextView)  newsfeedl.findViewWithTag("txtCtime_"+ i);
						if(imgUser != null || txtName != null || txtText != null || txtCtime!= null){
							//表示しているコメント（同じコメントのところエリア）
						} else {
							//インメモリの表示ブロックオブジェクト（違うコメントのところエリア）
							//新しいコメント
							//コメントは作って追加
							imgUser = new ImageView(parent.getContext());
							imgUser.setTag("imgUser_" + i);
							txtName = new TextView(parent.getContext());
							txtName.setTag("txtName_" + i);
							txtText = new TextView(parent.getContext());
							txtText.setTag("txtText_" + i);
							txtCtime= new TextView(parent.getContext());
							txtCtime.setTag("txtCtime_"+ i);
							
							//作成フラグは作成してないよね
							item.setComments_make_flg(i,0);
						}
					} else {
						//作成していないので作る
						//コメントは作って追加
						imgUser = new ImageView(parent.getContext());
						imgUser.setTag("imgUser_" + i);
						txtName = new TextView(parent.getContext());
						txtName.setTag("txtName_" + i);
						txtText = new TextView(parent.getContext());
						txtText.setTag("txtText_" + i);
						txtCtime= new TextView(parent.getContext());
						txtCtime.setTag("txtCtime_"+ i);
					}
					
					imgUser.setLayoutParams(layoutParamsImg);
					txtName.setLayoutParams(layoutParams);
					txtName.setTypeface(Typeface.DEFAULT_BOLD);					
					txtName.setText(com_name);
					txtText.setLayoutParams(layoutParams);
					txtText.setText(com_text);
					txtCtime.setLayoutParams(layoutParams);
					txtCtime.setText(com_time);
					
					// Flag 0 covers both a first build and the not-found case, so each new set is
					// appended in image, name, time, text order and then marked 1. That mark keeps
					// later getView calls from appending the same index again.
					if(item.getComments_make_flg(i).intValue() == 0){
						// 画像
						newsfeedl.addView(imgUser);
						// コメントnameの追加
						newsfeedl.addView(txtName);
						// コメント時間の追加
						newsfeedl.addView(txtCtime);
						// コメントtextの追加
						newsfeedl.addView(txtText);
						//コメントフラグ作成済フラグを作成済にする
						item.setComments_make_flg(i,1);
					}

					//画像をセット(クラス変数HashMap)
					UserInfo objUserInfo = UserInfo.getInstance();
					// Registering the view under its tag lets the download thread's message find
					// it later; reusing comment index i overwrites the previous view for that tag.
					final String image_tag = (String) imgUser.getTag();
					h_pv.put(image_tag, imgUser);
					if(comment_user_id != null){
						// When UserInfo already holds the picture it is set at once. Otherwise a
						// thread downloads the square Graph API profile picture, stores it in
						// h_image_p and UserInfo, then posts the user ID and tag to
						// profimageHandler.
						if(objUserInfo.getUserDrawable(comment_user_id) == null){
							 Thread thread = new Thread(new Runnable(){

								@Override
								public void run() {									
										Drawable image_p = ImageOperations("http://graph.facebook.com/" + comment_user_id + "/picture?type=square");
										h_image_p.put(comment_user_id, image_p);
										
										//クラス変数に入れたり出したり
										UserInfo objUserInfo = UserInfo.getInstance();
										objUserInfo.setUserDrawable(comment_user_id,image_p);
									
									Message message = new Message();
									Bundle bundle = new Bundle();
									bundle.putString("comment_user_id"  , comment_user_id);
									bundle.putString("image_tag", image_tag);
									message.setData(bundle);
									profimageHandler.sendMessage(message);
								}
								
							}); 
			          thread.start();
					   }else{
							Drawable image_draw = objUserInfo.getUserDrawable(comment_user_id);
							imgUser.setImageDrawable(image_draw);
					   }
					}
				}
			}
		} else { // commentがなかったら件数表示を行わない
			TextView textView3 = (TextView) view.findViewById(R.id.comments);
			textView3.setVisibility(View.GONE);
		}

	// 投稿者のプロフィール画像をセット
	UserInfo objUserInfo = UserInfo.getInstance();
	// The author's picture is set only when UserInfo already holds it, and no download starts
	// here.
	if (objUserInfo.getUserDrawable(item.getFrom_id()) != null) {
		ImageView imageview = (ImageView) view.findViewById(R.id.profilepicture);
		Drawable image_draw = objUserInfo.getUserDrawable(item.getFrom_id());
		imageview.setImageDrawable(image_draw);
	}

		LinearLayout picture_layout;
		ImageView imageview;
		String picture_layout_name;
		int picture_layout_id;
		String image_view_name;
		int image_view_id;
		String textlink_name;
		int textlink_id;
	
		// Walks ten fixed slots; slot i resolves view IDs by name through getIdentifier, so i = 0
		// uses picture_layout1, picture1 and txtlink1. getIdentifier returns 0 for an unknown
		// name.
		for (int i = 0; i < 10; i++) {
			picture_layout_name = "picture_layout" + (i + 1);
			picture_layout_id = _context.getResources().getIdentifier(
					picture_layout_name, "id",
					"com.zensavel.app.fakebook");
	
			image_view_name = "picture" + (i + 1);
			image_view_id = _context.getResources().getIdentifier(image_view_name, "id",
					"com.zensavel.app.fakebook");
			textlink_name = "txtlink" + (i + 1);
			textlink_id = _context.getResources().getIdentifier(textlink_name, "id",
					"com.zensavel.app.fakebook");
	
			picture_layout = (LinearLayout) view.findViewById(picture_layout_id);

			// 取得済みの画像はそのまま表示し、未取得なら別スレッドで読み込む
			if (item.getPictureDrawable(i) != null) {
				imageview = (ImageView) view.findViewById(image_view_id);
				Drawable image_draw = item.getPictureDrawable(i);
				TextView textview = (TextView) view.findViewById(textlink_id);
				
				String type = item.getPictureType(i);
				String href = item.getPictureHref(i);
				String alt =  item.getPictureAlt(i);
				String href_name = item.getPictureName();
				String caption = item.getPictureCaption();
				
				imageview.setImageDrawable(image_draw);
				
				changeImg(picture_layout, imageview, image_draw, textview,
						type, href, href_name, alt, caption);
	
			} else {
	
				// A slot with neither a cached drawable nor a picture string is hidden. One with a
				// string starts an imageTask thread and is filled later through spinnerHandler;
				// every getView call starts another thread for that slot until one finishes and
				// caches the drawable.
				if (item.getPictureString(i) != null) {
					imageview = (ImageView) view.findViewById(image_view_id);
					TextView textview = (TextView) view.findViewById(textlink_id);
					
					imageTask task = new imageTask(i, item, imageview,
							 textview, picture_layout);
					
					Thread thread = new Thread(task);
					thread.start();
				} else {
					picture_layout.setVisibility(View.GONE);
				}			
			}

		}

	return view;
	}
}
