/*
 * Holds state shared across the app as a process-wide singleton. It owns LiveData holders for
 * status, three settings copies, two version copies, flowmeter readings, battery setup, firmware
 * update progress, archive reads and register state, plus plain holders for UI selections, service
 * data and register record buffers. create() must run before getInstance() returns anything but
 * null, and dispose() drops the singleton so the next create() builds fresh holders. The nested
 * classes define the string status names posted through the LiveData, a lock-guarded record
 * exchange buffer, and static helpers that turn flowmeter type codes and status bit fields into
 * display text.
 */
package ru.vellevik.ast.context;

import android.content.Context;

import androidx.lifecycle.MutableLiveData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.vellevik.ast.R;
import ru.vellevik.ast.astdata.ModemDevice_ArchAsyncInfo;
import ru.vellevik.ast.astdata.ModemDevice_BatterySetup;
import ru.vellevik.ast.astdata.ModemDevice_RegisterRecord;
import ru.vellevik.ast.astdata.ModemDevice_ServiceCmd;
import ru.vellevik.ast.astdata.ModemDevice_Settings;
import ru.vellevik.ast.astdata.ModemDevice_Status;
import ru.vellevik.ast.astdata.ModemDevice_Version;
import ru.vellevik.ast.driver.SERIALDATAService;
import ru.vellevik.ast.helper.Tracer;

public class ContextProvider {
    public static final String TAG = ContextProvider.class.getSimpleName();

    public static final boolean ENABLE_BLE_WORK_CONST = false;
    public static final boolean ENABLE_SWITCH_BATTERY = false;
    public static final boolean ENABLE_SET_BATTERY_CNT = false;

    /**
     * String form of the receive service UUID from SERIALDATAService, kept as a constant so
     * callers can compare it against UUID strings.
     */
    public static final String BLE_UART_SERVICE_UUID = SERIALDATAService.RX_SERVICE_UUID.toString();
    public static final String AST_DEVICE_NAME = "AST";

    public Context getContext() {
        return mContext;
    }
    private Context mContext = null;

    /**
     * Private so that instances come only from create(). The public Common holders declared below
     * are field initializers and run before this body, so they exist even if this body throws.
     */
    private ContextProvider() {
        try
        {
            // Each holder gets a non-null starting value except statusData, whose LiveData starts
            // with a null value. Observers of the other holders can read fields at once without a
            // null check.
            if (statusData == null) {
                statusData = new MutableLiveData<ModemDevice_Status>();
            }

            if (settingsData == null) {
                settingsData = new MutableLiveData<ModemDevice_Settings>(new ModemDevice_Settings());
            }

            if (settingsWData == null) {
                settingsWData = new MutableLiveData<ModemDevice_Settings>(new ModemDevice_Settings());
            }

            if (settingsOData == null) {
                settingsOData = new MutableLiveData<ModemDevice_Settings>(new ModemDevice_Settings());
            }

            if (mDevicesArray == null) {
                mDevicesArray = new ArrayList<>();
            }

            if (mDevRssiValues == null) {
                mDevRssiValues = new HashMap<>();
            }

            if (userPasswordOp == null) {
                userPasswordOp = new MutableLiveData<String>("");
            }

            if (connectionStatus == null)
            {
                // The initial connection state is disconnected with percent -1, the same "unknown
                // progress" marker that BleDeviceInfo uses.
                ConnectionStatus initConnectionStatus = new ConnectionStatus();
                initConnectionStatus.mStatus = ConnectionStatus.DisconnectedFromBleDevice;
                initConnectionStatus.mProcent = -1;
                connectionStatus = new MutableLiveData<>(initConnectionStatus);
            }

            if (progressStatus == null)
            {
                // Progress starts Idle with -1 percent, so a UI bound to it can tell "nothing
                // running" from a real 0%.
                ProgressStatus initProgressStatus = new ProgressStatus();
                initProgressStatus.mStatus = ProgressStatus.Idle;
                initProgressStatus.mPercent = -1;
                progressStatus = new MutableLiveData<>(initProgressStatus);
            }

            if (versionData == null)
            {
                versionData = new MutableLiveData<>(new ModemDevice_Version());
            }

            if (versionOData == null)
            {
                versionOData = new MutableLiveData<>(new ModemDevice_Version());
            }

            if (flowmeterData == null)
            {
                flowmeterData = new MutableLiveData<>(new FlowmeterData());
            }

            if (batterySetupData == null)
            {
                batterySetupData = new MutableLiveData<>(new ModemDevice_BatterySetup());
            }

            if (firmwareData == null)
            {
                firmwareData = new MutableLiveData<>(new FirmwareUpdateData());
            }

            if (archAsyncInfo == null)
            {
                archAsyncInfo = new MutableLiveData<>(new ModemDevice_ArchAsyncInfoEx());
            }

            if (mRegisterRecords == null)
            {
                mRegisterRecords = new MutableLiveData<>(new RegisterData_Live());
            }


        }catch (Exception x){
            // Any exception is only logged. Holders after the failing step stay null, and create()
            // still returns the partly built instance.
            Tracer.get().traceException(TAG, x.getMessage(), x);
        }
    }

