/*
 * Groups redirect and icon URLs, a name, a string and a Bitmap.
 */
package com.evlatec.struct;

import android.graphics.Bitmap;

public class GuideIconStruct
{
	// Guide redirect Url
	public String url;

	// Guide icon Url
	public String url_icon;

	// Url data
	public String bmp_str;
	public Bitmap bmp;
	public String name;
}
