/*
 * Lets the user write a wall post, optionally attach an image passed in by Uri, and pick a future
 * date and time for a reserved post. onCreate restores the saved token into the Facebook object
 * and refills the text, reservation fields and preview from extras. The camera and gallery menu
 * items send the same extras out, so the draft survives the round trip. The date dialog updates
 * the working fields yea..min through the picker callbacks, and its OK button copies them into
 * reserv_* only when compare_date finds them later than the captured "now". The OK button hands
 * everything to UploadAsyncTask, and savepostdata appends reservations to a JSON list in
 * preferences.
 */
package com.zensavel.app.fakebook;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.Facebook;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.zensavel.app.fakebook.widget.IncrementTimePicker;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//投稿画面
public class PostFeedActivity extends SherlockFragmentActivity implements DatePicker.OnDateChangedListener,IncrementTimePicker.OnTimeChangedListener {
    Facebook facebook = null;
    Uri uri = null;
    private int incrementValue = 10;
    private AdView adView;
    public AsyncFacebookRunner asyncFbRunner=null;

    // 選択された年月日時分
    private int yea,mon,day,hor,min;
    // 現在の年月日時分
    int nowYear,nowMonth,nowDay,nowHour,nowMinute;
    // 予約された年月日時分
    int reserv_Year,reserv_Month,reserv_Day,reserv_Hour,reserv_Minute;


