/*
 * Builds command frames for a light by copying fixed static byte templates, patching parameter
 * bytes in place, writing a fresh random byte, then a checksum from getCheckSum at index length-2.
 * Each getter returns the shared static array itself, so a later call changes the bytes a caller
 * already holds. getWhiteReset, getRGBReset and getRGBColor all rewrite the one rgbcolor array.
 * The open and close frames are returned unchanged, with no random byte or checksum recomputed.
 */
package com.Drasalix.LUX.service;

import java.util.Calendar;

public class LightCommand {

	private static byte[]open = { -86, 10, -4, 58, -122, 1, 10, 1, 1, 0, 40, 13 };
	private static byte[]close = { -86, 10, -4, 58, -122, 1, 10, 1, 0, 1, 40, 13 };
	private static byte[]rgbChange = { -86, 10, -4, 58, -122, 1, 11, 1, 9, 5, 54, 13 };
	private static byte[]cctcommand = { -86, 10, -4, 58, -122, 1, 14, 1, 1, 11, 55, 13 };
	private static byte[]brightness = { -86, 10, -4, 58, -122, 1, 12, 1, 1, 8, 50, 13 };
	private static byte[]night = { -86, 10, -4, 58, -122, 1, 16, 3, 3, 1, 2, 8, 50, 13 };
	private static byte[]timeron = { -86, 10, -4, 58, -122, 1, 16, 9, 1, 1, 1, 0, 0, 0, 5, 0, 5, 8, 50, 13 };
	private static byte[]timeroff = { -86, 10, -4, 58, -122, 1, 16, 9, 1, 1, 2, 0, 0, 0, 5, 0, 5, 8, 50, 13 };
	private static byte[]wakeup = { -86, 10, -4, 58, -122, 1, 16, 9, 2, 1, 1, 0, 0, 0, 5, 0, 5, 8, 50, 13 };
	private static byte[]rgbAddDec = { -86, 10, -4, 58, -122, 1, 11, 1, 9, 5, 54, 13 };
	private static byte[]rgbcolor = {  -86, 10, -4, 58, -122, 1, 13, 6, 1, 0, 0, 0, 1, 2, 15, -112, 13 };
	private static byte[]cwcolor = {  -86, 10, -4, 58, -122, 1, 13, 6, 2, 0, 0, 0, 0, 0, 15, -112, 13 };
	private static byte[]cmzcolor = {  -86, 10, -4, 58, -122, 1, 11, 5, 13, 0, 0, 0, 0, 15, -112, 13 };
	private static byte[]cmzstart = {  -86, 10, -4, 58, -122, 1, 11, 4, 13, -14, 1, -54, 15, -112, 13 };
	private static byte[]settimer = {  -86, 10, -4, 58, -122, 1, 16, 6, 1, 0, 1, 2, 3, 0, 15, -112, 13 };
	private static byte[]synctimer = {  -86, 10, -4, 58, -122, 1, 16, 6, 1, 0, -15, 1, 2, 3, 15, -112, 13 };
	/**
	 * Set by getRandomVar and read right after by every builder except getOpenCloseCommand; it is
	 * shared by all builders.
	 */
	private static byte RandomVar = 0;
	
