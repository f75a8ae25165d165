/*
 * Stand-in for the cocos2d-x engine's activity, which is not served: it keeps the screen size that
 * MainApplication posts and the package name it is given. The engine itself is not rebuilt.
 */
package org.cocos2dx.lib;

import android.app.Activity;

public class Cocos2dxActivity extends Activity {
	public static int screenWidth;
	public static int screenHeight;
	private static String packageName;

	protected void setPackageName(String packageName) {
		Cocos2dxActivity.packageName = packageName;
	}
}
