package com.dordavan.sex;

/**
 * 
 * @描述: 观察者, 观察者模式
 * 
 */
public interface BusinessObserver {

	/**
	 * BusinessHandler calls this on the main thread, passing the request command as type.
	 */
	void notifyUI(String type, boolean isSuccess, Object data);

}
