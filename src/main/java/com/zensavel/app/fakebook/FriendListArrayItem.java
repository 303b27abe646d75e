/*
 * Holds one list row for FriendListArrayAdapter: a display name, a friend id, a row type (1 for a
 * header, 2 for a friend row) and a user kind.
 */
package com.zensavel.app.fakebook;

/**
 * アレイアダプタに設定する情報です。 
 */
public class FriendListArrayItem {

	// 名前
	private String mName;
    
	// ID
	private String mId;	

	// タイプ（名前のみ＝1 or 詳細＝2）
	private Integer mType;
	
	// ユーザ種別
	private Integer mUserKind;
	
	/**
	 * A new item is type 1 and user kind 1, so it is drawn as a header until setType(2) is called.
	 */
	public FriendListArrayItem() {
		super();
		mType = 1;
		mUserKind = 1;
	}

	/**
	 * IDを返します。
	 */
	public String getId() {
		return mId;
	}

	/**
	 * IDを設定します。
	 */	
	public void setId(String _mId) {
		this.mId = _mId;
	}	
	
	/**
	 * フレンド名を返します。
	 */
	public String getName() {
		return mName;
	}

	/**
	 * フレンド名を設定します。
	 */	
	public void setName(String _mName) {
		this.mName = _mName;
	}
	
	/**
	 * タイプを返します。
	 */
	public Integer getType() {
		return mType;
	}		

	/**
	 * タイプを設定します。
	 */	
	public void setType(Integer mType) {
		this.mType = mType;
	}
	
	/**
	 * ユーザ種別を返します。
	 */
	public Integer getUserKind() {
		return mUserKind;
	}		

	/**
	 * ユーザ種別を設定します。
	 */	
	public void setUserKind(Integer mUserKind) {
		this.mUserKind = mUserKind;
	}	
	
}
