/*
 * Mutable holder for a user's profile, credentials, points value and login preferences. Profile
 * setters such as setUserId, setAddress and setPhoneNumber return this so they can be chained.
 * setName, setPassword, setIntegral, setType and the preference setters return void and end a
 * chain. Nothing is validated, and any field not set stays at its Java default.
 */
package com.raldetix.client.android.yiyouhui.model;

public class UserInfo {
	/**
	 * False until setRegistered is called, since neither constructor sets it.
	 */
	private boolean registered;

	private String userId;
	private String userName;
	private String password;
	private String phoneNumber;
	private String address;
	private String zipCode;
	private String description;
	private String name;
	private String email;
	/**
	 * Stored and returned as a string; no numeric conversion happens here.
	 */
	private String integral;
	
	private String type;
	/**
	 * Defaults to 0 because neither constructor assigns it.
	 */
	private int phoneId;
	private boolean remberpass;
	private boolean autoLogin;
	
	/* more control */
	private boolean showHistoryWithGrid = false;

	/**
	 * Leaves every field at its default, including showHistoryWithGrid as false.
	 */
	public UserInfo() {

	}

	/**
	 * Fills only the contact fields and the grid flag; name, password, integral, type, phoneId,
	 * registered and both login flags stay at their defaults.
	 */
	public UserInfo(String userId, String userName, String phoneNumber, String address, String zipCode,
			String description, String email, boolean showHisWithGrid) {
		super();
		this.userId = userId;
		this.userName = userName;
		this.phoneNumber = phoneNumber;
		this.address = address;
		this.zipCode = zipCode;
		this.description = description;
		this.email = email;
		this.showHistoryWithGrid = showHisWithGrid;
	}
	
	 public String getType() {
         return type;
     }
    
	 public void setType(String type) {
	     this.type = type;
	 }


	public String getAddress() {
		return address;
	}

	public String getDescription() {
		return description;
	}

	public String getEmail() {
		return email;
	}

	public String getIntegral() {
		return integral;
	}

	public String getName() {
		return name;
	}

	public String getPassword() {
		return password;
	}

	public int getPhoneId() {
		return phoneId;
	}
	public String getPhoneNumber() {
		return phoneNumber;
	}
	public String getUserId() {
		return userId;
	}

	public String getUserName() {
		return userName;
	}

	public String getZipCode() {
		return zipCode;
	}

	public boolean isRegistered() {
		return registered;
	}

	public boolean isShowHistoryWithGrid() {
		return showHistoryWithGrid;
	}

	public UserInfo setAddress(String address) {
		this.address = address;
		return this;
	}

	public UserInfo setDescription(String description) {
		this.description = description;
		return this;
	}

	public UserInfo setEmail(String email) {
		this.email = email;
		return this;
	}

	/**
	 * Returns void, unlike the neighbouring profile setters, so it cannot continue a chain such as
	 * new UserInfo().setUserId(id).setEmail(e).
	 */
	public void setIntegral(String integral) {
		this.integral = integral;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public UserInfo setPhoneId(int phoneId) {
		this.phoneId = phoneId;
		return this;
	}
	public UserInfo setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
		return this;
	}

	public UserInfo setRegistered(boolean registered) {
		this.registered = registered;
		return this;
	}

	public void setShowHistoryWithGrid(boolean showHistory) {
		this.showHistoryWithGrid = showHistory;
	}

	public UserInfo setUserId(String userId) {
		this.userId = userId;
		return this;
	}

	public UserInfo setUserName(String userName) {
		this.userName = userName;
		return this;
	}

	public UserInfo setZipCode(String zipCode) {
		this.zipCode = zipCode;
		return this;
	}

	/**
	 * Both login flags start false and change only through their setters.
	 */
	public boolean isAutoLogin() {
		return autoLogin;
	}

	public void setAutoLogin(boolean autoLogin) {
		this.autoLogin = autoLogin;
	}

	public boolean isRemberpass() {
		return remberpass;
	}

	public void setRemberpass(boolean remberpass) {
		this.remberpass = remberpass;
	}

}