    /**
     * Static, so the whole process shares one instance until dispose() clears it.
     */
    private static ContextProvider instance = null;

    /**
     * Builds the instance only on the first call. Every call replaces the stored Context, so the
     * most recent caller's Context is the one getContext() returns.
     */
    public static ContextProvider create(Context context){

        if (instance == null){
            instance = new ContextProvider();
        }

        instance.mContext = context;

        return instance;
    }

    /**
     * Returns null before the first create() and after dispose(). Callers in those windows must
     * check for null.
     */
    public static ContextProvider getInstance() {

        return instance;
    }

    /**
     * Drops the static reference only. Objects already handed out keep working, but the next
     * create() makes new LiveData holders, so observers of the old holders stop getting updates.
     */
    public static void dispose() {

        if (instance != null){

            instance = null;
        }
    }

    /**
     * These are inner, non-static classes, so each holds a reference to this ContextProvider and
     * can only be created through an instance.
     */
    public MainActivityData mMainActivityData = new MainActivityData();
    public SettingsData_Common mSettingsDataCommon = new SettingsData_Common();
    public ServiceData_Common mServiceDataCommon = new ServiceData_Common();
    public StatusData_Common mStatusDataCommon = new StatusData_Common();
    public RegisterData_Common  mRegisterDataCommon = new RegisterData_Common();

    private MutableLiveData<ModemDevice_Status> statusData;
    public MutableLiveData<ModemDevice_Status> getStatusData() {
        return statusData;
    }

    private MutableLiveData<ModemDevice_Settings> settingsData;
    public MutableLiveData<ModemDevice_Settings> getSettingsData() {
        return settingsData;
    }

    private MutableLiveData<ModemDevice_Settings> settingsWData;
    public MutableLiveData<ModemDevice_Settings> getSettingsWData() {
        return settingsWData;
    }

    private MutableLiveData<ModemDevice_Settings> settingsOData;
    public MutableLiveData<ModemDevice_Settings> getSettingsOData() {
        return settingsOData;
    }

    private MutableLiveData<String> userPasswordOp;
    public MutableLiveData<String> getUserPassOp() {
        return userPasswordOp;
    }


    private List<BleDeviceInfo> mDevicesArray;
    public List<BleDeviceInfo> getBleDeviceArray() {
        return mDevicesArray;
    }

    /**
     * Map from a String key to an Integer RSSI value. The shown code only creates it empty and
     * hands it out by reference, so callers fill and read it directly.
     */
    private Map<String, Integer> mDevRssiValues;
    public Map<String, Integer> getBleDeviceRssi() {
        return mDevRssiValues;
    }


    private MutableLiveData<ConnectionStatus> connectionStatus;

    public MutableLiveData<ConnectionStatus> getConnectionStatus() {
        return connectionStatus;
    }

    private MutableLiveData<ProgressStatus> progressStatus;

    public MutableLiveData<ProgressStatus> getProgressStatus() {
        return progressStatus;
    }

    private MutableLiveData<ModemDevice_Version> versionData;

    public MutableLiveData<ModemDevice_Version> getVersionData() {
        return versionData;
    }

    private MutableLiveData<ModemDevice_Version> versionOData;

    public MutableLiveData<ModemDevice_Version> getVersionOData() {
        return versionOData;
    }

    private MutableLiveData<FlowmeterData> flowmeterData;
    public MutableLiveData<FlowmeterData> getFlowmeterData() {
        return flowmeterData;
    }

    private MutableLiveData<ModemDevice_BatterySetup> batterySetupData;

    public MutableLiveData<ModemDevice_BatterySetup> getBatterySetupData() {
        return batterySetupData;
    }

    private MutableLiveData<FirmwareUpdateData> firmwareData;

