/*
 * Pairs a result code with its description; defaults are -1 and empty.
 */
package com.dordavan.sex.business.handler;

/**
 * 请求结果，封装返回码和结果描述
 */
public class ResultInfo {
	
	public int ret = -1;
	public String desc = "";
	
	public ResultInfo() { }
	public ResultInfo(int ret,String desc) {
		this.ret = ret;
		this.desc = desc;
	}

}
