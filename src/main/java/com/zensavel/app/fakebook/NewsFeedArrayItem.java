/*
 * Holds one feed entry as parsed from the feed: plain strings for text fields, index-parallel
 * lists for picture, video, like and comment data, and maps for Drawables loaded later. Indexed
 * picture and video setters pad with null so indices can be set out of order, and most list
 * getters return null past the end so callers may probe fixed index ranges. Like and comment
 * setters append, so call order defines the index, and clear_comment and clear_likes reset those
 * lists for reloading. Creation times are reformatted each time they are read. The Drawable maps
 * that adapter threads write are synchronized.
 */
package com.zensavel.app.fakebook;

import android.graphics.drawable.Drawable;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class NewsFeedArrayItem {

	/**
	 * Parse pattern without a zone, so both it and outTimeFormat work in the device's default time
	 * zone.
	 */
	private String inTimeFormat = "yyyy-MM-dd'T'HH:mm:ss";
	private String outTimeFormat = "yyyy/MM/dd HH:mm:ss";

	private String mMessage;
	private String mStory;
	private String mId;
	private String mStatus;
	private String mPrivacy_value;
	private String mFrom_id;
	private String mFrom_name;
	private String mActor_id;
	private String mActor_name;
	private String mCreated_time;
	private String mType;
	private String mUpdated_time;
	private String mActions_comment_link;
	private String mActions_like_link;
	/**
	 * Parallel lists: index i in each refers to the same attachment, and a missing key is stored
	 * as null.
	 */
	private ArrayList<String> mPicture = new ArrayList<String>();
	private ArrayList<String> mPictureType = new ArrayList<String>();
	private ArrayList<String> mPictureHref = new ArrayList<String>();
	private ArrayList<String> mPictureAlt = new ArrayList<String>();
	private ArrayList<String> mPicturePropHref = new ArrayList<String>();
	private ArrayList<String> mPicturePropText = new ArrayList<String>();
	private ArrayList<String> mPicturePropName = new ArrayList<String>();
	private ArrayList<String> mVideoDisplay_url = new ArrayList<String>();
	private ArrayList<String> mVideoSource_type = new ArrayList<String>();
	private ArrayList<String> mVideoSource_url = new ArrayList<String>();

	/**
	 * A single name and caption per entry, shared by all of its pictures.
	 */
	private String mPictureName = null;
	private String mPictureCaption = null;
	private String mAttachmentHref = null;

	/**
	 * Counts are kept as text and shown as is; "0" until set.
	 */
	private String mLikes_count = "0";
	private ArrayList<String> mLikes_name = new ArrayList<String>();
	private ArrayList<String> mLikes_id = new ArrayList<String>();

	private String mComments_count = "0";
	private ArrayList<String> mComments_id = new ArrayList<String>();
	/**
	 * Filled by index rather than appended, unlike the other comment lists.
	 */
	private ArrayList<Integer> mComments_make_flg = new ArrayList<Integer>();
	private ArrayList<String> mComments_from_id = new ArrayList<String>();
	private ArrayList<String> mComments_from_name = new ArrayList<String>();
	private ArrayList<String> mComments_message = new ArrayList<String>();
	private ArrayList<String> mComments_created_time = new ArrayList<String>();
	private ArrayList<String> mComments_likes = new ArrayList<String>();

	/**
	 * Plain HashMap, unlike the picture Drawable maps below.
	 */
	private HashMap<Integer , Drawable> mProfileDrawable = new HashMap<Integer , Drawable>();
	// Written by the adapters' picture threads, so synchronized.
	private Map<Integer , HashMap> mPictureDrawableSet = Collections.synchronizedMap(new HashMap<Integer , HashMap>());
	private Map<Integer , Drawable> mPictureDrawable = Collections.synchronizedMap(new HashMap<Integer , Drawable>());
	/**
	 * Written from getView on the adapter's thread only, so not synchronized.
	 */
	private HashMap<Integer , String> mPictureString = new HashMap<Integer , String>();

	public String getMessage() {
		return mMessage;
	}

	public void setMessage(String _mMessage) {
		this.mMessage = _mMessage;
	}

	public String getStory() {
		return mStory;
	}

	public void setStory(String _mStory) {
		this.mStory = _mStory;
	}

	public String getId() {
		return mId;
	}

	public void setId(String _mId) {
		this.mId = _mId;
	}

	public String getStatus() {
		return mStatus;
	}

	public void setStatus(String _mStatus) {
		this.mStatus = _mStatus;
	}

	public String getPrivacy_value() {
		return mPrivacy_value;
	}

	public void setPrivacy_value(String _mPrivacy_value) {
		this.mPrivacy_value = _mPrivacy_value;
	}

	public String getFrom_id() {
		return mFrom_id;
	}

	public void setFrom_id(String _mFrom_id) {
		this.mFrom_id = _mFrom_id;
	}

	public String getFrom_name() {
		return mFrom_name;
	}

	public void setFrom_name(String _mFrom_name) {
		this.mFrom_name = _mFrom_name;
	}

	public String getActor_id() {
		return mActor_id;
	}

	public void setActor_id(String _mActor_id) {
		this.mActor_id = _mActor_id;
	}

	public String getActor_name() {
		return mActor_name;
	}

	public void setActor_name(String _mActor_name) {
		this.mActor_name = _mActor_name;
	}

	/**
	 * mCreated_time holds epoch seconds; appending "000" makes milliseconds, so "1300000000"
	 * becomes 1300000000000. The Timestamp is formatted with inTimeFormat, parsed back and
	 * formatted with outTimeFormat, turning T-separated text into slash and space text. A
	 * non-numeric value makes Long.parseLong throw NumberFormatException; a null value returns
	 * null.
	 */
	public String getCreated_time() {
		String Created_time;
		if (mCreated_time == null) {
			Created_time = mCreated_time;
		} else {
			// 日付のフォーマットを変更
			Timestamp cTime = new Timestamp(Long.parseLong(mCreated_time + "000"));
			Created_time = new SimpleDateFormat(inTimeFormat)
					.format(cTime);
			SimpleDateFormat inFormat = new SimpleDateFormat(inTimeFormat);
			Date date;
			// On ParseException the T-separated intermediate text is returned instead of the slash
			// form.
			try {
				date = inFormat.parse(Created_time);
			} catch (ParseException e) {
				e.printStackTrace();
				return Created_time;
			}
			SimpleDateFormat sdf1 = new SimpleDateFormat(outTimeFormat);
			Created_time =  sdf1.format(date);
		}
		return Created_time;
	}

	public void setCreated_time(String _mCreated_time) {
		this.mCreated_time = _mCreated_time;
	}

	public String getType() {
		return mType;
	}

	public void setType(String _mType) {
		this.mType = _mType;
	}

	public String getUpdated_time() {
		return mUpdated_time;
	}

	public void setUpdated_time(String _mUpdated_time) {
		this.mUpdated_time = _mUpdated_time;
	}

	public String getActions_comment_link() {
		return mActions_comment_link;
	}

	public void setActions_comment_link(String _mActions_comment_link) {
		this.mActions_comment_link = _mActions_comment_link;
	}

	public String getActions_like_link() {
		return mActions_like_link;
	}

	public void setActions_like_link(String _mActions_like_link) {
		this.mActions_like_link = _mActions_like_link;
	}

	public String getPicture(int position) {
		// Null past the end lets the adapter ask for indices up to 9 on an entry with fewer
		// attachments.
		if (mPicture.size() <= position) {
			return null;
		} else {
			return mPicture.get(position);
		}
	}

	/**
	 * Fills the list with null up to position. A media entry may lack a key that a later one has,
	 * and List.add(index, ...) throws past the current size.
	 */
	private static void padTo(ArrayList<String> list, int position) {
		while (list.size() < position) {
			list.add(null);
		}
	}

	/**
	 * add inserts and shifts later entries, so setting a filled index moves the old value up: [a]
	 * with setPicture(0, b) becomes [b, a]; [a] with setPicture(2, c) becomes [a, null, c].
	 */
	public void setPicture(int position, String _mPicture) {
		padTo(mPicture, position);
		this.mPicture.add(position, _mPicture);
	}

	public String getPictureType(int position) {
		if (mPictureType.size() <= position) {
			return null;
		} else {
			return mPictureType.get(position);
		}
	}

	public void setPictureType(int position, String _mPictureType) {
		padTo(mPictureType, position);
		this.mPictureType.add(position, _mPictureType);
	}
	public String getPictureHref(int position) {
		if (mPictureHref.size() <= position) {
			return null;
		} else {
			return mPictureHref.get(position);
		}
	}

	public void setPictureHref(int position, String _mPictureHref) {
		padTo(mPictureHref, position);
		this.mPictureHref.add(position, _mPictureHref);
	}

	public String getPictureAlt(int position) {
		if (mPictureAlt.size() <= position) {
			return null;
		} else {
			return mPictureAlt.get(position);
		}
	}

	public void setPictureAlt(int position, String _mPictureAlt) {
		padTo(mPictureAlt, position);
		this.mPictureAlt.add(position, _mPictureAlt);
	}


	public String getVideoDisplay_url(int position) {
		if (mVideoDisplay_url.size() <= position) {
			return null;
		} else {
			return mVideoDisplay_url.get(position);
		}
	}

	public void setVideoDisplay_url(int position, String _mVideoDisplay_url) {
		padTo(mVideoDisplay_url, position);
		this.mVideoDisplay_url.add(position, _mVideoDisplay_url);
	}

	public String getVideoSource_type(int position) {
		if (mVideoSource_type.size() <= position) {
			return null;
		} else {
			return mVideoSource_type.get(position);
		}
	}

	public void setVideoSource_type(int position, String _mVideoSource_type) {
		padTo(mVideoSource_type, position);
		this.mVideoSource_type.add(position, _mVideoSource_type);
	}

	public String getVideoSource_url(int position) {
		if (mVideoSource_url.size() <= position) {
			return null;
		} else {
			return mVideoSource_url.get(position);
		}
	}

	public void setVideoSource_url(int position, String _mVideoSource_url) {
		padTo(mVideoSource_url, position);
		this.mVideoSource_url.add(position, _mVideoSource_url);
	}

	public String getPictureName() {
		return mPictureName;
	}

	public void setPictureName(String _mPictureName) {
		this.mPictureName = _mPictureName;
	}

	public String getPictureCaption() {
		return mPictureCaption;
	}

	public void setPictureCaption(String _mPictureCaption) {
		this.mPictureCaption = _mPictureCaption;
	}

	public String getAttachmentHref() {
		return mAttachmentHref;
	}

	public void setAttachmentHref(String _mAttachmentHref) {
		this.mAttachmentHref = _mAttachmentHref;
	}

	public String getPicturePropHref(int position) {
		if (mPicturePropHref.size() <= position) {
			return null;
		} else {
			return mPicturePropHref.get(position);
		}
	}

	public void setPicturePropHref(int position, String _mPicturePropHref) {
		padTo(mPicturePropHref, position);
		this.mPicturePropHref.add(position, _mPicturePropHref);
	}

	public String getPicturePropText(int position) {
		if (mPicturePropText.size() <= position) {
			return null;
		} else {
			return mPicturePropText.get(position);
		}
	}

	public void setPicturePropText(int position, String _mPicturePropText) {
		padTo(mPicturePropText, position);
		this.mPicturePropText.add(position, _mPicturePropText);
	}

	public String getPicturePropName(int position) {
		if (mPicturePropName.size() <= position) {
			return null;
		} else {
			return mPicturePropName.get(position);
		}
	}

	public void setPicturePropName(int position, String _mPicturePropName) {
		padTo(mPicturePropName, position);
		this.mPicturePropName.add(position, _mPicturePropName);
	}

	public String getLikes_count() {
		return mLikes_count;
	}

	public void setLikes_count(String _mLikes_count) {
		this.mLikes_count = _mLikes_count;
	}

	public String getLikes_name(int position) {
		if (mLikes_name.size() <= position) {
			return null;
		} else {
			return mLikes_name.get(position);
		}
	}

	/**
	 * Appends; a like's index is its call order, and names pair with setLikes_id by that same
	 * order.
	 */
	public void setLikes_name(String _mLikes_name) {
		this.mLikes_name.add(_mLikes_name);
	}

	public String getLikes_id(int position) {
		if (mLikes_id.size() <= position) {
			return null;
		} else {
			return mLikes_id.get(position);
		}
	}

	public void setLikes_id(String _mLikes_id) {
		this.mLikes_id.add(_mLikes_id);
	}

	public String getComments_count() {
		return mComments_count;
	}

	public void setComments_count(String _mComments_count) {
		this.mComments_count = _mComments_count;
	}

	public String getComments_id(int position) {
		if (mComments_id.size() <= position) {
			return null;
		} else {
			return mComments_id.get(position);
		}
	}

	public void setComments_id(String _mComments_id) {
		this.mComments_id.add(_mComments_id);
	}

	/**
	 * Returns 0 rather than null for an index past the end.
	 */
	public Integer getComments_make_flg(int position) {
		if (mComments_make_flg.size() <= position) {
			return 0;
		} else {
			return mComments_make_flg.get(position);
		}
	}

	public void setComments_make_flg(int position, int _mComments_make_flg) {
		// No padding here: an index greater than the current size makes ArrayList.add throw
		// IndexOutOfBoundsException.
		this.mComments_make_flg.add(position, _mComments_make_flg);
	}

	public Drawable getProfileDrawable(int position) {
		return mProfileDrawable.get(position);
	}

	public void setProfileDrawable(Integer position, Drawable _mProfileDrawable) {
		this.mProfileDrawable.put(position, _mProfileDrawable);
	}

	public HashMap<Integer, Drawable> getPictureDrawableSet(int position) {
		// These maps may hold sparse keys (index 2 before 0 and 1), so a key is looked up by
		// presence.
		if (!mPictureDrawableSet.containsKey(position)) {
			return null;
		} else {
			return mPictureDrawableSet.get(position);
		}
	}

	public void setPictureDrawableSet(Integer position, HashMap<Integer , Drawable> _mHashMap) {
		this.mPictureDrawableSet.put(position, _mHashMap);
	}

	/**
	 * Null both for an index never set and for one stored as null, as the fetch thread does when
	 * loading yields no image.
	 */
	public Drawable getPictureDrawable(int index) {
		if (!mPictureDrawable.containsKey(index)) {
			return null;
		} else {
			return mPictureDrawable.get(index);
		}
	}

	/**
	 * Called from the adapter's worker threads, which the synchronized map allows.
	 */
	public void setPictureDrawable(Integer index, Drawable _drawable) {
		this.mPictureDrawable.put(index, _drawable);
	}

	public String getPictureString(int index) {
		if (!mPictureString.containsKey(index)) {
			return null;
		} else {
			return mPictureString.get(index);
		}
	}

	public void setPictureString(Integer index, String _str) {
		this.mPictureString.put(index, _str);
	}

	public String getComments_from_id(int position) {
		if (mComments_from_id.size() <= position) {
			return null;
		} else {
			return mComments_from_id.get(position);
		}
	}

	public void setComments_from_id(String _mComments_from_id) {
		this.mComments_from_id.add(_mComments_from_id);
	}

	/**
	 * No bounds check here, unlike getComments_from_id: an index past the end throws
	 * IndexOutOfBoundsException, as in the message and likes getters below.
	 */
	public String getComments_from_name(int position) {
		return mComments_from_name.get(position);
	}

	public void setComments_from_name(String _mComments_from_name) {
		this.mComments_from_name.add(_mComments_from_name);
	}

	public String getComments_message(int position) {
		return mComments_message.get(position);
	}

	public void setComments_message(String _mComments_message) {
		this.mComments_message.add(_mComments_message);
	}

	/**
	 * Comment times are already text in the parse pattern; they come back in outTimeFormat.
	 * Unparseable text is returned unchanged, and parse(String) ignores anything after the matched
	 * pattern, such as a zone suffix.
	 */
	public String getComments_created_time(int position) {
		String s = mComments_created_time.get(position);
		if (s != null) {
			SimpleDateFormat inFormat = new SimpleDateFormat(inTimeFormat);
			Date date;
			try {
				date = inFormat.parse(s);
			} catch (ParseException e) {
				e.printStackTrace();
				return s;
			}
			SimpleDateFormat sdf1 = new SimpleDateFormat(outTimeFormat);
			s =  sdf1.format(date);
		}
		return s;
	}

	public void setComments_created_time(String _mComments_created_time) {
		this.mComments_created_time.add(_mComments_created_time);
	}

	public String getComments_likes(int position) {
		return mComments_likes.get(position);
	}

	public void setComments_likes(String _mComments_likes) {
		this.mComments_likes.add(_mComments_likes);
	}

	/**
	 * Counts stored comments by the sender-id list, which can differ from the count text set by
	 * setComments_count.
	 */
	public int getComments_all_count() {
		return this.mComments_from_id.size();
	}

	/**
	 * Fresh lists restart comment indices at 0 so a reload can append from scratch;
	 * mComments_make_flg is left as it is.
	 */
	public void clear_comment() {
		this.mComments_count = "0";
		this.mComments_id = new ArrayList<String>();
		this.mComments_from_id= new ArrayList<String>();
		this.mComments_from_name= new ArrayList<String>();
		this.mComments_message= new ArrayList<String>();
		this.mComments_created_time= new ArrayList<String>();
		this.mComments_likes= new ArrayList<String>();
	}

	/**
	 * Same reset for likes: count back to "0" and both paired lists emptied.
	 */
	public void clear_likes() {
		this.mLikes_count = "0";
		this.mLikes_name = new ArrayList<String>();
		this.mLikes_id = new ArrayList<String>();
	}
}