    public MutableLiveData<FirmwareUpdateData> getFirmwareData() {
        return firmwareData;
    }

    private MutableLiveData<ModemDevice_ArchAsyncInfoEx> archAsyncInfo;

    public MutableLiveData<ModemDevice_ArchAsyncInfoEx> getArchAsyncInfo() {
        return archAsyncInfo;
    }

    private MutableLiveData<RegisterData_Live> mRegisterRecords;
    public MutableLiveData<RegisterData_Live> getRegisterRecords() {
        return mRegisterRecords;
    }

    /**
     * Plain value object posted through connectionStatus. mStatus holds one of the string
     * constants and mProcent a progress value, with -1 used at start.
     */
    public  static  class  ConnectionStatus
    {
        public static final String DisconnectedFromBleDevice = "DisconnectedFromBleDevice";
        public static final String ConnectingToBleDevice = "ConnectingToBleDevice";
        public static final String ConnectedToBleDevice = "ConnectedToBleDevice";
        public static final String DisconnectedFromModemDevice = "DisconnectedFromModemDevice";
        public static final String ConnectingToModemDevice = "ConnectingToModemDevice";
        public static final String ConnectedToModemDevice = "ConnectedToModemDevice";
        public static final String ReadDeviceVersion = "ReadDeviceVersion";
        public static final String ReadBatterySetup = "ReadBatterySetup";
        public static final String ReadArchInfo = "ReadArchInfo";
        public static final String ReadDeviceSettings = "ReadDeviceSettings";
        public static final String ReadDeviceStatus = "ReadDeviceStatus";
        public String mStatus = "";

        public float mProcent = 0;
    }

    public  static  class  RegisterData_Live
    {
        /**
         * size is a count marker placed after the real states, not a state of its own.
         */
        public enum tState
        {
            start,
            execution,
            stop,
            size
        }

        public tState mState;

        public RegisterData_Live()
        {
            Clear();
        }

        /**
         * Resets to stop, which is also the state a new instance starts in.
         */
        public void Clear()
        {
            mState = tState.stop;
        }
    }


    /**
     * Value object posted through progressStatus. mStatus is one of the names below, mPercent the
     * progress, and mClose a flag that starts false.
     */
    public  static  class  ProgressStatus
    {
        public static final String Idle = "Idle";
        public static final String ReadSettings = "ReadSettings";
        public static final String ReadFlowmeterVersion = "ReadFlowmeterVersion";
        public static final String ReadFlowmeterSerial = "ReadFlowmeterSerial";
        public static final String ReadFlowmeterData = "ReadFlowmeterData";
        public static final String ReadVersion = "ReadVersion";
        public static final String ControlReadSettings = "ControlReadSettings";
        public static final String OpenTransit = "OpenTransit";
        public static final String CloseTransit = "CloseTransit";
        public static final String WriteSettings = "WriteSettings";
        public static final String WriteServiceCmd = "WriteServiceCmd";
        public static final String ReadBatterySetup = "ReadBatterySetup";
        public static final String UpdateFirmware = "UpdateFirmware";
        public static final String CompletedSuccessfully = "CompletedSuccessfully";
        public static final String Failed = "Failed";
        public static final String ReadArchInfo = "ReadArchInfo";
        public static final String ReadStatus = "ReadStatus";
        public static final String WritePassword = "WritePassword";
        public static final String ReadAccessLevel = "ReadAccessLevel";
        public static final String WritePasswordOp = "WritePasswordOp";
        public static final String InsufficientAccessLevel = "InsufficientAccessLevel";

        public  String mStatus =  "";
        public  float mPercent = 0;
        public  boolean mClose = false;
    }

    public class MainActivityData
    {
        public int mCategoryIdSelected = R.id.nav_choosedevice;
        public boolean mDisableBreakConnection = false;
    }

    public class SettingsData_Common
    {
        public int mSIMSelected = 0;
        public int mDInputSelected = 0;
        public int mDevSelected = 0;
        public int mAbonentSelected = 0;
        public int mServerSelected = 0;
        public int mSMSDPSelected = 0;
        public Boolean mAboutExtraVisible = false;
    }

    public class ServiceData_Common
    {
        /**
         * Stays null until some caller stores the firmware bytes to upload.
         */
        public byte[] mFile4Update = null;
        public int mBatteriesCnt = 2;
        public float mBatteryCapacity = 19;
        public ModemDevice_ServiceCmd mServiceCmd4Test = new ModemDevice_ServiceCmd();
    }

