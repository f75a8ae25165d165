/*
 * Chooses one payment implementation from the ChannelType value in the update/update.ini asset,
 * creates it by reflection and forwards pay, login, logout, user center and feedback calls to it.
 * All state is static and shared. setActivity must run first, otherwise mPayment is null and every
 * forwarding call does nothing. Results go back to native code through the native notification
 * methods, queued on the GL thread, while handleMsg routes string messages to the implementation
 * through a Handler.
 */
package org.cocos2dx.ext;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

/**
 * 支付管理
 */
public class PaymentManager {
	/**
	 * Kept so that init can read the ini asset through this activity's resources.
	 */
	private static Activity mActivity;
	
	private static IPayment mPayment = null;
	
	/**
	 * ChannelType read from the ini file, or 0 when the key is absent.
	 */
	private static int currentStore = 0;
	
	public static final int	  Err_nosign = 1;
	public static final int	  Err_invalidsign = 2;
	public static final int	  Err_payfail = 3;
	public static final int   Err_noLogin = 4;
	public static final int   Err_loginfail = 5;
	public static final int	  Err_ReTryLater = 6;
	public static final int	  Err_iniFail = 7;
	
    private static PaymentManager paymentManager;
    
    // request Id for payment & login
    public static final int    s_RequestCodePayment = 199;
    public static final int    s_RequestCodeLogin = 200;

    /**
     * Set true by init, then cleared for the MM channel and for channels without a case.
     */
    private static boolean isFlurry = false;
    
    // for ini file.
    public static final int	  S_Official = 0;
    public static final int	  S_JiFeng = 2;
	public static final int	  S_JiYou = 3;
	public static final int   S_YingYongHui = 4;
	public static final int   S_UC = 8;
	public static final int   S_360 = 9;
	public static final int   S_Downjoy = 10;
	public static final int   S_GWang = 11;
	public static final int   S_Anzhi = 12;
    
	public static final int   S_Mobile = 201;	// 移动
	public static final int   S_MM = 202;		// 基于移动马上付
    
    public static PaymentManager getManager() {
        if (paymentManager == null) {
            paymentManager = new PaymentManager();
        }
        return paymentManager;
    }
    
    /**
     * set activity
     */
    public void setActivity(Activity activity) {
    	// The activity has to be stored before init, because init opens the asset through it.
    	// initPara runs after init so that the newly created implementation receives the activity.
    	PaymentManager.mActivity = activity;
    	init();
    	
    	if ( PaymentManager.mPayment != null ) {
    		PaymentManager.mPayment.initPara(activity);
    	}
    }
    
    public void init() {
    	// Get current store
		IniReader iniReader = new IniReader(mActivity, "update/update.ini");
    	// For example, ChannelType=9 matches S_360 and loads org.cocos2dx.sdk.Payment360.
    	currentStore = iniReader.getValueInt("ChannelType");
    	isFlurry = true;
    	switch(currentStore)
    	{
    		case S_JiFeng:
    			createClass("GfanPayment");
    		break;
    		case S_YingYongHui:
    			createClass("PaymentYYH");
    		break;
    		case S_UC:
    			createClass("PaymentUC");
    		break;
    		case S_360:
    			createClass("Payment360");
    		break;
    		case S_Downjoy:
    			createClass("PaymentDownjoy");
    			break;
    		case S_JiYou:
    			createClass("GYouPayment");
    			break;
    		// These channels keep isFlurry true but create no implementation, so isPayment returns
    		// false for them.
    		case S_GWang:
    		case S_Anzhi:
    			break;
    			
    			// mm 基于移动
    		case S_MM:
    			createClass("MMPayment");
    			isFlurry = false;
    			break;
    		// S_Official, an absent key and any unlisted value reach this case and create no
    		// implementation.
    		default:
    			isFlurry = false;
    			break;
    	}
    }
    
    public boolean isFlurry(){
    	return isFlurry;
    }
    
    public boolean isPayment(){
    	return mPayment != null;
    }
    
    public int getCurrentStore() {
    	return currentStore;
    }
    /**
     * Logs the current store, then asks the implementation, if one exists, to initialize its SDK.
     */
    public static void   initPayment( int type ) {
    	Log.e("PaymentManager", "initPayment and store = " + currentStore );
		if( mPayment != null ) {
			mPayment.init();
		}
    }
    
    // loads the channel's payment implementation by class name
    private static void createClass(String paymentClassName) {
    	try {
    		// The class must implement IPayment and have a public no-argument constructor. Any
    		// failure, including a cast error, is logged and mPayment keeps its previous value.
    		String className = "org.cocos2dx.sdk." + paymentClassName;
    		
    		Class<?> paymentClass = Class.forName(className);
    		mPayment = (IPayment)paymentClass.newInstance();
    	}
    	catch(Exception exc){
    		Log.e("PaymentManager", "class create error:" + exc.getMessage());
    	}
    }
    
    public static void  startPay( int price, String strUserData ) {    	
		Log.e("PaymentManager", "price = " + price + ",userData = " + strUserData+ ",currentStore = " + currentStore);
		if( mPayment != null ) {
			mPayment.startPay(price, strUserData);
		}
	}
	
	// 登录
	public static void login()
	{
		if( mPayment != null ) {
			mPayment.login();
		}
	}
	
	// logout
	public static void logout()
	{
		if( mPayment != null ) {
			mPayment.logout();
		}
	}
	
	// 用户中心
	public static void enterUserCenter()
	{
		if( mPayment != null ) {
			mPayment.enterUserCenter();
		}
	}
	
	public static void sendFeed(String content, int grade)
	{
		if( mPayment != null ) {
			mPayment.sendFeed(content, grade);
		}
	}
	
	/**
	 * Implemented in native code. activityResult calls them through queueEvent so that they run on
	 * the GL thread.
	 */
	public static native void paymentNotification(int respCode, String strMsg );
	public static native void loginNotification(int loginCode, String strMsg );
	public static native void logoutNotification(int loginCode, String strMsg );
	public static native void sendFeedNotification(int sendCode, String strMsg );
	public static native void sdkInit( int sdkCode, String strMsg );
	
	/**
	 * Returns false when no implementation exists, so the caller can handle the result itself.
	 */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		if( mPayment == null ) {
			return false;
		}
		else {
			return mPayment.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	/**
	 * Request code 199 goes to paymentNotification and 200 to loginNotification. Any other code is
	 * ignored inside the runnable, although it is still queued and logged.
	 */
	public void activityResult(final int requestCode, final int resultCode, final String errStr) {
		if( mPayment != null ) {
			Runnable r = new Runnable() {
	            public void run() {		
	            	if( s_RequestCodePayment == requestCode ) { 
	            		paymentNotification(resultCode, errStr);
	            	}
	            	else if( s_RequestCodeLogin == requestCode ) {
	            		loginNotification(resultCode, errStr);
	            	}
	            }
	        };
	        Cocos2dxGLSurfaceView.mainView.queueEvent(r);
	        Log.e("pay activity result:", errStr);
		}
	}
	
	/**
	 * A Handler created without a Looper binds to the looper of the thread that initializes this
	 * class, so handleMsg runs there.
	 */
	private static Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
						
			if( mPayment != null ) {
				mPayment.handleMsg(msg);
			}
		}
	};
    
	/**
	 * Lets callers on any thread reach the implementation's handleMsg on the handler's thread. The
	 * message comes from the Message pool and carries the string in obj.
	 */
	public static void handleMsg(int what, String str) {
		Message msg = Message.obtain();
		msg.what = what;
		msg.obj = str;
		
		mHandler.sendMessage(msg);
	}
}
