/*
 * Immutable server reply holding a status code, a message, and a data payload kept as a raw string
 * for the caller to parse further.
 */
package com.gardanex.watermaster.model;

/**
 * 服务器返回结果：code 10000 成功
 */
public class ResultVO {
	private String code;
	private String msg;
	private String data;

	public ResultVO(String code, String msg, String data) {
		this.code = code;
		this.msg = msg;
		this.data = data;
	}
	public String getCode() {
		return code;
	}
	public String getMsg() {
		return msg;
	}
	public String getData() {
		return data;
	}
}
