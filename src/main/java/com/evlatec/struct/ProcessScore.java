/*
 * Constants for the score-processing POST: the endpoint URL, the keys read from the reply, and the
 * field names sent in the request.
 */
package com.evlatec.struct;

public class ProcessScore
{
	// Http post url
	public static final String URL = "http://ucenter.example/option/score/processScore.htm";

	// Need to return attribute
	public static final String ENCRY_CODE = "encryCode";
	/**
	 * ENCRY_CODE repeats LoginInfo's "encryCode" value in a separate copy, so renaming the key
	 * means changing both classes.
	 */
	public static final String CODE       = "code";
	public static final String MSG        = "msg";
	public static final String DATA       = "data";
	public static final String OK         = "ok";
	
	// Need to post attribute
	public static final String USERID       = "userId";
	public static final String ORDER_SOURCE = "orderSource";
	public static final String ORDER_NAME   = "orderName";
	public static final String ORDER_AMOUNT = "orderAmount";
	public static final String TASKID       = "taskId";
	public static final String MARK         = "mark";
	
}