    public class StatusData_Common
    {
        /**
         * Starts with the ordinals of the idle status and the waiting result, so readers see "no
         * command sent" before any modem status read.
         */
        public ModemDevice_Status.ServCmdStatus _readModemStatus;

        public StatusData_Common()
        {
            _readModemStatus  = new ModemDevice_Status.ServCmdStatus();
            _readModemStatus.Status =  ModemDevice_Status.tGSMCmdStatus.idle_tGSMCmdStatus.ordinal();
            _readModemStatus.Result =  ModemDevice_Status.tGSMCmdResult.wait_tGSMCmdResult.ordinal();
        }
    }

    /**
     * Register records pass through mRegisterRecordsExchange: producers push copies in, and a
     * consumer pops them all out under the same lock. mStartId2Read and mRecords2Read start at 0.
     */
    public class RegisterData_Common
    {
        /**
         * Private lock object, so only this class's methods can hold it and outside code cannot
         * block the exchange buffer by locking this holder.
         */
        private final Object mSync = new Object();
        public int mStartId2Read;
        public int mRecords2Read;

        public List<ModemDevice_RegisterRecord> mRegisterRecords;
        public List<ModemDevice_RegisterRecord> mRegisterRecordsExchange;

        public static final int MAX_RECORDS_TO_READ = 5;

        /**
         * Holds MAX_RECORDS_TO_READ record slots that are created up front. Callers can therefore
         * fill them in place without a null check.
         */
        public ModemDevice_RegisterRecord[]  mArchRecords;


        public RegisterData_Common()
        {
            mRegisterRecords         =  new ArrayList<>();

            mRegisterRecordsExchange =  new ArrayList<>();

            mArchRecords = new ModemDevice_RegisterRecord[MAX_RECORDS_TO_READ];

            for( int i =0;  i < MAX_RECORDS_TO_READ; i++)
                mArchRecords[i] = new ModemDevice_RegisterRecord();
        }

        /**
         * Adds one new record per source element, filled by CopyFrom. Later changes to the
         * caller's array do not reach the buffer. The count is capped by the array length:
         * cntRecords 7 with a 5-element array adds 5, and a count of 0 or less adds nothing.
         */
        public void  PushRecords(ModemDevice_RegisterRecord[] regrecords, int  cntRecords)
        {
            synchronized(mSync)
            {
                for( int i = 0; i < Math.min(cntRecords, regrecords.length);  i++)
                {
                    ModemDevice_RegisterRecord record = new ModemDevice_RegisterRecord();
                    record.CopyFrom(regrecords[i]);
                    mRegisterRecordsExchange.add(record); //добавляем записи в буфер обмена
                }
            }
        }

        /**
         * Same as the array form but takes every element of the list. A null list throws
         * NullPointerException inside the lock, and the lock is still released.
         */
        public void  PushRecords(List<ModemDevice_RegisterRecord> regrecords)
        {
            synchronized(mSync)
            {
                for( int i = 0; i < regrecords.size(); i++)
                {
                    ModemDevice_RegisterRecord record = new ModemDevice_RegisterRecord();
                    record.CopyFrom(regrecords.get(i));
                    mRegisterRecordsExchange.add(record); //добавляем записи в буфер обмена
                }
            }
        }

        /**
         * Moves all buffered records into the caller's list in push order, then empties the
         * buffer, so each record is handed out once. These are the copies made by PushRecords,
         * passed as they are with no second copy. The caller's list itself is not locked.
         */
        public void  PopRecords(List<ModemDevice_RegisterRecord> regrecords)
        {
            synchronized(mSync)
            {
                for( int i = 0; i < mRegisterRecordsExchange.size(); i++)
                {
                    regrecords.add(mRegisterRecordsExchange.get(i)); //считываем записи из буфера обмена
                }
                mRegisterRecordsExchange.clear();
            }
        }

    }

    /**
     * A flowmeter reading with NaN or 0 as "not read" markers, plus static helpers that decode
     * type codes and status words into text.
     */
    public static class FlowmeterData
    {
        /**
         * Indexed by bit position: entry i names bit i of the status word. The order matches the
         * NamurBitNames enum.
         */
        public static String[] StrNamurNames = {"E0", "A1", "E2", "F3", "E4", "E5", "E6", "A7", "F8", "A9", "A10", "E11", "E12","E13", "A14", "A15", "A16", "A17", "A18", "F19", "F20", "F21", "A22", "A23", "A24", "A25", "A26", "A27","F28","A29"};

