/*
 * Turns pulling past either end of the list into a reload request. overScrollBy classifies the
 * current scroll as above the top, below the bottom or at rest, and swaps the overscroll header or
 * footer image as the pull goes on. It arms reload_flg when the pull reaches exactly 200 pixels.
 * The next call with a positive maxOverscrollY fires reload, which passes "prev" or "next" to the
 * Tab1Fragment found by mTag in the hosting MainActivity.
 */
package com.zensavel.app.fakebook;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ListView;

public class NewsFeedListView extends ListView {
	
	/**
	 * Serves both as the arming point and as the overscroll limit passed to super, so the list can
	 * be pulled at most 200 pixels.
	 */
	private int mOverscrollDistance = 200;
	protected String mTag = "tag1";
	private boolean reload_flg = false;
	private int mode;
	public boolean scroll_stop_flg = false;
	
	public NewsFeedListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	 
	public NewsFeedListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	 
	public NewsFeedListView(Context context) {
		super(context);
	}
	
	@Override
	protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY,
			int scrollRangeX, int scrollRangeY, int maxOverscrollX, int maxOverscrollY,
			boolean isTouchEvent) {
		if(scrollY < 0){
			this.mode = 1;
		}
		else if(scrollY > 0){
			this.mode = 2;
		}
		else if(scrollY == 0){
			this.mode = 0;
		}

		
		if(this.mode == 1){
		//一回目のoverscroll
			if(this.mOverscrollDistance * -1 == scrollY){
				//オーバースクロールヘッダを表示
				Drawable drawable = this.getContext().getResources().getDrawable(R.drawable.overscrollstr2);
				this.setOverscrollHeader(drawable);
				reload_flg = true;
			}else if( maxOverscrollY == 0){
				Drawable drawable = this.getContext().getResources().getDrawable(R.drawable.overscrollstr1);
				this.setOverscrollHeader(drawable);
			}else if(maxOverscrollY> 0){
				//２回目のoverscroll
				if(reload_flg){
					Drawable drawable = this.getContext().getResources().getDrawable(R.drawable.overscrollstr3);
					this.setOverscrollHeader(drawable);
					this.reload("prev");
					reload_flg = false;
					scroll_stop_flg = true;
				}
				// After a reload at the top, this returns true without calling super while the
				// pull is under 100 pixels; this class only ever sets the flag to true.
				if(scroll_stop_flg){
					if(scrollY > -100){
						return true;
					}
				}
			}
		}else if(this.mode == 2){
			if(this.mOverscrollDistance == scrollY){
				reload_flg = true;				
			}else if(maxOverscrollY > 0){
				if(reload_flg){
					//フッターを表示
					Drawable drawable = this.getContext().getResources().getDrawable(R.drawable.overscrollstr4);
					this.setOverscrollFooter(drawable);
					this.reload("next");
					reload_flg = false;
					scroll_stop_flg = true;
				}
				// Here the test is scrollY > 100, so at the bottom super is skipped while the pull
				// exceeds 100 pixels.
				if(scroll_stop_flg){
					if(scrollY > 100){
						return true;
					}
				}
			}
		}
		return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY,
				maxOverscrollX, this.mOverscrollDistance, isTouchEvent);
	}  
	
    /**
     * Requires the view's context to be a MainActivity with a Tab1Fragment attached under mTag;
     * otherwise the cast or the call throws.
     */
    protected void reload(String kind)
    {
        // MainActivityのインスタンスを取得
    	MainActivity mActivity = (MainActivity)this.getContext();

        // mTag からフラグメントを取得
    	Tab1Fragment mFragment = (Tab1Fragment)mActivity.getSupportFragmentManager().findFragmentByTag(mTag);

        mFragment.reload(kind);
    }
}
