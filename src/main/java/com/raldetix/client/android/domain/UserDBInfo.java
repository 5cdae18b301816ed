/*
 * Carries one order together with the buyer's details: user and phone ids, name, phone, address,
 * zip code and email, plus the order's id, JSON item list, time, amount, unit price, goods name,
 * priority and state. It is a plain mutable holder. One constructor sets every field at once, the
 * no-argument one leaves the defaults, and each field has a getter and setter with no checks.
 */
package com.raldetix.client.android.domain;

/**
 * * @ClassName: UserDBInfo 
 *  * @Description:数据库保存者提交时的信息 
 *  *  
 */
public class UserDBInfo
{
    /**
     * 用户id
     */
    private String userId;

    /**
     * 手机号
     */
    private String phoneId;

    /**
     * 用户名
     */
    private String userName;

    /**
     * 电话
     */
    private String telPhone;

    /**
     * 地址
     */
    private String address;

    /**
     * 邮编
     */
    private String zipCode;

    /**
     * email
     */
    private String email;


    /**
     * 商品list
     */
    private String orderJson;

    /**
     * 订单号
     */
    private String orderId;

    /**
     * 下单时间
     */
    private Long orderTime;

    /**
     * 数量
     */
    private int amount;

    /**
     * 单价
     */
    private String unitPrice;

    /**
     * 优先级
     */
    private int priority = 0;

    /**
     * 状态
     */
    private int state = 1;

    /**
     * 商品名
     */
    private String goodsName;

    /**
     * Parameter order differs from field order, because goodsName comes after orderTime and before
     * amount. For example, (…, orderId, 123L, "tea", 2, "3.50", 0, 1) sets goodsName "tea", amount
     * 2, unitPrice "3.50", priority 0 and state 1.
     */
    public UserDBInfo(String userId, String phoneId, String userName, String telPhone, String address, String zipCode, String email, String orderJson,
            String orderId, Long orderTime, String goodsName, int amount, String unitPrice, int priority, int state)
    {
        this.userId = userId;
        this.phoneId = phoneId;
        this.userName = userName;
        this.telPhone = telPhone;
        this.address = address;
        this.zipCode = zipCode;
        this.email = email;
        this.orderJson = orderJson;
        this.orderId = orderId;
        this.orderTime = orderTime;
        this.amount = amount;
        this.unitPrice = unitPrice;
        this.priority = priority;
        this.goodsName = goodsName;
        this.state = state;
    }

    /**
     * Leaves priority 0 and state 1 from the field initialisers, and amount 0. Every reference
     * field, orderTime included, stays null until its setter is called.
     */
    public UserDBInfo()
    {
    }

    public String getAddress()
    {
        return address;
    }

    public int getAmount()
    {
        return amount;
    }

    public String getEmail()
    {
        return email;
    }

    public String getGoodsName()
    {
        return goodsName;
    }

    public String getOrderId()
    {
        return orderId;
    }

    public String getOrderJson()
    {
        return orderJson;
    }

    /**
     * Returns the boxed Long as stored, so it is null when no time was set, and unboxing it to
     * long would then throw.
     */
    public Long getOrderTime()
    {
        return orderTime;
    }

    public String getPhoneId()
    {
        return phoneId;
    }

    public int getPriority()
    {
        return priority;
    }

    public int getState()
    {
        return state;
    }

    public String getTelPhone()
    {
        return telPhone;
    }

    /**
     * The unit price is kept as a String, so any arithmetic with amount needs the caller to parse
     * it first.
     */
    public String getUnitPrice()
    {
        return unitPrice;
    }

    public String getUserId()
    {
        return userId;
    }

    public String getUserName()
    {
        return userName;
    }

    public String getZipCode()
    {
        return zipCode;
    }

    public void setAddress(String address)
    {
        this.address = address;
    }

    public void setAmount(int amount)
    {
        this.amount = amount;
    }

    public void setEmail(String email)
    {
        this.email = email;
    }

    public void setGoodsName(String goodsName)
    {
        this.goodsName = goodsName;
    }

    public void setOrderId(String orderId)
    {
        this.orderId = orderId;
    }

    public void setOrderJson(String orderJson)
    {
        this.orderJson = orderJson;
    }

    public void setOrderTime(Long orderTime)
    {
        this.orderTime = orderTime;
    }

    public void setPhoneId(String phoneId)
    {
        this.phoneId = phoneId;
    }

    public void setPriority(int priority)
    {
        this.priority = priority;
    }

    public void setState(int state)
    {
        this.state = state;
    }

    public void setTelPhone(String telPhone)
    {
        this.telPhone = telPhone;
    }

    public void setUnitPrice(String unitPrice)
    {
        this.unitPrice = unitPrice;
    }
    
    public void setUserId(String userId)
    {
        this.userId = userId;
    }

    public void setUserName(String userName)
    {
        this.userName = userName;
    }

    public void setZipCode(String zipCode)
    {
        this.zipCode = zipCode;
    }

    @Override
    public String toString()
    {
        // Lists fields as key=value pairs in alphabetical order of their names; string
        // concatenation prints an unset field as null.
        return "UserDBInfo [address=" + address + ", amount=" + amount + ", email=" + email + ", orderId=" + orderId + ", orderJson=" + orderJson
                + ", orderTime=" + orderTime + ", phoneId=" + phoneId + ", priority=" + priority + ", state=" + state + ", telPhone=" + telPhone
                + ", userId=" + userId + ", userName=" + userName + ", zipCode=" + zipCode + "]";
    }


}
