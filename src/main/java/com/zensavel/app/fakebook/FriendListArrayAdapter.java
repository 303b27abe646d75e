/*
 * Builds rows for a friend list in which each item is either a header row (type 1) or a friend row
 * (type 2). getView reuses or inflates a row view and styles it by type. For friend rows it shows
 * the profile picture held for that id in the UserInfo singleton. On a miss it starts a worker
 * thread that downloads the picture through ImageOperations and fetch, stores it in h_image_p and
 * in UserInfo, then sends the row position to spinnerHandler_t, which sets the picture on the
 * ImageView recorded in h_pv. The two maps are keyed by list position and are shared by getView,
 * the worker threads and the handler.
 */
package com.zensavel.app.fakebook;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FriendListArrayAdapter extends ArrayAdapter<FriendListArrayItem> {

    private int textViewResourceId;
    /**
     * The same list given to the superclass, so the positions used by isHeader and getView match
     * the adapter's own positions.
     */
    private List<FriendListArrayItem> items;
    private LayoutInflater inflater;
    private int disp_width;
	private final int FP = ViewGroup.LayoutParams.FILL_PARENT; 
	private final int WC = ViewGroup.LayoutParams.WRAP_CONTENT; 
	/**
	 * Maps a position to the ImageView last bound to it by getView. A later bind of the same
	 * position overwrites the entry, so the handler updates the newest view for that position.
	 */
	HashMap<Integer, ImageView> h_pv = new HashMap<Integer, ImageView>();	
	/**
	 * Maps a position to its downloaded drawable and is written by worker threads, so it is
	 * synchronized. A failed download stores null for that position.
	 */
	Map<Integer, Drawable> h_image_p = Collections.synchronizedMap(new HashMap<Integer, Drawable>());	

    @Override
	public boolean isEnabled(int position) {
		if (isHeader(position)) {
			return false;
		} else {
			return super.isEnabled(position);
		}
	}

	private boolean isHeader(int position) {
		FriendListArrayItem item = items.get(position);
		// getType returns an Integer, and comparing it with the int literal unboxes it, so an item
		// whose type was set to null throws NullPointerException here.
		return item.getType() == 1;
	}    
    
    public FriendListArrayAdapter(Context context, int _textViewResourceId, List<FriendListArrayItem> _items) {
        super(context, _textViewResourceId, _items);
        this.textViewResourceId = _textViewResourceId;
        this.items = _items;
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display disp = wm.getDefaultDisplay();
        this.disp_width = disp.getWidth();
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    
	/**
	 * 指定したリストの指定した位置にある情報をもとに、View情報を組み立てて返します。
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final View view;

		// 再利用できるViewがなければ生成します。
		if (convertView != null) {
			view = convertView;
		} else {
			// With a null parent the inflated row is not attached to anything; the ListView
			// attaches it after getView returns.
			view = inflater.inflate(textViewResourceId, null);
		}
		
		final FriendListArrayItem item = items.get(position);

		// ヘッダの場合
		if (item.getType() == 1) {
			view.setBackgroundColor(Color.BLACK);
			TextView textView = (TextView) view.findViewById(R.id.name);
			textView.setTextColor(Color.WHITE);
			textView.setText(item.getName());
			
	        // A reused view may last have been a friend row. The name is therefore stretched to
	        // full width, and the picture view is shrunk to 0x0 and cleared.
	        LayoutParams layoutParams = new LinearLayout.LayoutParams(FP, WC);
	        textView.setLayoutParams(layoutParams);
	        
			ImageView pv = (ImageView) view.findViewById(R.id.profilepicture);
	        layoutParams = new LinearLayout.LayoutParams(0,0);
	        pv.setLayoutParams(layoutParams);
	        pv.setImageDrawable(null);
			
		// それ以外
		} else if (item.getType() == 2) {
			TextView textView = (TextView) view.findViewById(R.id.name);
			textView.setText(item.getName());
			
			final ImageView pv = (ImageView) view.findViewById(R.id.profilepicture);
	        // Every property the header branch changes is set again here (picture size, padding,
	        // background, text colour), because convertView may last have been a header row.
	        int profile_image_wh = (int)getContext().getResources().getDimension(R.dimen.profile_image_wh);
	        LayoutParams layoutParams = new LinearLayout.LayoutParams(profile_image_wh,profile_image_wh);
	        pv.setLayoutParams(layoutParams);
	        int profile_image_padding = (int)getContext().getResources().getDimension(R.dimen.profile_image_padding);
	        pv.setPadding(profile_image_padding,profile_image_padding,profile_image_padding,profile_image_padding);
			view.setBackgroundColor(Color.TRANSPARENT);
			textView.setTextColor(Color.BLACK);
			// The picture is cleared before the cache lookup, so a reused row does not show the
			// previous friend's picture while a download runs.
			pv.setImageDrawable(null);
	        h_pv.put(position, pv);
	        // The position the view shows now; the handler leaves a view since bound elsewhere.
	        pv.setTag(position);
			
	        /*
	         * -------------------------
	         *  画像取得
	         * -------------------------	
	         */	
	        UserInfo objUserInfo = UserInfo.getInstance();        
	        // A row with no id keeps the cleared picture and starts no download.
	        if (item.getId() != null) {
		        // The item id is inserted between the fixed host prefix and the square-picture
		        // query, so each friend id gets its own picture address.
		        final String profile_image_url = "http://graph.facebook.com/" + item.getId() + "/picture?type=square";
		        
				// Because the drawables are held in the UserInfo singleton, a picture fetched once
				// is reused on later binds without starting another thread.
				if (objUserInfo.getUserDrawable(item.getId()) != null) {
					Drawable image_draw = objUserInfo.getUserDrawable(item.getId());
			        pv.setImageDrawable(image_draw);
				} else {
			        /*
			         * -------------------------
			         * スレッド生成
			         * 画像データを取得してHandlerに投げる
			         * -------------------------    
			         */    
			        Thread t2 = new Thread (new Runnable(){
			            public void run(){
			                /* 画像データを取得する */
			            	final Drawable image_p = ImageOperations(profile_image_url);
			                // The drawable is stored before the message is sent, so the handler
			                // finds it when it reads h_image_p for this position.
			                h_image_p.put(position, image_p);
			                
			                /*
			                 * ユーザデータの更新
			                 */
					        UserInfo objUserInfo = UserInfo.getInstance();    
					        // After this call, later getView calls for the id take the cached
					        // branch. A null from a failed download is stored as well, and the
					        // check above treats null as a miss.
					        objUserInfo.setUserDrawable(item.getId(), image_p);
			  				
			                /* Handler に通知 */
			                Message message = new Message();
			                /* 画像を表示するポジションを設定 */
			                Bundle bundle = new Bundle();
			                // Only the position goes in the message; the handler finds both the
			                // view and the drawable through the two maps.
			                bundle.putInt("position", position);
			                message.setData(bundle);
			                // Sending the message moves the setImageDrawable call off this worker
			                // thread and onto the handler's looper thread.
			                spinnerHandler_t.sendMessage(message);
			            }
			        });
			        t2.start();		
				}
	        }	    
		}
		return view;
	}
    
	/**
	 * The no-argument Handler constructor binds the handler to the looper of the thread that
	 * constructs the adapter.
	 */
	private final Handler spinnerHandler_t = new Handler() {

		public void handleMessage(Message msg) {
			/* 通知の受信 */
			int position = msg.getData().getInt("position");
			ImageView imageview = h_pv.get(position);	 
			Drawable image_draw = h_image_p.get(position);
			if (Integer.valueOf(position).equals(imageview.getTag())) {
				imageview.setImageDrawable(image_draw);
			}
		}
	};	
	
    /** 
     * 指定したURLから画像Drawableオブジェクト作成
     * @param url
     * @return Drawableオブジェクト
     */ 
    private Drawable ImageOperations(String url){
 
    	Drawable d;
 		try {
 			
 			InputStream is = (InputStream) this.fetch(url);
 			d = Drawable.createFromStream(is, "");
 			// The stream is closed only after decoding returns without an exception.
 			is.close();

		} catch (MalformedURLException e) {
			d = null;
		} catch (IOException e) {
			d = null;
		}
		return d;
    }
    
    /**
     * インターネット上からイメージを取得する
     * @param address
     * @return 取得したコンテンツ
     * @throws MalformedURLException
     * @throws IOException
     */
    public Object fetch(String address) throws MalformedURLException,IOException
	{
	  URL url = new URL(address);

	  Object content = url.getContent();
	  return content;
	}	

}
