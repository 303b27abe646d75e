/*
 * Binds NewsFeedArrayItem rows to a recycled list-row layout: sender, time, message, like and
 * comment counts, up to three attached pictures and a profile picture. Any picture not yet held by
 * the item (or, for profile pictures, by the UserInfo singleton) is fetched on a new background
 * thread. That thread stores the Drawable in a synchronized map keyed by row position and posts a
 * Message carrying the position to a Handler. The Handler, bound to the thread that built the
 * adapter, looks up the views getView recorded for that position and applies the image. Each of
 * the three picture slots has its own Handler and maps, so a slot never overwrites another slot's
 * entries for the same position.
 */
package com.zensavel.app.fakebook;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NewsFeedArrayAdapter extends FeedArrayAdapterBase {
	public NewsFeedArrayAdapter(Context context, int textViewResourceId,
			List<NewsFeedArrayItem> items) {
		super(context, textViewResourceId, items);
	}
	// プロフィールピクチャ読み込みスレッド
	HashMap<Integer , ImageView> h_pv = new HashMap<Integer , ImageView>();
	/**
	 * Written by the profile-picture threads and read by spinnerHandler_t, hence synchronized; one
	 * entry per position, and a later fetch for the same position overwrites it.
	 */
	Map<Integer , Drawable> h_image_p = Collections.synchronizedMap(new HashMap<Integer , Drawable>());
	/**
	 * Applies a fetched profile picture. It looks up the ImageView and Drawable stored under the
	 * row position, so both maps must be filled before the message is sent. A view since bound to
	 * another position (its tag) is left alone.
	 */
	private final Handler spinnerHandler_t = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			int position = bundle.getInt("position");
			// imageviewの取得
			ImageView imageview = h_pv.get(position);
			// bitmapの取得
			Drawable image_draw = h_image_p.get(position);
			// セット
			if (Integer.valueOf(position).equals(imageview.getTag())) {
				imageview.setImageDrawable(image_draw);
			}
		}
	};
	//imageviewの追加
	HashMap<Integer , LinearLayout> h_ll = new HashMap<Integer , LinearLayout>();
	/**
	 * Maps for picture slot 0: position to the layout, image view and link text last bound there,
	 * plus the fetched Drawable; setImage fills them and sethandleMessage reads them under the
	 * same key.
	 */
	HashMap<Integer , ImageView> h_iv = new HashMap<Integer , ImageView>();
	HashMap<Integer , TextView> h_tv = new HashMap<Integer , TextView>();
	Map<Integer , Drawable> h_image = Collections.synchronizedMap(new HashMap<Integer , Drawable>());
	/**
	 * Receives slot 0 results; the slot 1 and slot 2 handlers below do the same with their own
	 * maps.
	 */
	private final Handler spinnerHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			sethandleMessage(msg, h_iv, h_image, h_tv, h_ll);
		}
	};
	//imageviewの追加
	HashMap<Integer , LinearLayout> h_ll2 = new HashMap<Integer , LinearLayout>();
	HashMap<Integer , ImageView> h_iv2 = new HashMap<Integer , ImageView>();
	HashMap<Integer , TextView> h_tv2 = new HashMap<Integer , TextView>();
	Map<Integer , Drawable> h_image2= Collections.synchronizedMap(new HashMap<Integer , Drawable>());
	private final Handler spinnerHandler2 = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			sethandleMessage(msg, h_iv2, h_image2, h_tv2, h_ll2);
		}
	};
	HashMap<Integer , LinearLayout> h_ll3 = new HashMap<Integer , LinearLayout>();
	HashMap<Integer , ImageView> h_iv3 = new HashMap<Integer , ImageView>();
	HashMap<Integer , TextView> h_tv3 = new HashMap<Integer , TextView>();
	Map<Integer , Drawable> h_image3= Collections.synchronizedMap(new HashMap<Integer , Drawable>());
	private final Handler spinnerHandler3 = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			sethandleMessage(msg, h_iv3, h_image3, h_tv3, h_ll3);
		}
	};
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		View view;

		// A recycled view still shows another row's content, which is why every field and picture
		// slot below is reset or overwritten rather than set only when data exists.
		if (convertView != null) {
			view = convertView;
		} else {
			view = inflater.inflate(textViewResourceId, null);
		}

		final NewsFeedArrayItem item = items.get(position);

		TextView fromNameView = (TextView) view.findViewById(R.id.from_name);
		setFromName(fromNameView, item);

		TextView createdTimeView = (TextView) view.findViewById(R.id.created_time);
		setCreated_time(createdTimeView, item);

		TextView messageView = (TextView) view.findViewById(R.id.message);

		String msg = item.getMessage();
		// 200文字を超えたら切り詰める
		if (null != msg && 200 < msg.length()) {
			msg = msg.substring(0, 200);
			msg = msg + " ＞＞　続きを読む";
		}
		setMessageText(messageView, item, msg);

		// When the entry has a story, it replaces the sender name set just above.
		if (item.getStory() != null) {
			fromNameView.setText(item.getStory());
		}
		// いいね
		final TextView likesView = (TextView) view.findViewById(R.id.likes);
		likesView.setText(item.getLikes_count() + "人がいいね！");
		likesView.setVisibility(View.VISIBLE);
		// disp_width comes from the base class; the like label takes half of it.
		likesView.setWidth(disp_width / 2);
		//コメント
		final TextView commentsView = (TextView) view.findViewById(R.id.comments);
		commentsView.setText(item.getComments_count() + "件のコメント");
		commentsView.setVisibility(View.VISIBLE);
		// ボタンの背景色を変更
		LinearLayout like_comment_layout = (LinearLayout) view.findViewById(R.id.like_comment_layout);
		like_comment_layout.setBackgroundColor(
				getContext().getResources().getColor(R.color.cell_bg));

		// 画像表示
		ImageView iv = (ImageView) view.findViewById(R.id.picture);
		TextView tv = (TextView) view.findViewById(R.id.txtlink);
		LinearLayout picture_layout1 = (LinearLayout) view.findViewById(R.id.picture_layout1);
		// The integer argument is the attachment index in the item, so the three slots show
		// attachments 0, 1 and 2.
		setImage(picture_layout1, iv, tv, position, item, 0, spinnerHandler, h_iv, h_image, h_tv, h_ll);
		ImageView iv2 = (ImageView) view.findViewById(R.id.picture2);
		TextView tv2 = (TextView) view.findViewById(R.id.txtlink2);
		LinearLayout picture_layout2 = (LinearLayout) view.findViewById(R.id.picture_layout2);
		setImage(picture_layout2, iv2, tv2, position, item, 1, spinnerHandler2, h_iv2, h_image2, h_tv2, h_ll2);
		ImageView iv3 = (ImageView) view.findViewById(R.id.picture3);
		TextView tv3 = (TextView) view.findViewById(R.id.txtlink3);
		LinearLayout picture_layout3 = (LinearLayout) view.findViewById(R.id.picture_layout3);
		setImage(picture_layout3, iv3, tv3, position, item, 2, spinnerHandler3, h_iv3, h_image3, h_tv3, h_ll3);
		// Attachments 3 to 9 are neither shown nor downloaded: each URL present without a loaded
		// Drawable is only copied into the item's picture-string map.
		for (int i=3; i<10; i++) {
			// ４つ目以降はURLだけ保持する
			if (null != item.getPicture(i)) {
				if (null == item.getPictureDrawable(i)) {
					// アイテムにセット
					item.setPictureString(i,item.getPicture(i));
				}
			}
		}
		// プロフィールピクチャ
		// 画像表示
		final ImageView pv = (ImageView) view.findViewById(R.id.profilepicture);
		// Cleared first so a recycled row does not keep the previous sender's picture while a new
		// one loads.
		pv.setImageDrawable(null);
		// Keyed by position, so a later getView for the same position replaces the target view the
		// background thread will update; the tag names the position the view shows now.
		h_pv.put(position, pv);
		pv.setTag(position);

		// シングルトンからインスタンスを取得
		UserInfo objUserInfo = UserInfo.getInstance();
		// Without a sender id the profile picture stays empty; with one, the UserInfo cache is
		// tried before any download.
		if (item.getFrom_id() != null) {
			if (objUserInfo.getUserDrawable(item.getFrom_id()) != null) {
				Drawable image_draw = objUserInfo.getUserDrawable(item.getFrom_id());
				pv.setImageDrawable(image_draw);
			} else {
				// Each bind that misses the cache starts its own thread, so binding the same row
				// twice before the first fetch ends downloads twice.
				new Thread(new Runnable() {
					public void run() {
				        // The URL is built from the sender id and asks for the square picture
				        // size.
				        Drawable image_p = ImageOperations("http://graph.facebook.com/" + item.getFrom_id() + "/picture?type=square");
						// Stored before the message is sent, so the handler finds the Drawable
						// when it runs.
						h_image_p.put(position, image_p);
						// アイテムにセットしない
						// シングルトンからインスタンスを取得
						UserInfo objUserInfo = UserInfo.getInstance();
						// Cached by sender id, so later rows from the same sender take the direct
						// branch above.
						objUserInfo.setUserDrawable(item.getFrom_id(), image_p);
						Message message = new Message();
						Bundle bundle = new Bundle();
						bundle.putInt ("position", position);
						message.setData(bundle);
						spinnerHandler_t.sendMessage(message);
					}
				}).start();
			}
		}
		return view;
	}
	/**
	 * Resets one picture slot, records its views under the row position and tags the image view
	 * with that position. If the item already holds a Drawable for pic_index it is shown at once
	 * through changeImg; if only a URL exists, a thread fetches it and hands off to the slot's
	 * Handler; with no URL at that index the layout stays hidden.
	 */
	private void setImage(final LinearLayout picture_layout, final ImageView iv, final TextView tv,
						  final int position, final NewsFeedArrayItem item,
						  final int pic_index,
						  final Handler handler,
						  final HashMap<Integer , ImageView> hshImg,
						  final Map<Integer , Drawable> hshDraw,
						  final HashMap<Integer , TextView> hshTxt,
						  final HashMap<Integer , LinearLayout> hshLayout) {
		// Hidden by default; it becomes visible only once a Drawable is available.
		picture_layout.setVisibility(View.GONE);
		hshLayout.put(position, picture_layout);
		iv.setImageDrawable(null);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		iv.setLayoutParams(params);
		hshImg.put(position, iv);
		iv.setTag(position);
		tv.setText(null);
		LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		tv.setLayoutParams(params2);
		hshTxt.put(position, tv);
		if (item.getPicture(pic_index) != null) {
			if (item.getPictureDrawable(pic_index) != null) {
				// あったらセット
				final Drawable image_draw = item.getPictureDrawable(pic_index);
				final String type = item.getPictureType(pic_index);
				final String href = item.getPictureHref(pic_index);
				final String alt = item.getPictureAlt(pic_index);
				final String href_name = item.getPictureName();
				final String caption = item.getPictureCaption();
				iv.setImageDrawable(image_draw);
				picture_layout.setVisibility(View.VISIBLE);
				if (image_draw != null) {
					changeImg(picture_layout, iv, image_draw, tv, type, href, href_name, alt, caption);
				}
			} else {
				// ないときスレッド => handle
				new Thread(new Runnable() {
					public void run() {
						final Drawable image = ImageOperations(item.getPicture(pic_index));
						// 0 ハンドラ用のハッシュマップに入れる
						hshDraw.put(position, image);
						// 1 一次的なハッシュマップに入れる
						HashMap<Integer , Drawable> hash = new HashMap<Integer , Drawable>();
						hash.put(pic_index, image);
						// This set is keyed by row position and holds a single entry, so it
						// replaces any earlier set stored for that position.
						item.setPictureDrawableSet(position, hash);
						// 2 アイテムにセットする
						item.setPictureDrawable(pic_index, image);
						Message message = new Message();
						Bundle bundle = new Bundle();
						bundle.putInt ("position", position);
						// The link texts travel in the Bundle, not in maps, so the handler needs
						// no further item access.
						bundle.putString ("href", item.getPictureHref(pic_index));
						bundle.putString ("type", item.getPictureType(pic_index));
						bundle.putString ("alt", item.getPictureAlt(pic_index));
						bundle.putString ("name", item.getPictureName());
						bundle.putString ("caption", item.getPictureCaption());
						message.setData(bundle);
						handler.sendMessage(message);
					}
				}).start();
			}
		}
	}
	/**
	 * Main-thread side of a picture fetch. It takes the position and link texts from the Bundle
	 * and the views and Drawable from the maps for that position. The layout becomes visible only
	 * when a Drawable arrived, and only while the view still shows that position (its tag).
	 */
	private void sethandleMessage(
			Message msg,
			final HashMap<Integer , ImageView> hshImg,
			final Map<Integer , Drawable> hshDraw,
			final HashMap<Integer , TextView> hshTxt,
			final HashMap<Integer , LinearLayout> hshLayout) {
		Bundle bundle = msg.getData();
		int position = bundle.getInt("position");
		// ハッシュマップから指定範囲の取得
		String type = bundle.getString("type");
		String href = bundle.getString("href");
		String alt = bundle.getString("alt");
		String href_name = bundle.getString("name");
		String caption = bundle.getString("caption");
		// imageviewの取得
		ImageView imageview = hshImg.get(position);
		// bitmapの取得
		Drawable image_draw = hshDraw.get(position);
		// textviewの取得
		TextView tv = hshTxt.get(position);
		if (!Integer.valueOf(position).equals(imageview.getTag())) {
			return;
		}
		// セット
		imageview.setImageDrawable(image_draw);
		// bitmapからsizeを合わせる
		if (image_draw != null) {
			// レイアウトの取得
			LinearLayout ll = hshLayout.get(position);
			// 表示
			ll.setVisibility(View.VISIBLE);
			// サイズをあわせる
			changeImg(ll, imageview, image_draw, tv, type, href, href_name, alt, caption);
		}
	}
	/**
	 * Runnable that loads the picture at index i into the item's Drawable map; it posts no
	 * message, so no view changes until the row is bound again.
	 */
	public class imageTask implements Runnable {
        private Integer i;
        NewsFeedArrayItem item;
        public imageTask(Integer i_set, NewsFeedArrayItem item_set){
            i = i_set;
            item = item_set;
        }
        // ここで取得
        public void run(){
        	final Drawable image = ImageOperations(item.getPicture(i));
            // アイテムにセット
            item.setPictureDrawable(i, image);
        }
    }
}
