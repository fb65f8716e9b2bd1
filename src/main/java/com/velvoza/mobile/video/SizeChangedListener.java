/*
 * Callback that receives a new width and height.
 */
package com.velvoza.mobile.video;

public interface SizeChangedListener {

	public void onSizeChanged(int width, int height);

}
