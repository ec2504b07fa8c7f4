/*
 * Constants for the score lookup POST: the endpoint URL, the reply keys, the single request key,
 * and the keys inside the returned data record.
 */
package com.evlatec.struct;

public class ScoreInfo
{
	// Http post url
	public static final String URL = "http://ucenter.example/option/score/getScoreInfo.htm";
	
	// Need to return attribute
	public static final String CODE = "code";
	public static final String MSG = "msg";
	public static final String DATA = "data";
	public static final String OK = "ok";
	
	// Need to post attribute
	public static final String USERID = "userId";
	
	// Data struct
	public static final String DATA_ID         = "id";
	/**
	 * DATA_USERID has the same value as USERID: one names the request field, the other the field
	 * inside the data record.
	 */
	public static final String DATA_USERID     = "userId";
	public static final String DATA_SCORE      = "scoreAmount";
	public static final String DATA_MARK       = "mark";
	public static final String DATA_STATUS     = "accountStatus";
	public static final String DATA_CREATE_TIME= "createTime";
	public static final String DATA_UPDATE_TIME= "updateTime";
	
}
