package com.umeng.socialize.media;

import android.content.Context;

/**
 * Stands in for the Umeng social SDK's com.umeng.socialize.media.UMImage: the picture of a share,
 * by address.
 */
public class UMImage {
	/**
	 * The context and address are ignored, so no picture is loaded or shared.
	 */
	public UMImage(Context context, String url) {
	}
}
