/*
 * Constants for a login POST: the endpoint URL, the form field names sent with it, and an "ok"
 * string.
 */
package com.evlatec.struct;

public class LoginInfo
{
	// Http post url
	public static final String URL = "http://ucenter.example/user/user/data/login.htm";
	
	public static final String CHANNEL  = "channel";
	public static final String APPTYPE  = "appType";
	public static final String ACCOUNT  = "account";
	public static final String PASSWORD = "password";
	public static final String ENCRYCODE= "encryCode";
	
	public static final String OK   = "ok";
	
}