	/**
	 * 获取开灯或关灯命令
	 * @param Open TRUE为开灯，FALSE为关灯
	 * @return 命令字
	 */
	public static byte[] getOpenCloseCommand(boolean Open){
		byte[] command = null;
		if (Open ) {
			System.out.println("OPEN");
			command = open;
		}
		else command = close;
		// The same static array is returned on every call, so callers must not modify it.
		return command;
	}
	public static byte[] getCCTCommand(int progress){
		// The random byte is refreshed even when progress is out of range, but it is only written
		// into the frame inside the range check.
		getRandomVar();
		// Progress 0..9 is stored as 2..11, e.g. 5 becomes 7; any other value returns the frame
		// left by the previous call.
		if (progress >= 0 && progress <= 9) {
			 cctcommand[8] = (byte) ((progress + 2) & 255);
			 cctcommand[9] = RandomVar;
			 // The checksum is written last because its sum covers index 9, the random byte just
			 // stored.
			 cctcommand[10] = getCheckSum(cctcommand);
		}
		return cctcommand;
	}
	public static byte[] getBrightnessCommand(int progress){
		getRandomVar();
		if (progress >= 0 && progress <= 9) {
			brightness[8] = (byte) ((progress + 2) & 255);
			brightness[9] = RandomVar;
			brightness[10] = getCheckSum(brightness);
		}
		return brightness;
	}
	public static byte[] getNightCommand(int STime,int SleepEn){
		getRandomVar();
		// Only the low 8 bits of each argument survive the cast, so 300 is stored as 44.
		night[9] = (byte) STime;
		night[10] = (byte) SleepEn;
		night[11] = RandomVar;
		night[12] = getCheckSum(night);
		 System.out.println("SLEEP " + night[9] +"  "+night[10]);
		 return night;
	}
	/**
	 * 设置开启定时器
	 * @param current 当前时间
	 * @param hour 持续时间小时
	 * @param minute 持续时间分钟
	 * @return
	 */
	public static byte[] getTimerOnCommand(Calendar current,int hour ,int minute){
		getRandomVar();
		// Time of day is stored in reverse order: hour at 13, minute at 12, second at 11. The
		// duration hour and minute likewise go to 16 and 15, and index 14 keeps its template
		// value.
		timeron[13] =(byte) current.get(Calendar.HOUR_OF_DAY);
		timeron[12] =(byte) current.get(Calendar.MINUTE);
		timeron[11] =(byte) current.get(Calendar.SECOND);
		timeron[16] =(byte) hour;
		timeron[15] =(byte) minute; 
		timeron[17] = RandomVar;
		timeron[18] = getCheckSum(timeron);
		return timeron;
	}
	/**
	 * 设置关闭定时器
	 * @param current 当前时间
	 * @param hour 持续时间小时
	 * @param minute 持续时间分钟
	 * @return
	 */
	public static byte[] getTimerOffCommand(Calendar current,int hour ,int minute){
		getRandomVar();
		timeroff[13] =(byte) current.get(Calendar.HOUR_OF_DAY);
		timeroff[12] =(byte) current.get(Calendar.MINUTE);
		timeroff[11] =(byte) current.get(Calendar.SECOND);
		timeroff[16] =(byte) hour;
		timeroff[15] =(byte) minute; 
		timeroff[17] = RandomVar;
		timeroff[18] = getCheckSum(timeroff);
		return timeroff;
	}
	/**
	 * 设置起床定时器
	 * @param current 当前时间
	 * @param hour 持续时间小时
	 * @param minute 持续时间分钟
	 * @return
	 */
	public static byte[] getWakeupCommand(Calendar current,int hour ,int minute){
		getRandomVar();
		wakeup[13] =(byte) current.get(Calendar.HOUR_OF_DAY);
		wakeup[12] =(byte) current.get(Calendar.MINUTE);
		wakeup[11] =(byte) current.get(Calendar.SECOND);
		wakeup[16] =(byte) hour;
		wakeup[15] =(byte) minute; 
		wakeup[17] = RandomVar;
		wakeup[18] = getCheckSum(wakeup);
		return wakeup;
	}
	/**
	 * 设置RGB颜色
	 * @param RGBr R的值
	 * @param RGBg G的值
	 * @param RGBb B的值
	 * @param WhiteC 白光
	 * @param WhiteW 暖白
	 * @return
	 */
	public static byte[] getRGBColor(int RGBr,int RGBg,int RGBb,int WhiteC,int WhiteW){
		getRandomVar();
		// The mode byte is reset to 1 because getWhiteReset writes 2 into this shared array.
		rgbcolor[8] = 1;
		rgbcolor[9] =(byte) RGBr;
		rgbcolor[10] =(byte) RGBg;
		rgbcolor[11] =(byte) RGBb;
		// WhiteW goes before WhiteC, the reverse of the parameter order; getCWColor follows the
		// same layout.
		rgbcolor[12] =(byte) WhiteW;
		rgbcolor[13] =(byte) WhiteC;
		rgbcolor[14] = RandomVar;
		rgbcolor[15] = getCheckSum(rgbcolor);
		return rgbcolor;
	}
	
	public static byte[] getCWColor(int Ccolor,int Wcolor,int RGBr,int RGBg,int RGBb){
		getRandomVar();
		cwcolor[8] = 2;
		cwcolor[9] =(byte) RGBr;
		cwcolor[10] =(byte) RGBg;
		cwcolor[11] =(byte) RGBb;
		cwcolor[12] =(byte) Wcolor;
		cwcolor[13] =(byte) Ccolor;
		cwcolor[14] = RandomVar;
		cwcolor[15] = getCheckSum(cwcolor);
		return cwcolor;
	}
	
