/*
 * Holds one day's usage record: ostime is the timestamp that started the day, stime the seconds
 * used, snum the number of starts, and versionCode the app version. startDate marks when the
 * current run began. SessionCalc saves and updates these values, and StatisticsURL reports them.
 */
package com.nd.flurry;

import java.util.Date;

class Session {
	private String versionCode;
	private String ostime;
	private int snum = 1;
	private Date startDate;
	/**
	 * Counted in seconds; SessionCalc adds the seconds of each run.
	 */
	private long stime;
	
	public Session(String ostime,long stime,int snum,String versionCode) {
		this.ostime = ostime;
		this.stime = stime;
		this.snum = snum;
		this.versionCode = versionCode;
	}
	
	public String getVersionCode() {
		return versionCode;
	}
	
	public void setVersionCode(String versionCode) {
		this.versionCode = versionCode;
	}

	@Override
	public String toString() {
		return "Session [ostime=" + ostime + ", snum=" + snum + ", startDate=" + startDate + ", stime=" + stime + ", versionCode=" + versionCode + "]";
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public String getOstime() {
		return ostime;
	}

	public void setOstime(String ostime) {
		this.ostime = ostime;
	}

	public long getStime() {
		return stime;
	}

	public void setStime(long stime) {
		this.stime = stime;
	}

	public int getSnum() {
		return snum;
	}

	public void setSnum(int snum) {
		this.snum = snum;
	}
}
