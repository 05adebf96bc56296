/*
 * A contract for objects that can hand back the Bitmap they draw.
 */
package com.cylalix.sc.imageedit.editimage.ui.imagezoom.graphic;

import android.graphics.Bitmap;

public interface IBitmapDrawable {
	Bitmap getBitmap();
}