        public int mDevType;
        public float mDischarge;
        public double mVplus;
        public double mVminus;
        public long mStatus;
        public long mSerial;
        public Boolean mReadResult;
        public Boolean mExecuting;
        public int mReadCnt;

        public FlowmeterData() {
            mDevType = 0;
            mDischarge = Float.NaN;
            // Float.NaN widens to a double NaN, so both voltage fields start as NaN.
            mVplus = Float.NaN;
            mVminus = Float.NaN;
            mStatus = 0;
            mSerial = 0;

            mReadResult = false;
            mExecuting = false;
            mReadCnt = 0;
        }

        /**
         * Resets the reading but keeps mReadCnt, so a read counter survives between readings.
         * ClearAll also resets the counter.
         */
        public void Clear()
        {
            mDevType = 0;
            mDischarge = Float.NaN;
            mVplus = Float.NaN;
            mVminus = Float.NaN;
            mStatus = 0;
            mSerial = 0;

            mReadResult = false;
            mExecuting = false;
        }

        public void ClearAll()
        {
            Clear();
            mReadCnt = 0;
        }

        /**
         * Maps a device type code to a string resource and loads it from the given Context. Codes
         * not listed use devtype_unknown.
         */
        public static String getStrDeviceType(int devtype, Context context)
        {
            int resid = R.string.devtype_unknown;

            switch(devtype)
            {
                case 5897 :
                    resid = R.string.devtype_piterflow_m;
                    break;

                case 5896 :
                    resid = R.string.devtype_piterflow_sv;
                    break;

                case 5895 :
                    resid = R.string.devtype_piterflow_k;
                    break;

                case 5889 :
                    resid = R.string.devtype_piterflow_rs;
                    break;

                case 5890 :
                    resid = R.string.devtype_tv7;
                    break;

                case 5893 :
                    resid = R.string.devtype_adi;
                    break;
            }

            return context.getResources().getString(resid);
        }

        /**
         * Size equals the count of named bits (30). GetStrNamurValue uses it as its loop bound.
         */
        public enum NamurBitNames
        {
            E0,
            A1,
            E2,
            F3,
            E4,
            E5,
            E6,
            A7,
            F8,
            A9,
            A10,
            E11,
            E12,
            E13,
            A14,
            A15,
            A16,
            A17,
            A18,
            F19,
            F20,
            F21,
            A22,
            A23,
            A24,
            A25,
            A26,
            A27,
            F28,
            A29,
            Size,
        }

        /**
         * Lists the names of the set bits among the low 30, in ascending order, separated by ", ".
         * For example, status 5 (bits 0 and 2) gives "E0, E2". Bits 30 and above are ignored, and
         * no set bits give "".
         */
        public static String GetStrNamurValue(long status)
        {
            String  strnamur = "";
            int cnt = 0;

            for(int idx = 0; idx < NamurBitNames.Size.ordinal(); idx++)
            {
                // 1 << idx is an int shift, which is enough because idx never exceeds 29.
                if((status & (1 << idx)) != 0)
                {
                    strnamur += (cnt > 0) ? ", " : "";
                    strnamur += StrNamurNames[idx];
                    ++cnt;
                }
            }

            if(!strnamur.equals("")) return strnamur;
            return "";
        }

