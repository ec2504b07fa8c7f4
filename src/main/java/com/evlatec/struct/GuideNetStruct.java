/*
 * Same shape as the hot-spot struct: a URL plus a name, both null by default.
 */
package com.evlatec.struct;

public class GuideNetStruct
{
	// Guide redirect Url
	public String url;
	
	// Url data
	public String name;
	
}
