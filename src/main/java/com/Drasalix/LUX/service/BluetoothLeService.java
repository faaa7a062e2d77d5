/*
 * Relays lighting commands from a bound client to Bluetooth LE lights and reports results back.
 * The client sends a Message through mMessenger, and IncomingHandler stores its parameters in
 * fields and calls processCommand, directly or on a new thread. processCommand writes a
 * LightCommand value, or starts a read, on each target GATT already in gattMap, then connects to
 * the first target that is missing. When that connection's services are discovered,
 * onServicesDiscovered adds it to the map and reruns processCommand, so missing devices are
 * connected one at a time. CurrentMsg is the busy marker shared by the handler, worker threads and
 * GATT callbacks; read results go out as broadcasts of Rintent, and connection events go to
 * mHomeClient.
 */
package com.Drasalix.LUX.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class BluetoothLeService extends Service {
    private final static String TAG = BluetoothLeService.class
            .getSimpleName();
    /**
     * Receives MSG_DEVICE_CONNECT and MSG_DEVICE_DISCONNECT with the device address; this class
     * never assigns it, and while it is null those events are not sent.
     */
    public static Messenger mHomeClient = null;
    /**
     * Its binder is what onBind returns; the no-argument Handler uses the looper of the thread
     * that builds the service, so client messages are handled one at a time in arrival order.
     */
    final Messenger mMessenger = new Messenger(new IncomingHandler());
    public static boolean isOnOff = true;
    private static final String BULB_ID = "0000fff2";
    private static final String LOCK_ID = "0000ffa3";
    /**
     * Read by the white and RGB on/off commands; colour changes flip it, so its value depends on
     * every earlier message.
     */
    public static boolean isWhiteOnOff = true;
    private String mBluetoothDeviceAddress;
    private BluetoothManager mBluetoothManager;
    /**
     * Static and in insertion order: index 0 is the device connected longest ago, which
     * addNewGattToMap evicts first when the map is full.
     */
    public static List<String> addressList = new ArrayList<String>();
    /**
     * Cap on stored connections; the 21st device to finish discovery pushes out the oldest.
     */
    private static int MapMaxSize = 20;
    /**
     * Target addresses of the command in progress; processCommand overwrites each handled entry
     * with "" so later passes skip it.
     */
    private String[] addressDevice;
    /**
     * The GATT returned by the latest connect call; the two disconnect helpers do nothing until it
     * is non-null.
     */
    private BluetoothGatt mBluetoothGatt;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothDevice device;
    /**
     * Only connect assigns it, and only to STATE_CONNECTING; the handler merely prints it.
     */
    private int mConnectionState = STATE_DISCONNECTED;
    public int CurrentMsg = -1;
    /** Set when a write is answered; the timer's second write waits for it. */
    private volatile boolean writeDone;
    private static final int STATE_DISCONNECTED = 0;
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_CONNECTED = 2;
    private static final String SERVICE_ID = "0000fff0";
    private static final String CHARACTER_ID = "0000fff1";
    private static final String READ_ID = "0000ffe0";
    private static final String TIMER_ID = "0000ffe1";
    private static final String SLEEP_ID = "0000ffe2";
    private static final String STORE_ID = "0000ffa0";
    private static final int ALL_ON_OFF = 1;
    /**
     * Command parameters written by the handler and read by writeCommand, possibly on a worker
     * thread; the Bulb fields are filled by onCharacteristicRead and Disc is a one-shot disconnect
     * flag.
     */
    private int progress, color,Ccolor, Wcolor, RGBr, RGBg, RGBb, WhiteC, WhiteW,CMZcolorNo,CMZcolorR,CMZcolorG,CMZcolorB,SCMZcolorNo,SCMZSpeed,
            SCMZSTMode,SleepTime,SleepEn,SleepRestT,TimerST,BulbC,BulbON,BulbW,BulbR,BulbG,BulbB,TimerSet,TimerH,TimerM
            ,CTimeH,CTimeM,CTimeS,Disc;
    /**
     * Holds only GATTs whose services have been discovered, keyed by address; processCommand
     * treats an address absent here as not yet connected.
     */
    public HashMap<String, BluetoothGatt> gattMap = new HashMap<String, BluetoothGatt>();
    /**
     * One Intent reused for every broadcast, so extras accumulate: a broadcast also carries keys
     * put by earlier reads, resets and connect calls unless they are overwritten.
     */
    private Intent Rintent = new Intent("com.example.communication.RECEIVER");
    public static final int MSG_WHITE_ON_OFF = 21;
    public static final int MSG_WHITE_CCT_CHANGE = 22;
    public static final int MSG_WHITE_BRIGHTNESS_CHANGE = 23;
    public static final int MSG_WHITE_TIMER = 24;
    public static final int MSG_WHITE_WAKE_UP = 25;
    public static final int MSG_WHITE_NIGHT = 26;
    public static final int MSG_ON_OFF_STATE_READ = 27;
    public static final int MSG_WHITE_RESET = 28;
    public static final int MSG_RGB_COLOR_CHANGE = 33;
    public static final int MSG_RGB_ON_OFF = 31;
    public static final int MSG_RGB_BRIGHTNESS_CHANGE = 32;
    public static final int MSG_RGB_ADD_DEC = 34;
    public static final int MSG_RGB_RESET = 35;
    public static final int MSG_CW_COLOR_CHANGE = 36;
    public static final int MSG_CMZ_COL = 37;
    public static final int MSG_CMZ_MOD = 38;
    public static final int MSG_SET_TIMER = 39;
    public static final int MSG_READ_SLEEP  = 45;
    public static final int MSG_READ_TIMER = 46;
    public static final int MSG_READ_BULB=47;
    public static final int MSG_LOCK_BULB=48;
    public static final int MSG_RESET  = 49;
    public static final int MSG_DIS = 50;
    private static final String TIME_START_HOUR = "startHour";
    private static final String TIME_START_MINUTE = "startMinute";
    private static final String TIME_END_HOUR = "endHour";
    private static final String TIME_END_MINUTE = "endMinute";
    private int startHour = 0;
    private int startMinute = 0;
    private int endHour = 0;
    private int endMinute = 0;
    /**
     * 0 means write a command; 1 to 4 pick the sleep, timer, bulb-state or lock characteristic in
     * getCharacter and the matching parser in onCharacteristicRead.
     */
    private int ReadType=0;
    public static final int MSG_DEVICE_ALL_CONNECT = 14;
    public static final int MSG_DEVICE_CONNECT = 40;
    public static final int MSG_DEVICE_DISCONNECT = 41;
    public static final int MSG_SYNC_TIME=42;
    public static final int MSG_HOME_ALL_DISCONNECT = 12;
    public static final int MSG_HOME_GET_ALL_DISCONNECT_STATE = 13;
    public static final int MSG_HOME_ALL_ON_OFF = 11;
    /**
     * Disconnects and closes every listed connection and empties both structures, then frees
     * CurrentMsg; the catch and finally blocks make the clearing happen even if a disconnect
     * throws. With an empty list, map entries are dropped without being disconnected.
     */
    private void closeAll() {
        if(addressList!=null&&addressList.size()>0){
            try{
                for (String add : addressList) {
                    disconnectAndClose(gattMap.get(add));
                }
                addressList.clear();
                gattMap.clear();
                CurrentMsg = -1;
            }catch (Exception e){
                addressList.clear();
                gattMap.clear();
                CurrentMsg = -1;
            }finally{
                addressList.clear();
                gattMap.clear();
                CurrentMsg = -1;
            }
        }else{
            gattMap.clear();
            CurrentMsg = -1;
        }
    }

    /**
     * Unpacks each client message into the service's fields and starts processing for it; only the
     * message codes below lead to Bluetooth traffic.
     */
    class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // CurrentMsg is -1 only when no command is in progress. A message that arrives while
            // another is being processed is dropped, not queued. processCommand, closeAll, onBind,
            // a code with no case and a pending connection that drops set it back to -1.
            if (CurrentMsg == -1) {
                CurrentMsg = msg.what;

                Bundle data = msg.getData();
                // The same array is modified by processCommand; it is null if the bundle carries
                // no "address" key.
                addressDevice = data.getStringArray("address");
                System.out.println("-Handle - " + CurrentMsg);
                // Reset per message so that a write command never inherits the read type of the
                // previous message.
                ReadType=0;
                System.out.println("QQQQQQ Connection "+mConnectionState);
                switch (msg.what) {
                    case MSG_HOME_ALL_ON_OFF:
                        isOnOff = data.getBoolean("light");
                        processCommand();
                        break;
                    case MSG_WHITE_ON_OFF:
                        isWhiteOnOff = data.getBoolean("light");
                        processCommand();
                        break;
                    case MSG_WHITE_CCT_CHANGE:
                    case MSG_WHITE_BRIGHTNESS_CHANGE:
                        progress = data.getInt("progress");
                        color = data.getInt("color");
                        // Slider and colour changes run processCommand on a fresh thread, so the
                        // handler thread returns at once; the other cases run it on the handler
                        // thread itself.
                        runProcessInThread();
                        break;
                    case MSG_RGB_ON_OFF:
                        isWhiteOnOff = data.getBoolean("light");
                        processCommand();
                        break;
                    case MSG_RGB_BRIGHTNESS_CHANGE:
                        progress = data.getInt("progress");
                        color = data.getInt("color");
                        runProcessInThread();
                        break;
                    case MSG_RGB_COLOR_CHANGE:
                        // Each colour change flips isWhiteOnOff.
                        isWhiteOnOff=!isWhiteOnOff;
                        progress = data.getInt("progress");
                        RGBr=data.getInt("RGBr");
                        RGBg=data.getInt("RGBg");
                        RGBb=data.getInt("RGBb");
                        WhiteC=data.getInt("WhiteC");
                        WhiteW=data.getInt("WhiteW");
                        runProcessInThread();
                        break;
                    case MSG_WHITE_TIMER:
                        startHour = data.getInt(TIME_START_HOUR);
                        startMinute = data.getInt(TIME_START_MINUTE);
                        endHour = data.getInt(TIME_END_HOUR);
                        endMinute = data.getInt(TIME_END_MINUTE);
                        processCommand();
                        break;
                    case MSG_WHITE_WAKE_UP:
                        endHour = data.getInt(TIME_END_HOUR);
                        endMinute = data.getInt(TIME_END_MINUTE);
                        processCommand();
                        break;
                    case MSG_WHITE_NIGHT:
                        SleepTime=data.getInt("STime");
                        SleepEn=data.getInt("SleepEn");
                        runProcessInThread();
                        break;
                    case MSG_WHITE_RESET:
                        processCommand();
                        break;
                    case MSG_RGB_ADD_DEC:
                        progress=data.getInt("progress");
                        processCommand();
                        break;
                    case MSG_RGB_RESET:
                        processCommand();
                        break;
                    case MSG_CW_COLOR_CHANGE:
                        // Like the RGB colour change, this toggles the shared on/off state on each
                        // message.
                        isWhiteOnOff=!isWhiteOnOff;
                        progress = data.getInt("progress");
                        Ccolor=data.getInt("ccolor");
                        Wcolor=data.getInt("wcolor");
                        RGBr=data.getInt("RGBr");
                        RGBg=data.getInt("RGBg");
                        RGBb=data.getInt("RGBb");
                        runProcessInThread();
                        break;
                    case MSG_CMZ_COL:
                        CMZcolorNo=data.getInt("colorno");
                        CMZcolorR=data.getInt("colorr");
                        CMZcolorG=data.getInt("colorg");
                        CMZcolorB=data.getInt("colorb");
                        runProcessInThread();
                        break;
                    case MSG_CMZ_MOD:
                        SCMZcolorNo=data.getInt("colorno");
                        SCMZSpeed=data.getInt("speed");
                        SCMZSTMode=data.getInt("mode");
                        runProcessInThread();
                        break;
                    case MSG_SET_TIMER:
                        progress = data.getInt("progress");
                        TimerSet=data.getInt("TimerST");
                        TimerH=data.getInt("TH");
                        TimerM=data.getInt("TM");
                        runProcessInThread();
                        break;
                    case MSG_READ_SLEEP:
                        System.out.println("---->CASE  ");
                        // A read request still goes through processCommand, but getCharacter
                        // issues a read instead of writeCommand writing.
                        ReadType=1;
                        processCommand();
                        break;
                    case MSG_READ_TIMER:
                        ReadType=2;
                        processCommand();
                        break;
                    case MSG_READ_BULB:
                        ReadType=3;
                        processCommand();
                        break;
                    case MSG_LOCK_BULB:
                        ReadType=4;
                        processCommand();
                        break;
                    case MSG_DIS:
                        System.out.println(" DISCONNECT ");
                        // Consumed by the first pass of processCommand, which clears it when it
                        // finds a connected target.
                        Disc=1;
                        processCommand();
                        break;
                    case MSG_RESET:
                        // 8888 is sent as BulbC and BulbW with no Bluetooth traffic, and the next
                        // message is accepted.
                        Rintent.putExtra("BulbC",8888);
                        Rintent.putExtra("BulbW",8888);
                        sendBroadcast(Rintent);
                        CurrentMsg = -1;
                        System.out.println(" RESET Brodcast ");
                        break;
                    case MSG_SYNC_TIME:
                        progress = data.getInt("progress");
                        CTimeH=data.getInt("CTimeH");
                        CTimeM=data.getInt("CTimeM");
                        CTimeS=data.getInt("CTimeS");
                        runProcessInThread();
                        break;
                    default:
                        // A code with no case here sends nothing, so the next message is accepted.
                        CurrentMsg = -1;
                        break;
                }
            }
        }


    }

    /**
     * Called on a Binder thread, not the handler thread; these callbacks change gattMap,
     * addressList and CurrentMsg alongside the handler and worker threads.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {

            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // The pending command resumes in onServicesDiscovered, not here.
                gatt.discoverServices();
                // The client is told the device is connected before its services are known or it
                // is in gattMap.
                sendHomeConnectStateMsg(MSG_DEVICE_CONNECT,gatt.getDevice().getAddress());
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                String address = gatt.getDevice().getAddress();
                addressList.remove(address);
                // The latest connection dropping before its services were discovered is the one
                // processCommand waits for: that command ends, so the next message is accepted.
                if (gattMap.remove(address) == null && gatt == mBluetoothGatt) CurrentMsg = -1;
                gatt.close();
                sendHomeConnectStateMsg(MSG_DEVICE_DISCONNECT,address);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // A failed write is handled like a disconnect. The device is dropped from both
            // structures, reported, disconnected and closed, so the next command for it reconnects.
            writeDone = true;
            if (status != BluetoothGatt.GATT_SUCCESS){
                String address = gatt.getDevice().getAddress();
                addressList.remove(address);
                gattMap.remove(address);
                sendHomeConnectStateMsg(MSG_DEVICE_DISCONNECT,address);
                disconnectAndClose(gatt);
            }
            // Runs after the failure handling, so a failed write has already dropped and closed
            // the connection.
            super.onCharacteristicWrite(gatt, characteristic, status);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // The status is not checked, so the GATT is stored even if discovery failed;
            // processCommand then runs on a new thread and finds this address in the map.
            addNewGattToMap(gatt, gatt.getDevice().getAddress());
            runProcessInThread();

        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic,
                                         int status) {
            System.out.println("onCharRead");
            if (status == BluetoothGatt.GATT_SUCCESS) {

                // The layout of the value depends on ReadType, which was set by the message that
                // started the read.
                byte[] Rdata=characteristic.getValue();
                // On a null value these fields are zeroed, but no extras are put for them.
                if(Rdata==null){SleepRestT=0;TimerST=0;}

                if(Rdata!=null&&Rdata.length>0) {

                    if (ReadType==1){
                        // Masked to unsigned: a first byte of 0xF0 gives 240 rather than -16.
                        SleepRestT=Rdata[0]&0xFF;
                        System.out.println("---->char value: Sleep "+SleepRestT);
                        Rintent.putExtra("Type", 0);
                        Rintent.putExtra("SleepRestT", SleepRestT);
                    }else if(ReadType==2) {

                        // Hex bytes joined by colons, so a value of {0x01, 0x1e} becomes "01:1e".
                        StringBuilder sb = new StringBuilder();
                        for (final byte b : Rdata) {
                            if (sb.length()>0) sb.append(':');
                            sb.append(String.format("%02x", b));
                        }
                        System.out.println("*******char value: Timer "+sb);
                        Rintent.putExtra("Type", 1);
                        Rintent.putExtra("TimerRaw", sb.toString());
                        sendBroadcast(Rintent);
                    }else if(ReadType==3&&Rdata.length>=7){
                        BulbON=Rdata[0]&0xFF;
                        // Masked to unsigned values, 0..255, as the other channels are.
                        BulbC=Rdata[5]&0xFF;
                        BulbW=Rdata[6]&0xFF;
                        BulbR=Rdata[2]&0xFF;
                        BulbG=Rdata[3]&0xFF;
                        BulbB=Rdata[4]&0xFF;
                        Rintent.putExtra("Type", 2);
                        System.out.println("*******char value: Bulb ON "+BulbON);
                        System.out.println("*******char value: Bulb C "+BulbC+" Bulb W "+ BulbW);
                        System.out.println("*******char value: Bulb R "+BulbR+" Bulb G "+ BulbG+" Bulb B "+BulbB);
                        Rintent.putExtra("BulbON", BulbON);
                        Rintent.putExtra("BulbC", BulbC);
                        Rintent.putExtra("BulbW", BulbW);
                        Rintent.putExtra("BulbR", BulbR);
                        Rintent.putExtra("BulbG", BulbG);
                        Rintent.putExtra("BulbB", BulbB);
                    }else if(ReadType==4){

                        // The value is a zero-terminated string; a terminator at index 1 means no value
                        String readMessage = "";
                        int End=0;
                        // Byte 0 is always kept; for {'A','B',0} the zero at index 2 gives "AB",
                        // and for {'A',0} the result is the text "null".
                        for (int i=1; i<Rdata.length; i++) {
                            if (Rdata[i] == (byte) 0) {
                                if (i==1) {
                                    readMessage="null";
                                } else {
                                    End=i;
                                    readMessage = new String(Rdata,0, End);
                                }
                                break;
                            }
                        }
                        // No zero after index 0, as in a one-byte value, so the whole array
                        // becomes the string.
                        if(End==0&&!readMessage.equals("null")){
                            End=Rdata.length;
                            readMessage = new String(Rdata,0, End); }


                        System.out.println("*******char value: LOCK "+ readMessage);
                        Rintent.putExtra("Type",3);
                        Rintent.putExtra("LOCK",readMessage.toString());

                    }
                }
    }
            // Runs even when the read failed, broadcasting whatever extras the Intent already
            // holds.
            sendBroadcast(Rintent);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            Log.w(TAG, "onCharacteristicChanged");
        }
    };

    /**
     * Synchronized because the handler, worker threads and GATT callbacks all report through here;
     * a failed send is only printed.
     */
    private synchronized void sendHomeConnectStateMsg(int msg,String address) {

        if (mHomeClient != null) {
            Message message = Message.obtain(null, msg);
            Bundle bb = new Bundle();
            bb.putString("address", address);
            message.setData(bb);
            try {
                mHomeClient.send(message);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

@Override
public IBinder onBind(Intent intent) {
    // The adapter must be obtained before connect can succeed; CurrentMsg is freed so the first
    // message after binding is accepted.
    initialize();
    CurrentMsg = -1;
    return mMessenger.getBinder();
}

    @Override
    public boolean onUnbind(Intent intent) {
        // Every stored connection is closed when the client unbinds.
        this.closeAll();
        return super.onUnbind(intent);
    }

    private BluetoothGatt getGattFromMap(String address) {
        return gattMap.get(address);
    }

    /**
     * Picks the command bytes by CurrentMsg, not by the msgtype argument, sets them on the control
     * characteristic and writes them; synchronized so concurrent processCommand threads write one
     * at a time.
     */
    private synchronized void writeCommand(int msgtype, BluetoothGatt gatt) {

        // ReadType is 0 for every code handled below, so this finds the control characteristic
        // rather than starting a read.
        BluetoothGattCharacteristic bgc=getCharacter(gatt);
        // A device without the control characteristic gets nothing written.
        if (bgc == null) return;
        switch (CurrentMsg) {
             case MSG_HOME_ALL_ON_OFF:
                bgc.setValue(LightCommand.getOpenCloseCommand(isOnOff));
                break;
            case MSG_WHITE_ON_OFF:
                bgc.setValue(LightCommand.getOpenCloseCommand(isWhiteOnOff));
                break;

            case MSG_WHITE_CCT_CHANGE:

                bgc.setValue(LightCommand.getCCTCommand(progress));
                break;
            case MSG_WHITE_BRIGHTNESS_CHANGE:
                bgc.setValue(LightCommand.getBrightnessCommand(progress));
                break;

            case MSG_WHITE_TIMER:
                // Both halves of the timer use the same current time.
                Calendar current = Calendar.getInstance();
                bgc.setValue(LightCommand.getTimerOnCommand(current, startHour, startMinute));
                // The on-time command is written here and the off-time command by the write after
                // the switch. A GATT takes one write at a time, so the second waits, 1 s at most,
                // until the first is answered.
                writeDone = false;
                gatt.writeCharacteristic(bgc);
                for (int i = 0; i < 100 && !writeDone; i++) try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                bgc.setValue(LightCommand.getTimerOffCommand(current,endHour, endMinute));
                 break;
            case MSG_WHITE_WAKE_UP:
                current = Calendar.getInstance();
                bgc.setValue(LightCommand.getWakeupCommand(current,endHour, endMinute));
                break;
            case MSG_WHITE_NIGHT:
                bgc.setValue(LightCommand.getNightCommand(SleepTime,SleepEn));
                break;
            case MSG_WHITE_RESET:
                bgc.setValue(LightCommand.getWhiteReset());
                break;
            case MSG_RGB_ON_OFF:
                bgc.setValue(LightCommand.getOpenCloseCommand(isWhiteOnOff));
                break;
            case MSG_RGB_COLOR_CHANGE:
                bgc.setValue(LightCommand.getRGBColor(RGBr,RGBg,RGBb,WhiteC,WhiteW));
                break;
            case MSG_RGB_BRIGHTNESS_CHANGE:
                bgc.setValue(LightCommand.getBrightnessCommand(progress));
                break;
            case MSG_RGB_ADD_DEC:
                bgc.setValue(LightCommand.getRGBAddAndDec(progress));
                 break;
            case MSG_RGB_RESET:
                bgc.setValue(LightCommand.getRGBReset());
                break;
            case MSG_CW_COLOR_CHANGE:
                bgc.setValue(LightCommand.getCWColor(Ccolor,Wcolor,RGBr,RGBg,RGBb));
                break;
            case MSG_CMZ_COL:
                bgc.setValue(LightCommand.getCMZColor(CMZcolorNo,CMZcolorR,CMZcolorG,CMZcolorB));
                break;
            case MSG_CMZ_MOD:
                bgc.setValue(LightCommand.StartCMZColor(SCMZcolorNo,SCMZSpeed,SCMZSTMode));
                break;
            case MSG_SET_TIMER:
                bgc.setValue(LightCommand.StartSetTimer(TimerSet,TimerH,TimerM));
                break;
            case MSG_SYNC_TIME:
                bgc.setValue(LightCommand.SyncTimer(CTimeH,CTimeM,CTimeS));
                break;
        }
        // Sends the value set in the switch; with MSG_WHITE_TIMER this is the off-time command.
        gatt.writeCharacteristic(bgc);
        System.out.println("SentBT" + CurrentMsg);
    }
    /**
     * Runs each target of the current message and finishes the command or leaves it pending on a
     * connection; called from the handler thread, from worker threads and again after each new
     * connection is discovered.
     */
    private void processCommand() {

        // Assumes the message carried an address array.
        if(addressDevice.length>0)
        {
            for (int m=0;m<addressDevice.length;m++) {
                if(addressDevice[m]!=null) {
                    BluetoothGatt gatt = getGattFromMap(addressDevice[m]);
                    if (gatt != null) {

                        // A disconnect request disconnects and closes the first connected device,
                        // clears Disc and CurrentMsg, and returns before the pass that connects.
                        if (Disc==1) {
                            System.out.println("-sdsadasdasdasd ");
                            Disc=0;CurrentMsg = -1;
                            disAndClose(gatt);
                            return;
                        } else if(ReadType!=0) {
                            System.out.println("---->Read Bluetooth  ");
                            // Only starts the read; the result arrives in onCharacteristicRead and
                            // is broadcast.
                            getCharacter(gatt);
                            sendHomeConnectStateMsg(MSG_DEVICE_CONNECT,gatt.getDevice().getAddress());
                            // Marked handled so a rerun after a later connection skips this
                            // device.
                            addressDevice[m]="";
                        }else{
                        writeCommand(CurrentMsg, gatt);
                        sendHomeConnectStateMsg(MSG_DEVICE_CONNECT,gatt.getDevice().getAddress());
                            addressDevice[m]="";}
                    }
                }
            }
            // Second pass: any address not yet "" has no GATT in gattMap. Only the first such
            // address is connected, and the method returns with CurrentMsg still set.
            // onServicesDiscovered then reruns processCommand, which writes to the new GATT and
            // moves on to the next pending address; if that connection drops first, the command ends.
            for(int m=0;m<addressDevice.length;m++) {
                if (!addressDevice[m].equals("")) {
                    // When connect returns false, the address is skipped and the next one is tried.
                    if(connect(addressDevice[m]))return;
                    else addressDevice[m]="";
                }
            }
            // All addresses were handled in the first pass or skipped, so the next message can be
            // accepted.
            CurrentMsg = -1;
        }else{CurrentMsg = -1;}
    }

    /**
     * Each call starts its own thread with no join, so runs triggered by the handler and by
     * discovery can overlap.
     */
    private void runProcessInThread() {
        new Thread() {
            @Override
            public void run() {
                processCommand();
            }
        }.start();
    }

    /**
     * Finds the characteristic ReadType selects and returns it; for reads it also starts the read.
     * Returns null when no service and characteristic pair matches.
     */
    private BluetoothGattCharacteristic getCharacter(BluetoothGatt gatt)
    {
        System.out.println("---->GetCharacter");
        List<BluetoothGattService> gattServices = gatt.getServices();
        for (BluetoothGattService bgs : gattServices) {
            // A UUID string begins with eight hex digits, so only that first group is compared
            // with the short ids.
            String serviceID = bgs.getUuid().toString().substring(0, 8);

            switch (ReadType) {
                case 0:
                    if (serviceID.equals(SERVICE_ID))
                {
                    List<BluetoothGattCharacteristic> bgcs = bgs.getCharacteristics();
                    // Only the first characteristic of the service is checked
                    for (BluetoothGattCharacteristic bgc : bgcs) {
                        String characterID = bgc.getUuid().toString().substring(0, 8);
                        if (characterID.equals(CHARACTER_ID)) {
                            // Notifications go to onCharacteristicChanged, which only logs them.
                            gatt.setCharacteristicNotification(bgc, true);
                            return bgc;
                        }
                        break;
                    }
                }break;
                case 1:
                    if (serviceID.equals(READ_ID))
                    {
                        List<BluetoothGattCharacteristic> bgcs = bgs.getCharacteristics();
                        System.out.println("---->SERVICE_ID:  "+serviceID);
                        // Unlike the control characteristic, every characteristic of the service
                        // is checked here.
                        for (BluetoothGattCharacteristic bgc : bgcs) {
                            String characterID = bgc.getUuid().toString().substring(0, 8);
                            if (characterID.equals(SLEEP_ID)) {
                                System.out.println("---->Sleep characterID:  "+characterID);
                                gatt.readCharacteristic(bgc);
                                return bgc;
                            }
                        }
                    }break;
                case 2:
                    if (serviceID.equals(READ_ID))
                    {
                        List<BluetoothGattCharacteristic> bgcs = bgs.getCharacteristics();
                        System.out.println("---->SERVICE_ID:  "+serviceID);
                        // Only the first characteristic of the service is checked
                        for (BluetoothGattCharacteristic bgc : bgcs) {
                            String characterID = bgc.getUuid().toString().substring(0, 8);
                            if (characterID.equals(TIMER_ID)) {
                                System.out.println("---->Timer characterID:  "+characterID);
                                gatt.readCharacteristic(bgc);
                                return bgc;
                            }
                            break;
                        }
                    }break;
                case 3:
                    if (serviceID.equals(SERVICE_ID))
                    {
                        List<BluetoothGattCharacteristic> bgcs = bgs.getCharacteristics();
                        for (BluetoothGattCharacteristic bgc : bgcs) {
                            String characterID = bgc.getUuid().toString().substring(0, 8);
                            System.out.println("---->" + characterID);
                            if (characterID.equals(BULB_ID)) {
                                System.out.println("---->Blub characterID:  "+characterID);
                                gatt.readCharacteristic(bgc);
                                return bgc;
                            }
                        }
                    }break;
                case 4:
                    if (serviceID.equals(STORE_ID))
                    {
                        List<BluetoothGattCharacteristic> bgcs = bgs.getCharacteristics();
                        System.out.println("---->LOCK_ID:  "+serviceID);
                        for (BluetoothGattCharacteristic bgc : bgcs) {
                            String characterID = bgc.getUuid().toString().substring(0, 8);
                            System.out.println("---->" + characterID);
                            if (characterID.equals(LOCK_ID)) {
                                System.out.println("---->LOCK characterID:  "+characterID);
                                gatt.readCharacteristic(bgc);
                                return bgc;
                            }
                        }
                    }break;
            }
        }
        return null;
    }

    /**
     * Stores a newly discovered GATT and moves its address to the end of the eviction order. With
     * 20 entries, the GATT at addressList[0] is removed, reported disconnected and closed before
     * the new one is put.
     */
    private void addNewGattToMap(BluetoothGatt gatt, String address) {
        if (gattMap.size() >= MapMaxSize) {
            BluetoothGatt gattRemove = gattMap.remove(addressList.get(0));
            String removedAddress = addressList.remove(0);
            sendHomeConnectStateMsg(MSG_DEVICE_DISCONNECT,removedAddress);
            disconnectAndClose(gattRemove);
        }
            gattMap.put(address, gatt);
        // Removing before adding keeps one entry per address, placed at the end as the newest.
        if(addressList.contains(address))
            addressList.remove(address);
        addressList.add(address);
    }

    /**
     * Does nothing once an adapter is held; returns false if the manager or adapter cannot be
     * obtained, and then connect refuses every address.
     */
    public boolean initialize() {
        boolean isInitialized = true;
        if (mBluetoothAdapter != null)
            return isInitialized;
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                Log.e(TAG, "Unable to initialize BluetoothManager.");
                return false;
            }
        }

        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
            isInitialized = false;
        }
        return isInitialized;
    }

    /**
     * Connects to the GATT server hosted on the Bluetooth LE device.
     *
     * @param address The device address of the destination device.
     * @return Return true if the connection is initiated successfully. The connection result is reported asynchronously through the GATT callback.
     */
    public boolean connect(final String address) {
        // True only means a GATT object was created; success or failure of the link arrives later
        // in onConnectionStateChange.
        boolean isConnected = false;
        if (mBluetoothAdapter == null || address == null) {
            Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
            return isConnected;
        }
        device = mBluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            Log.w(TAG, "Device not found.  Unable to connect.");
        }else {
            // autoConnect is false, so this makes a direct connection attempt instead of waiting
            // in the background for the device.
            mBluetoothGatt = device.connectGatt(getApplicationContext(), false, mGattCallback);
            if (mBluetoothGatt != null) {
                isConnected = true;
                mConnectionState = STATE_CONNECTING;
                // Stored in the shared Intent, so later broadcasts carry this value.
                Rintent.putExtra("Connected", mConnectionState);
            }
        }
        return isConnected;
    }

    /**
     * Used for the client's disconnect request; like disconnectAndClose, it acts only after some
     * connect call has set mBluetoothGatt.
     */
    private void disAndClose(BluetoothGatt gatt) {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
        }
    }

    /**
     * Ends and releases one connection without touching gattMap or addressList; callers remove the
     * entries themselves.
     */
    private void disconnectAndClose(BluetoothGatt gatt) {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
        }
    }
}
