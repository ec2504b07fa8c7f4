/*
 * One wallpaper: its URL, name, file path, and full and compressed Bitmaps.
 */
package com.evlatec.struct;

import android.graphics.Bitmap;

public class WallpaperStruct
{
	public String url;
	
	public String name;
	
	public String filePath;
	
	public Bitmap bmp;
	
	public Bitmap compressBmp;
	
}
