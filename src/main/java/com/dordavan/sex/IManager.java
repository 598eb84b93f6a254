/*
 * Contract for application managers, which are told when they are destroyed.
 */
package com.dordavan.sex;

public interface IManager {

	/**
	 * 销毁过程中调用
	 */
	void onDestroy();

}
