package com.umeng.socialize.bean;

/**
 * Stands in for the Umeng social SDK's com.umeng.socialize.bean.SocializeEntity, which the
 * listeners receive; the app does not read it and the stand-in passes null.
 */
public class SocializeEntity {
}
