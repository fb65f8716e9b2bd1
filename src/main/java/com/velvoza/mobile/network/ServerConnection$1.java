/*
 * Runnable that calls showBanner(true) on its view when the connection's app returns a banner;
 * both fields must be set before it runs.
 */
package com.velvoza.mobile.network;

import com.velvoza.mobile.ux.BannerScrollView;

class FillBanner implements Runnable{
		BannerScrollView banner;
		ServerConnection connection;
		
		@Override
		public void run() {
			if (connection.app.getBanner() != null){
				banner.showBanner(true);
			}
		}
}
