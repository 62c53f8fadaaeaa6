/*
 * Plain holder of one account's user, business, device token and flag fields.
 */
package com.cyvotro.account;

public class Account {
	public String UserID;
	public String UserName;
	public String BusinessName;	
	public String DeviceToken;
	public int isOn;	
	public int RegType;	
}