    /**
     * Set in onCreate and read by the toasts, so it always points at the most recently created
     * instance of this screen; each instance changes only its own views.
     */
    private static Activity activity = null;
	@Override
	public void onCreate(Bundle savedInstanceState) {
	       super.onCreate(savedInstanceState);
	       setTheme(R.style.Theme_Sherlock_Light);
	       setContentView(R.layout.postfeed);

	       //Facebookを初期化し、保存済みのAccess TOKENを設定する
	       facebook = new Facebook(getResources().getString(R.string.app_id));
	       activity = this;
	       // admob
	       adView = new AdView(this, AdSize.BANNER, getResources().getString(R.string.admob_id));
	       LinearLayout layout = (LinearLayout)findViewById(R.id.panel_admob2);
	       layout.addView(adView);
	       adView.loadAd(new AdRequest());

	       String access_token = null;
	       long expires = 0;
	       SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
	       access_token = prefs.getString("FacebookToken", "");
	       expires = prefs.getLong("access_expires", 0);

	       // getString was given "" as its default, so a missing token reaches setAccessToken as
	       // an empty string.
	       if(access_token != null) {
	           facebook.setAccessToken(access_token);
	       }
	       // Zero means no expiry was stored, and in that case the Facebook object's own expiry is
	       // left untouched.
	       if(expires != 0) {
	           facebook.setAccessExpires(expires);
	       }

	        // セッション切れならログに出す
	   	 if (!facebook.isSessionValid()) {
		     Log.i("test","session out");
		 }
	 	//投稿日時を空にしておく
	   	((TextView)findViewById(R.id.yoyakudate)).setText("");

	 	//Intentから引き継いだExtraを取得する
	   	Bundle extras = getIntent().getExtras();
	   	uri = null;
	   	String input_text = null;
	   	// Extras are present when this screen is reopened from CameraActivity or GalleryActivity.
	   	// Those screens receive the same keys from onOptionsItemSelected.
	   	if(extras != null){
	   		input_text = (String)extras.get("text");

	   		// getInt yields 0 for absent keys, so a draft with no reservation leaves all reserv_*
	   		// fields at 0 and the label below stays empty.
	   		reserv_Year = extras.getInt("year");
	 		reserv_Month = extras.getInt("month");
	 		reserv_Day = extras.getInt("day");
	 		reserv_Hour = extras.getInt("hour");
	 		reserv_Minute = extras.getInt("minute");

	 		// Month is 0-based as in Calendar, so the test accepts month 0, and the label adds 1
	 		// (month 0 is shown as 1月).
	 		if(reserv_Year>0&reserv_Month+1>0&reserv_Day>0){
	   		        TextView txtView = (TextView)findViewById(R.id.yoyakudate);
	 		        txtView.setText(reserv_Year + "年"+ (reserv_Month+1) + "月"+reserv_Day+"日"+reserv_Hour+"時"+reserv_Minute+"分");
	 		}
	   		uri=(Uri)extras.get("extra_uri");
	   		//Uriの指す先を見つけて
	   		if(uri!=null){
	   			try {
	   				Bitmap mBitmap = AppUtil.getBitmapFromUri(uri, 4,  getContentResolver());
	   				ImageView image_preview = (ImageView)findViewById(R.id.image_preview);
	   				image_preview.setImageBitmap(mBitmap);
	   			} catch (IOException e) {
	   				e.printStackTrace();
	   			}
	   		}
	   	}

	   	Button dialogButtonSetdate = (Button)findViewById(R.id.dialogButtonSetdate);
	   	//日時指定ボタンを押したら
	   	dialogButtonSetdate.setOnClickListener(new View.OnClickListener() {
	   		public void onClick(View v) {
	   			//日付設定ダイアログを表示する
	   			showDialog(0);
	   		}
	   	});

	   	Button dialogOkButton = (Button)findViewById(R.id.dialogButtonOK);
	   	//OKボタンを押したら
	   	dialogOkButton.setOnClickListener(new View.OnClickListener() {
	   		public void onClick(View v) {
	   			//キーボードを隠す
	   			AppUtil.hidekeyboard(v,getBaseContext());
	   			EditText et=(EditText) findViewById(R.id.editpost);
	   			String txt = et.getText().toString();

	   			// Only non-empty text is posted; the reservation fields are sent as they are,
	   			// including zeros when no date was picked.
	   			if(!(txt==null)&!(txt.equals(""))){
	   				postwall(txt);//AsyncActivityが動く!
	              }else{
	            	  AppUtil.displayToastThroughHandler( "記事を入力してください",activity);
	            	  return;
	              }

                }
					});
	   //Cancelボタンを押したら
       Button dialogButton = (Button)findViewById(R.id.dialogButtonCancel);
       dialogButton.setOnClickListener(new View.OnClickListener() {
           public void onClick(View v) {
			   //キーボードを隠す
			   AppUtil.hidekeyboard(v,getBaseContext());
             // Cancel starts MainActivity as a new activity instead of finishing this one.
             Intent intent = new Intent(getApplicationContext(), MainActivity.class);
	         startActivity(intent);
           }
       });

	   //EditTextにテキストを引継ぎ
	   EditText et=(EditText) findViewById(R.id.editpost);
	   et.setText(input_text);

	   et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
				AppUtil.hidekeyboard(v,getBaseContext());
				}
			}
	   });
	 }

	//ダイアログ表示用
	 @Override
	    protected Dialog onCreateDialog(int id) {
	        // showDialog(0) calls this only the first time for the id; later calls reuse the
	        // cached dialog. So the reset of yea..min below happens once per activity instance,
	        // while onPrepareDialog takes "now" again for each showing.
	        final Dialog dialog = new Dialog(this);
	        dialog.setContentView(R.layout.datepicker);
	        dialog.setTitle("日時選択");
		    //OKを押したら
	        Button button_datetime_ok = (Button) dialog.findViewById(R.id.button_datetime_ok);
		    button_datetime_ok.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// diff must be strictly positive. With "now" at 14:05 the same day, choosing
					// 14:05 gives 0 and is refused, while 14:10 is accepted.
					int diff = compare_date();
					if(diff<=0){
						AppUtil.displayToastThroughHandler("過去の時間は選択できません",activity );
					    return;
				    }
					TextView txtView =(TextView) findViewById(R.id.yoyakudate);
		   			txtView.setText(yea + "年"+ (mon+1) + "月"+day+"日"+hor+"時"+min+"分");
		   			// reserv_* are changed only here and in onCreate, so a refused choice leaves
		   			// the previous reservation in place.
		   			reserv_Year = yea;
			   		reserv_Month = mon;
			   		reserv_Day = day;
			   		reserv_Hour = hor;
			   		reserv_Minute = min;
		            dialog.dismiss();
				}
			});

		    //ここから日時設定ダイアログ
		    DatePicker datePicker = (DatePicker) dialog.findViewById(R.id.DatePicker01);
	    	IncrementTimePicker timePicker = (IncrementTimePicker) dialog.findViewById(R.id.TimePicker01);
	        takeNow();

	         //日付設定部分と日付変更イベント
             datePicker.init(nowYear, nowMonth, nowDay, this);

            //ここから時間設定部分と時間変更イベント
	        timePicker.setMinuteIncrementValue(incrementValue);
	        timePicker.setCurrentHour(nowHour);
	        timePicker.setCurrentMinute(nowMinute);
	        timePicker.setOnTimeChangedListener(this);

		    // The working fields start equal to "now". Until a picker callback fires, pressing OK
		    // compares equal values and is refused.
		    yea = nowYear;
		    mon = nowMonth;
		    day = nowDay;
		    hor = nowHour;
		    min = nowMinute;

		    return dialog;

	    }

	  @Override
	  protected void onPrepareDialog(int id, Dialog dialog) {

		// Runs before every showing, including reused dialogs.
		dialog.setOwnerActivity(this);
		takeNow();

       }

	  /**
	   * Captures the current moment as the reference point for compare_date until the dialog is
	   * shown again.
	   */
	  private void takeNow() {
		Calendar c = Calendar.getInstance();
		nowYear = c.get(Calendar.YEAR);
		nowMonth = c.get(Calendar.MONTH);
		nowDay = c.get(Calendar.DAY_OF_MONTH);
		nowHour = c.get(Calendar.HOUR_OF_DAY);
		nowMinute = c.get(Calendar.MINUTE);
	  }

      @Override
      public boolean onCreateOptionsMenu(Menu menu) {

    	    getSupportMenuInflater()
    	            .inflate(R.menu.postfeed_nemu, menu);
    	    return super.onCreateOptionsMenu(menu);
      }


      @Override
      public boolean onOptionsItemSelected(MenuItem item) {

    	boolean isTrue = true;
	    switch (item.getItemId()) {
	    	case R.id.menu_photo:
	    		// The progress view is cleared right after startActivity returns, so it only shows
	    		// while the intent is being built.
	    		item.setActionView(R.layout.indeterminate_progress_action);
	    	    //cameraボタンを押したら、カメラ画面を起動
   	            Intent intent = new Intent(this,CameraActivity.class);
   	            //テキストと日時を引き継ぐ
   	            EditText et=(EditText) findViewById(R.id.editpost);
   		   	    String txt = et.getText().toString();
   		   	    // Same keys that onCreate reads back, so text and reservation come back when that
   		   	    // screen reopens this one. The image Uri is not forwarded.
   		   	    intent.putExtra("text",txt);
   		   	    intent.putExtra("year",reserv_Year);
   		   	    intent.putExtra("month",reserv_Month);
   		   	    intent.putExtra("day",reserv_Day);
   		   	    intent.putExtra("hour",reserv_Hour);
   		   	    intent.putExtra("minute",reserv_Minute);
   	            startActivity(intent);
   	            item.setActionView(null);
	    		break;
	    	case R.id.menu_liblary:
	    		item.setActionView(R.layout.indeterminate_progress_action);
	    		//libraryボタンを押したら、ライブラリーの写真選択画面を表示
   	            Intent intent2 = new Intent(this,GalleryActivity.class);
   	   	        //テキストと日時を引き継ぐ
   	            EditText et2=(EditText) findViewById(R.id.editpost);
   		   	    String txt2 = et2.getText().toString();
   		   	    intent2.putExtra("text",txt2);
   		   	    intent2.putExtra("year",reserv_Year);
   		   	    intent2.putExtra("month",reserv_Month);
   		   	    intent2.putExtra("day",reserv_Day);
   		   	    intent2.putExtra("hour",reserv_Hour);
   		   	    intent2.putExtra("minute",reserv_Minute);

   	   	        startActivity(intent2);
   	   	     item.setActionView(null);
	    		break;
	    default :
	    	// Only the two handled items report true directly; all others defer to the superclass.
	    	isTrue = super.onOptionsItemSelected(item);
	    }
        return isTrue;
     }

	  //非同期で記事投稿
	  private void postwall(String msg) {
			// A new runner is built per post from the current Facebook object, so token changes
			// made in onCreate apply.
			asyncFbRunner = new AsyncFacebookRunner(facebook);

			UploadAsyncTask uat = new UploadAsyncTask(this);

			Param p = new Param();
			p.message = msg;
			p.year = reserv_Year;
			p.month = reserv_Month;
			p.day = reserv_Day;
			p.hour = reserv_Hour;
			p.minute = reserv_Minute;
			// uri stays null when no image extra arrived, so Param carries null in that case.
			p.uri = uri;
			uat.execute(p);
	  }

	 //日時変更イベント（日付）
	  @Override
	    public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		    // Only the working fields change here; reserv_* change only when the dialog OK is
		    // pressed.
		    yea = year;
		    mon = monthOfYear;
		    day = dayOfMonth;
		    // The result is ignored here; the call is made for the toast compare_date shows on a
		    // past choice.
		    compare_date();
	        Log.i("test","Year" + year + "Month" + monthOfYear + "Day" + dayOfMonth);

	    }

	  //日時変更イベント(時刻)
	  @Override
	  public void onTimeChanged(IncrementTimePicker view, int hourOfDay, int minute) {


	        hor = hourOfDay;
	        min = minute;
	        compare_date();
		    Log.i("test","Hour & Time Change ...Hour" + hourOfDay + "Minute" + minute);
	    }

	  //日時大小比較
	  private int compare_date(){
		    // Compares the picked moment (seconds 0) with the captured "now" (seconds 0). Returns
		    // a positive value if later, 0 if equal and negative if earlier, and shows a toast
		    // only in the negative case.
		    int diff;
		    Calendar calendar1 = Calendar.getInstance();
		    calendar1.set(yea,mon,day,hor,min,0);
		    Calendar calendar2 = Calendar.getInstance();
		    calendar2.set(nowYear,nowMonth,nowDay,nowHour,nowMinute,0);

		    diff =  calendar1.compareTo(calendar2);
		    if(diff == 0)
		      System.out.println("日付1と日付2は同じ日時です");
		    else if(diff > 0){
		      System.out.println("日付1は日付2より進んでいます");
		    }
		    else{
		      //この場合過去の時間を選択している
		      Toast.makeText(this,"過去の時間は指定できません",Toast.LENGTH_SHORT).show(); //トースト
		      System.out.println("日付1は日付2より遅れています");
		    }
		    return diff;

	  }

	  //予約記事を保存する(情報をいったんJSONに変換してからSharedprefに保存)
	  public void savepostdata(int year,int month, int day,int hour,int minute,String message,String picture){

	     String reservlist = null;
	     SharedPreferences prefs = null;
	     prefs = PreferenceManager.getDefaultSharedPreferences(this);
	     reservlist = prefs.getString("reservation", null);

	     JSONArray jarr_2 = null;

	     // If the stored text fails to parse, jarr_2 stays null and the saved list is replaced by
	     // only the new entry.
	     if(reservlist!=null){
	    	try {
				jarr_2 = new JSONArray(reservlist);
			} catch (JSONException e) {
				e.printStackTrace();
			}
	     }
		  // All values are stored as strings, which matches the getString reads in the loop below.
		  HashMap<String, String> mData = new HashMap<String, String>();
		  mData.put("message", message);
          mData.put("picture",picture);
          mData.put("year",String.valueOf(year));
          mData.put("month",String.valueOf(month));
          mData.put("day",String.valueOf(day));
          mData.put("hour",String.valueOf(hour));
          mData.put("minute",String.valueOf(minute));

          ArrayList<Object> mArrayList = new ArrayList<Object>();
	      mArrayList.add(mData);

    	  if(jarr_2!=null){
		      // If an entry lacks a key, the loop stops at that entry. Entries read before it are
		      // kept and the rest are dropped from the rewritten list.
		      try {
		    	//既存のSharedprefデータを読み込んで追記する
				for(int i=0; i<jarr_2.length();i++){
					JSONObject jd =jarr_2.getJSONObject(i);
					HashMap<String, String> temp = new HashMap<String, String>();
					temp.put("message", jd.getString("message"));
					temp.put("picture", jd.getString("picture"));
					temp.put("year",jd.getString("year"));
					temp.put("month",jd.getString("month"));
					temp.put("day",jd.getString("day"));
					temp.put("hour",jd.getString("hour"));
					temp.put("minute",jd.getString("minute"));
					mArrayList.add(temp);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		   }
    	   String result_string = toJSON_ArrayList(mArrayList);
    	   // commit writes synchronously before the service is started, so the service can read
    	   // the new list.
    	   prefs.edit().putString("reservation",result_string).commit();

    	   FacebookPeriodicService rs = new FacebookPeriodicService();
    	   rs.startResident(getApplicationContext());


	   }

	  //ArrayListをJSON文字列に変換する
	  private static String toJSON_ArrayList(final ArrayList<Object> list) {
	 		ObjectMapper objectMapper = new ObjectMapper();
				String jsonString=null;
			try {
				jsonString = objectMapper.writeValueAsString(list);
			} catch (JsonGenerationException e) {
				e.printStackTrace();
			} catch (JsonMappingException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return jsonString;

		}

}
