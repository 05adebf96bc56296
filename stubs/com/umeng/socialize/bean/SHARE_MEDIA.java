package com.umeng.socialize.bean;

/**
 * Stands in for the Umeng social SDK's com.umeng.socialize.bean.SHARE_MEDIA: the platforms.
 */
public enum SHARE_MEDIA {
	/**
	 * Only four platforms, where the SDK's enum has many more.
	 */
	WEIXIN, WEIXIN_CIRCLE, QQ, SINA
}