        /**
         * Formats an error word in two parts. Part one is a hex code from bits 0 to 11. Part two
         * lists named flags for known bits from bit 16 up, then any other set high bits in hex.
         * Any exception during formatting yields "".
         */
        public static String GetStrObsoleteValue(long status)
        {
            try
            {
                // bitsvalues[i] and strerrcodes[i] pair up by index, so both arrays must keep the
                // same length and order.
                long[] bitsvalues = {(1 << 30), (1 << 29), (1 << 28), (1 << 27), (1 << 26), (1 << 25), (1 << 24), (1 << 20), (1 << 19), (1 << 18), (1 << 17), (1 << 16)};
                String[] strerrcodes = {"RTC", "MG", "W","IN", "IC", "MX", "OF", "GR", "WC", "FR", "RR","K"};

                String strcomonerr = "";
                // Bits 0 to 7 hold the main code and bits 8 to 11 a sub code. For example, status
                // 0x0203 gives main 0x03 and sub 0x02, shown as "03.02". With sub 0 only "03" is
                // shown, and with main 0 this part is skipped entirely.
                long errmacrocode = (status & 0x00FF);
                long errmacroucode = (status & 0x00F00) >> 8;

                if(errmacrocode != 0)
                {
                    if(errmacroucode == 0)
                        strcomonerr +=  String.format("%02X", errmacrocode);
                    else
                        strcomonerr += String.format("%02X.%02X", errmacrocode, errmacroucode);
                }

                // Takes this branch only if any bit from 16 upward is set.
                if((status & 0xFFFFFFFFFFFF0000L) != 0)
                {
                    long mask = 0xFFFFFFFFFFFF0000L;

                    long errlsmicrocode = status & mask;

                    String strerrlsmicrocode = "";

                    for(int idx = 0; idx < strerrcodes.length; idx++)
                    {
                        if((errlsmicrocode & bitsvalues[idx]) != 0)
                        {
                            strerrlsmicrocode += ((strerrlsmicrocode == "") ? "" : ",");
                            strerrlsmicrocode += strerrcodes[idx];

                            // Clears each named bit once it is listed, so that after the loop only
                            // unnamed bits remain for the hex fallback.
                            errlsmicrocode &= ~bitsvalues[idx];
                        }
                    }

                    if(errlsmicrocode != 0)
                    {
                        // Prints the leftover bits as four hex bytes taken from the low 32 bits of
                        // the value. Set bits above bit 31 do not appear in this text.
                        strerrlsmicrocode += String.format((strerrlsmicrocode == "" ? "" : ",") + "0x%02X%02X%02X%02X", (errlsmicrocode >> 24) & 0xFF, (errlsmicrocode >> 16) & 0xFF, (errlsmicrocode >> 8) & 0xFF, (errlsmicrocode >> 0) & 0xFF);
                    }

                    // Joins the two parts with a comma. For example, status 0x00010005 gives "05"
                    // for the low part and "K" for bit 16, so the result is "05,K".
                    strcomonerr += (strcomonerr == "" ? "" : ",");
                    strcomonerr += strerrlsmicrocode;
                }

                if(!strcomonerr.equals("")) return(strcomonerr);
            }
            catch(Exception x)
            {
            }
            return "";
        }

        /**
         * Picks the decoder by device type. Codes 5897 and 5896 use bit names, 5895 and 5889 use
         * the code-plus-flags format, and every other code, or an exception, gives "UNK".
         */
        public static String GetStrErrors(int devtype, long status)
        {
            try {
                switch (devtype) {
                    case 5897:
                    case 5896:
                        return GetStrNamurValue(status);

                    case 5895:
                    case 5889:
                        return GetStrObsoleteValue(status);

                    default:
                        return "UNK";
                }
            }
            catch(Exception x)
            {
            }
            return "UNK";
        }

    }

    /**
     * Wraps the archive read info with the operation kind and two flags that track a read in
     * progress.
     */
    public static class ModemDevice_ArchAsyncInfoEx
    {
        public enum tOperation
        {
            regular,

            entirearch,

            partialarch,

            size
        }

        public ModemDevice_ArchAsyncInfo mArchInfo;

        public tOperation mOperation;

        public Boolean  mExecuting;
        public Boolean  mReadResult;

        public ModemDevice_ArchAsyncInfoEx()
        {
            // Must be assigned before Clear(), because ClearArchInfo() calls mArchInfo.Clear() and
            // would throw NullPointerException on a null field.
            mArchInfo = new ModemDevice_ArchAsyncInfo();

            Clear();
        }

        public void ClearArchInfo()
        {
            mArchInfo.Clear();
        }

        /**
         * Resets only the operation and flags and leaves the archive info untouched. Clear() does
         * both.
         */
        public void ClearService() {
            mOperation = tOperation.regular;

            mExecuting = mReadResult = false;
        }

        public void Clear()
        {
            ClearArchInfo();

            ClearService();
        }
    }

    /**
     * Progress state for a firmware update. Percent is NaN while no progress value is known.
     */
    public static class FirmwareUpdateData
    {
        public enum tOperation
        {
            idle,
            updateFirmware,
            invalidFirmware,
            readAccessLevel,
            writeUserPass,
            insufficientAccessLevel,
            uploading,
            completed,
            failure,
            cancelled,
            size
        }

        public tOperation Operation;
        public float Percent;
        public Boolean Executing;

        public FirmwareUpdateData()
        {
            Clear();
        }

        /**
         * Called by the constructor, so a new instance and a cleared one are in the same idle
         * state.
         */
        public void Clear()
        {
            Operation = tOperation.idle;
            Percent = Float.NaN;
            Executing = false;
        }
    }

}
