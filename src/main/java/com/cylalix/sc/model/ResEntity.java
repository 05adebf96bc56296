/*
 * Pairs a status code with raw text; BaseSDK.httpGet sets data before parsing, so the body is
 * present even when errCode marks a parse failure.
 */
package com.cylalix.sc.model;

/**
 * Result of BaseSDK.httpGet: the body's err_code (0 when absent, a local code on
 * failure) and the whole body text.
 */
public class ResEntity {

	private int errCode;
	private String data;

	public int getErrCode() {
		return errCode;
	}

	public void setErrCode(int errCode) {
		this.errCode = errCode;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}
}
