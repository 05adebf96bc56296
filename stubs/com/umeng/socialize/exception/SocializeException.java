package com.umeng.socialize.exception;

/**
 * Stands in for the Umeng social SDK's com.umeng.socialize.exception.SocializeException (a
 * sign-in error; the stand-in's sign-in does not fail).
 */
public class SocializeException extends RuntimeException {
}
