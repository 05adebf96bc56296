/*
 * Defines the app's numeric status codes and maps them to user-facing messages. getMsg tests
 * ranges in order: 0, then 100, then 201–299, then the three account codes 310–312, with anything
 * else falling through to a generic unknown message. toLocalCode translates server result codes
 * into these local codes, so a server response can be shown with getMsg(toLocalCode(scode)).
 */
package com.cylalix.sc.util;

public class StatusCode {

	public static final int OK = 0;
	
	public static final int NoNetWork = 100;
	public static final int RequestFaild = 201;
	public static final int UnsupportedProtocol = 202;
	public static final int UnsupportedEncoding = 203;
	public static final int RequestTimeout = 204;
	public static final int ResponseTimeout = 205;
	public static final int NoHttpResponse = 206;
	
	public static final int EncryptFaild = 211;
	public static final int DecryptFaild = 212;
	public static final int DataConvertFaild = 213;
	
	/**
	 * TokenError has no branch in getMsg, so it gets the generic unknown message; UnknownException
	 * (999) gets the same message.
	 */
	public static final int TokenError = 90;
	
	/**
	 * 无权访问
	 */
	public static final int NoAuthrityAccess = 310;	
	/**
	 * 账号不存在
	 */
	public static final int AccountNotExists = 311;
	/**
	 * 密码错误
	 */
	public static final int ErrorPassword = 312;
	
	public static final int UnknownException = 999;
	
	public static String getMsg(int code) {
		String msg;
		if (code == OK) {
			msg = "OK";
		} else if (code == NoNetWork) {
			msg = "网络不给力，请稍后再试！";
		} else if (code > 200 && code < 300) {
			// Any code from 201 to 299 lands here; an unlisted code such as RequestFaild (201)
			// falls through to the default server-failure message.
			switch(code) { 
			case UnsupportedProtocol:
				msg = "不支持的协议";
				break;
			case UnsupportedEncoding:
				msg = "不支持的编码格式";
				break;
			case RequestTimeout:
				msg = "与服务器建立连接超时";
				break;
			case ResponseTimeout:
				msg = "从服务器获取响应数据超时";	
				break;
			case NoHttpResponse:
				msg = "服务器无响应";	
				break;
			case EncryptFaild:
				msg = "加密异常";	
				break;
			case DecryptFaild:
				msg = "解密异常";	
				break;
			case DataConvertFaild:
				msg = "数据转换异常";	
				break;
			default:
				msg = "服务器访问失败";	
			}
		} else if (code == StatusCode.NoAuthrityAccess) {
			msg = "无权访问";
		} else if (code == StatusCode.AccountNotExists) {
			msg = "账号不存在";
		} else if (code == StatusCode.ErrorPassword) {
			msg = "密码错误";
		} else {
			msg = "未知异常";
		}
		return msg;
	}
	
	/**
	 * Only server codes 0, 40010, 40011 and 41000 have local equivalents; for example, 40010
	 * becomes 311 and shows the message for a missing account. Every other server code becomes
	 * RequestFaild, whose message is the generic server-failure text.
	 */
	public static int toLocalCode(int scode) {
		switch(scode) { 
		case 0:
			return StatusCode.OK;
		case 40010:
			// 账号不存在
			return StatusCode.AccountNotExists;
		case 40011:
			// 密码错误
			return StatusCode.ErrorPassword;
		case 41000:
			// 无权访问
			return StatusCode.NoAuthrityAccess;
		default:
			return StatusCode.RequestFaild;
		}
		
	}
}
