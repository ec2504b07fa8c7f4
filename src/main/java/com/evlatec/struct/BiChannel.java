/*
 * Fixed channel name and numeric channel id, kept as string constants.
 */
package com.evlatec.struct;

public class BiChannel
{
	public static final String channel 				= "qq";
	public static final String channel_id			= "5004";
	
}
