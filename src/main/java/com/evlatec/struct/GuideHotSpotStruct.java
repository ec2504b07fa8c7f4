/*
 * Pairs a redirect URL with a name; both start null.
 */
package com.evlatec.struct;

public class GuideHotSpotStruct
{
	// Guide redirect Url
	public String url;
	
	// Url data
	public String name;
	
}
