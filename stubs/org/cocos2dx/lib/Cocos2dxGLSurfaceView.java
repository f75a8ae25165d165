/*
 * Stand-in for the cocos2d-x engine's GL view, which is not served. There is no renderer and so
 * no GL thread here: queued events run at once, and keys, pause and resume are logged where the
 * engine would hand them to the game.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.EditText;

public class Cocos2dxGLSurfaceView extends GLSurfaceView {
	private static final String TAG = "Cocos2dxGLSurfaceView";
	public static Cocos2dxGLSurfaceView mainView;
	private EditText textField;

	public Cocos2dxGLSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mainView = this;
	}

	public void setTextField(EditText textField) {
		this.textField = textField;
	}

	public boolean handleKeyDown(int keyCode, KeyEvent event) {
		Log.i(TAG, "key down " + keyCode + " to the game");
		return true;
	}

	@Override
	public void queueEvent(Runnable r) {
		r.run();
	}

	/**
	 * Only logs and skips GLSurfaceView.onPause, whereas the engine's view also pauses its
	 * renderer and GL thread.
	 */
	@Override
	public void onPause() {
		Log.i(TAG, "pause");
	}

	@Override
	public void onResume() {
		Log.i(TAG, "resume");
	}
}
