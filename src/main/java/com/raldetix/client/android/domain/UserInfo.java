package com.raldetix.client.android.domain;

/**
 *用户信息
 */
public class UserInfo
{
      private String type;
    /**
     * 用户id
     */
    private String userId;
    
    /**
     * 用户名
     */
    private String userName;
    
    /**
     * 用户名
     */
    private String name;
    
    /**
     * 密码
     */
    private String password;
    
    
    /**
     * 手机
     */
    private String phoneNumber;
    
    /**
     * 地址
     */
    private String address;
    
    /**
     * 邮编
     */
    private String zipCode;
    
    /**
     * 职业
     */
    private String description;
    
    /**
     * 电子邮箱
     */
    private String email;
    
    /**
     * 是否以网格显示历史记录。
     * true为网格显示，false为列表显示。默认显示列表。
     */
    private boolean showHistoryWithGrid = false;
    /**
     * 唯一标示
     */
    private int phoneId;
    /**
     * 是否注册成功
     */
    private boolean registered;
    
    /**
     * 积分
     */
    private String integral;
    /**
     * 是否自动登录
     */
    private boolean autoLogin;
    
    /**
     * 是否保存密码
     */
    private boolean remberpass;
    
    
    /**
     * Only the profile fields are set here. type, name, password, integral, phoneId, registered,
     * autoLogin and remberpass keep their defaults: null, 0 or false.
     */
    public UserInfo(String userId, String userName, String phoneNumber, String address, String zipCode, 
            String description, String email, boolean showHistoryWithGrid)
    {
        super();
        this.userId = userId;
        this.userName = userName;
        this.phoneNumber = phoneNumber;
        this.address = address;
        this.zipCode = zipCode;
        this.description = description;
        this.email = email;
        this.showHistoryWithGrid = showHistoryWithGrid;
    }


    /**
     * References start null, phoneId starts at 0, and all flags start false, including
     * showHistoryWithGrid, which means list display.
     */
    public UserInfo()
    {
    }
     
  
    public String getType()
    {
        return type;
    }

    public void setType(String type)
    {
        this.type = type;
    }
    /**
     * @param address the address to set
     */
    public UserInfo setAddress(String address)
    {
        // Most profile setters return this so calls can be chained. setType, setName, setPassword,
        // setIntegral, setShowHistoryWithGrid, setAutoLogin and setRemberpass return void and end
        // a chain.
        this.address = address;
        return this;
    }

    /**
     * @return the address
     */
    public String getAddress()
    {
        return address;
    }

    /**
     * @param description the description to set
     */
    public UserInfo setDescription(String description)
    {
        this.description = description;
        return this;
    }

    /**
     * @return the description
     */
    public String getDescription()
    {
        return description;
    }
    
    /**
	 * @return the integral
	 */
	public String getIntegral()
	{
		// integral is kept as a String, so callers that need a number must parse it themselves.
		return integral;
	}

	/**
	 * @param integral the integral to set
	 */
	public void setIntegral(String integral)
	{
		this.integral = integral;
	}
    

    /**
	 * @return the name
	 */

	public String getName()
	{
		return name;
	}

	/**
	 * @param name the name to set
	 */
	public void setName(String name)
	{
		this.name = name;
	}


    /**
	 * @return the password
	 */
	public String getPassword()
	{
		return password;
	}


	/**
	 * @param password the password to set
	 */
	public void setPassword(String password)
	{
		this.password = password;
	}


	/**
	 * @param email the email to set
	 */
    public UserInfo setEmail(String email)
    {
        this.email = email;
        return this;
    }

    /**
     * @return the email
     */
    public String getEmail()
    {
        return email;
    }

    /**
     * @param phoneId the phoneId to set
     */
    public UserInfo setPhoneId(int phoneId)
    {
        // phoneId is an int here, while UserDBInfo holds phoneId as a String, so moving it between
        // the two needs a conversion.
        this.phoneId = phoneId;
        return this;
    }

    /**
     * @return the phoneId
     */
    public int getPhoneId()
    {
        return phoneId;
    }

    /**
     * @param phoneNumber the phoneNumber to set
     */
    public UserInfo setPhoneNumber(String phoneNumber)
    {
        this.phoneNumber = phoneNumber;
        return this;
    }

    /**
     * @return the phoneNumber
     */
    public String getPhoneNumber()
    {
        return phoneNumber;
    }

    /**
     * @param registered the registered to set
     */
    public UserInfo setRegistered(boolean registered)
    {
        this.registered = registered;
        return this;
    }

    /**
     * @return the registered
     */
    public boolean isRegistered()
    {
        return registered;
    }

    /**
     * @param userId the userId to set
     */
    public UserInfo setUserId(String userId)
    {
        this.userId = userId;
        return this;
    }

    /**
     * @return the userId
     */
    public String getUserId()
    {
        return userId;
    }

    /**
     * @param userName the userName to set
     */
    public UserInfo setUserName(String userName)
    {
        this.userName = userName;
        return this;
    }

    /**
     * @return the userName
     */
    public String getUserName()
    {
        return userName;
    }

    /**
     * @param zipCode the zipCode to set
     */
    public UserInfo setZipCode(String zipCode)
    {
        this.zipCode = zipCode;
        return this;
    }

    /**
     * @return the zipCode
     */
    public String getZipCode()
    {
        return zipCode;
    }

    /**
     * @param showHistoryWithGrid the showHistoryWithGrid to set
     */
    public void setShowHistoryWithGrid(boolean showHistoryWithGrid)
    {
        this.showHistoryWithGrid = showHistoryWithGrid;
    }

    /**
     * @return the showHistoryWithGrid
     */
    public boolean isShowHistoryWithGrid()
    {
        return showHistoryWithGrid;
    }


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
