package com.umeng.socialize.sso;

/**
 * Stands in for the Umeng social SDK's com.umeng.socialize.sso.SinaSsoHandler (Sina Weibo).
 */
public class SinaSsoHandler extends UMSsoHandler {
}
