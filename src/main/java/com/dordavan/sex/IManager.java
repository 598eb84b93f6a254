package com.dordavan.sex;

/**
 * Contract for managers; onDestroy is called while the manager is being destroyed.
 */
public interface IManager {

	/**
	 * 销毁过程中调用
	 */
	void onDestroy();

}
