/*
 * Base ArrayAdapter for news-feed rows. It keeps the item list, the inflater and the screen width
 * read at construction, and offers helpers for binding a row: the sender line, the time and the
 * message text. Where links are built, the values go into Html.fromHtml after escaping. changeImg
 * sizes an image view from a Drawable's intrinsic size and narrows link and video images to a
 * fixed width. ImageOperations and fetch load a Drawable from a URL on the calling thread.
 */
package com.zensavel.app.fakebook;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

public class FeedArrayAdapterBase extends ArrayAdapter<NewsFeedArrayItem> {

	protected LayoutInflater inflater;
	protected List<NewsFeedArrayItem> items;
	protected int textViewResourceId;
	/**
	 * Width in pixels of the default display when the adapter was built; it is not updated
	 * afterwards.
	 */
	protected int disp_width; 

	protected Context _context;

	public FeedArrayAdapterBase(Context context, int textViewResourceId,
			List<NewsFeedArrayItem> items) {
		super(context, textViewResourceId, items);
		this.textViewResourceId = textViewResourceId;
		this.items = items;

		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display disp = wm.getDefaultDisplay();

		disp_width = disp.getWidth();
		_context = context;

		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * story wins when present. Otherwise a non-null actor_id that differs from from_id gives an
	 * actor⇒from line, and from_id must then be non-null or equals throws.
	 */
	protected void setFromName(TextView textView, NewsFeedArrayItem item){
		// 表示するテキスト設定
		if (item.getStory() != null) {
			textView.setText(item.getStory());
		}else {
			if ((item.getActor_id() != null) && (!item.getFrom_id().equals(item.getActor_id()))) {
				// actor_idがnullでなく、かつactor_idとfrom_idが一致しない場合はactor_name⇒from_nameの表示とする
				MovementMethod mMethod = LinkMovementMethod.getInstance();
				textView.setMovementMethod(mMethod);
				String msg = escapeHtml(item.getActor_name()) + "\u21d2" + escapeHtml(item.getFrom_name());
				CharSequence Char = Html.fromHtml(msg);
				textView.setText(Char);
				// With links enabled, the text view is made non-focusable so that it does not take
				// focus from the list row.
				textView.setFocusable(false);
				textView.setFocusableInTouchMode(false);
			} else {
				textView.setText(item.getFrom_name());
			}
		}
	}

	protected void setCreated_time(TextView textView, NewsFeedArrayItem item){
		textView.setText(item.getCreated_time());
	}
	
	// 画像情報があるなら表示するようにする。
	protected void setMessageText(TextView textView, NewsFeedArrayItem item, String msg){
		// Picture text at index 0 marks an attachment. A non-empty caption is shown as it is;
		// otherwise index 1 gives the album sentence with a photo count, and its absence gives the
		// single-action sentence. Without an attachment, msg is shown or the view hidden, and msg
		// must not be null.
		if (item.getPicturePropText(0) != null) {
			if ((item.getPictureCaption() != null) && (!item.getPictureCaption().equals(""))) {
				textView.setText(item.getPictureCaption());
			}else {
				if (item.getPicturePropText(1) != null) {
					MovementMethod mMethod = LinkMovementMethod.getInstance();
					textView.setMovementMethod(mMethod);
					CharSequence Char = Html.fromHtml("" +
							"<a href=\"" + escapeHtml(item.getPicturePropHref(0)) + "\">" +
							escapeHtml(item.getPicturePropText(0)) +"</a>さんが" +
							"アルバム「<a href=\"" + escapeHtml(item.getAttachmentHref()) + "\">"+
							escapeHtml(item.getPictureName()) + "</a>」に" + 
							escapeHtml(item.getPicturePropName(1))+ "を" + escapeHtml(item.getPicturePropText(1)) + "枚追加しました");
					textView.setText(Char);
					textView.setFocusable(false);
					textView.setFocusableInTouchMode(false);
				}else {
					MovementMethod mMethod = LinkMovementMethod.getInstance();
					textView.setMovementMethod(mMethod);
					//  添付情報のあるものとして取得	
					CharSequence Char = Html.fromHtml("" +
							"<a href=\"" + escapeHtml(item.getPicturePropHref(0)) + "\">" +
							escapeHtml(item.getPicturePropText(0)) +"</a>さんが" +
							"「<a href=\"" + escapeHtml(item.getAttachmentHref()) + "\">"+ escapeHtml(item.getPictureName()) + "</a>」を" + 
							escapeHtml(item.getPicturePropName(0)) + "しました");
					textView.setText(Char);
					textView.setFocusable(false);
					textView.setFocusableInTouchMode(false);
				}
			}
			textView.setVisibility(View.VISIBLE);
		} else {
			// メッセージがあればテキストを表示し、なければ隠す
			if (!msg.equals("")) {
				textView.setVisibility(View.VISIBLE);
				textView.setText(msg);
			} else {
				textView.setVisibility(View.GONE);
			}
		}
	}
	
	// link画像はちょっと小さくする
	protected void changeImg(LinearLayout layout, ImageView imageview, Drawable image_draw, TextView textview,
			String type, String href, String name, String alt, String caption){

		// The height keeps the aspect ratio, e.g. a 720 px display and a 300x200 image give h =
		// 720*200/300 = 480; an intrinsic width of zero throws ArithmeticException.
		int iw = image_draw.getIntrinsicWidth();
		int ih = image_draw.getIntrinsicHeight();
		
		int h = (disp_width * ih) / iw;
		LinearLayout.LayoutParams layoutParams;
		// Link and video images use the link_image_width dimension instead. The text beside the
		// image gets the same height and shows alt, else name, followed by the caption or, without
		// one, the href.
		if (type.equals("link") || type.equals("video")) {
			int width = (int) getContext().getResources().getDimension(R.dimen.link_image_width);
			h = (width * ih) / iw;		
			LinearLayout.LayoutParams layoutParams_t = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,h);
			textview.setLayoutParams(layoutParams_t);
			layoutParams = new LinearLayout.LayoutParams(width,h);
			
			MovementMethod mMethod = LinkMovementMethod.getInstance();
			textview.setMovementMethod(mMethod);
			String str = "";
			if (alt != null && !alt.equals("")) {
				str = escapeHtml(alt) + "<br>";
			}else if (name != null && !name.equals("")){
				str = escapeHtml(name) + "<br>";
			}
			if (caption != null && !caption.equals("")) {
				if (str != caption) {
					str = str + escapeHtml(caption);
				} else {
					str = str + AppUtil.makehrefStr(href);
				}
			} else {
				str = str + AppUtil.makehrefStr(href);
			}
			
			CharSequence Char = Html.fromHtml("<a href=\"" + escapeHtml(href) + "\">" + str + "</a>");
			textview.setText(Char);
			textview.setFocusable(false);
			textview.setFocusableInTouchMode(false);
			int padd = (int) getContext().getResources().getDimension(R.dimen.profile_image_padding);
			
			textview.setPadding(padd, 0, padd, 0);
			layout.setBackgroundColor(getContext().getResources().getColor(R.color.cell_bg));			
			
		} else {
			layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,h);
			layout.setBackgroundColor(getContext().getResources().getColor(R.color.feed_table_bg));
		}
		imageview.setLayoutParams(layoutParams);

	}
		
	/**
	 * Returns null when the URL is malformed or reading fails; getContent must yield an
	 * InputStream, or the cast throws ClassCastException, which is not caught.
	 */
	public Drawable ImageOperations(String url) {
		Drawable d = null;
		try {
			InputStream is = (InputStream) this.fetch(url);
			d = Drawable.createFromStream(is, "");
			is.close();
		} catch (MalformedURLException e) {            
			d = null;          
		} catch (IOException e) {            
			d = null;
		} 
		return d;
	}

	/**
	 * String.valueOf turns null into the text "null", which is then escaped like any other value.
	 */
	private static String escapeHtml(Object value) {
		return TextUtils.htmlEncode(String.valueOf(value));
	}

	public Object fetch(String address) throws MalformedURLException,IOException {       
		URL url = new URL(address);        
		Object content = url.getContent();      
		return content;    
	}
}
