/*
 * Receives the three outcomes of an asynchronous request: a result, a cancellation, or no result.
 */
package com.velvoza.mobile;

public interface ResultCallback<T> {

	void onSuccess(T result);

	void onCancel();
	
	void onNoResult();
}
