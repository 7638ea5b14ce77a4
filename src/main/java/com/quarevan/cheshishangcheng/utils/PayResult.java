/*
 * Reads the status code and result text out of the raw map returned by the payment SDK; a missing
 * key leaves its field null.
 */
package com.quarevan.cheshishangcheng.utils;

import java.util.Map;

/**
 * 支付宝支付结果
 */
public class PayResult {

	private String resultStatus;
	private String result;

	public PayResult(Map<String, String> rawResult) {
		resultStatus = rawResult.get("resultStatus");
		result = rawResult.get("result");
	}

	/** 结果码，9000为支付成功 */
	public String getResultStatus() {
		return resultStatus;
	}

	/** 支付结果的json字符串 */
	public String getResult() {
		return result;
	}
}
