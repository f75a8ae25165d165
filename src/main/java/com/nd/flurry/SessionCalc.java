package com.nd.flurry;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

/**
 * Singleton that keeps the daily session record in sessionCalc.txt in private app storage and
 * sends install, update and session reports.
 */
public class SessionCalc {
	private static final String DATEFORMAT = "yyyy-MM-dd HH:mm:ss";
	private static final String FILENAME = "sessionCalc.txt";
	private static SessionCalc sessionCalc;
    private Activity activity;
    private Properties properties;
	private Session session;
    protected boolean noNeedToSave;
    private boolean isPropertyWell;
    protected boolean fileNotExist;
	
	private SessionCalc() {
	}

	/**
	 * The first Activity passed is kept and later arguments are ignored. A missing file sets
	 * fileNotExist, and a read error or an empty file leaves isPropertyWell false.
	 */
	public static SessionCalc getInstance(Activity activity) {
		if (sessionCalc != null)
			return sessionCalc;
		else{
			sessionCalc = new SessionCalc();
			sessionCalc.activity = activity;
			sessionCalc.properties = new Properties();
			FileInputStream in = null;
			try {
				in = sessionCalc.activity.openFileInput(FILENAME);
				sessionCalc.properties.load(in);
				sessionCalc.isPropertyWell = !sessionCalc.properties.isEmpty();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				sessionCalc.fileNotExist = true;
			} catch (IOException e) {
				e.printStackTrace();
				sessionCalc.isPropertyWell = false;
				Log.e("SessionCalc", "load inputStream error");
			}finally{
				if(in!=null){
					try {
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			return sessionCalc;
		}
	}
	
	public void onStartSession(Channel channel) {
		// With no saved file this counts as a first run. fileNotExist stays true, and nothing is
		// saved, until the install report is answered ok, so install is reported on each start until then.
		if(this.fileNotExist){
			//send statistics for install URL
			new Thread(new HttpPost(StatisticsURL.installURL(activity, channel), "UTF-8", sessionCalc)).start();
			//start a new session
			this.session = new Session(Entity.getTimestamp(), 0, 1, StatisticsURL.getVersionCode(activity));
			this.session.setStartDate(new Date());
			Log.e("fileNotExist", this.session.toString());
		}else {
			String ostime = getProperties("ostime");
			String stime = getProperties("stime");
			String snum = getProperties("snum");
			String versionCode = getProperties("versionCode");

			// The saved values are loaded into a Session only once; later starts reuse the one in
			// memory.
			if((this.session==null)&&this.isPropertyWell){
				this.session = new Session(ostime, Integer.parseInt(stime), Integer.parseInt(snum), versionCode);
			}else if(this.session==null){
				// an unreadable record starts afresh today, so only snum grows below
				this.session = new Session(Entity.getTimestamp(), 0, 0, StatisticsURL.getVersionCode(activity));
			}
			
			Date oldDate = StringToDate(this.session.getOstime(), DATEFORMAT);
			Date nowDate = new Date();
			// On the same calendar day only snum grows. A changed version code reports update, on
			// another day too, and starts a fresh record.
			if(isTheSameDay(nowDate, oldDate)){
				this.session.setSnum(this.session.getSnum()+1); 
				//send statistics for update URL
				if(!this.session.getVersionCode().equalsIgnoreCase(StatisticsURL.getVersionCode(activity))){
					new Thread(new HttpPost(StatisticsURL.updateURL(activity, channel), "UTF-8", sessionCalc)).start();
					this.session = new Session(Entity.getTimestamp(), 0, 1, StatisticsURL.getVersionCode(activity));
				}
			}else {
				//send statistics for session URL
				new Thread(new HttpPost(StatisticsURL.sessionURL(activity, this.session, channel), "UTF-8", sessionCalc)).start();
				if(!this.session.getVersionCode().equalsIgnoreCase(StatisticsURL.getVersionCode(activity))){
					new Thread(new HttpPost(StatisticsURL.updateURL(activity, channel), "UTF-8", sessionCalc)).start();
				}
				// The previous day's record has just been reported, so a new one starts with snum
				// 1 and stime 0.
				this.session = new Session(Entity.getTimestamp(), 0, 1, StatisticsURL.getVersionCode(activity));
			}
			this.session.setStartDate(nowDate);
			Log.e("onStartSession", this.session.toString());
		}
	}

	public void onEndSession() {
		Date nowDate = new Date();
		long nowStime = nowDate.getTime();
		long oldStime = this.session.getStartDate().getTime();
		// Elapsed milliseconds become whole seconds; for example, 125400 ms adds 125.
		long stime = ((int)(nowStime - oldStime))/1000;
		this.session.setStime(this.session.getStime()+stime);
		properties.setProperty("ostime",this.session.getOstime());
		properties.setProperty("stime",""+this.session.getStime());
		properties.setProperty("snum",""+this.session.getSnum());
		properties.setProperty("versionCode",this.session.getVersionCode());
		saveProperties();
		// Moving startDate to now means the next end adds only the time since this save.
		this.session.setStartDate(nowDate);
		Log.e("onEndSession", this.session.toString());
	}

	@SuppressWarnings("deprecation")
	public static boolean isTheSameDay(Date d1,Date d2) {
		return d1.getYear()==d2.getYear()&&d1.getMonth()==d2.getMonth()&&(d1.getDate()==d2.getDate());
	}
	
	public static Date StringToDate(String dateStr, String formatStr) {
		DateFormat sdf= new SimpleDateFormat(formatStr);
		Date date = null;
		try {
			date = sdf.parse(dateStr);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		// Returns null when the text does not match formatStr.
		return date;
	}
	
	private String getProperties(String key) {
		if(isPropertyWell){
			return properties.get(key).toString();
		}else {
			return null;
		}
	}
	
	private void saveProperties(){
		// The skip applies to one save only; the flag is cleared so the next save writes.
		if(noNeedToSave) {
			noNeedToSave = false;
			return;
		}
		// No record is written before the install report is answered ok; HttpPost then clears fileNotExist.
		if(fileNotExist) {
			return;
		}
		FileOutputStream outStream = null;
		try {
			outStream = activity.openFileOutput(FILENAME, Context.MODE_PRIVATE);
			properties.store(outStream, "Update '' value");
		}catch (IOException e) {
			e.printStackTrace();
		}finally {
			if(outStream!=null){
				try {
					outStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