	//设置各种段数的颜色
	
		public static byte[] getCMZColor(int colorNo,int colorR,int colorG,int colorB){
			getRandomVar();
			// Index 8 keeps its template value; slots 9 to 12 hold the segment number and its
			// colour.
			cmzcolor[9] = (byte) colorNo;
			cmzcolor[10] =(byte) colorR;
			cmzcolor[11] =(byte) colorG;
			cmzcolor[12] =(byte) colorB;
			cmzcolor[13] = RandomVar;
			cmzcolor[14] = getCheckSum(cmzcolor);
			return cmzcolor;
		}
		
		//开始设置CMZ渐变颜色 colorNo 颜色数量，
		
		public static byte[] StartCMZColor(int colorNo,int TSpeed,int STMode){
			getRandomVar();
			cmzstart[9] = (byte) colorNo;
			cmzstart[10] =(byte) TSpeed;
			cmzstart[11] =(byte) STMode;
			cmzstart[12] = RandomVar;
			cmzstart[13] = getCheckSum(cmzstart);
			System.out.println("SetColor"+colorNo+TSpeed+STMode+cmzstart);
			return cmzstart;
		}
		
		public static byte[] StartSetTimer(int TimerST,int TH,int TM){
			getRandomVar();
			// Index 13 keeps its template value, so the random byte lands at 14 rather than right
			// after TM.
			settimer[10] = (byte) TimerST;
			settimer[11] =(byte) TH;
			settimer[12] =(byte) TM;
			settimer[14] = RandomVar;
			settimer[15] = getCheckSum(settimer);
			return settimer;
		}
		public static byte[] SyncTimer(int CTimeH,int CTimeM,int CTimeS){
			getRandomVar();
			synctimer[11] = (byte) CTimeH;
			synctimer[12] =(byte) CTimeM;
			synctimer[13] =(byte) CTimeS;
			synctimer[14] = RandomVar;
			synctimer[15] = getCheckSum(synctimer);
			return synctimer;
		}
	/**
	 * 设置白光重置命令
	 * @return
	 */
	public static byte[] getWhiteReset(){
		getRandomVar();
		rgbcolor[8] = 2;
		// Every colour slot is set to -128, which is 0x80 as an unsigned byte.
		rgbcolor[9] = -128;
		rgbcolor[10] = -128;
		rgbcolor[11] = -128;
		rgbcolor[12] = -128;
		rgbcolor[13] = -128;
		rgbcolor[14] = RandomVar;
		rgbcolor[15] = getCheckSum(rgbcolor);
		return rgbcolor;
	}
	/**
	 * 设置RGB颜色重置命令
	 * @return
	 */
	public static byte[] getRGBReset(){
		getRandomVar();
		rgbcolor[8] = 1;
		rgbcolor[9] = -128;
		rgbcolor[10] = -128;
		rgbcolor[11] = -128;
		rgbcolor[12] = -128;
		rgbcolor[13] = -128;
		rgbcolor[14] = RandomVar;
		rgbcolor[15] = getCheckSum(rgbcolor);
		return rgbcolor;
	}
	public static byte[] getRGBAddAndDec(int progress){
		getRandomVar();
		// The mask keeps the low 8 bits and the cast makes values from 128 to 255 negative, e.g.
		// 200 becomes -56.
		rgbAddDec[8] = (byte) (progress & 255);
		rgbAddDec[9] = RandomVar;
		rgbAddDec[10] = getCheckSum(rgbAddDec);
		return rgbAddDec;
	}
	public static byte getCheckSum(byte[] bvalue){
		byte value = 0;
		// Sums bytes 1 through length-3, which leaves out byte 0, the checksum slot itself and the
		// final byte, so an old checksum never affects the new one.
		for(int i=1;i < bvalue.length-2;i++){
			// Byte addition wraps modulo 256, so the running sum always stays within a byte.
			value += bvalue[i];
		}
	    // Adds 0x55 (85) with wraparound; e.g. a running sum of 100 gives 185, stored as -71.
	    value = (byte) (value + 0x55);
		return value;
	}
	public static void getRandomVar(){
		  // Math.random() times 1000 gives 0 to 999, and the mask keeps its low 8 bits; e.g. 300
		  // becomes 44 and 200 becomes -56 as a byte.
		  int ivalue = (int)(Math.random()*1000);
		  RandomVar =(byte) (ivalue & 0xff) ;
	}
}
