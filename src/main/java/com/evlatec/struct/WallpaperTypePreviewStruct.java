/*
 * One category preview; the id starts at -1 and the other fields start null until they are filled.
 */
package com.evlatec.struct;

import android.graphics.Bitmap;

public class WallpaperTypePreviewStruct
{
	public int categoryId      = -1;
	public String categoryName = null;
	public String photoUrl     = null;
	public Bitmap bmp = null;
}
