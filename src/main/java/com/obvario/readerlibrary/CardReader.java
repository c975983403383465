/*
 * Drives a USB smart-card reader through Android's UsbManager. It lists supported devices and asks
 * permission for the first one through a broadcast PendingIntent, then opens the reader on a
 * background AsyncTask once permission is granted. After that it powers the card, sets protocols
 * and exchanges APDUs and control commands on a single slot. Connection and detection state live
 * in static volatile flags that the broadcast receiver, OpenTask and AutoDetectTask all set and
 * read; AutoDetectTask keeps repeating detectUsbDevice until a reader connects or a flag stops it.
 * Card operations report data or the caught exception in ConnectProgress or TransmitProgress
 * objects instead of throwing.
 */
package com.obvario.readerlibrary;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.obvario.ehr2_demo.MainActivity;
import com.obvario.ehr2_demo.ehr_demo.R;
import com.obvario.smartcard.Reader;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CardReader {

    /**
     * Static, so each constructor overwrites it and every instance uses the context of the most
     * recently created CardReader for system services and strings.
     */
    private static Context _context;
    /**
     * Slot used by every card operation; getState resets it to 0, and a value of -1 makes the card
     * operations return null or do nothing.
     */
    private int _deviceSlotNum = 0;


    private static String TAG ="ACS_Reader_Logs";

    /**
     * The same action string must appear in the PendingIntent and in the receiver's filter,
     * otherwise permission answers never reach mReceiver.
     */
    private static final String ACTION_USB_PERMISSION = "com.obvario_ehr.USB_PERMISSION";

    private UsbManager mManager;
    /**
     * Replaced by a new Reader on every detectUsbDevice call, so each detection pass works on a
     * fresh object.
     */
    public Reader mReaderInstance;

    private PendingIntent mPermissionIntent;
    /**
     * Copied into the received permission intent as the "theme" extra.
     */
    private int mThemeId = -1;
    public int protocol = -1;

    /**
     * Prefix for the copy of each message that goes to DeviceSetupActivity.deviceLogs:
     * day-month-two-digit-year and time in square brackets.
     */
    private DateFormat dateFormat = new SimpleDateFormat("[dd-MM-yy HH:mm:ss]: ");

    /**
     * These three Handlers exist only with the two-argument constructor; each is bound to the
     * Looper of the thread that ran that constructor.
     */
    private Handler pollhandler;
    private Handler detecthandler;
    private Handler logsHandler;
    private boolean receiversRegistered = false;

    /* Forwards card state changes to the main screen once a reader is connected. */
    private Reader.OnStateChangeListener cardPollListener = new Reader.OnStateChangeListener() {
        @Override
        public void onStateChange(int slotNum, int prevState, int currState) {
            // State changes that arrive before OpenTask has accepted the reader are dropped, not
            // queued.
            if (isConnectedToReader) {
                MainActivity.pollingInterface(prevState, currState);
            }
        }
    };

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // An AsyncTask instance can run only once, so a fresh OpenTask is made for every
            // broadcast even though only a granted permission uses it.
            OpenTask openTask = new OpenTask();
            String action = intent.getAction();

            if (ACTION_USB_PERMISSION.equals(action)) {
                // Locks the anonymous receiver object, which serialises this receiver's two
                // branches but not the other CardReader methods.
                synchronized (this) {
                    // Clears a previous rejection by OpenTask; the next open decides the value
                    // again.
                    acrDeviceSupported = true;
                    UsbDevice device = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    intent.putExtra("theme", mThemeId);

                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        if (device != null) {
                            logMsg("Opening reader: " + device.getDeviceName());
                            // DeviceHasPermission is 1 after a grant, -1 after a denial or a
                            // failed open, and 0 before any answer or after a detach.
                            DeviceHasPermission = 1;
                            // Set before the task starts so that AutoDetectTask's wait loop cannot
                            // miss the open that is under way.
                            openingReader = true;
                            // Since Honeycomb, execute() runs tasks one after another on a single
                            // thread. A plain execute() would queue this open behind a running
                            // AutoDetectTask that is itself waiting on openingReader, so the
                            // thread pool is used instead.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                openTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, device);
                            } else {
                                openTask.execute(device);
                            }
                        }
                    } else {
                        // A denial stops detection: AutoDetectTask leaves its loop, and the
                        // delayed check in detectUsbDevice does not restart it.
                        breakAutodetect = true;
                        autoDetect = false;
                        DeviceHasPermission = -1;
                        MainActivity.menuItemUsb.setIcon(R.drawable.ic_menu_usb_holo_red);
                        logMsg(context.getString(R.string.label_permission_denied_for_device)
                                + device.getDeviceName());
                    }
                }
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                synchronized (this) {
                    UsbDevice device = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                    // Only when the open reader is the device that was removed is it closed, the
                    // flags reset and auto-detection restarted. Other devices leave it open.
                    if (device != null && device.equals(mReaderInstance.getDevice())) {
                        logMsg(context.getString(R.string.label_closing_reader));
                        // CloseTask calls closeReader off the main thread and then sets the dark
                        // USB icon.
                        new CloseTask().execute();
                        // Cleared at once, so the poll listener stops forwarding and getReaderName
                        // returns "" even before the close finishes.
                        isConnectedToReader = false;
                        DeviceHasPermission = 0;
                        Log.d(TAG, "Autodetect ACTION_USB_DEVICE_DETACHED");
                        if (autoDetect) {
                            // Started with execute() after CloseTask, so on the serial executor
                            // the close completes before the detection loop begins.
                            new AutoDetectTask().execute();
                        }
                    }
                }
            }
        }
    };


    /**
     * Creates no Handlers, so detectUsbDevice, sendApdu and sendControl need an instance made with
     * the two-argument constructor.
     */
    public CardReader(Context context){
        _context = context;
    }
    public CardReader(Context context,int mThemeId) {
        _context = context;
        this.mThemeId = mThemeId;
        pollhandler = new Handler();
        detecthandler = new Handler();
        logsHandler = new Handler();
    }

    /**
     * Builds a new Reader, registers the receiver and asks permission for the first supported
     * device. With detect true, a check 4 s later starts AutoDetectTask if no reader has connected
     * and nothing has stopped detection. AutoDetectTask calls it with false on every pass.
     */
    public void detectUsbDevice(boolean detect){
        mManager = (UsbManager)_context.getSystemService(Context.USB_SERVICE);
        mReaderInstance = new Reader(mManager);
        // State changes during the first 2 s are not forwarded; the listener is attached only by
        // the delayed runnable.
        mReaderInstance.setOnStateChangeListener(null);
        pollhandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Reads the field when it runs, so if another pass has replaced mReaderInstance
                // within the 2 s, the listener goes to the newer Reader.
                mReaderInstance.setOnStateChangeListener(cardPollListener);
            }
        }, 2000);

        isConnectedToReader = false;
        registerUsbReceivers();
        listReaders();
        // This only requests permission; the reader is opened later by mReceiver once the grant
        // arrives.
        openReader();
        autoDetect = false;
        if (detect) {
            detecthandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    autoDetect = true;
                    if (!isConnectedToReader && !breakAutodetect) {
                        // closeReader sets breakAutodetect, but AutoDetectTask clears it again at
                        // the start of each pass, so detection still runs.
                        closeReader();
                        autoDetectUsbDevice();
                    }
                }
            }, 4000);
        }
    }

    /**
     * The PendingIntent is rebuilt on every call, before the guard, so openReader always has a
     * current one. The guard is an instance field, so a different CardReader registers its own
     * receiver.
     */
    public synchronized void registerUsbReceivers(){
        mPermissionIntent = PendingIntent.getBroadcast(_context, 0, new Intent(ACTION_USB_PERMISSION), PendingIntent.FLAG_UPDATE_CURRENT);

        // The receiver is registered once; a second registration would deliver each broadcast
        // to it again.
        if (receiversRegistered)
            return;
        receiversRegistered = true;
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        _context.registerReceiver(mReceiver, filter);
    }

    public void autoDetectUsbDevice(){
        new AutoDetectTask().execute();
    }

    /**
     * Makes two passes over the device list, counting supported devices and then filling the
     * array. For example, 3 attached devices of which 2 are supported give an array of length 2 in
     * device-list order. With no supported devices, readerDeviceList keeps its previous value.
     */
    public void listReaders() {
        int count = 0;

        for (UsbDevice device : mManager.getDeviceList().values()) {
            if (mReaderInstance.isSupported(device)) {
                // The logged slot number is the device's index in readerDeviceList, not a card
                // slot.
                logMsg(device.getDeviceName() + " Slot No= " + count);
                count++;
            }
        }

        if (count != 0) {
            readerDeviceList = new String[count];
            count = 0;
            // Relies on the device list holding the same supported devices as in the counting
            // pass, because the array is sized from that count.
            for (UsbDevice device : mManager.getDeviceList().values()) {
                if (mReaderInstance.isSupported(device)) {
                    readerDeviceList[count] = device.getDeviceName();
                    count++;
                }
            }
        }
    }

    /**
     * Returns true when a permission request was sent for the named device, not when the reader is
     * open; a null name or no match returns false.
     */
    public boolean openReader(String deviceName) {
        if (deviceName != null) {
            for (UsbDevice device : mManager.getDeviceList().values()) {
                if (deviceName.equals(device.getDeviceName())) {
                    mManager.requestPermission(device, mPermissionIntent);
                    return true;
                }
            }
        }
        return false;
    }

    public boolean openReader() {
        if (readerDeviceList != null) {
            // Only the first listed supported device is ever requested here.
            String deviceName = readerDeviceList[0];
            for (UsbDevice device : mManager.getDeviceList().values()) {
                if (deviceName.equals(device.getDeviceName())) {
                    mManager.requestPermission(device, mPermissionIntent);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Clears the state listener before closing so no callback fires during the close. Any
     * exception is logged and not rethrown. It also stops detection, so the delayed check in
     * detectUsbDevice and the loop's exit test both see breakAutodetect.
     */
    public void closeReader() {
        breakAutodetect = true;
        try {
            if (mReaderInstance != null) {
                mReaderInstance.setOnStateChangeListener(null);
                mReaderInstance.close();
            }
        } catch (Exception e) {
            Log.d(TAG, "Error in closing reader");
        }
    }

    public String getReaderName() {
        if (!isConnectedToReader) {
            return "";
        }
        return mReaderInstance.getReaderName();
    }

    /**
     * Always queries slot 0. Values outside 0..6 become 0 so that stateStrings cannot be indexed
     * out of range; a state of 9, for example, is logged as "Unknown". An IllegalArgumentException
     * gives -1, and other exceptions propagate to the caller.
     */
    public int getState() {
        int state;
        try {
            _deviceSlotNum = 0;
            state = mReaderInstance.getState(_deviceSlotNum);
            if (state < 0 || state > 6) {
                state = 0;
            }
            logMsg("State: " + stateStrings[state]);
        } catch (IllegalArgumentException e) {
            logMsg(e.toString());
            state = -1;
        }
        return state;
    }

    /**
     * Warm-resets the card and returns its ATR, or a null ATR, length 0 and an exception. It
     * returns null only when the slot is -1.
     */
    public ConnectProgress connectToCard(){
        ConnectProgress progress;
        byte[] atr;


        if (_deviceSlotNum == -1){
            progress = null;
        }else{
            logMsg(_context.getString(R.string.label_connecting_card));
            // powerActionStrings[2] is the "Warm Reset" label, matching the CARD_WARM_RESET action
            // used below.
            logMsg("Slot " + _deviceSlotNum + ": " + powerActionStrings[2] + "...");

            progress = new ConnectProgress();

            try {
                atr = mReaderInstance.power(_deviceSlotNum, Reader.CARD_WARM_RESET);

                logMsg("ATR:");
                logBuffer(atr, atr.length);

                progress.atr = atr;
                progress.atrLength = atr.length;
                progress.e = null;
            } catch (final Exception e) {
                logMsg(e.toString());

                progress.atr = null;
                progress.atrLength = 0;

                // Matches substrings of the exception's toString, which holds both its class name
                // and its message, and swaps in localized messages; any other exception is passed
                // through unchanged.
                if (e.toString().contains("RemovedCardException")) {
                    progress.e = new Exception(_context.getString(R.string.label_error_please_insert_card));
                } else if (e.toString().contains("The reader is not opened")) {
                    progress.e = new Exception(_context.getString(R.string.label_error_please_please_connect_card_reader));
                } else if (e.toString().contains("UnresponsiveCardException")) {
                    progress.e = new Exception(_context.getString(R.string.label_error_invalid_card));
                } else {
                    progress.e = e;
                }
            }
        }
        return progress;
    }

    /**
     * Requests T=0 or T=1 as one bitmask and logs the label "T=0/T=1". A failure is only logged,
     * and the "Setting protocol" line is logged after the attempt whether or not it succeeded.
     */
    public void setProtocol(){
        int preferredProtocols;
        String preferredProtocolsString;
        if (_deviceSlotNum == -1){}else {
            preferredProtocols = 0;
            preferredProtocolsString = "";

            preferredProtocols |= Reader.PROTOCOL_T0;
            preferredProtocolsString = "T=0";

            preferredProtocols |= Reader.PROTOCOL_T1;
            if (preferredProtocolsString != "")
                preferredProtocolsString += "/";
            preferredProtocolsString += "T=1";

            try {
                mReaderInstance.setProtocol(_deviceSlotNum, preferredProtocols);
            } catch (Exception e) {
                logMsg(e.toString());
            }

            logMsg("Slot " + _deviceSlotNum + ": Setting protocol to " + preferredProtocolsString + "...");
        }
    }
    /**
     * Passes the caller's mask through unchanged and logs it as a number.
     */
    public void setProtocol(int Protocol){
        int preferredProtocols;
        if (_deviceSlotNum == -1){}else {
            preferredProtocols = Protocol;
            try {
                mReaderInstance.setProtocol(_deviceSlotNum, preferredProtocols);
            } catch (Exception e) {
                logMsg(e.toString());
            }
            logMsg("Slot " + _deviceSlotNum + ": Setting protocol to " + Protocol + "...");
        }
    }
    /**
     * Returns -1 only when an IllegalArgumentException is caught. Any value other than exactly T0
     * or T1, such as a combined mask, is logged as "Unknown".
     */
    public int getProtocol() {
        int activeProtocol = -1;
        try {
            activeProtocol = mReaderInstance.getProtocol(_deviceSlotNum);
            String activeProtocolString = "Active Protocol: ";
            switch (activeProtocol) {
                case Reader.PROTOCOL_T0:
                    activeProtocolString += "T=0";
                    break;

                case Reader.PROTOCOL_T1:
                    activeProtocolString += "T=1";
                    break;

                default:
                    activeProtocolString += "Unknown";
                    break;
            }
            logMsg(activeProtocolString);

        } catch (IllegalArgumentException e) {
            logMsg(e.toString());
        }
        return activeProtocol;
    }

    /**
     * Powers the slot down and logs whatever bytes the call returns under the "ATR:" label;
     * failures are only logged.
     */
    public void unpowerCard() {
        byte[] returnCode;

        if (_deviceSlotNum == -1 ) {
        } else if (_deviceSlotNum == -1) {
        } else {
                logMsg(_context.getString(R.string.label_disconnecting_card));
                logMsg("Slot " + _deviceSlotNum + ": " + powerActionStrings[Reader.CARD_POWER_DOWN] + "...");
                try {
                    returnCode = mReaderInstance.power(_deviceSlotNum, Reader.CARD_POWER_DOWN);
                    logMsg("ATR:");
                    logBuffer(returnCode, returnCode.length);
                } catch (Exception e) {
                    logMsg(e.toString());
                }
        }
    }

    /**
     * Transmits synchronously into a fresh 300-byte buffer. The returned response is that whole
     * buffer, and only its first responseLength bytes are valid. The slot being -1 gives null, and
     * a failure gives null arrays with the exception.
     */
    public TransmitProgress sendApdu(byte[] command){
        TransmitProgress progress;
        int responseLength;

        if (_deviceSlotNum == -1){
            progress = null;
        }else{
            responseLength = 0;
            byte[] response;

            response = new byte[MAX_BUFFER_SIZE];
            progress = new TransmitProgress();

            try {
                responseLength = mReaderInstance.transmit(_deviceSlotNum, command,command.length, response,response.length);

                progress.command = command;
                progress.commandLength = command.length;
                progress.response = response;
                progress.responseLength = responseLength;
                progress.e = null;

                /* Display data. */
                final TransmitProgress progress1 = progress;
                // The logging runs later on logsHandler's thread, so these lines can appear after
                // the method has returned; the slot number is read when the runnable runs.
                logsHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        logMsg("Slot " + _deviceSlotNum + ": Transmitting APDU...");
                        logMsg("Command:");
                        logBuffer(progress1.command, progress1.commandLength);
                        logMsg("Response:");
                        logBuffer(progress1.response, progress1.responseLength);
                    }
                });
            } catch (Exception e) {
                progress.command = null;
                progress.commandLength = 0;
                progress.response = null;
                progress.responseLength = 0;
                progress.e = e;
            }
        }

        return progress;
    }
    /**
     * Same flow as sendApdu, but sends the command through mReaderInstance.control with the given
     * control code.
     */
    public TransmitProgress sendControl(byte[] command,int controlCode) {
        TransmitProgress progress;
        int responseLength;

        if (_deviceSlotNum == -1) {
            progress = null;
        } else {
            responseLength = 0;
            byte[] response;
            response = new byte[MAX_BUFFER_SIZE];
            progress = new TransmitProgress();

            try {
                responseLength = mReaderInstance.control(_deviceSlotNum,controlCode,command, command.length, response, response.length);

                progress.command = command;
                progress.commandLength = command.length;
                progress.response = response;
                progress.responseLength = responseLength;
                progress.e = null;


                final TransmitProgress progress1 = progress;
                logsHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        logMsg("Slot " + _deviceSlotNum+ ": Transmitting Control...");
                        logMsg("Command:");
                        logBuffer(progress1.command, progress1.commandLength);
                        logMsg("Response:");
                        logBuffer(progress1.response, progress1.responseLength);
                    }
                });
            } catch (Exception e) {
                progress.command = null;
                progress.commandLength = 0;
                progress.response = null;
                progress.responseLength = 0;
                progress.e = e;
            }

        }

        return progress;
    }



    /**
     * Ignores every non-hex character and packs the digits two per byte, high nibble first. "3F
     * 0a" has 4 digits and gives 2 bytes, 0x3F and 0x0A. An odd count keeps only the high nibble
     * of the last byte: "ABC" gives 0xAB and 0xC0.
     */
    private byte[] toByteArray(String hexString) {
        int hexStringLength;
        byte[] byteArray;
        int count;
        char c;
        int i;

        hexStringLength = hexString.length();
        byteArray = null;
        count = 0;

        for (i = 0; i < hexStringLength; i++) {
            c = hexString.charAt(i);
            if (c >= '0' && c <= '9' || c >= 'A' && c <= 'F' || c >= 'a'
                    && c <= 'f') {
                count++;
            }
        }
        // (count + 1) / 2 rounds up, so a trailing single digit still has room.
        byteArray = new byte[(count + 1) / 2];
        boolean first = true;
        int len = 0;
        int value;
        for (i = 0; i < hexStringLength; i++) {
            c = hexString.charAt(i);
            if (c >= '0' && c <= '9') {
                value = c - '0';
            } else if (c >= 'A' && c <= 'F') {
                value = c - 'A' + 10;
            } else if (c >= 'a' && c <= 'f') {
                value = c - 'a' + 10;
            } else {
                value = -1;
            }

            if (value >= 0) {

                if (first) {
                    byteArray[len] = (byte) (value << 4);
                } else {
                    byteArray[len] |= value;
                    len++;
                }

                if (first) {
                    first = false;
                } else {
                    first = true;
                }
            }
        }
        return byteArray;
    }

    /**
     * Logs bytes as two-digit uppercase hex separated by spaces, 32 per line; 40 bytes log as one
     * line of 32 and one of 8. bufferLength must not exceed buffer.length.
     */
    private void logBuffer(byte[] buffer, int bufferLength) {
        String bufferString = "";

        for (int i = 0; i < bufferLength; i++) {
            String hexChar = Integer.toHexString(buffer[i] & 0xFF);
            if (hexChar.length() == 1) {
                hexChar = "0" + hexChar;
            }

            if (i % 32 == 0) {
                // At i == 0 the variable still holds the literal "", so this reference comparison
                // skips an empty first line; after any append it holds a new string and the line
                // is flushed.
                if (bufferString != "") {
                    logMsg(bufferString);
                    bufferString = "";
                }
            }

            bufferString += hexChar.toUpperCase() + " ";
        }

        if (bufferString != "") {
            logMsg(bufferString);
        }
    }

    /**
     * Logcat gets the bare message; DeviceSetupActivity.deviceLogs gets it with the timestamp
     * prefix and a newline.
     */
    private void logMsg(String msg){
        Date date = new Date();
        String fullMsg = dateFormat.format(date) + msg;
        Log.d(TAG,msg);
        DeviceSetupActivity.deviceLogs.append(fullMsg+"\n");
    }



    /**
     * Size of the response buffer that sendApdu and sendControl allocate for each call.
     */
    private static final int MAX_BUFFER_SIZE = 300;
    /**
     * unpowerCard indexes this with Reader.CARD_POWER_DOWN, so that constant must be a valid index
     * whose entry is the right label.
     */
    private static final String[] powerActionStrings = { "Power Down", "Cold Reset", "Warm Reset" };

    /**
     * On success e is null and the buffers are set; on failure both arrays are null and both
     * lengths are 0. As an inner class, each instance holds a reference to its CardReader.
     */
    public class TransmitProgress{
        public Exception e;
        public byte[] command;
        public byte[] response;
        public int responseLength;
        public int commandLength;
    }
    /**
     * On success e is null and atr holds the answer-to-reset bytes; on failure atr is null and
     * atrLength is 0.
     */
    public class ConnectProgress{
        public Exception e;
        public byte[] atr;
        public int atrLength;
    }



    /**
     * Indexed by the clamped value from getState, so it needs exactly seven entries for states 0
     * to 6.
     */
    private static final String[] stateStrings = { "Unknown", "Absent", "Present", "Swallowed", "Powered", "Negotiable", "Specific" };

    /**
     * Static, so every CardReader instance shares this connection state and the detection flags
     * below. Volatile, because the detection loop reads them on its own thread.
     */
    public static volatile boolean isConnectedToReader = false;
    public static volatile int DeviceHasPermission = 0;
    /**
     * Set false when OpenTask rejects the reader by name; set true again on the next permission
     * broadcast.
     */
    public static boolean acrDeviceSupported = true;
    /**
     * Set by a denial, a failed open, a rejected reader and closeReader; cleared at the start of
     * each AutoDetectTask pass.
     */
    private static volatile boolean breakAutodetect= false;
    /**
     * Cleared by detectUsbDevice and by a denial or failed open. Set by the 4 s check and by each
     * loop pass. A detach restarts detection only while it is true.
     */
    private static volatile boolean autoDetect = false;
    /** Set from the permission grant until OpenTask has finished, so detection waits for it. */
    private static volatile boolean openingReader = false;

    /**
     * Device names of the supported devices from the last listReaders call that found any.
     */
    public String[] readerDeviceList;

    private class CloseTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            closeReader();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            MainActivity.menuItemUsb.setIcon(R.drawable.ic_menu_usb_holo_dark);
        }
    }

    /**
     * doInBackground returns the open's exception or null; onPostExecute runs on the main thread
     * and decides whether the reader counts as connected.
     */
    private class OpenTask extends AsyncTask<UsbDevice, Void, Exception> {
        @Override
        protected Exception doInBackground(UsbDevice... params) {
            Exception result = null;
            try {
                mReaderInstance.open(params[0]);
            } catch (Exception e) {
                result = e;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Exception result) {
            if (result != null) {
                logMsg(result.toString());
                breakAutodetect = true;
                autoDetect = false;
                // A failed open is treated like a denial, so detection stops instead of retrying a
                // device held elsewhere.
                DeviceHasPermission = -1;
                MainActivity.showUsbAlertDialog(MainActivity.mainContext.getString(R.string.label_error_card_reader_detection),
                        MainActivity.mainContext.getString(R.string.label_error_device_being_used_by_other_application));
            } else {
                String readerName = mReaderInstance.getReaderName();
                // A null name takes neither branch, so isConnectedToReader stays false and the
                // detection loop tries again.
                if (readerName != null) {
                    /* Only ACS CCID readers are accepted. */
                    if (readerName.contains("ACS CCID")) {
                        MainActivity.menuItemUsb.setIcon(R.drawable.ic_menu_usb_holo_green);
                        isConnectedToReader = true;
                    } else {
                        MainActivity.showUsbAlertDialog(MainActivity.mainContext.getString(R.string.label_error_card_reader_detection),
                                MainActivity.mainContext.getString(R.string.label_error_device_not_supported_please_use_acr38u_reader));
                        mReaderInstance.close();
                        // Stops the detection loop so the rejected reader is not reopened on every
                        // pass.
                        breakAutodetect = true;
                        acrDeviceSupported = false;
                        logMsg("Unsupported device.");
                    }
                }
            }
            // Cleared on every outcome, which releases AutoDetectTask's wait loop.
            openingReader = false;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /* Retries detection every two seconds until a reader connects or detection is stopped. */
    private class AutoDetectTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            while (!isConnectedToReader) {
                breakAutodetect = false;
                // Each pass builds a new Reader, registers the receiver if it is not yet
                // registered and requests permission for the first supported device. The 2 s sleep
                // gives the permission broadcast and OpenTask time to set the flags checked below.
                detectUsbDevice(false);
                try {
                    Thread.sleep(2000);
                    // An open still under way is waited for, so the reader being opened is
                    // neither closed nor replaced below.
                    while (openingReader)
                        Thread.sleep(100);
                } catch (InterruptedException e) {
                    // An interrupt is only printed; the pass continues to the exit test.
                    e.printStackTrace();
                }
                // Set on each pass, so a detach after a later successful connection restarts
                // detection.
                autoDetect = true;
                if (isConnectedToReader || breakAutodetect) {
                    break;
                }
                // Closes this pass's Reader before the next detectUsbDevice replaces it. This also
                // sets breakAutodetect, which the top of the loop clears again.
                closeReader();
            }
            return null;
        }
    }
}
