/*
 * Hosts a WebView inside a RelativeLayout that native game code drives through static methods, and
 * turns special action links clicked in the page into app downloads, app launches or external
 * views. startUrl, switchUrl and endUrl post work to the view's thread and act on the static
 * WebView and the main activity's title TextView, so a WebViewActivity must be constructed first
 * to set those statics. Clicked links pass through shouldOverrideUrlLoading, and download links go
 * to downloadApp. downloadApp registers a WebViewDownloadInfo in the shared list, posts a progress
 * notification and starts a WebviewDownloadTask. The task resumes the file with an HTTP Range
 * request, updates the notification, and on success removes its entry and calls
 * NdUtilityJni.installPackage.
 */
package org.cocos2dx.lib;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import com.nd.application.MainApplication;
import com.nd.lib.NdUtilityJni;
import com.nd.sango.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class WebViewActivity extends RelativeLayout {

	/**
	 * Per-download record that downloadApp fills and the task reads to update its notification;
	 * entries in mDownloadInfos are matched by filename to refuse a second download of the same
	 * file.
	 */
	class WebViewDownloadInfo {
		public String url;
		public String filepath;
		public String filename;
		public int totalSize;
		public int completeSize;
		
		public int notifyId;
		public Notification notification;
		public NotificationManager notificationManager;
		
		public WebViewDownloadInfo() {
		}
	}
	
	/**
	 * Runs one download off the UI thread; onPreExecute, onProgressUpdate and onPostExecute run on
	 * the UI thread and are the only places that touch the notification's RemoteViews.
	 */
	class WebviewDownloadTask extends AsyncTask<Void, Float, Integer> {
		
		private WebViewDownloadInfo mDownloadInfo = null;
		
        public WebviewDownloadTask(WebViewDownloadInfo downloadInfo) {
           super();
           mDownloadInfo = downloadInfo;
        }
        
        @Override
		protected void onPreExecute() {
        	// Resets the bar to 0 of 100 and re-posts under the same notifyId, replacing the
        	// notification downloadApp just posted.
        	mDownloadInfo.notification.contentView.setProgressBar(R.id.notify_ProgressBar, 100, 0, false);
        	mDownloadInfo.notification.contentView.setTextViewText(R.id.text_filename, mDownloadInfo.filename);
        	mDownloadInfo.notification.contentView.setTextViewText(R.id.text_percent, "0%");
            mDownloadInfo.notificationManager.notify(mDownloadInfo.notifyId, mDownloadInfo.notification);
		}
        
        @Override
		protected void onProgressUpdate(Float... values) {
        	// Progress arrives as a fraction from 0 to 1; for example 0.437f becomes 43 and the
        	// text '43%'.
        	int percent = (int)(values[0] * 100);
        	mDownloadInfo.notification.contentView.setProgressBar(R.id.notify_ProgressBar, 100, percent, false);
        	mDownloadInfo.notification.contentView.setTextViewText(R.id.text_percent, String.format("%d%%", percent));
            mDownloadInfo.notificationManager.notify(mDownloadInfo.notifyId, mDownloadInfo.notification);
        }
        
        @Override
		protected Integer doInBackground(Void... params) {
        	int ret = 0;
        	try {
        		File downFile = new File(mDownloadInfo.filepath + mDownloadInfo.filename);
        		URL url = new URL(mDownloadInfo.url);
        		HttpURLConnection urlConn = null;
        		HttpURLConnection httpConn = null;

        		// This first request only learns the full size to compare with what is already on
        		// disk; its body is not read.
        		urlConn = (HttpURLConnection)url.openConnection();
        		urlConn.setDoInput(true);
        		urlConn.setConnectTimeout(30000);
        		urlConn.setRequestMethod("GET");
        		urlConn.connect();
        		
        		long localLen = downFile.length();
        		long remoteLen = urlConn.getContentLength();
        		if (remoteLen < 0) throw new IOException("no content length");
        		
        		// Only when the server has more than the local file is a second, ranged request
        		// built; with 400 bytes on disk and 1000 remote the header is 'bytes=400-'.
        		if (remoteLen > localLen) {
        			// resume from the end of the local file
        			try {
            			httpConn = (HttpURLConnection)url.openConnection();
                		httpConn.setDoInput(true);
                		httpConn.setConnectTimeout(30000);
                		httpConn.setRequestMethod("GET");
                		
                		String strRange = "bytes=" + localLen + "-";
                		httpConn.setRequestProperty("Range", strRange);
        			} catch (Exception e) {
        				Log.e("WebViewActivity", (e != null ? e.toString() : "HttpURLConnection set range error"));
        			}
        			
        			// Reading the length makes the connection send the request, so the Range
        			// header has to be set before this; the value is now the size of the remaining
        			// part.
        			remoteLen = httpConn.getContentLength();
        			if (remoteLen < 0) throw new IOException("no content length");
        		} else {
        			// A local file at least as large as the remote one counts as complete: nothing
        			// is fetched, progress jumps to 100% and the result stays 0, so the file is
        			// still installed.
        			remoteLen = -1;
        		}
        		
        		if (remoteLen > 0 && httpConn != null) {
        			httpConn.connect();
            		InputStream is = httpConn.getInputStream();
            		// a server that ignores the range sends the whole file, which is written from the start
            		if (httpConn.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) localLen = 0;
            		// Opened in 'rwd' mode so existing bytes are kept and writes go straight to
            		// storage; seeking to localLen appends after the part already on disk.
            		RandomAccessFile outStream = new RandomAccessFile(downFile, "rwd");
        			outStream.seek(localLen);			
        			
        			byte buf[] = new byte[10 * 1024];
        			// With 400 bytes kept and 600 sent, totalLen is 1000 and the first update
        			// reports 40%; after a full-body response localLen is 0, so totalLen is just
        			// the body length.
        			long totalLen = localLen + remoteLen;
        			int processedLen = 0;
        			float percent = 1.0f * (processedLen + localLen) / totalLen;
        			int percentInt = (int)(percent * 100);
        			publishProgress(percent);
        			
        			while (true) {
        				int numRead = is.read(buf);
        				if (numRead == -1) break;
        				outStream.write(buf, 0, numRead);
        				processedLen += numRead;
        				
        				percent = 1.0f * (processedLen + localLen) / totalLen;
        				// Publishes only when the whole percent changes, so at most about 100
        				// updates reach the notification whatever the file size.
        				if ((int)(percent * 100) != percentInt) {
            				percentInt = (int)(percent * 100);
        					publishProgress(percent);
        				}
        			}
        			outStream.close();
        			is.close();
        		} else {
        			publishProgress(1.0f);
        		}
        	} catch (Exception e) {
        		// Any failure, including a missing Content-Length, ends with -1, which
        		// onPostExecute turns into a failure toast and no install.
        		Log.e("WebViewActivity", (e != null ? e.toString() : "ERROR"));
        		ret = -1;
        	}
        	
    	    return ret;
		}	
        
        @Override
		protected void onPostExecute(Integer result) {
        	if (result == -1) {
        		String toastText = String.format(mContext.getString(R.string.webview_download_failed), mDownloadInfo.filename);
        		Toast.makeText(mContext, toastText, Toast.LENGTH_LONG).show();
        	} else {
            	mDownloadInfo.notification.contentView.setProgressBar(R.id.notify_ProgressBar, 100, 100, false);
            	mDownloadInfo.notification.contentView.setTextViewText(R.id.text_percent, "100%");
                mDownloadInfo.notificationManager.notify(mDownloadInfo.notifyId, mDownloadInfo.notification);
        	}

        	// cancelAll removes every notification this manager holds for the app, not only this
        	// download's.
        	mDownloadInfo.notificationManager.cancelAll();
        	// The loop breaks right after remove, so the for-each iterator is never advanced over
        	// the modified list; removing the entry lets the same filename be downloaded again.
        	for (WebViewDownloadInfo info : mDownloadInfos) {
        		if (info.equals(mDownloadInfo)) {
        			if (result == 0) {
        				String toastText = "'" + info.filename + "'" + mContext.getString(R.string.webview_download_finish);
        				Toast.makeText(mContext, toastText, Toast.LENGTH_LONG).show();
        			}
        			mDownloadInfos.remove(info);
        			break;
        		}
        	}
        	
        	// Install is attempted only on success, from the same path the file was written to.
        	if (result == 0) {
        		NdUtilityJni.installPackage(mDownloadInfo.filepath + mDownloadInfo.filename);
        	}
		}
	}
	
	
    /**
     * ARGB colour used for the title bar background.
     */
    private static final int ORANGE = 0xffdf8326;
    
    /**
     * Statics shared by every instance and by the static entry points; the last constructed view
     * wins, and mWebView stays null until initView runs, so startUrl, endUrl and switchUrl need a
     * view built first.
     */
    private static WebView wv = null;
    private static WebSettings ws = null;
    private static WebViewActivity mWebView = null;
    private static Context mContext = null;
    private static int mTitleHeight = 0;
    /**
     * Next notification id, incremented per download so parallel downloads get separate
     * notifications.
     */
    private static int mNotifyId = 1001;
    /**
     * Name handed to DoWebviewCallback; an empty or null value means no callback is made.
     */
    private static String mCallbackFunction = "";
    
    private static List<WebViewDownloadInfo> mDownloadInfos = new ArrayList<WebViewDownloadInfo>();
    
    public WebViewActivity(Context context) 
    {
        super(context);
        mContext = context;
        initView();
    }
    
    public WebViewActivity(Context context,AttributeSet attr) {
        super(context,attr);
        mContext = context;
        initView();
    }

    /**
     * Sets the name passed back to native code after a DownloadApp or LaunchApp link is handled.
     */
    public static void registerWebviewCallback(String strFunc) 
    {
    	mCallbackFunction = strFunc;
    }

    /**
     * Builds the WebView with its link and JavaScript dialog handlers and adds it to this layout,
     * hidden until startUrl or switchUrl shows it.
     */
    protected void initView()
    {
        Log.i("WebViewActivity initView", "begin");

        wv = new WebView(this.getContext());
        wv.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        ws = wv.getSettings();
        ws.setAllowFileAccess(true);
        ws.setJavaScriptEnabled(true);
        ws.setBuiltInZoomControls(true);
        // Caching is off, so every load goes to the network.
        ws.setAppCacheEnabled(false);
        ws.setCacheMode(WebSettings.LOAD_NO_CACHE);

        wv.setWebViewClient(new WebViewClient(){
        	
            // Returning true for every URL means the app handles all navigation itself, loading
            // ordinary links into the same view.
            public boolean shouldOverrideUrlLoading(WebView view, String url) 
            { 
            	if (url.toLowerCase().contains("ndgaction:downloadapp(")) {
            		int nFirst = "NDGAction:DownloadApp(".length() + 1;
            		if (url.length() > nFirst) {
            			int nLast = url.indexOf(")", nFirst) - 1;
            			if (nLast > nFirst) {
            				String strUrl = url.substring(nFirst, nLast);
                			int commaIndex = strUrl.indexOf(",");
                			if (commaIndex > 0 && commaIndex < strUrl.length()) {
                    			String strFileName = strUrl.substring(commaIndex + 1);
                    			// The .apk test ignores case, so a name like 'Game.APK' is kept
                    			// unchanged.
                    			if (strFileName.toLowerCase().indexOf(".apk") < 0) strFileName += ".apk";
                				downloadApp(strUrl.substring(0, commaIndex), strFileName);
                			} else {
                    			downloadApp(strUrl, null);
                			}
            				
            				if (mCallbackFunction != null && mCallbackFunction.length() > 0) 
            	            	DoWebviewCallback(mCallbackFunction, 0, strUrl);
            			}
            		}
            	} else if (url.toLowerCase().contains("ndgaction:launchapp")) {
            		// Same offsets as DownloadApp; the inner text goes to NdUtilityJni.launchApp
            		// as it stands.
            		int nFirst = "NDGAction:LaunchApp(".length() + 1;
            		if (url.length() > nFirst) {
            			int nLast = url.indexOf(")", nFirst) - 1;
            			if (nLast > nFirst) {
            				String strUrl = url.substring(nFirst, nLast);
            				NdUtilityJni.launchApp(strUrl);
            				if (mCallbackFunction != null && mCallbackFunction.length() > 0) 
            	            	DoWebviewCallback(mCallbackFunction, 1, strUrl);
            			}
            		}
            	} else if (url.toLowerCase().contains("ndgaction:jumpto")) {
            		int nFirst = "NDGAction:JumpTo(".length() + 1;
            		if (url.length() > nFirst) {
            			int nLast = url.indexOf(")", nFirst) - 1;
            			if (nLast > nFirst) {
            				String strUrl = url.substring(nFirst, nLast);
            				
                			if (mContext != null) {
                    			// JumpTo hands the URL to whatever app handles ACTION_VIEW instead
                    			// of loading it in this WebView.
                    			Intent intent = new Intent();  
                                  
                		        intent.setAction(Intent.ACTION_VIEW);  
                		        Uri content_url = Uri.parse(strUrl);  
                		        intent.setData(content_url);  
                		        mContext.startActivity(intent);  
                			}
            			}
            		}
            	} else {
                	// Plain links ending in .apk are downloaded under the name taken from the URL;
                	// everything else loads here.
                	if (url.endsWith(".apk")) {
            			downloadApp(url, null);
            		} else {
            			view.loadUrl(url);
            		}
            	}

                return true; 
            } 
        });
        
        wv.setWebChromeClient(new WebChromeClient() 
        {
			public void onProgressChanged(WebView view, int progress) 
            {
            }
            
            public void onReceivedTitle(WebView view, String title) 
            {
                super.onReceivedTitle(view, title);
            }
            
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result)
            {
                // Returning true tells the WebView the app shows the dialog; the script waits
                // until result.confirm, and the dialog is not cancelable, so OK is the only way to
                // release it.
                AlertDialog.Builder b = new AlertDialog.Builder(getContext());

                b.setTitle(R.string.tip);
                b.setMessage(message);
                b.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        result.confirm();
                    }
                });
                b.setCancelable(false);
                b.create();
                b.show();

                return true;
            }
            
            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result)
            {
                AlertDialog.Builder b = new AlertDialog.Builder(getContext());

                b.setTitle(R.string.dialog_with_selection);
                b.setMessage(message);
                // OK confirms and the neutral Cancel button cancels, giving the script true or
                // false.
                b.setPositiveButton(android.R.string.ok, new AlertDialog.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        result.confirm();
                    }
                });
                b.setNeutralButton(android.R.string.cancel, new AlertDialog.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        result.cancel();
                    }
                });
                b.setCancelable(false);
                b.create();
                b.show();

                return true;
            }
        });

        // FILL_PARENT makes the WebView cover this layout until startUrl sets an explicit size.
        this.addView(wv, new RelativeLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
        wv.setVisibility(View.INVISIBLE);
        mWebView = this;
    }
    
    private void downloadApp(String strUrl, String strFileName)
    {
    	// Only URLs ending in .apk, or calls with an explicit name, start a download; anything
    	// else is ignored without a message.
    	if (strUrl.endsWith(".apk") || strFileName != null) {
    		// The name falls back to the last path segment, and to test.apk when the URL has no
    		// '/' after its first character.
    		String filename = "test.apk";
    		String filepath = "/sdcard/NdDownload/";
    		if (strFileName != null && strFileName.length() > 0) {
    			filename = strFileName;
    		} else {
    			int fPos = strUrl.lastIndexOf('/');
    			if (fPos > 0) filename = strUrl.substring(fPos + 1);
    		}

    		File folderFile = new File(filepath);
    		if (!folderFile.exists()) {
    			folderFile.mkdirs();
    		}
    		
    		// The canonical-path check rejects names such as '../x.apk' that would resolve outside
    		// the download folder.
    		if (!isInsideFolder(folderFile, filename)) {
    			Log.e("WebViewActivity", "invalid download file name: " + filename);
    			return;
    		}
    		
    		// A file already downloading under the same name is not started twice; a tip toast is
    		// shown instead.
    		for (WebViewDownloadInfo downloadInfo : mDownloadInfos) {
    			if (downloadInfo.filename.equals(filename)) {
    				Toast.makeText(mContext, R.string.webview_download_tip, Toast.LENGTH_SHORT).show();
    				return;
    			}
    		}

    		WebViewDownloadInfo downloadInfo = new WebViewDownloadInfo();
    		downloadInfo.filepath = filepath;
    		downloadInfo.filename = filename;
    		downloadInfo.url = strUrl;
    		mDownloadInfos.add(downloadInfo);

        	NotificationManager notificationManager = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        	Notification notification = new Notification();
            notification.contentView = new RemoteViews(MainApplication.mMainActivity.getPackageName(), R.layout.notification);
            notification.icon = android.R.drawable.stat_sys_download;
            notification.tickerText = "download";
            
            downloadInfo.notifyId = mNotifyId;
            downloadInfo.notification = notification;
            downloadInfo.notificationManager = notificationManager;

            Intent i = new Intent(mContext, WebViewActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, i, 0);
            notification.contentIntent = contentIntent;
        	
            // The id stored in downloadInfo is the value before the increment, matching the id the
            // task notifies under.
            notificationManager.notify(mNotifyId++, notification);
    		
            WebviewDownloadTask downloadTask = new WebviewDownloadTask(downloadInfo);
            downloadTask.execute();
            
            String toastText = String.format(mContext.getString(R.string.webview_downloading), filename);
            Toast.makeText(mContext, toastText, Toast.LENGTH_LONG).show();
    	}
    }
    
    /**
     * Appending the separator to the base keeps a sibling folder such as NdDownload2 from matching
     * the NdDownload prefix; an IOException counts as outside.
     */
    private static boolean isInsideFolder(File folder, String name)
    {
    	try {
    		String base = folder.getCanonicalPath() + File.separator;
    		return new File(folder, name).getCanonicalPath().startsWith(base);
    	} catch (IOException e) {
    		return false;
    	}
    }
    
    /**
     * Reads the title view's height once, on the calling thread, before the empty-title branch can
     * resize it to y; later calls reuse that cached height.
     */
    public static void startUrl(final String url, final String title, final int x, final int y, final int w, final int h) 
    {
    	TextView tv = (TextView)MainApplication.mMainActivity.findViewById(R.id.title);
    	if (mTitleHeight == 0)
    	{
    		mTitleHeight = tv.getHeight();
    	}
        mWebView.post(new Runnable() {
            public void run() {
            	if (wv.getVisibility() == View.INVISIBLE) {
            		wv.setVisibility(View.VISIBLE);
            	}

            	mWebView.setPadding(0, 0, 0, 0);

            	TextView tv = (TextView)MainApplication.mMainActivity.findViewById(R.id.title);
            	// The title is hidden first and shown again only for a non-empty title, which gets
            	// the orange background, width w and the cached height.
            	tv.setVisibility(View.INVISIBLE);
            	if (!title.equals(""))
            	{
            		if (tv.getVisibility() == View.INVISIBLE)
            		{
            			tv.setVisibility(View.VISIBLE);
            		}
            		tv.setBackgroundColor(ORANGE);
            		tv.setText(title);
            		tv.setWidth(w);
            		tv.setHeight(mTitleHeight);
            	}
            	else
            	{
            		// With no title the hidden view's height becomes y.
            		tv.setHeight(y);
            		tv.setVisibility(View.INVISIBLE);
            	}

            	// Horizontal padding x on both sides and a w by h size place the WebView; no top
            	// offset is set here.
            	mWebView.setPadding(x, 0 , x, 0);
            	wv.setLayoutParams(new RelativeLayout.LayoutParams(w, h));

            	wv.requestFocus();
            	wv.loadUrl(url);
            }
        }); 
    }
    
    public static void endUrl() 
    {
    	mWebView.post(new Runnable() {
            public void run() {
            	// Acts only while the WebView is visible, so a second endUrl does nothing to it;
            	// the title is hidden and its text cleared.
            	if (wv.getVisibility() == View.VISIBLE) {
                	wv.stopLoading();
            		wv.setVisibility(View.INVISIBLE);
            	}
            	
            	TextView tv = (TextView)MainApplication.mMainActivity.findViewById(R.id.title);
            	if (tv.getVisibility() == View.VISIBLE) {
	            	tv.setVisibility(View.INVISIBLE);
	            	tv.setText("");
            	}
            }
        });
    }
    
    public static void switchUrl(final String url) 
    {
    	// Loads a new URL keeping the size and padding left by the last startUrl; nothing here
    	// changes geometry.
    	mWebView.post(new Runnable() {
            public void run() {
            	if (wv.getVisibility() == View.INVISIBLE) {
            		wv.setVisibility(View.VISIBLE);
            	}
            	
            	TextView tv = (TextView)MainApplication.mMainActivity.findViewById(R.id.title);
            	if (tv.getVisibility() == View.INVISIBLE)
            	{
            		if (tv.getText() != "") {
                    	tv.setVisibility(View.VISIBLE);
            		}
            	}
            	
            	wv.requestFocus();
            	wv.loadUrl(url);
            }
        });
    }
    
    /**
     * Implemented in native code; callbackType is 0 after a DownloadApp link and 1 after a
     * LaunchApp link, with the parsed link text as parameter.
     */
    public static native void DoWebviewCallback(String callbackName, int callbackType, String parameter);
}
