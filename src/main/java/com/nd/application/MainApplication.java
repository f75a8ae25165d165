/*
 * Runs an Android activity that hosts a Cocos2d-x GL view for the native game library, which is
 * loaded once when the class is first used. onCreate sets up JNI, the layout and the text field,
 * records the screen size, registers with PaymentManager, and last reads two switches from it.
 * Pause and resume are passed on to the GL view. Start and stop open and close Flurry and
 * SessionCalc sessions when the flurry switch is on. Activity results go to PaymentManager when
 * the payment switch is on.
 */
package com.nd.application;

import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.EditText;

import com.flurry.android.FlurryAgent;
import com.nd.flurry.Channel;
import com.nd.flurry.FlurryIDHelper;
import com.nd.flurry.SessionCalc;
import com.nd.lib.NdUtilityJni;
import com.nd.sango.R;

import org.cocos2dx.ext.PaymentManager;
import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class MainApplication extends Cocos2dxActivity {
	private GLSurfaceView mGLView;
	/**
	 * Set in onCreate, so it holds the latest created instance for code that reaches the activity
	 * statically.
	 */
	public static MainApplication mMainActivity;

	/**
	 * Both switches stay false until initSdkSwitch runs at the end of onCreate; Android calls
	 * onCreate before onStart, so onStart sees the real values.
	 */
	private boolean isFlurry = false;
	private boolean isPayment = false;

	static {
		System.loadLibrary("sango");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		NdUtilityJni.initJni(this);

		String projectName = getApplication().getPackageName();
		super.setPackageName(projectName);

		setContentView(R.layout.helloworld_demo);
		// The cast is kept because setTextField and handleKeyDown exist only on
		// Cocos2dxGLSurfaceView.
		mGLView = (Cocos2dxGLSurfaceView) findViewById(R.id.helloworld_gl_surfaceview);
		((Cocos2dxGLSurfaceView) mGLView)
				.setTextField((EditText) findViewById(R.id.ghost_edit));

		// The posted task runs later on the UI thread, after the view has been laid out; read
		// directly in onCreate, both sizes would still be zero.
		mGLView.post(new Runnable() {
			@Override
			public void run() {
				Cocos2dxActivity.screenHeight = mGLView.getHeight();
				Cocos2dxActivity.screenWidth = mGLView.getWidth();
			}
		});

		mMainActivity = this;
		// The activity is handed over before initSdkSwitch asks the same manager for its switches.
		PaymentManager.getManager().setActivity(this);
		
		initSdkSwitch();
	}

	@Override
	protected void onRestart() {
		Log.i("MainApplication", "onrestart");
		super.onRestart();
	}

	@Override
	public void onLowMemory() {
		Log.i("91Sango", "receive LowMemory");
		super.onLowMemory();
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {

		boolean ret = false;
		switch (keyCode) {
		// Back and menu go only to the GL view, and returning true stops default handling such as
		// back closing the activity.
		case KeyEvent.KEYCODE_BACK:
		case KeyEvent.KEYCODE_MENU: {
			((Cocos2dxGLSurfaceView) mGLView).handleKeyDown(keyCode, event);
			ret = true;
		}
			break;
		default:
			ret = super.onKeyDown(keyCode, event);
		}

		return ret;
	}

	@Override
	protected void onPause() {
		super.onPause();
		mGLView.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mGLView.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (isFlurry) {
			// start flurry agent
			String strFlurryId = FlurryIDHelper.getFlurryId(this);
			// The literal text "null" is logged when no channel matched, so the log call never
			// gets a null message.
			Log.e("sango flrurryId", strFlurryId == null ? "null"
					: strFlurryId);
			FlurryAgent.onStartSession(this, strFlurryId);
			// statistics
			Channel channel = FlurryIDHelper.getChannelInfo(this);
			// Starting and at once ending a session writes the start state to the file right away,
			// before any stop arrives; on a first run nothing is written until install is answered ok.
			if (null != channel) {
				SessionCalc.getInstance(this).onStartSession(channel);
				SessionCalc.getInstance(this).onEndSession();
			} else {
				Log.e("vendor channel", "error");
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (isFlurry) {
			// end flurry agent
			FlurryAgent.onEndSession(this);
			// Pairs with the start in onStart; SessionCalc adds the seconds since the last start
			// and saves.
			SessionCalc.getInstance(this).onEndSession();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// When the payment switch is off, results are dropped.
		if(isPayment){
			PaymentManager.getManager().onActivityResult(requestCode,
					resultCode, data);
		}
	}
	
	private void initSdkSwitch(){
		isPayment = PaymentManager.getManager().isPayment();
		isFlurry = PaymentManager.getManager().isFlurry();
	}
}
