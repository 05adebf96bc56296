/*
 * Inherits all WeChat callback handling from the Umeng WXCallbackActivity and adds nothing of its
 * own.
 */
package com.cylalix.hyj.wxapi;

import com.umeng.socialize.weixin.view.WXCallbackActivity;

public class WXEntryActivity extends WXCallbackActivity {
}
