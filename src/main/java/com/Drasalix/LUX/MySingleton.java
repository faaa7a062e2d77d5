/*
 * Keeps one shared, in-memory holder of app state: a device name, a raw timer string, an address
 * array and a set of int values, each read and written through its own getter and setter pair.
 * Callers obtain the single object through getInstance and then read or change fields directly.
 * Nothing is saved or checked, so values last only as long as the process and hold exactly what
 * the last setter call stored.
 */
package com.Drasalix.LUX;

import android.app.Application;

public class MySingleton extends Application {
	
	

	/**
	 * Stays null until the first getInstance call. After that, every caller gets this same object.
	 */
	private static volatile MySingleton mInstance=null;

	private String deviceName;
	private String TimerRaw;
	/**
	 * The array is kept by reference. setBTaddress stores the caller's array and getBTaddress
	 * returns that same array, so element changes made on either side are seen by all readers.
	 */
	private String[] BTaddress;
	
	/**
	 * None of the int setters checks its value, so negatives or any other int are stored exactly
	 * as passed.
	 */
	private int SlpTime, BulbON, Lightlv, RGBlv, CWlv, PickerLock;
	private int TimerNo, TimeH, TimeM, TimerON;
	private int TimeChange, ONHold;
	private int BulbC, BulbW;
	private int BulbR, BulbG, BulbB;
	private int FirstRun,BTConnected,PartyMode,ConErr;

	/**
	 * Every int starts at 0 except PickerLock, which starts at 1. TimerRaw starts empty, deviceName
	 * starts as "Atom", and BTaddress stays null until setBTaddress is called.
	 */
	private MySingleton() {
		deviceName = "Atom";
		SlpTime=0;
		TimerRaw="";
		BulbON = 0;
		Lightlv = 0;
		RGBlv = 0;
		CWlv = 0;
		PickerLock=1;
		TimerNo = 0;
		TimeH = 0;
		TimeM = 0;
		TimerON = 0;
		TimeChange=0;
		ONHold=0;
		BulbC=0;
		BulbW=0;
		BulbR = 0;
		BulbG = 0;
		BulbB = 0;	
		FirstRun=0;
		BTConnected=0;
		PartyMode=0;
		ConErr=0;
	}

	// lazily created shared instance
	public static synchronized MySingleton getInstance(){
		// The check and the creation both happen under the method's lock, so two first calls
		// cannot each build a separate instance.
		if(mInstance==null){
			mInstance=new MySingleton(); 
		}
		return mInstance;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}
	public String getTimerRaw() {
		return TimerRaw;
	}

	/**
	 * A null argument replaces the empty default, so getTimerRaw can return null after this call.
	 */
	public void setTimerRaw(String TimerRaw) {
		this.TimerRaw = TimerRaw;
	}
	public String[] getBTaddress() {
		return BTaddress;
	}

	public void setBTaddress(String[] BTaddress) {
		this.BTaddress = BTaddress;
	}
	public int getSlpTime() {
		return SlpTime;
	}

	public void setSlpTime(int SlpTime) {
		this.SlpTime = SlpTime;
	}
	public int getBulbON() {
		return BulbON;
	}

	public void setBulbON(int BulbON) {
		this.BulbON = BulbON;
	}
	public int getLightlv() {
		return Lightlv;
	}

	public void setLightlv(int Lightlv) {
		this.Lightlv = Lightlv;
	}
	public int getTimeH() {
		return TimeH;
	}

	public void setTimeH(int TimeH) {
		this.TimeH = TimeH;
	}

	public int getTimeM() {
		return TimeM;
	}

	public void setTimeM(int TimeM) {
		this.TimeM = TimeM;
	}

	public int getTimeChange() {
		return TimeChange;
	}

	public void setTimeChange(int TimeChange) {
		this.TimeChange = TimeChange;
	}

	public int getTimerNo() {
		return TimerNo;
	}

	public void setTimerNo(int TimerNo) {
		this.TimerNo = TimerNo;
	}
	public int getTimerON() {
		return TimerON;
	}

	public void setTimerON(int TimerON) {
		this.TimerON = TimerON;
	}
	public int getRGBlv() {
		return RGBlv;
	}

	public void setRGBlv(int RGBlv) {
		this.RGBlv = RGBlv;
	}
	public int getPickerLock() {
		return PickerLock;
	}

	public void setPickerLock(int PickerLock) {
		this.PickerLock= PickerLock;
	}
	public int getCWlv() {
		return CWlv;
	}

	public void setCWlv(int CWlv) {
		this.CWlv = CWlv;
	}
	public int getONHold() {
		return ONHold;
	}

	public void setONHold(int ONHold) {
		this.ONHold = ONHold;
	}
	public int getBulbC() {
		return BulbC;
	}

	public void setBulbC(int BulbC) {
		this.BulbC = BulbC;
	}
	public int getBulbW() {
		return BulbW;
	}

	public void setBulbW(int BulbW) {
		this.BulbW = BulbW;
	}
	public int getR() {
		return BulbR;
	}

	/**
	 * setR, setG and setB each take a parameter named Bulb and write BulbR, BulbG and BulbB
	 * respectively. getR, getG and getB read those same fields back.
	 */
	public void setR(int Bulb) {
		this.BulbR = Bulb;
	}
	public int getG() {
		return BulbG;
	}

	public void setG(int Bulb) {
		this.BulbG = Bulb;
	}
	
	public int getB() {
		return BulbB;
	}

	public void setB(int Bulb) {
		this.BulbB = Bulb;
	}
	
	public int getFirstRun() {
		return FirstRun;
	}

	public void setFirstRun(int FirstRun) {
		this.FirstRun = FirstRun;
	}
	public int getBTConnected() {
		return BTConnected;
	}

	public void setBTConnected(int BTConnected) {
		this.BTConnected = BTConnected;
	}
	public int getPartyMode() {
		return PartyMode;
	}

	public void setPartyMode(int PartyMode) {
		this.PartyMode = PartyMode;
	}

	public int getConErr() {
		return ConErr;
	}

	public void setConErr(int ConErr) {
		this.ConErr = ConErr;
	}
	

}
