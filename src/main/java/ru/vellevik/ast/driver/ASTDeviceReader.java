/*
 * Runs a worker thread that exchanges Modbus requests with a modem device through the transport in
 * ASTDeviceDriver: requests go out through writeData, and the driver reports progress through
 * onSendCompleted and onRecvCompleted, which wake the waiting request loop. While the transport is
 * ready, the thread walks a connection state machine (identify, read all parameters, then
 * monitor). In the monitoring state it serves one queued request per pass (settings write,
 * flowmeter read, service command, firmware upload or archive read), or else polls the status
 * block. Caller threads queue requests through public setters that flip flags under mSync, and
 * setTransportReady(false) clears them all and drops back to the not-connected state. Results and
 * progress go to ContextProvider live values through postValue, while busy, not-busy and Modbus
 * error notices go out as broadcasts through Helper.
 */
package ru.vellevik.ast.driver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.vellevik.ast.R;
import ru.vellevik.ast.astdata.ModemDevice_ArchAsyncInfo;
import ru.vellevik.ast.astdata.ModemDevice_BatterySetup;
import ru.vellevik.ast.astdata.ModemDevice_RegisterRecord;
import ru.vellevik.ast.astdata.ModemDevice_ServiceCmd;
import ru.vellevik.ast.astdata.ModemDevice_Settings;
import ru.vellevik.ast.astdata.ModemDevice_Status;
import ru.vellevik.ast.astdata.ModemDevice_UserPass;
import ru.vellevik.ast.astdata.ModemDevice_ValueType;
import ru.vellevik.ast.astdata.ModemDevice_Version;
import ru.vellevik.ast.common.BufferProvider;
import ru.vellevik.ast.common.CheckSum;
import ru.vellevik.ast.common.EventWaiter;
import ru.vellevik.ast.common.IntWraper;
import ru.vellevik.ast.common.Service;
import ru.vellevik.ast.context.ContextProvider;
import ru.vellevik.ast.helper.Helper;
import ru.vellevik.ast.helper.Tracer;
import ru.vellevik.ast.modbus.ModbusMaster;

public class ASTDeviceReader extends Thread {
    public static final int EXTENDED_MODBUS_SIZE = 350;
    /**
     * Device-specific Modbus exception codes. The constructor pairs each one with a string
     * resource in mExtModbusError, so onModbusErrorReaction can turn such a code in a device reply
     * into readable text.
     */
    public static final int abonent_inactive_error_modbus = 134;
    public static final int ble_interface_only_error_modbus = 129;
    public static final int button_access_needed_error_modbus = 133;
    public static final int command_is_executing_error_modbus = 136;
    public static final int firmware_update_forbidden_error_modbus = 138;
    public static final int firmware_update_in_progress_error_modbus = 143;
    public static final int gsm_task_active_error_modbus = 140;
    public static final int invalid_firmware_crc_error_modbus = 142;
    public static final int invalid_firmware_error_modbus = 141;
    public static final int invalid_sms_number_error_modbus = 137;
    public static final int key_button_access_needed_error_modbus = 132;
    public static final int nonstandart_error_modbus = 128;
    public static final int only_one_sim_available_error_modbus = 139;
    public static final int pass_access_needed_error_modbus = 131;
    public static final int server_inactive_error_modbus = 135;
    public static final int unavailable_when_gsm_active_error_modbus = 130;

    public static final String TAG = ASTDeviceReader.class.getSimpleName();

    private ASTDeviceDriver mASTDeviceDriver = null;

    private boolean mThreadStarted = false;

    /**
     * Guards the transport state, the request flags, the queued service command and the pending
     * register-info operation. Caller threads write these, and the worker thread reads them.
     */
    private final Object mSync = new Object();

    private enum tTransportReady {NotReady, Ready, Size}

    /**
     * Read by run on every pass to choose busyHandler or idleHandler. The retry loops of the
     * transfer helpers also read it and give up at once when it turns NotReady.
     */
    private tTransportReady mTransportReady = tTransportReady.NotReady;

    /**
     * Used for the 100 ms idle wait and for the 500 ms pauses after failed or completed
     * operations. setTransportReady signals it, so a worker sitting in one of these waits can
     * resume when the transport changes.
     */
    private EventWaiter mIdleWaiter = new EventWaiter();

    /**
     * Signalled by onSendCompleted and onRecvCompleted from the driver side. sendData and the
     * request loops wait on them with 3 s or 5 s timeouts, and a timeout counts as a failed
     * attempt.
     */
    private EventWaiter mSendCompleted = new EventWaiter();
    private EventWaiter mRecvCompleted = new EventWaiter();

    /**
     * Handed to every 0x48 query built in readWriteDataDiapason. createQuery_0x48 takes it as an
     * IntWraper, so its value is held here from one request to the next.
     */
    private IntWraper mTransactionId = new IntWraper();

    /**
     * Frame pipeline: a Modbus query is built in mBinTxBuf, wrapped for the transport protocol
     * into mOutBuf and sent. The reply arrives in mInBuf through onRecvCompleted and is unpacked
     * into mBinRxBuf for analyseReply. Each buffer pairs with an IntWraper that holds its current
     * length.
     */
    private IntWraper mBinTxBufLength = new IntWraper();
    private BufferProvider mBinTxBufProvider = new BufferProvider();

    private IntWraper mOutBufLength = new IntWraper();
    private BufferProvider mOutBufProvider = new BufferProvider();

    private IntWraper mInBufLength = new IntWraper();
    private BufferProvider mInBufProvider = new BufferProvider();

    private IntWraper mBinRxBufLength = new IntWraper();
    private BufferProvider mBinRxBufProvider = new BufferProvider();

    /**
     * Filled by analyseReply. A non-zero value after a rejected reply means the device answered
     * with an exception code, which is reported and not retried.
     */
    private IntWraper mErrorCode = new IntWraper();

    /**
     * Last level read by readAccessLevel. Settings writes and the firmware upload need at least 1,
     * and service commands compare it with getServiceCmdAccessLevelNeeded.
     */
    private IntWraper mAccessLevel = new IntWraper();

    /**
     * Device address placed in every query. readFlowmeter sets it to 0 for the reads through the
     * transit and puts the saved value back afterwards.
     */
    private int mNetAddr = 245;
    private ModbusMaster.tTransportProtocol mTransportProtocol = ModbusMaster.tTransportProtocol.modbus_rtu;

    /**
     * Scratch buffer shared by the single-block read and write helpers, each of which calls
     * allocBuffer with its own size and fills it. For that reason writeSettings copies its changed
     * runs into separate arrays before calling other helpers.
     */
    private BufferProvider mDataBufProvider = new BufferProvider();

    private enum tConnectionStatus {NotConnected, Identification, ReadAllParams, Monitoring, Size}

    /**
     * Connection state machine advanced by busyHandler on the worker thread.
     * setTransportReady(false) returns it to NotConnected.
     */
    private tConnectionStatus mConnectionStatus = tConnectionStatus.NotConnected;

    /**
     * One-shot request flags. Public setters raise them, monitoring lowers each one just before
     * running the matching operation, and setTransportReady(false) clears them all.
     */
    private boolean mWriteSettings = false;
    private boolean mReadFlowmeter = false;

    private boolean mWriteServiceCmd = false;

    private boolean mFirmwareUpdate = false;
    /**
     * Cancel requests that are checked between transfers: updateFirmware checks
     * mFirmwareUpdateStop before each firmware block, and readArchRecords checks mReadArchStop
     * before each archive request.
     */
    private boolean mFirmwareUpdateStop = false;

    private boolean mReadEntireArch = false;
    private boolean mReadPartialArch1 = false;
    private boolean mReadPartialArch2 = false;
    private boolean mReadArchStop = false;


    /**
     * Pending arch-info refresh. tOperation.size serves as the value for nothing pending:
     * monitoring checks for it, and both setTransportReady(false) and monitoring restore it once
     * the refresh is taken.
     */
    ContextProvider.ModemDevice_ArchAsyncInfoEx.tOperation mUpdateRegisterInfoType = ContextProvider.ModemDevice_ArchAsyncInfoEx.tOperation.size;
    /**
     * mServiceCmd2Write holds the command queued by setWriteServiceCmd. Monitoring copies it into
     * mServiceCmd2WriteOper and sends that copy.
     */
    private ModemDevice_ServiceCmd mServiceCmd2Write = new ModemDevice_ServiceCmd();
    private ModemDevice_ServiceCmd mServiceCmd2WriteOper = new ModemDevice_ServiceCmd();

    /**
     * Serialized image of mSettings, the last settings read from the device. writeSettings
     * compares the new image with it byte by byte to find the registers that changed.
     */
    byte[] mSettingsArray = null;

    /**
     * Parsed device blocks. Each read helper refills its block in place and then posts that same
     * instance.
     */
    ModemDevice_Version mVersion = new ModemDevice_Version();
    ModemDevice_Status mStatus = new ModemDevice_Status();
    ModemDevice_Settings mSettings = new ModemDevice_Settings();
    /**
     * Copy of mSettings taken after each full parameter read and posted as the settings-to-write
     * value. writeSettings serializes this object.
     */
    ModemDevice_Settings mSettingsW = new ModemDevice_Settings();
    ModemDevice_UserPass mUserPassOp = new ModemDevice_UserPass();
    ModemDevice_BatterySetup mBatterySetup = new ModemDevice_BatterySetup();
    ModemDevice_ArchAsyncInfo mArchAsyncInfo = new ModemDevice_ArchAsyncInfo();

    private List<ModbusMaster.ModbusMasterError> mExtModbusError;

    /**
     * Allocates 1024-byte buffers for the frame pipeline and the scratch buffer, sizes
     * mSettingsArray to one settings block and builds the table of device-specific error texts.
     * The thread is not started here; startThread starts it.
     */
    public ASTDeviceReader(ASTDeviceDriver astDeviceDriver) {
        final int BufSize = 1024;

        mSettingsArray = new byte[ModemDevice_Settings.Size];

        mASTDeviceDriver = astDeviceDriver;
        mBinTxBufProvider.allocBuffer(BufSize);
        mBinRxBufProvider.allocBuffer(BufSize);
        mOutBufProvider.allocBuffer(BufSize);
        mInBufProvider.allocBuffer(BufSize);
        mDataBufProvider.allocBuffer(BufSize);

        mExtModbusError = new ArrayList<>();

        mExtModbusError.add(new ModbusMaster.ModbusMasterError(ASTDeviceReader.nonstandart_error_modbus, R.string.ModbusASTException_nonstandart_error_modbus));
        mExtModbusError.add(new ModbusMaster.ModbusMasterError(ASTDeviceReader.ble_interface_only_error_modbus, R.string.ModbusASTException_ble_interface_only_error_modbus));
        mExtModbusError.add(new ModbusMaster.ModbusMasterError(ASTDeviceReader.unavailable_when_gsm_active_error_modbus, R.string.ModbusASTException_unavailable_when_gsm_active_error_modbus));
        mExtModbusError.add(new ModbusMaster.ModbusMasterError(ASTDeviceReader.pass_access_needed_error_modbus, R.string.ModbusASTException_pass_access_needed_error_modbus));
        mExtModbusError.add(new ModbusMaster.ModbusMasterError(ASTDeviceReader.key_button_access_needed_error_modbus, R.string.ModbusASTException_key_button_access_needed_error_modbus));
        mExtModbusError.add(new ModbusMaster.ModbusMasterError(ASTDeviceReader.button_access_needed_error_modbus, R.string.ModbusASTException_button_access_needed_error_modbus));
        mExtModbusError.add(new ModbusMaster.ModbusMasterError(ASTDeviceReader.abonent_inactive_error_modbus, R.string.ModbusASTException_abonent_inactive_error_modbus));
        mExtModbusError.add(new ModbusMaster.ModbusMasterError(ASTDeviceReader.server_inactive_error_modbus, R.string.ModbusASTException_server_inactive_error_modbus));
        mExtModbusError.add(new ModbusMaster.ModbusMasterError(ASTDeviceReader.command_is_executing_error_modbus, R.string.ModbusASTException_command_is_executing_error_modbus));
        mExtModbusError.add(new ModbusMaster.ModbusMasterError(ASTDeviceReader.invalid_sms_number_error_modbus, R.string.ModbusASTException_invalid_sms_number_error_modbus));
        mExtModbusError.add(new ModbusMaster.ModbusMasterError(ASTDeviceReader.firmware_update_forbidden_error_modbus, R.string.ModbusASTException_firmware_update_forbidden_error_modbus));
        mExtModbusError.add(new ModbusMaster.ModbusMasterError(ASTDeviceReader.only_one_sim_available_error_modbus, R.string.ModbusASTException_only_one_sim_available_error_modbus));
        mExtModbusError.add(new ModbusMaster.ModbusMasterError(ASTDeviceReader.gsm_task_active_error_modbus, R.string.ModbusASTException_gsm_task_active_error_modbus));
        mExtModbusError.add(new ModbusMaster.ModbusMasterError(ASTDeviceReader.invalid_firmware_error_modbus, R.string.ModbusASTException_invalid_firmware_error_modbus));
        mExtModbusError.add(new ModbusMaster.ModbusMasterError(ASTDeviceReader.invalid_firmware_crc_error_modbus, R.string.ModbusASTException_invalid_firmware_crc_error_modbus));
        mExtModbusError.add(new ModbusMaster.ModbusMasterError(ASTDeviceReader.firmware_update_in_progress_error_modbus, R.string.ModbusASTException_firmware_update_in_progress_error_modbus));
    }

    /**
     * Called from the transport side when the link comes up or goes down. Going NotReady resets
     * the connection, so the next ready period starts again from identification. It also drops
     * every queued request, so requests made before a disconnect do not carry over into the next
     * connection.
     */
    public void setTransportReady(boolean transportReady) {
        synchronized (mSync) {
            mTransportReady = transportReady ? tTransportReady.Ready : tTransportReady.NotReady;

            if (mTransportReady == tTransportReady.NotReady) {

                mConnectionStatus = tConnectionStatus.NotConnected;

                mWriteSettings = false;
                mReadFlowmeter = false;
                mWriteServiceCmd = false;
                mFirmwareUpdate = false;
                mFirmwareUpdateStop = false;

                mReadEntireArch = false;
                mReadPartialArch1 = false;
                mReadPartialArch2 = false;
                mReadArchStop = false;

                mUpdateRegisterInfoType = ContextProvider.ModemDevice_ArchAsyncInfoEx.tOperation.size;
            }
            // The idle waiter is signalled in both directions, so the worker sees the new state
            // without waiting out the rest of a pause.
            mIdleWaiter.Interrupt();
        }
    }

    public void setWriteSettings(boolean on) {
        synchronized (mSync) {
            mWriteSettings = on;
        }
    }

    private boolean getWriteSettings() {
        synchronized (mSync) {
            return mWriteSettings;
        }
    }

    public void setReadFlowmeter(boolean on) {
        synchronized (mSync) {
            mReadFlowmeter = on;
        }
    }

    private boolean getReadFlowmeter() {
        synchronized (mSync) {
            return mReadFlowmeter;
        }
    }

    /**
     * Queues a service command. The command is copied only when on is true, so monitoring's call
     * with false and null clears the flag without touching serviceCmd.
     */
    public void setWriteServiceCmd(boolean on, ModemDevice_ServiceCmd serviceCmd) {
        synchronized (mSync) {
            mWriteServiceCmd = on;
            if (on == true) {
                mServiceCmd2Write.CopyFrom(serviceCmd);
            }
        }
    }

    /**
     * The pending command is copied into the caller's object while the lock is held. A later
     * setWriteServiceCmd can then overwrite mServiceCmd2Write without touching the command being
     * sent.
     */
    private boolean getWriteServiceCmd(ModemDevice_ServiceCmd serviceCmd) {
        synchronized (mSync) {
            boolean result = mWriteServiceCmd;
            if (result == true) {
                serviceCmd.CopyFrom(mServiceCmd2Write);
            }
            return result;
        }
    }

    public void setFirmwareUpdate(boolean on) {
        synchronized (mSync) {
            mFirmwareUpdate = on;
        }
    }

    private boolean getFirmwareUpdate() {
        synchronized (mSync) {
            return mFirmwareUpdate;
        }
    }

    public void setFirmwareUpdateStop(boolean stop) {
        synchronized (mSync) {
            mFirmwareUpdateStop = stop;
        }
    }

    private boolean getFirmwareUpdateStop() {
        synchronized (mSync) {
            return mFirmwareUpdateStop;
        }
    }

    public void setReadEntireArch(boolean on) {
        synchronized (mSync) {
            mReadEntireArch = on;
        }
    }

    private boolean getReadEntireArch() {
        synchronized (mSync) {
            return mReadEntireArch;
        }
    }

    public void setReadPartialArch1(boolean on) {
        synchronized (mSync) {
            mReadPartialArch1 = on;
        }
    }

    private boolean getReadPartialArch1() {
        synchronized (mSync) {
            return mReadPartialArch1;
        }
    }

    public void setReadPartialArch2(boolean on) {
        synchronized (mSync) {
            mReadPartialArch2 = on;
        }
    }

    private boolean getReadPartialArch2() {
        synchronized (mSync) {
            return mReadPartialArch2;
        }
    }

    public void setReadArchStop(boolean stop) {
        synchronized (mSync) {
            mReadArchStop = stop;
        }
    }

    private boolean getReadArchStop() {
        synchronized (mSync) {
            return mReadArchStop;
        }
    }

    /**
     * Queues an arch-info refresh tagged with the given operation. Monitoring runs it only when no
     * higher-priority request is pending.
     */
    public void setUpdateRegisterInfoType(ContextProvider.ModemDevice_ArchAsyncInfoEx.tOperation operation) {
        synchronized (mSync) {
            mUpdateRegisterInfoType = operation;
        }
    }

    private ContextProvider.ModemDevice_ArchAsyncInfoEx.tOperation getUpdateRegisterInfoType() {
        ContextProvider.ModemDevice_ArchAsyncInfoEx.tOperation operation = ContextProvider.ModemDevice_ArchAsyncInfoEx.tOperation.size;
        synchronized (mSync) {
            operation = mUpdateRegisterInfoType;
        }

        return operation;
    }

    /**
     * Driver callback after a write finishes; it ends the wait in sendData.
     */
    public void onSendCompleted() {
        mSendCompleted.Interrupt();
    }

    /**
     * Driver callback with a received frame. The bytes are copied and the length is set before
     * signalling, so the waiting loop finds a complete frame and length when it wakes.
     */
    public void onRecvCompleted(byte[] buffer, int offset, int length) {
        mInBufProvider.allocBuffer(length);
        System.arraycopy(buffer, offset, mInBufProvider.getBuffer() , 0, length);
        mInBufLength.setValue(length);
        mRecvCompleted.Interrupt();
    }

    private tTransportReady getTransportReady() {
        synchronized (mSync) {
            return mTransportReady;
        }
    }

    /**
     * mThreadStarted turns repeat calls into no-ops, because a Thread can be started only once.
     * Any exception from start is traced and swallowed.
     */
    public void startThread() {
        try {
            if (!mThreadStarted) {
                mThreadStarted = true;
                start();
            }
        } catch (Exception ex) {
            Tracer.get().traceException(TAG, "run", ex);
        }
    }

    @Override
    public void run() {
        try {
            while (true) {
                // The inner catch keeps the loop running after an exception from either handler,
                // so the worker never leaves run on its own.
                try {
                    switch (getTransportReady()) {
                        case Ready:
                            busyHandler();
                            break;
                        case NotReady:
                        default:
                            idleHandler();
                            break;
                    }
                } catch (Exception ex) {
                    Tracer.get().traceException(TAG, "run", ex);
                }
            }
        } catch (Exception ex) {
            Tracer.get().traceException(TAG, "run", ex);
        }
    }

    /**
     * Without a transport, the thread re-checks the state every 100 ms, or sooner when
     * setTransportReady signals.
     */
    private void idleHandler() {
        mIdleWaiter.Wait(100);
    }

    /**
     * Advances the connection by at most one step per call. NotConnected only posts the connecting
     * status and moves on. A failed identification or parameter read leaves the state unchanged,
     * so it is retried on the next pass after the helper's 500 ms pause. A failed monitoring step
     * restarts from NotConnected.
     */
    private void busyHandler() {
        ContextProvider.ConnectionStatus connsts = ContextProvider.getInstance().getConnectionStatus().getValue();
        switch (mConnectionStatus) {
            case NotConnected:
                mConnectionStatus = tConnectionStatus.Identification;

                connsts.mStatus = "ConnectingToModemDevice";
                connsts.mProcent = -1.0f;
                ContextProvider.getInstance().getConnectionStatus().postValue(connsts);
                break;

            case Identification:
                if (identification()) {
                    mConnectionStatus = tConnectionStatus.ReadAllParams;
                }
                break;

            case ReadAllParams:
                if (readAllParams(true, true)) {
                    connsts.mStatus = "ConnectedToModemDevice";
                    connsts.mProcent = -1.0f;
                    ContextProvider.getInstance().getConnectionStatus().postValue(connsts);

                    mConnectionStatus = tConnectionStatus.Monitoring;

                    // When the status block reports GsmOn as 0, a flowmeter read is queued, so the
                    // first monitoring pass runs it.
                    if (mStatus.GsmOn == 0) {
                        setReadFlowmeter(true);
                    }
                }
                break;

            case Monitoring:
                if (!monitoring()) {
                    mConnectionStatus = tConnectionStatus.NotConnected;
                }
                break;

            default:
                mConnectionStatus = tConnectionStatus.NotConnected;
                break;
        }
    }

    /**
     * Returns false without waiting when the driver refuses the write. Otherwise it returns true
     * only if onSendCompleted fires within timeout ms.
     */
    private boolean sendData(byte[] buffer, int offset, int length, int timeout) {
        boolean result = false;

        if (mASTDeviceDriver.writeData(buffer, offset, length)) {
            result = mSendCompleted.Wait(timeout);
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Reads count input registers with function 0x04 from addr into buffer, split into requests of
     * at most GetMaxRegsEnabled(false) registers. Each request gets up to three attempts, and the
     * whole read stops at the first request that fails. In this class only readFlowmeterData calls
     * it, for the reads made while readFlowmeter has the transit open.
     */
    private boolean readDataDiapason(int addr, int count, byte[] buffer,
                                     ModbusMaster.tTransportProtocol transportProtocol,
                                     Boolean updateConnectionStatus, Boolean updateProgressStatus) {
        boolean result = false;

        int maxRegsEnabled = ModbusMaster.GetMaxRegsEnabled(false);
        ContextProvider.ConnectionStatus connsts = ContextProvider.getInstance().getConnectionStatus().getValue();
        ContextProvider.ProgressStatus procsts = ContextProvider.getInstance().getProgressStatus().getValue();

        try {
            // A negative mProcent or mPercent switches the percentage updates off for the whole
            // read, so a status shown without a percentage keeps that form.
            if (updateConnectionStatus == true && connsts.mProcent >= 0) {
                connsts.mProcent = 0;
                ContextProvider.getInstance().getConnectionStatus().postValue(connsts);
            }
            if (updateProgressStatus == true && procsts.mPercent >= 0) {
                procsts.mPercent = 0;
                ContextProvider.getInstance().getProgressStatus().postValue(procsts);
            }
            int regCounter = count;
            int regAddr = addr;
            int regCount = 0;
            result = false;

            // Each pass reads one chunk. regCounter and regAddr advance only after an accepted
            // reply, so a retried chunk asks for the same address again.
            while (regCounter > 0) {
                if (regCounter > maxRegsEnabled) {
                    regCount = maxRegsEnabled;
                } else {
                    regCount = regCounter;
                }

                result = false;
                // An attempt ends early when the transport goes NotReady, when a reply is
                // accepted, or when the device answers with an exception code, which is reported
                // once and not retried. Send timeouts, receive timeouts and replies rejected
                // without an error code each use up one of the three attempts.
                for (int i = 0; i < 3; ++i) {
                    if (getTransportReady() == tTransportReady.NotReady) {
                        break;
                    }
                    ModbusMaster.createQuery_0x03_0x04(mBinTxBufProvider.getBuffer(), mBinTxBufLength, (byte) mNetAddr, ModbusMaster.FUNCTION_0x04, regAddr, regCount);
                    ModbusMaster.prepareTransportData(mBinTxBufProvider.getBuffer(), mBinTxBufLength.getValue(), mOutBufProvider.getBuffer(), mOutBufLength, transportProtocol);
                    if (sendData(mOutBufProvider.getBuffer(), 0, mOutBufLength.getValue(), 3000)) {
                        if (mRecvCompleted.Wait(3000)
                                && ModbusMaster.unpackTransportData(mInBufProvider.getBuffer(), 0, mInBufLength.getValue(), mBinRxBufProvider.getBuffer(), mBinRxBufLength, transportProtocol)) {
                            // regAddr - addr tells analyseReply where this chunk belongs within
                            // the caller's buffer.
                            if (ModbusMaster.analyseReply(ModbusMaster.FUNCTION_0x04, transportProtocol, mBinRxBufProvider.getBuffer(), mBinRxBufLength.getValue(), regAddr - addr, regCount, 0, 0, buffer, mErrorCode)) {
                                Tracer.get().traceCommon(TAG, "data received");
                                result = true;
                                regCounter -= regCount;
                                regAddr += regCount;
                                break;
                            } else if (mErrorCode.getValue() != 0) {
                                onModbusErrorReaction(mErrorCode.getValue());
                                result = false;
                                break;
                            }
                        }
                    }
                    result = false;
                }
                if (!result) {
                    break;
                }

                // Progress is the share of registers read so far. For example, count 400 read in
                // chunks of 171 posts 42.75, then 85.5, then 100.
                if (updateConnectionStatus == true && connsts.mProcent >= 0) {
                    connsts.mProcent = (float) (count - regCounter) / count * 100.0f;
                    ContextProvider.getInstance().getConnectionStatus().postValue(connsts);
                }
                if (updateProgressStatus == true && procsts.mPercent >= 0) {
                    procsts.mPercent = (float) (count - regCounter) / count * 100.0f;
                    ContextProvider.getInstance().getProgressStatus().postValue(procsts);
                }
            }
        } catch (Exception ex) {
            Tracer.get().traceException(TAG, "run", ex);
        }

        return result;
    }

    /**
     * Writes count holding registers from buffer to addr with function 0x10, in chunks of at most
     * GetMaxRegsEnabled(true) registers and with the same three-attempt rule per chunk as the read
     * path. Here an exception inside an attempt is traced and ends that chunk as failed.
     */
    private boolean writeDataDiapason(int addr, int count, byte[] buffer,
                                      ModbusMaster.tTransportProtocol transportProtocol) {
        boolean result = false;

        int maxRegsEnabled = ModbusMaster.GetMaxRegsEnabled(true);

        int regCounter = count;
        int regAddr = addr;
        int regCount = 0;
        result = false;

        while (regCounter > 0) {
            if (regCounter > maxRegsEnabled) {
                regCount = maxRegsEnabled;
            } else {
                regCount = regCounter;
            }

            result = false;
            for (int i = 0; i < 3; ++i) {
                try {
                    if (getTransportReady() == tTransportReady.NotReady) {
                        break;
                    }
                    // (regAddr - addr) * 2 is the byte offset of this chunk in buffer, at two
                    // bytes per register. For example, a chunk starting 100 registers in begins at
                    // byte 200.
                    ModbusMaster.createQuery_0x10(mBinTxBufProvider.getBuffer(), mBinTxBufLength, (byte) mNetAddr, regAddr, regCount, buffer, (regAddr - addr) * 2);
                    ModbusMaster.prepareTransportData(mBinTxBufProvider.getBuffer(), mBinTxBufLength.getValue(), mOutBufProvider.getBuffer(), mOutBufLength, transportProtocol);
                    if (sendData(mOutBufProvider.getBuffer(), 0, mOutBufLength.getValue(), 5000)) {
                        if (mRecvCompleted.Wait(5000)
                                && ModbusMaster.unpackTransportData(mInBufProvider.getBuffer(), 0, mInBufLength.getValue(), mBinRxBufProvider.getBuffer(), mBinRxBufLength, transportProtocol)) {
                            if (ModbusMaster.analyseReply(ModbusMaster.FUNCTION_0x10, transportProtocol, mBinRxBufProvider.getBuffer(), mBinRxBufLength.getValue(), 0, 0, regAddr, regCount, null, mErrorCode)) {
                                Tracer.get().traceCommon(TAG, "data received");
                                result = true;
                                regCounter -= regCount;
                                regAddr += regCount;
                                break;
                            } else if (mErrorCode.getValue() != 0) {
                                onModbusErrorReaction(mErrorCode.getValue());
                                result = false;
                                break;
                            }
                        }
                    }
                    result = false;
                } catch (Exception ex) {
                    Tracer.get().traceException(TAG, "run", ex);
                    break;
                }
            }
            if (!result) {
                break;
            }

        }

        return result;
    }

    /**
     * The main transfer path to the device: each 0x48 request can read one range and write another
     * at the same time. A zero count leaves that side out, so callers use it read-only (writeCount
     * 0) or write-only (readCount 0). Read chunks are capped at 171 registers and write chunks at
     * 167. Both sides advance together, and the loop runs until both are done or a chunk fails its
     * three attempts.
     */
    private boolean readWriteDataDiapason(int readAddr, int readCount, byte[] readBuffer,
                                          int writeAddr, int writeCount, byte[] writeBuffer,
                                          ModbusMaster.tTransportProtocol transportProtocol, boolean updateConnectionStatus, boolean updateProgressStatus) {
        boolean result = false;
        int maxReadRegsEnabled = 171;
        int maxWriteRegsEnabled = 167;

        ContextProvider.ConnectionStatus connsts = ContextProvider.getInstance().getConnectionStatus().getValue();
        ContextProvider.ProgressStatus procsts = ContextProvider.getInstance().getProgressStatus().getValue();

        try {
            if (updateConnectionStatus == true && connsts.mProcent >= 0) {
                connsts.mProcent = 0;
                ContextProvider.getInstance().getConnectionStatus().postValue(connsts);
            }
            if (updateProgressStatus == true && procsts.mPercent >= 0) {
                procsts.mPercent = 0;
                ContextProvider.getInstance().getProgressStatus().postValue(procsts);
            }
            int readRegCounter = readCount;
            int writeRegCounter = writeCount;

            int readRegAddr = readAddr;
            int writeRegAddr = writeAddr;

            int readRegCount = 0;
            int writeRegCount = 0;

            result = false;

            // When one side finishes first, Math.min makes its count 0 and the remaining requests
            // carry only the other side. For example, reading 200 while writing 10 gives requests
            // of 171 read plus 10 written, then 29 read plus 0 written.
            while (readRegCounter > 0 || writeRegCounter > 0) {
                readRegCount = Math.min(readRegCounter, maxReadRegsEnabled);
                writeRegCount = Math.min(writeRegCounter, maxWriteRegsEnabled);

                result = false;
                for (int i = 0; i < 3; ++i) {
                    try {
                        if (getTransportReady() == tTransportReady.NotReady) {
                            break;
                        }
                        // The write data for this chunk starts (writeRegAddr - writeAddr) * 2
                        // bytes into writeBuffer, just after the registers already written.
                        ModbusMaster.createQuery_0x48(mBinTxBufProvider.getBuffer(), mBinTxBufLength, mTransactionId, (byte) mNetAddr, readRegAddr, readRegCount, writeRegAddr, writeRegCount, writeBuffer, (writeRegAddr - writeAddr) * 2);
                        ModbusMaster.prepareTransportData(mBinTxBufProvider.getBuffer(), mBinTxBufLength.getValue(), mOutBufProvider.getBuffer(), mOutBufLength, transportProtocol);
                        if (sendData(mOutBufProvider.getBuffer(), 0, mOutBufLength.getValue(), 5000)) {
                            if (mRecvCompleted.Wait(5000)
                                    && ModbusMaster.unpackTransportData(mInBufProvider.getBuffer(), 0, mInBufLength.getValue(), mBinRxBufProvider.getBuffer(), mBinRxBufLength, transportProtocol)) {
                                if (ModbusMaster.analyseReply(ModbusMaster.FUNCTION_0x48, transportProtocol, mBinRxBufProvider.getBuffer(), mBinRxBufLength.getValue(), readRegAddr - readAddr, readRegCount, writeRegAddr, writeRegCount, readBuffer, mErrorCode)) {
                                    Tracer.get().traceCommon(TAG, "data received");
                                    result = true;
                                    readRegCounter -= readRegCount;
                                    readRegAddr += readRegCount;
                                    writeRegCounter -= writeRegCount;
                                    writeRegAddr += writeRegCount;
                                    break;
                                } else if (mErrorCode.getValue() != 0) {
                                    onModbusErrorReaction(mErrorCode.getValue());
                                    result = false;
                                    break;
                                }
                            }
                        }
                        result = false;
                    } catch (Exception ex) {
                        Tracer.get().traceException(TAG, "run", ex);
                        result = false;
                        break;
                    }
                }
                if (!result) {
                    break;
                }

                // Progress counts read registers only. Every write-only caller in this class
                // passes false for both flags, so this division by readCount runs only when
                // something is being read.
                if (updateConnectionStatus == true && connsts.mProcent >= 0) {
                    connsts.mProcent = (float) (readCount - readRegCounter) / readCount * 100.0f;
                    ContextProvider.getInstance().getConnectionStatus().postValue(connsts);
                }
                if (updateProgressStatus == true && procsts.mPercent >= 0) {
                    procsts.mPercent = (float) (readCount - readRegCounter) / readCount * 100.0f;
                    ContextProvider.getInstance().getProgressStatus().postValue(procsts);
                }
            }
        } catch (Exception ex) {
            Tracer.get().traceException(TAG, "run", ex);
        }

        return result;
    }

    /**
     * Reads the version, battery-setup and arch-info blocks in that order and stops at the first
     * failure. All three reads post connection and progress status.
     */
    private boolean identification() {
        boolean result = false;

        Boolean updateConnetionStatus = true;
        Boolean updateProgressStatus = true;

        result = true;

        result = readVersion(updateConnetionStatus, updateProgressStatus);
        if (!result) {
            return result;
        }

        result = readBatterySetup(updateConnetionStatus, updateProgressStatus);
        if (!result) {
            return result;
        }

        result = readArchAsyncInfo(updateConnetionStatus, updateProgressStatus, ContextProvider.ModemDevice_ArchAsyncInfoEx.tOperation.regular);
        if (!result) {
            return result;
        }

        return result;
    }

    /**
     * Reads the settings block, then the status block. After the settings read, mSettingsW is
     * reset from it and posted, so the settings to write start from what the device holds. When
     * updateProgressStatus is set, the finally block closes the progress as successful or failed
     * according to result.
     */
    private boolean readAllParams(Boolean updateConnectionStatus, Boolean updateProgressStatus) {
        boolean result = false;

        ContextProvider.ConnectionStatus connsts = ContextProvider.getInstance().getConnectionStatus().getValue();
        ContextProvider.ProgressStatus procsts = ContextProvider.getInstance().getProgressStatus().getValue();

        try {

            if (updateConnectionStatus == true) {
                connsts.mStatus = "ReadDeviceSettings";
                connsts.mProcent = 0;
                ContextProvider.getInstance().getConnectionStatus().postValue(connsts);
            }
            if (updateProgressStatus == true) {
                procsts.mStatus = "ReadSettings";
                procsts.mPercent = 0;
                ContextProvider.getInstance().getProgressStatus().postValue(procsts);
            }
            result = readSettings(updateConnectionStatus, updateProgressStatus);
            if (!result) {
                return result;
            }
            mSettingsW.CopyFrom(mSettings);
            ContextProvider.getInstance().getSettingsWData().postValue(mSettingsW);


            if (updateConnectionStatus == true) {
                connsts.mStatus = "ReadDeviceStatus";
                connsts.mProcent = 0;
                ContextProvider.getInstance().getConnectionStatus().postValue(connsts);
            }
            if (updateProgressStatus == true) {
                procsts.mStatus = "ReadStatus";
                procsts.mPercent = 0;
                ContextProvider.getInstance().getProgressStatus().postValue(procsts);
            }
            // The status read passes true for both flags, whatever this method was given.
            result = readStatus(true, true);
            if (!result) {
                return result;
            }

        } catch (Exception ex) {
            Tracer.get().traceException(TAG, ex.getMessage(), ex);
        } finally {
            if (updateProgressStatus == true) {
                procsts.mStatus = result ? "CompletedSuccessfully" : "Failed";
                procsts.mPercent = -1;
                procsts.mClose = true;
                ContextProvider.getInstance().getProgressStatus().postValue(procsts);
            }
        }

        return result;
    }

    /**
     * Serves at most one queued request per pass, in this priority: settings write, flowmeter
     * read, service command, firmware upload, full archive, partial archive step 1, step 2,
     * arch-info refresh, and otherwise a quiet status poll. Each flag is lowered before its
     * operation runs, so a request raised again during the run waits for a later pass. Only the
     * settings write, the refresh and the poll can return false and so end monitoring; the other
     * operations leave result true even when they fail.
     */
    private boolean monitoring() {
        boolean result = true;
        Boolean updateConnetionStatus = false;
        Boolean updateProgressStatus = true;

        if (getWriteSettings() == true) {
            setWriteSettings(false);
            // A write refused for too low an access level is no link failure: identifying again
            // would overwrite the refusal shown to the user and the edited settings.
            result = writeSettingsEx(updateProgressStatus, updateProgressStatus) || (mAccessLevel.getValue() < 1);
        } else if (getReadFlowmeter() == true) {
            setReadFlowmeter(false);
            readFlowmeter(updateProgressStatus, updateProgressStatus);
        } else if (getWriteServiceCmd(mServiceCmd2WriteOper) == true) {
            setWriteServiceCmd(false, null);
            writeServiceCmdEx(true, mServiceCmd2WriteOper, updateProgressStatus, updateProgressStatus);
        } else if (getFirmwareUpdate() == true) {
            setFirmwareUpdate(false);
            updateFirmware(true, updateProgressStatus, updateProgressStatus);
        } else if (getReadEntireArch() == true) {
            setReadEntireArch(false);
            readEntireArch(updateProgressStatus, updateProgressStatus);
        } else if (getReadPartialArch1() == true) {
            setReadPartialArch1(false);
            readPartialArch1(updateProgressStatus, updateProgressStatus);
        } else if (getReadPartialArch2() == true) {
            setReadPartialArch2(false);
            readPartialArch2(updateProgressStatus, updateProgressStatus);
        } else {
            ContextProvider.ModemDevice_ArchAsyncInfoEx.tOperation operation = getUpdateRegisterInfoType();
            if (operation != ContextProvider.ModemDevice_ArchAsyncInfoEx.tOperation.size) {
                setUpdateRegisterInfoType(ContextProvider.ModemDevice_ArchAsyncInfoEx.tOperation.size);
                result = readArchAsyncInfoEx(updateProgressStatus, updateProgressStatus, operation);
            } else {
                // The periodic poll posts no connection or progress status, so the display stays
                // as it is while nothing else runs. A failed poll returns false and sends
                // busyHandler back to NotConnected.
                result = readStatus(updateConnetionStatus, updateConnetionStatus);
            }
        }

        return result;
    }

    /**
     * Reads the version block as StructSize / 2 registers through a read-only 0x48 request.
     * FromBuffer returns the number of bytes it consumed; if that differs from StructSize, the
     * mismatch is traced and nothing is posted, but the read still counts as a success. A failed
     * read pauses 500 ms, so retries on later passes are spaced out.
     */
    private boolean readVersion(Boolean updateConnectionStatus, Boolean updateProgressStatus) {
        final int ParamAddress = ModemDevice_Version.Addr;
        final int StructSize = ModemDevice_Version.Size;
        final int RegisterCount = (StructSize / 2);

        boolean result = false;

        ContextProvider.ConnectionStatus connsts = ContextProvider.getInstance().getConnectionStatus().getValue();
        ContextProvider.ProgressStatus procsts = ContextProvider.getInstance().getProgressStatus().getValue();
        mDataBufProvider.allocBuffer(StructSize);
        byte data[] = mDataBufProvider.getBuffer();

        if (updateConnectionStatus == true) {
            connsts.mStatus = "ReadDeviceVersion";
            connsts.mProcent = 0;
            ContextProvider.getInstance().getConnectionStatus().postValue(connsts);
        }

        if (updateProgressStatus == true) {
            procsts.mStatus = "ReadVersion";
            procsts.mPercent = 0;
            ContextProvider.getInstance().getProgressStatus().postValue(procsts);
        }

        result = readWriteDataDiapason(ParamAddress, RegisterCount, data, 0, 0, null, mTransportProtocol, updateConnectionStatus, updateProgressStatus);
        if (result) {
            if (mVersion.FromBuffer(data, 0) != StructSize) {
                Tracer.get().traceCommon(TAG, "Unexpected struct length");
            } else {
                ContextProvider.getInstance().getVersionData().postValue(mVersion);
            }
        } else {
            mIdleWaiter.Wait(500);
        }

        return result;
    }

    /**
     * Same pattern as readVersion, for the battery-setup block. writeServiceCmdEx also calls it
     * after a set_battery command, so the posted value reflects the new setup.
     */
    private boolean readBatterySetup(Boolean updateConnectionStatus, Boolean updateProgressStatus) {
        final int ParamAddress = ModemDevice_BatterySetup.Addr;
        final int StructSize = ModemDevice_BatterySetup.Size;
        final int RegisterCount = (StructSize / 2);

        boolean result = false;

        ContextProvider.ConnectionStatus connsts = ContextProvider.getInstance().getConnectionStatus().getValue();
        ContextProvider.ProgressStatus procsts = ContextProvider.getInstance().getProgressStatus().getValue();
        mDataBufProvider.allocBuffer(StructSize);
        byte data[] = mDataBufProvider.getBuffer();

        if (updateConnectionStatus == true) {
            connsts.mStatus = "ReadBatterySetup";
            connsts.mProcent = 0;
            ContextProvider.getInstance().getConnectionStatus().postValue(connsts);
        }
        if (updateProgressStatus == true) {
            procsts.mStatus = "ReadBatterySetup";
            procsts.mPercent = 0;
            ContextProvider.getInstance().getProgressStatus().postValue(procsts);
        }

        result = readWriteDataDiapason(ParamAddress, RegisterCount, data, 0, 0, null, mTransportProtocol, updateConnectionStatus, updateProgressStatus);
        if (result) {
            if (mBatterySetup.FromBuffer(data, 0) != StructSize) {
                Tracer.get().traceCommon(TAG, "Unexpected struct length");
            } else {
                ContextProvider.getInstance().getBatterySetupData().postValue(mBatterySetup);
            }
        } else {
            mIdleWaiter.Wait(500);
        }

        return result;
    }

    /**
     * Wraps readArchAsyncInfo in the busy and not-busy broadcasts. The not-busy broadcast is sent
     * in finally so that it follows every busy one, and an exception becomes a false result.
     */
    private boolean readArchAsyncInfoEx(Boolean updateConnectionStatus, Boolean updateProgressStatus, ContextProvider.ModemDevice_ArchAsyncInfoEx.tOperation operation) {
        boolean result = false;

        try {
            Helper.broadcastUpdate("ACTION_READER_IS_BUSY", ContextProvider.getInstance().getContext());

            result = readArchAsyncInfo(updateConnectionStatus, updateProgressStatus, operation);
        } catch (Exception ex) {
            result = false;
        } finally {
            Helper.broadcastUpdate("ACTION_READER_ISNOT_BUSY", ContextProvider.getInstance().getContext());
        }

        return result;
    }

    /**
     * Reads the arch-info block into mArchAsyncInfo and mirrors the read in the shared arch-info
     * live value. Before the read, that value is cleared and marked executing with the given
     * operation; in finally it is marked finished with the result, even when an exception was
     * swallowed. readEntireArch and readPartialArch2 take the archive bounds from mArchAsyncInfo.
     */
    private boolean readArchAsyncInfo(Boolean updateConnectionStatus, Boolean updateProgressStatus, ContextProvider.ModemDevice_ArchAsyncInfoEx.tOperation operation) {
        final int ParamAddress = ModemDevice_ArchAsyncInfo.Addr;
        final int StructSize = ModemDevice_ArchAsyncInfo.Size;
        final int RegisterCount = (StructSize / 2);
        boolean result = false;

        ContextProvider.ConnectionStatus connsts = ContextProvider.getInstance().getConnectionStatus().getValue();
        ContextProvider.ProgressStatus procsts = ContextProvider.getInstance().getProgressStatus().getValue();
        ContextProvider.ModemDevice_ArchAsyncInfoEx archAsyncInfoEx = ContextProvider.getInstance().getArchAsyncInfo().getValue();
        mDataBufProvider.allocBuffer(StructSize);
        byte data[] = mDataBufProvider.getBuffer();

        result = false;
        try {
            archAsyncInfoEx.Clear();
            archAsyncInfoEx.mExecuting = true;
            archAsyncInfoEx.mOperation = operation;
            ContextProvider.getInstance().getArchAsyncInfo().postValue(archAsyncInfoEx);

            if (updateConnectionStatus == true) {
                connsts.mStatus = "ReadArchInfo";
                connsts.mProcent = 0;
                ContextProvider.getInstance().getConnectionStatus().postValue(connsts);
            }
            if (updateProgressStatus == true) {
                procsts.mStatus = "ReadArchInfo";
                procsts.mPercent = 0;
                ContextProvider.getInstance().getProgressStatus().postValue(procsts);
            }

            result = readWriteDataDiapason(ParamAddress, RegisterCount, data, 0, 0, null, mTransportProtocol, updateConnectionStatus, updateProgressStatus);
            if (result) {
                if (mArchAsyncInfo.FromBuffer(data, 0) != StructSize) {
                    Tracer.get().traceCommon(TAG, "Unexpected struct length");
                } else {
                    archAsyncInfoEx.mArchInfo.CopyFrom(mArchAsyncInfo);
                }
            } else {
                mIdleWaiter.Wait(500);
            }
        } catch (Exception ex) {
        } finally {
            archAsyncInfoEx.mExecuting = false;
            archAsyncInfoEx.mReadResult = result;
            ContextProvider.getInstance().getArchAsyncInfo().postValue(archAsyncInfoEx);
        }

        return result;
    }

    /**
     * Same pattern as readVersion, for the status block. The posted mStatus is also what
     * busyHandler checks for GsmOn.
     */
    private boolean readStatus(Boolean updateConnectionStatus, Boolean updateProgressStatus) {
        final int ParamAddress = ModemDevice_Status.Addr;
        final int StructSize = ModemDevice_Status.Size;
        final int RegisterCount = (StructSize / 2);

        boolean result = false;

        ContextProvider.ConnectionStatus connsts = ContextProvider.getInstance().getConnectionStatus().getValue();
        ContextProvider.ProgressStatus procsts = ContextProvider.getInstance().getProgressStatus().getValue();
        mDataBufProvider.allocBuffer(StructSize);
        byte data[] = mDataBufProvider.getBuffer();

        if (updateConnectionStatus == true) {
            connsts.mStatus = "ReadDeviceStatus";
            connsts.mProcent = 0;
            ContextProvider.getInstance().getConnectionStatus().postValue(connsts);
        }
        if (updateProgressStatus == true) {
            procsts.mStatus = "ReadStatus";
            procsts.mPercent = 0;
            ContextProvider.getInstance().getProgressStatus().postValue(procsts);
        }

        result = readWriteDataDiapason(ParamAddress, RegisterCount, data, 0, 0, null, mTransportProtocol, updateConnectionStatus, updateProgressStatus);
        if (result) {
            if (mStatus.FromBuffer(data, 0) != StructSize) {
                Tracer.get().traceCommon(TAG, "Unexpected struct length");
            } else {
                ContextProvider.getInstance().getStatusData().postValue(mStatus);
            }
        } else {
            mIdleWaiter.Wait(500);
        }

        return result;
    }

    /**
     * Writes the operator password from the shared user-pass value into the password block as a
     * write-only request. The progress text is posted before the size check, and the write itself
     * posts no status. A successful write pauses 500 ms, and each caller in this class reads the
     * access level again right after this returns.
     */
    private boolean writeUserPassOp(String strPass, Boolean updateConnectionStatus, Boolean updateProgressStatus) {
        final int ParamAddress = ModemDevice_UserPass.AddrOp;
        final int RegisterCount = (ModemDevice_UserPass.Size / 2);

        boolean result = false;

        mDataBufProvider.allocBuffer(RegisterCount * 2);
        byte data[] = mDataBufProvider.getBuffer();

        mUserPassOp._strpass = strPass;
        int size = mUserPassOp.ToBuffer(data, 0);

        ContextProvider.ProgressStatus procsts = ContextProvider.getInstance().getProgressStatus().getValue();

        if (updateProgressStatus == true) {
            procsts.mStatus = "WritePasswordOp";
            procsts.mPercent = -1;
            ContextProvider.getInstance().getProgressStatus().postValue(procsts);
        }

        if (size != RegisterCount * 2) {
            Tracer.get().traceCommon(TAG, "Unexpected struct length");
            return result;
        }

        Boolean updateConnetionStatus = false;
        Boolean updateProgressStatus2Write = false;
        result = readWriteDataDiapason(0, 0, null, ParamAddress, RegisterCount, data, mTransportProtocol, updateConnetionStatus, updateProgressStatus2Write);

        if (result) {
            mIdleWaiter.Wait(500);
        }

        return result;
    }

    /**
     * Same pattern as readVersion, for the settings block. It posts mSettings but leaves
     * mSettingsW untouched, so the check read after a write does not overwrite mSettingsW.
     */
    private boolean readSettings(Boolean updateConnectionStatus, Boolean updateProgressStatus) {
        final int ParamAddress = ModemDevice_Settings.Addr;
        final int StructSize = ModemDevice_Settings.Size;
        final int RegisterCount = (StructSize / 2);

        boolean result = false;

        ContextProvider.ConnectionStatus connsts = ContextProvider.getInstance().getConnectionStatus().getValue();
        ContextProvider.ProgressStatus procsts = ContextProvider.getInstance().getProgressStatus().getValue();
        mDataBufProvider.allocBuffer(StructSize);
        byte data[] = mDataBufProvider.getBuffer();

        if (updateConnectionStatus == true) {
            connsts.mStatus = "ReadDeviceSettings";
            connsts.mProcent = 0;
            ContextProvider.getInstance().getConnectionStatus().postValue(connsts);
        }
        if (updateProgressStatus == true) {
            procsts.mStatus = "ReadSettings";
            procsts.mPercent = 0;
            ContextProvider.getInstance().getProgressStatus().postValue(procsts);
        }

        result = readWriteDataDiapason(ParamAddress, RegisterCount, data, 0, 0, null, mTransportProtocol, updateConnectionStatus, updateProgressStatus);
        if (result) {
            if (mSettings.FromBuffer(data, 0) != StructSize) {
                Tracer.get().traceCommon(TAG, "Unexpected struct length");
            } else {
                ContextProvider.getInstance().getSettingsData().postValue(mSettings);
            }
        } else {
            mIdleWaiter.Wait(500);
        }

        return result;
    }

    /**
     * Writes only the settings registers that differ from the last read, framed by service
     * commands: a start command, one write-only request per changed run, then a stop command that
     * carries the CRC-16 of the whole new settings image. When nothing changed, neither command is
     * sent and the method returns true.
     */
    private boolean writeSettings() {
        final int StructSize = ModemDevice_Settings.Size;

        boolean result = false;
        ModemDevice_ServiceCmd modemDevice_ServiceCmd = new ModemDevice_ServiceCmd();

        List<Integer> addrList = new ArrayList<Integer>();
        List<byte[]> dataList = new ArrayList<byte[]>();

        // Bit 0 of the permission flags is cleared before every write, whatever the edited value
        // holds.
        mSettingsW._permissions._flags &= ~1L;
        // When the read version reports no pressure support, the pressure-sensor mode, the SMS
        // informer bits 0x40 and 0x80, and the four pressure informer flags are cleared from what
        // gets written.
        if (ModemDevice_Version.HasPressure(mVersion) == false) {
            mSettingsW._inputs._dp1Conf &= ~ModemDevice_Settings.ModemDevice_Settings_Inputs.DP1_PSENS_MODE;

            mSettingsW._sms._informerPermissions &= ~0x40L;
            mSettingsW._sms._informerPermissions &= ~0x80L;

            mSettingsW._inputs._pMeasInformer &= ~ModemDevice_Settings.ModemDevice_Settings_Inputs.PMEAS_LOW_ABONENT1;
            mSettingsW._inputs._pMeasInformer &= ~ModemDevice_Settings.ModemDevice_Settings_Inputs.PMEAS_HIGH_ABONENT1;
            mSettingsW._inputs._pMeasInformer &= ~ModemDevice_Settings.ModemDevice_Settings_Inputs.PMEAS_LOW_ABONENT2;
            mSettingsW._inputs._pMeasInformer &= ~ModemDevice_Settings.ModemDevice_Settings_Inputs.PMEAS_HIGH_ABONENT2;
        }

        mDataBufProvider.allocBuffer(StructSize);
        byte data[] = mDataBufProvider.getBuffer();
        int size = 0;

        size = mSettingsW.ToBuffer(data, 0);
        // The CRC covers all StructSize bytes of the new image, changed or not. It is computed now
        // and sent later in the stop command.
        int crc16 = CheckSum.crc16(data, 0, StructSize);

        if (size != StructSize) {
            Tracer.get().traceCommon(TAG, "Unexpected struct length");
            return result;
        }

        // Serializing the last-read settings lets the diff below compare raw bytes of the old and
        // new images.
        mSettings.ToBuffer(mSettingsArray, 0);

        // The changed runs are copied into their own arrays here. The start command below goes
        // through helpers that refill mDataBufProvider, and those helpers cannot alter the data
        // still to be written.
        createSubdiapasonsArray(data, mSettingsArray, ModemDevice_Settings.Addr, StructSize, addrList, dataList);
        if (addrList.size() > 0) {
            // The start command carries the protocol ordinal in _ushort. Its close flag and both
            // status flags are false, so it posts no progress of its own.
            modemDevice_ServiceCmd._cmd = ModemDevice_ServiceCmd.tServiceCmdCode.start_write_settings_service_cmd.ordinal();
            modemDevice_ServiceCmd._ushort = ModemDevice_ServiceCmd.tProtocol.modbus_RTU_protocol.ordinal();
            result = writeServiceCmdEx(false, modemDevice_ServiceCmd, false, false);
            if (!result) {
                mIdleWaiter.Wait(500);
                return result;
            }
        }

        Boolean updateConnectionStatus = false;
        Boolean updateProgressStatus = false;
        // With no changes there is nothing to write, and that counts as written.
        result = addrList.isEmpty();
        // Runs are written in address order, and the loop stops at the first run that fails. Each
        // run holds whole registers, so length / 2 is its register count.
        for (int i = 0; i < addrList.size(); ++i) {
            result = readWriteDataDiapason(0, 0, null, addrList.get(i), dataList.get(i).length / 2, dataList.get(i), mTransportProtocol, updateConnectionStatus, updateProgressStatus);
            if (!result) {
                break;
            }
        }

        if (result) {
            mIdleWaiter.Wait(500);
        }

        // The stop command is sent whenever the start command was sent, even when a run failed to
        // write; a failed run still fails the whole write.
        if (addrList.size() > 0) {
            modemDevice_ServiceCmd._cmd = ModemDevice_ServiceCmd.tServiceCmdCode.stop_write_settings_service_cmd.ordinal();
            // The stop command reuses the same command object, with its code changed and _ushort
            // replaced by the CRC computed above.
            modemDevice_ServiceCmd._ushort = crc16;

            result = writeServiceCmdEx(false, modemDevice_ServiceCmd, updateConnectionStatus, updateProgressStatus) && result;
            if (!result) {
                mIdleWaiter.Wait(500);
                return result;
            }
        }

        return result;
    }

    /**
     * Writes the settings under the device's access rules. It reads the access level; when that
     * level is below 1, it writes the operator password and reads the level again. It then writes
     * the settings and reads them back as a check. Each failed step posts Failed and returns; the
     * not-busy broadcast is sent in finally, and CompletedSuccessfully with close is posted only
     * when every step succeeded.
     */
    private boolean writeSettingsEx(Boolean updateConnectionStatus, Boolean updateProgressStatus) {
        boolean result = false;

        ContextProvider.ProgressStatus procsts = ContextProvider.getInstance().getProgressStatus().getValue();

        try {
            Helper.broadcastUpdate("ACTION_READER_IS_BUSY", ContextProvider.getInstance().getContext());

            result = false;
            if (updateProgressStatus == true) {
                procsts.mStatus = "ReadAccessLevel";
                procsts.mPercent = -1;
                ContextProvider.getInstance().getProgressStatus().postValue(procsts);
            }

            result = readAccessLevel(true, true);
            if (!result) {
                if (updateProgressStatus == true) {
                    procsts.mStatus = "Failed";
                    procsts.mPercent = -1;
                    ContextProvider.getInstance().getProgressStatus().postValue(procsts);
                }
                return result;
            }

            // Example: a level of 0 triggers the password write. If the level read afterwards is
            // still 0, the branch below reports InsufficientAccessLevel.
            if (mAccessLevel.getValue() < 1) {
                if (updateProgressStatus == true) {
                    procsts.mStatus = "WritePassword";
                    procsts.mPercent = -1;
                    ContextProvider.getInstance().getProgressStatus().postValue(procsts);
                }

                result = writeUserPassOp(ContextProvider.getInstance().getUserPassOp().getValue(), true, true);
                if (!result) {
                    if (updateProgressStatus == true) {
                        procsts.mStatus = "Failed";
                        procsts.mPercent = -1;
                        ContextProvider.getInstance().getProgressStatus().postValue(procsts);
                    }
                    return result;
                }

                if (updateProgressStatus == true) {
                    procsts.mStatus = "ReadAccessLevel";
                    procsts.mPercent = -1;
                    ContextProvider.getInstance().getProgressStatus().postValue(procsts);
                }

                result = readAccessLevel(true, true);
                if (!result) {
                    if (updateProgressStatus == true) {
                        procsts.mStatus = "Failed";
                        procsts.mPercent = -1;
                        ContextProvider.getInstance().getProgressStatus().postValue(procsts);
                    }
                    return result;
                }
            }

            if (mAccessLevel.getValue() >= 1) {
                if (updateProgressStatus == true) {
                    procsts.mStatus = "WriteSettings";
                    procsts.mPercent = -1;
                    ContextProvider.getInstance().getProgressStatus().postValue(procsts);
                }

                result = writeSettings();
                if (!result) {
                    if (updateProgressStatus == true) {
                        procsts.mStatus = "Failed";
                        procsts.mPercent = -1;
                        ContextProvider.getInstance().getProgressStatus().postValue(procsts);
                    }
                    return result;
                }

                if (updateProgressStatus == true) {
                    procsts.mStatus = "ControlReadSettings";
                    procsts.mPercent = -1;
                    ContextProvider.getInstance().getProgressStatus().postValue(procsts);
                }

                // The check read refreshes mSettings, which becomes the baseline for the next diff
                // in writeSettings.
                result = readSettings(updateConnectionStatus, updateProgressStatus);
                if (!result) {
                    if (updateProgressStatus == true) {
                        procsts.mStatus = "Failed";
                        procsts.mPercent = -1;
                        ContextProvider.getInstance().getProgressStatus().postValue(procsts);
                    }
                    return result;
                }

            } else {
                if (updateProgressStatus == true) {
                    procsts.mStatus = "InsufficientAccessLevel";
                    procsts.mPercent = -1;
                    ContextProvider.getInstance().getProgressStatus().postValue(procsts);
                }
                result = false;
            }
        } catch (Exception ex) {
            Tracer.get().traceException(TAG, ex.getMessage(), ex);
            result = false;
        } finally {
            if (result == true && updateProgressStatus == true) {
                procsts.mStatus = "CompletedSuccessfully";
                procsts.mPercent = -1;
                procsts.mClose = true;
                ContextProvider.getInstance().getProgressStatus().postValue(procsts);
            }
            Helper.broadcastUpdate("ACTION_READER_ISNOT_BUSY", ContextProvider.getInstance().getContext());
        }

        return result;
    }

    /**
     * Reads the single access-level register. The level is stored only after a successful read, so
     * after a failure mAccessLevel keeps its previous value.
     */
    private boolean readAccessLevel(Boolean updateConnectionStatus, Boolean updateProgressStatus) {
        final int ParamAddress = ModemDevice_Status.AddrAccessLevel;
        final int StructSize = 2;
        final int RegisterCount = (StructSize / 2);

        boolean result = false;

        mDataBufProvider.allocBuffer(StructSize);
        byte data[] = mDataBufProvider.getBuffer();

        ContextProvider.ProgressStatus procsts = ContextProvider.getInstance().getProgressStatus().getValue();

        if (updateProgressStatus == true) {
            procsts.mStatus = "ReadAccessLevel";
            procsts.mPercent = -1;
            ContextProvider.getInstance().getProgressStatus().postValue(procsts);
        }

        result = readWriteDataDiapason(ParamAddress, RegisterCount, data, 0, 0, null, mTransportProtocol, updateConnectionStatus, updateProgressStatus);
        if (result) {
            // data[1] is taken as the high byte and data[0] as the low byte, so the bytes {0x02,
            // 0x00} give level 2.
            mAccessLevel.setValue(data[1] << 8 | data[0]);
        } else {
            mIdleWaiter.Wait(500);
        }

        return result;
    }

    /**
     * Serializes the command and writes it, write-only, to the service-command block, posting only
     * the WriteServiceCmd text. A successful write is followed by a 500 ms pause.
     */
    private boolean writeServiceCmd(ModemDevice_ServiceCmd serviceCmd, Boolean updateConnectionStatus, Boolean updateProgressStatus) {
        final int ParamAddress = ModemDevice_ServiceCmd.Addr;
        final int StructSize = ModemDevice_ServiceCmd.Size;
        boolean result = false;

        mDataBufProvider.allocBuffer(StructSize);
        byte data[] = mDataBufProvider.getBuffer();
        int size = 0;

        size = serviceCmd.ToBuffer(data, 0);

        ContextProvider.ProgressStatus procsts = ContextProvider.getInstance().getProgressStatus().getValue();

        if (updateProgressStatus == true) {
            procsts.mStatus = "WriteServiceCmd";
            procsts.mPercent = -1;
            ContextProvider.getInstance().getProgressStatus().postValue(procsts);
        }

        if (size != StructSize) {
            Tracer.get().traceCommon(TAG, "Unexpected struct length");
            return result;
        }

        Boolean updateConnetionStatus = false;
        Boolean updateProgressStatus2Write = false;

        result = readWriteDataDiapason(0, 0, null, ParamAddress, StructSize / 2, data, mTransportProtocol, updateConnetionStatus, updateProgressStatus2Write);

        if (result) {
            mIdleWaiter.Wait(500);
        }

        return result;
    }

    /**
     * Maps a command code to the access level it needs. It returns -1 when _cmd matches no
     * tServiceCmdCode constant, 0 for the commands listed, 6 for default_manufacture_service_cmd
     * and 1 for every other code. writeServiceCmdEx tries the operator password only for odd
     * levels, so a need of 6 is met only by a level the device already grants.
     */
    private int getServiceCmdAccessLevelNeeded(ModemDevice_ServiceCmd serviceCmd) {
        int result = 0;

        ModemDevice_ServiceCmd.tServiceCmdCode cmd = ModemDevice_ServiceCmd.tServiceCmdCode.fromOrdinal(serviceCmd._cmd);
        if (cmd == null) {
            return -1;
        }
        switch (cmd) {
            // Each case falls through its empty block to the assignment below it.
            case reset_access_level_service_cmd: {
            }
            result = 0;
            break;

            case default_manufacture_service_cmd: {
            }
            result = 6;
            break;

            case terminate_tcp_session_service_cmd: {
            }
            result = 0;
            break;

            case reconnect_tcp_timeout_service_cmd: {
            }
            result = 0;
            break;

            case acknowledge_hardware_errors_service_cmd: {
            }
            result = 0;
            break;

            case update_pressure_service_cmd: {
            }
            result = 0;
            break;

            case goto_rtu_protocol_service_cmd: {
            }
            result = 0;
            break;

            case goto_ascii_protocol_service_cmd: {
            }
            result = 0;
            break;

            case goto_tcp_protocol_service_cmd: {
            }
            result = 0;
            break;

            case goto_rs_protocol_service_cmd: {
            }
            result = 0;
            break;

            case goto_transparent_protocol_service_cmd: {
            }
            result = 0;
            break;

            case goto_default_protocol_service_cmd: {
            }
            result = 0;
            break;

            case set_rs485_modbus_slave_service_cmd: {
            }
            result = 0;
            break;

            case ble_rs485_transit_enable_service_cmd: {
            }
            result = 0;
            break;

            case ble_rs485_transit_disable_service_cmd: {
            }
            result = 0;
            break;

            default:
                result = 1;
        }

        return result;
    }

    /**
     * Sends a service command after checking the access level. It reads the level first; when the
     * level is below the need and the need is odd, it writes the operator password and reads the
     * level again. The command is sent only if the level then meets the need, and battery and
     * archive-erase commands are followed by a re-read of the affected block. closeProgressStatus
     * decides whether a success also closes the progress, so callers that chain commands can keep
     * it open.
     */
    private boolean writeServiceCmdEx(boolean closeProgressStatus, ModemDevice_ServiceCmd serviceCmd, Boolean updateConnectionStatus, Boolean updateProgressStatus) {
        boolean result = false;

        ContextProvider.ProgressStatus procsts = ContextProvider.getInstance().getProgressStatus().getValue();

        try {
            int serviceCmdAccessLevelNeeded = getServiceCmdAccessLevelNeeded(serviceCmd);

            Helper.broadcastUpdate("ACTION_READER_IS_BUSY", ContextProvider.getInstance().getContext());

            if (updateProgressStatus == true) {
                procsts.mStatus = "ReadAccessLevel";
                procsts.mPercent = -1;
                ContextProvider.getInstance().getProgressStatus().postValue(procsts);
            }

            result = readAccessLevel(updateConnectionStatus, updateProgressStatus);

            // Example: a need of 1 with level 0 gives 0 < 1 and 1 & 1 = 1, so the password is
            // written. A need of 6 with level 3 skips the password because 6 is even, and the
            // level check below then fails.
            if (!result) {
                if (updateProgressStatus == true) {
                    procsts.mStatus = "Failed";
                    procsts.mPercent = -1;
                    ContextProvider.getInstance().getProgressStatus().postValue(procsts);
                }
            } else if (mAccessLevel.getValue() < serviceCmdAccessLevelNeeded && ((serviceCmdAccessLevelNeeded & 0x1) != 0)) {

                if (updateProgressStatus == true) {
                    procsts.mStatus = "WritePassword";
                    procsts.mPercent = -1;
                    ContextProvider.getInstance().getProgressStatus().postValue(procsts);
                }

                result = writeUserPassOp(ContextProvider.getInstance().getUserPassOp().getValue(), updateConnectionStatus, updateProgressStatus);

                if (!result) {
                    if (updateProgressStatus == true) {
                        procsts.mStatus = "Failed";
                        procsts.mPercent = -1;
                        ContextProvider.getInstance().getProgressStatus().postValue(procsts);
                    }

                } else {
                    if (updateProgressStatus == true) {
                        procsts.mStatus = "ReadAccessLevel";
                        procsts.mPercent = -1;
                        ContextProvider.getInstance().getProgressStatus().postValue(procsts);
                    }

                    result = readAccessLevel(updateConnectionStatus, updateProgressStatus);

                    if (!result) {
                        if (updateProgressStatus == true) {
                            procsts.mStatus = "Failed";
                            procsts.mPercent = -1;
                            ContextProvider.getInstance().getProgressStatus().postValue(procsts);
                        }
                    }
                }
            }

            // An empty branch, because a failure above has already posted Failed.
            if (!result) {
            } else if (mAccessLevel.getValue() >= serviceCmdAccessLevelNeeded) {
                if (updateProgressStatus == true) {
                    procsts.mStatus = "WriteServiceCmd";
                    procsts.mPercent = -1;
                    ContextProvider.getInstance().getProgressStatus().postValue(procsts);
                }

                result = writeServiceCmd(serviceCmd, updateConnectionStatus, updateProgressStatus);

                if (!result) {
                    if (updateProgressStatus == true) {
                        procsts.mStatus = "Failed";
                        procsts.mPercent = -1;
                        ContextProvider.getInstance().getProgressStatus().postValue(procsts);
                    }

                } else {
                    // Only these two codes trigger a follow-up read. For every other code, result
                    // stays the result of the write.
                    switch (ModemDevice_ServiceCmd.tServiceCmdCode.fromOrdinal(serviceCmd._cmd)) {
                        case set_battery_service_cmd: {
                        }
                        {
                            result = readBatterySetup(updateConnectionStatus, updateProgressStatus);

                            if (!result) {
                                if (updateProgressStatus == true) {
                                    procsts.mStatus = "Failed";
                                    procsts.mPercent = -1;
                                    ContextProvider.getInstance().getProgressStatus().postValue(procsts);
                                }
                            }
                        }
                        break;
                        case erase_async_arch_service_cmd: {
                        }
                        {
                            result = readArchAsyncInfo(updateConnectionStatus, updateProgressStatus, ContextProvider.ModemDevice_ArchAsyncInfoEx.tOperation.regular);

                            if (!result) {
                                if (updateProgressStatus == true) {
                                    procsts.mStatus = "Failed";
                                    procsts.mPercent = -1;
                                    ContextProvider.getInstance().getProgressStatus().postValue(procsts);
                                }
                            }
                        }
                        break;
                    }
                }

            } else {
                if (updateProgressStatus == true) {
                    procsts.mStatus = "InsufficientAccessLevel";
                    procsts.mPercent = -1;
                    ContextProvider.getInstance().getProgressStatus().postValue(procsts);
                }
                result = false;
            }
        } catch (Exception ex) {
            Tracer.get().traceException(TAG, ex.getMessage(), ex);
        } finally {
            if (result == true && updateProgressStatus == true) {
                procsts.mStatus = "CompletedSuccessfully";
                procsts.mPercent = -1;
                if (closeProgressStatus == true) {
                    procsts.mClose = true;
                }
                ContextProvider.getInstance().getProgressStatus().postValue(procsts);
            }
            Helper.broadcastUpdate("ACTION_READER_ISNOT_BUSY", ContextProvider.getInstance().getContext());
        }

        return result;
    }

    /**
     * Reads three ranges with function 0x04 through readDataDiapason at mNetAddr: one register at
     * 0x00 parsed as devType, two at 0x023A parsed as serial, and 24 at 0x0060 for the
     * measurements. Each value is taken out of the scratch buffer before the next read refills it.
     * flowmeterData is filled and marked as read only when all three reads succeed, and each
     * failure pauses 500 ms.
     */
    private boolean readFlowmeterData(int netAddr, ContextProvider.FlowmeterData flowmeterData, Boolean updateConnectionStatus, Boolean updateProgressStatus) {
        boolean result = false;
        ContextProvider.ProgressStatus procsts = ContextProvider.getInstance().getProgressStatus().getValue();

        mDataBufProvider.allocBuffer(24);
        byte data[] = mDataBufProvider.getBuffer();

        if (updateProgressStatus == true) {
            procsts.mStatus = "ReadFlowmeterVersion";
            procsts.mPercent = -1;
            ContextProvider.getInstance().getProgressStatus().postValue(procsts);
        }

        result = readDataDiapason(0x00, 1, data, mTransportProtocol, updateConnectionStatus, updateProgressStatus);

        if (result) {
            int devType = Service.byteArrayToInt(data, 0, 2);

            if (updateProgressStatus == true) {
                procsts.mStatus = "ReadFlowmeterSerial";
                procsts.mPercent = -1;
                ContextProvider.getInstance().getProgressStatus().postValue(procsts);
            }

            result = readDataDiapason(0x023A, 2, data, mTransportProtocol, updateConnectionStatus, updateProgressStatus);
            if (result) {
                long serial = Service.byteArrayToInt(data, 0, 4);

                if (updateProgressStatus == true) {
                    procsts.mStatus = "ReadFlowmeterData";
                    procsts.mPercent = -1;
                    ContextProvider.getInstance().getProgressStatus().postValue(procsts);
                }

                result = readDataDiapason(0x0060, 24, data, mTransportProtocol, updateConnectionStatus, updateProgressStatus);
                if (result) {
                    // The fields are taken by byte offset within the measurement data: a float at
                    // 8, doubles at 16 and 24, and a 4-byte integer at 4.
                    float discharge = Service.byteArrayToFloat(data, 8);
                    double vplus = Service.byteArrayToDouble(data, 16);
                    double vminus = Service.byteArrayToDouble(data, 24);
                    long status = Service.byteArrayToInt(data, 4, 4);

                    flowmeterData.mDevType = devType;
                    flowmeterData.mDischarge = discharge;
                    flowmeterData.mVplus = vplus;
                    flowmeterData.mVminus = vminus;
                    flowmeterData.mStatus = status;
                    flowmeterData.mSerial = serial;
                    flowmeterData.mReadResult = true;

                } else {
                    mIdleWaiter.Wait(500);
                }
            } else {
                mIdleWaiter.Wait(500);
            }
        } else {
            mIdleWaiter.Wait(500);
        }
        return result;
    }

    /**
     * Reads the flowmeter behind the modem: one service command opens the transit, the reads run
     * at address 0, and a second command closes it. The flowmeter live value is cleared, marked
     * executing and has its read counter raised before the work, then is marked idle in finally.
     * The progress ends either as Failed or as CompletedSuccessfully with close.
     */
    private boolean readFlowmeter(Boolean updateConnectionStatus, Boolean updateProgressStatus) {
        boolean result = false;
        boolean subresult = false;
        final int netAddr = 0;

        ModemDevice_ServiceCmd modemDevice_ServiceCmd = new ModemDevice_ServiceCmd();
        // The configured address is saved so that it can be put back after the reads and again in
        // the outer finally.
        int origNetAddr = mNetAddr;

        ContextProvider.FlowmeterData flowmeterData = ContextProvider.getInstance().getFlowmeterData().getValue();
        flowmeterData.Clear();

        ContextProvider.ProgressStatus procsts = ContextProvider.getInstance().getProgressStatus().getValue();

        try {
            Helper.broadcastUpdate("ACTION_READER_IS_BUSY", ContextProvider.getInstance().getContext());

            result = false;
            if (updateProgressStatus == true) {
                procsts.mStatus = "OpenTransit";
                procsts.mPercent = -1;
                ContextProvider.getInstance().getProgressStatus().postValue(procsts);
            }

            flowmeterData.mExecuting = true;
            flowmeterData.mReadCnt++;
            ContextProvider.getInstance().getFlowmeterData().postValue(flowmeterData);

            modemDevice_ServiceCmd._cmd = ModemDevice_ServiceCmd.tServiceCmdCode.ble_rs485_transit_enable_service_cmd.ordinal();
            modemDevice_ServiceCmd._ushort = ModemDevice_ServiceCmd.tProtocol.modbus_RTU_protocol.ordinal();

            result = writeServiceCmdEx(false, modemDevice_ServiceCmd, updateConnectionStatus, updateProgressStatus);

            if (result) {
                // a failed read, or an exception while reading, still closes the transit
                boolean readFailed = false;
                try {
                    // Every query builder takes mNetAddr, so changing it here sends the reads to
                    // address 0. It is restored in finally before the close command, so that
                    // command goes to the saved address.
                    mNetAddr = netAddr;
                    subresult = readFlowmeterData(netAddr, flowmeterData, updateConnectionStatus, updateProgressStatus);
                    readFailed = !subresult;
                } catch (Exception ex) {
                    Tracer.get().traceException(TAG, ex.getMessage(), ex);
                } finally {
                    mNetAddr = origNetAddr;
                }

                if (updateProgressStatus == true) {
                    procsts.mStatus = "CloseTransit";
                    procsts.mPercent = -1;
                    ContextProvider.getInstance().getProgressStatus().postValue(procsts);
                }

                modemDevice_ServiceCmd._cmd = ModemDevice_ServiceCmd.tServiceCmdCode.ble_rs485_transit_disable_service_cmd.ordinal();
                // The close command keeps the protocol _ushort set for the open command. A failed
                // read still makes the whole operation fail once the transit is closed.
                result = writeServiceCmdEx(false, modemDevice_ServiceCmd, updateConnectionStatus, updateProgressStatus) && !readFailed;
            }

        } catch (Exception ex) {
            Tracer.get().traceException(TAG, ex.getMessage(), ex);
            result = false;
        } finally {
            mNetAddr = origNetAddr;

            flowmeterData.mExecuting = false;
            ContextProvider.getInstance().getFlowmeterData().postValue(flowmeterData);

            Helper.broadcastUpdate("ACTION_READER_ISNOT_BUSY", ContextProvider.getInstance().getContext());

            if (!result) {
                if (updateProgressStatus == true) {
                    procsts.mStatus = "Failed";
                    procsts.mPercent = -1;
                    ContextProvider.getInstance().getProgressStatus().postValue(procsts);
                }
            } else {
                if (updateProgressStatus == true) {
                    procsts.mStatus = "CompletedSuccessfully";
                    procsts.mPercent = -1;
                    procsts.mClose = true;
                    ContextProvider.getInstance().getProgressStatus().postValue(procsts);
                }
            }
        }

        return result;
    }

    /**
     * Passes the device-specific table to ModbusMaster.getStrModbusError to get text for the code,
     * then broadcasts the text together with the numeric code.
     */
    private void onModbusErrorReaction(int result) {
        String errorText = ModbusMaster.getStrModbusError(result, ContextProvider.getInstance().getContext().getResources(), mExtModbusError);
        Helper.broadcastUpdate("ACTION_SHOW_MODBUS_ERROR_MESSAGE", ContextProvider.getInstance().getContext(), "ACTION_SHOW_MODBUS_ERROR_MESSAGE_PARAM1", errorText, "ACTION_SHOW_MODBUS_ERROR_MESSAGE_PARAM2", result);
    }

    /**
     * Uploads the firmware image held in the shared service data. After the access-level and
     * password steps, it writes the image to register 2626 in blocks of up to 256 bytes, each
     * behind a 12-byte header. Progress is posted both to the firmware live value and to the
     * progress status. A stop request cancels the upload between blocks, and any failed block ends
     * it.
     */
    private boolean updateFirmware(boolean closeProgressStatus, Boolean updateConnectionStatus, Boolean updateProgressStatus) {
        boolean result = false;
        Boolean updateFirmwareStatus = true;

        ContextProvider.FirmwareUpdateData firmwareUpdateData = ContextProvider.getInstance().getFirmwareData().getValue();
        ContextProvider.ProgressStatus procsts = ContextProvider.getInstance().getProgressStatus().getValue();

        // A packet is DataOffset + BufSize = 268 bytes, the header followed by the file bytes. The
        // last packet can be shorter.
        final int BufSize = 256;
        final int DataOffset = 12;
        final int DataPackSize = DataOffset + BufSize;

        try {
            byte[] file4Update;
            int fileSize;

            // Clearing the stop flag first keeps a stop request left over from an earlier upload
            // from cancelling this one.
            setFirmwareUpdateStop(false);

            if (updateFirmwareStatus == true) {
                firmwareUpdateData.Clear();
                firmwareUpdateData.Operation = ContextProvider.FirmwareUpdateData.tOperation.updateFirmware;
                firmwareUpdateData.Percent = 0.0f;
                firmwareUpdateData.Executing = updateFirmwareStatus;
                ContextProvider.getInstance().getFirmwareData().postValue(firmwareUpdateData);
            }

            // A missing or empty image is reported as invalidFirmware before any device traffic.
            // The not-busy broadcast in finally still runs.
            file4Update = ContextProvider.getInstance().mServiceDataCommon.mFile4Update;
            fileSize = file4Update != null ? file4Update.length : 0;
            if (fileSize <= 0) {
                result = false;
                if (updateFirmwareStatus == true) {
                    firmwareUpdateData.Operation = ContextProvider.FirmwareUpdateData.tOperation.invalidFirmware;
                    firmwareUpdateData.Percent = 0.0f;
                    firmwareUpdateData.Executing = false;
                    ContextProvider.getInstance().getFirmwareData().postValue(firmwareUpdateData);
                }
                return result;
            }

            // The image is copied once, so a change to the shared array during the upload cannot
            // mix bytes of two files.
            byte[] file4UpdateCopy = new byte[fileSize];
            System.arraycopy(file4Update, 0, file4UpdateCopy, 0, fileSize);

            byte[] data = new byte[DataPackSize];

            Helper.broadcastUpdate("ACTION_READER_IS_BUSY", ContextProvider.getInstance().getContext());

            result = false;
            if (updateFirmwareStatus == true) {
                firmwareUpdateData.Operation = ContextProvider.FirmwareUpdateData.tOperation.readAccessLevel;
                firmwareUpdateData.Percent = -1.0f;
                ContextProvider.getInstance().getFirmwareData().postValue(firmwareUpdateData);
            }
            if (updateProgressStatus == true) {
                procsts.mStatus = "ReadAccessLevel";
                procsts.mPercent = -1;
                ContextProvider.getInstance().getProgressStatus().postValue(procsts);
            }

            // Same access sequence as writeSettingsEx: read the level, and when it is below 1,
            // write the password and read it again.
            result = readAccessLevel(updateConnectionStatus, updateProgressStatus);
            if (!result) {
                if (updateFirmwareStatus == true) {
                    firmwareUpdateData.Operation = ContextProvider.FirmwareUpdateData.tOperation.failure;
                    firmwareUpdateData.Percent = -1.0f;
                    ContextProvider.getInstance().getFirmwareData().postValue(firmwareUpdateData);
                }
                if (updateProgressStatus == true) {
                    procsts.mStatus = "Failed";
                    procsts.mPercent = -1;
                    firmwareUpdateData.Executing = false;
                    ContextProvider.getInstance().getProgressStatus().postValue(procsts);
                }

            } else if (mAccessLevel.getValue() < 1) {

                if (updateFirmwareStatus == true) {
                    firmwareUpdateData.Operation = ContextProvider.FirmwareUpdateData.tOperation.writeUserPass;
                    firmwareUpdateData.Percent = -1.0f;
                    ContextProvider.getInstance().getFirmwareData().postValue(firmwareUpdateData);
                }
                if (updateProgressStatus == true) {
                    procsts.mStatus = "WritePassword";
                    procsts.mPercent = -1;
                    ContextProvider.getInstance().getProgressStatus().postValue(procsts);
                }

                result = writeUserPassOp(ContextProvider.getInstance().getUserPassOp().getValue(), updateConnectionStatus, updateProgressStatus);

                if (!result) {
                    if (updateFirmwareStatus == true) {
                        firmwareUpdateData.Operation = ContextProvider.FirmwareUpdateData.tOperation.failure;
                        firmwareUpdateData.Percent = -1.0f;
                        firmwareUpdateData.Executing = false;
                        ContextProvider.getInstance().getFirmwareData().postValue(firmwareUpdateData);
                    }
                    if (updateProgressStatus == true) {
                        procsts.mStatus = "Failed";
                        procsts.mPercent = -1;
                        ContextProvider.getInstance().getProgressStatus().postValue(procsts);
                    }

                } else {
                    if (updateFirmwareStatus == true) {
                        firmwareUpdateData.Operation = ContextProvider.FirmwareUpdateData.tOperation.readAccessLevel;
                        firmwareUpdateData.Percent = -1.0f;
                        ContextProvider.getInstance().getFirmwareData().postValue(firmwareUpdateData);
                    }
                    if (updateProgressStatus == true) {
                        procsts.mStatus = "ReadAccessLevel";
                        procsts.mPercent = -1;
                        ContextProvider.getInstance().getProgressStatus().postValue(procsts);
                    }

                    result = readAccessLevel(updateConnectionStatus, updateProgressStatus);

                    if (!result) {
                        if (updateFirmwareStatus == true) {
                            firmwareUpdateData.Operation = ContextProvider.FirmwareUpdateData.tOperation.failure;
                            firmwareUpdateData.Percent = -1.0f;
                            firmwareUpdateData.Executing = false;
                            ContextProvider.getInstance().getFirmwareData().postValue(firmwareUpdateData);
                        }

                        if (updateProgressStatus == true) {
                            procsts.mStatus = "Failed";
                            procsts.mPercent = -1;
                            ContextProvider.getInstance().getProgressStatus().postValue(procsts);
                        }
                    }

                }
            }

            // An empty branch, because the failures above have already posted their status.
            if (!result) {
            } else if (mAccessLevel.getValue() < 1) {
                if (updateFirmwareStatus == true) {
                    firmwareUpdateData.Operation = ContextProvider.FirmwareUpdateData.tOperation.insufficientAccessLevel;
                    firmwareUpdateData.Percent = -1.0f;
                    firmwareUpdateData.Executing = false;
                    ContextProvider.getInstance().getFirmwareData().postValue(firmwareUpdateData);
                }

                if (updateProgressStatus == true) {
                    procsts.mStatus = "InsufficientAccessLevel";
                    procsts.mPercent = -1;
                    ContextProvider.getInstance().getProgressStatus().postValue(procsts);
                }
                result = false;

            } else {

                if (updateFirmwareStatus == true) {
                    firmwareUpdateData.Operation = ContextProvider.FirmwareUpdateData.tOperation.uploading;
                    firmwareUpdateData.Percent = 0.0f;
                    ContextProvider.getInstance().getFirmwareData().postValue(firmwareUpdateData);
                }

                if (updateProgressStatus == true) {
                    procsts.mStatus = "UpdateFirmware";
                    procsts.mPercent = 0;
                    ContextProvider.getInstance().getProgressStatus().postValue(procsts);
                }

                int offset;
                int len;
                int addr = 2626;
                int id;

                id = offset = 0;
                // Example for a 600-byte image: 256 bytes at offset 0 (marker 1), 256 at 256
                // (marker 2) and 88 at 512 (marker 3), with progress 42.67, 85.33 and 100. A file
                // that fits in one block gets marker 1, because offset 0 is tested first.
                while (offset < fileSize) {
                    len = fileSize - offset;
                    if (len > BufSize) {
                        len = BufSize;
                    }

                    // block marker: 1 - first, 2 - middle, 3 - last
                    id = offset == 0 ? 1 : (offset + len) >= fileSize ? 3 : 2;
                    if (getFirmwareUpdateStop()) {
                        setFirmwareUpdateStop(false);
                        result = false;

                        if (updateFirmwareStatus == true) {
                            firmwareUpdateData.Operation = ContextProvider.FirmwareUpdateData.tOperation.cancelled;
                            firmwareUpdateData.Percent = -1.0f;
                            firmwareUpdateData.Executing = false;
                            ContextProvider.getInstance().getFirmwareData().postValue(firmwareUpdateData);
                        }

                        return result;
                    } else {
                        // The packet is zeroed every time, so the header gaps and the tail of a
                        // short last block never carry bytes from the previous block.
                        Arrays.fill(data, (byte) 0);

                        // Header layout: the marker in bytes 0-1 and the file offset in bytes 4-7,
                        // with bytes 2-3 and 8-11 left zero.
                        Service.intToByteArray(id, 2, data, 0);
                        Service.intToByteArray(offset, 4, data, 4);
                        System.arraycopy(file4UpdateCopy, offset, data, DataOffset, len);

                        // A write-only 0x48 request of (12 + len) / 2 registers. A full block is
                        // 134 registers, below the 167-register write cap, so it goes out in a
                        // single request.
                        result = readWriteDataDiapason(0x00, 0x00, null, addr, (DataOffset + len) / 2, data, mTransportProtocol, false, false);

                        if (!result) {
                            if (updateFirmwareStatus == true) {
                                firmwareUpdateData.Operation = ContextProvider.FirmwareUpdateData.tOperation.failure;
                                firmwareUpdateData.Percent = -1.0f;
                                firmwareUpdateData.Executing = false;
                                ContextProvider.getInstance().getFirmwareData().postValue(firmwareUpdateData);
                            }

                            if (updateProgressStatus == true) {
                                procsts.mStatus = "Failed";
                                procsts.mPercent = -1;
                                ContextProvider.getInstance().getProgressStatus().postValue(procsts);
                            }

                            return result;
                        } else {
                            offset += len;
                            if (updateFirmwareStatus == true) {
                                if (firmwareUpdateData.Percent >= 0) {
                                    firmwareUpdateData.Percent = (float) offset / fileSize * 100.0f;
                                    ContextProvider.getInstance().getFirmwareData().postValue(firmwareUpdateData);
                                }
                            }
                            if (updateProgressStatus == true) {
                                if (procsts.mPercent >= 0) {
                                    procsts.mPercent = (float) offset / fileSize * 100.0f;
                                    ContextProvider.getInstance().getProgressStatus().postValue(procsts);
                                }
                            }
                        }
                    }
                }
            }

        } catch (Exception ex) {
            Tracer.get().traceException(TAG, ex.getMessage(), ex);
        } finally {
            // Completion is posted only on success. The cancel and failure paths posted their own
            // state before returning.
            if (result == true) {
                if (updateFirmwareStatus == true) {
                    firmwareUpdateData.Operation = ContextProvider.FirmwareUpdateData.tOperation.completed;
                    firmwareUpdateData.Percent = -1.0f;
                    firmwareUpdateData.Executing = false;
                    ContextProvider.getInstance().getFirmwareData().postValue(firmwareUpdateData);
                }
                if (updateProgressStatus == true) {
                    procsts.mStatus = "CompletedSuccessfully";
                    procsts.mPercent = -1;
                    if (closeProgressStatus == true) {
                        procsts.mClose = true;
                    }
                    ContextProvider.getInstance().getProgressStatus().postValue(procsts);
                }
            }

            Helper.broadcastUpdate("ACTION_READER_ISNOT_BUSY", ContextProvider.getInstance().getContext());
        }

        return result;
    }

    /**
     * Reads every record of the register archive. A fresh arch-info read supplies the bounds, and
     * readArchRecords streams the records into the shared register list, which is cleared first.
     * The live register value moves through start, then execution after each portion, then stop in
     * finally.
     */
    private boolean readEntireArch(Boolean updateConnectionStatus, Boolean updateProgressStatus) {
        boolean result = false;
        boolean subresult = false;

        ContextProvider.RegisterData_Live registerData = ContextProvider.getInstance().getRegisterRecords().getValue();

        try {
            setReadArchStop(false);

            Helper.broadcastUpdate("ACTION_READER_IS_BUSY", ContextProvider.getInstance().getContext());

            registerData.Clear();
            registerData.mState = ContextProvider.RegisterData_Live.tState.start;
            ContextProvider.getInstance().getRegisterRecords().postValue(registerData);
            ContextProvider.getInstance().mRegisterDataCommon.mRegisterRecords.clear();

            subresult = readArchAsyncInfo(updateConnectionStatus, updateProgressStatus, ContextProvider.ModemDevice_ArchAsyncInfoEx.tOperation.entirearch);
            result = subresult;
            if (subresult == true) {
                int startIdx = 0;
                int recCount = 0;
                int maxCount = mArchAsyncInfo._archInfo[ModemDevice_ArchAsyncInfo.tAsyncArchive.Register_AsyncArchive.ordinal()]._maxCount;
                // When the IsLoop bit is set, reading starts at _indexToWrite and covers _maxCount
                // records. Otherwise it starts at 0 and covers _indexToWrite records.
                boolean isLoop = (mArchAsyncInfo._archInfo[ModemDevice_ArchAsyncInfo.tAsyncArchive.Register_AsyncArchive.ordinal()]._bits & (1 << ModemDevice_ArchAsyncInfo.tBits.IsLoop_Bits.ordinal())) != 0;


                // Example with _maxCount 100 and _indexToWrite 40: a looped archive reads 100
                // records from index 40, stepping with Service.getNextIdx within 0..99, and a
                // non-looped one reads 40 records from index 0.
                if (isLoop) {
                    startIdx = mArchAsyncInfo._archInfo[ModemDevice_ArchAsyncInfo.tAsyncArchive.Register_AsyncArchive.ordinal()]._indexToWrite;
                    recCount = mArchAsyncInfo._archInfo[ModemDevice_ArchAsyncInfo.tAsyncArchive.Register_AsyncArchive.ordinal()]._maxCount;
                } else {
                    startIdx = 0;
                    recCount = mArchAsyncInfo._archInfo[ModemDevice_ArchAsyncInfo.tAsyncArchive.Register_AsyncArchive.ordinal()]._indexToWrite;
                }

                result = readArchRecords(startIdx, recCount, maxCount, updateConnectionStatus, updateProgressStatus);
            }

        } catch (Exception ex) {
            Tracer.get().traceException(TAG, ex.getMessage(), ex);
            result = subresult;
        } finally {
            registerData.mState = ContextProvider.RegisterData_Live.tState.stop;
            ContextProvider.getInstance().getRegisterRecords().postValue(registerData);
            Helper.broadcastUpdate("ACTION_READER_ISNOT_BUSY", ContextProvider.getInstance().getContext());
        }

        return result;
    }

    /**
     * First step of a partial archive read. It clears the shared register list, refreshes the arch
     * info with the partialarch operation and, on success, broadcasts ACTION_REQUEST_ARCH_RANGE.
     * No records are read here; readPartialArch2 reads them later.
     */
    private boolean readPartialArch1(Boolean updateConnectionStatus, Boolean updateProgressStatus) {
        boolean result = false;

        ContextProvider.RegisterData_Live registerData = ContextProvider.getInstance().getRegisterRecords().getValue();

        try {
            setReadArchStop(false);

            Helper.broadcastUpdate("ACTION_READER_IS_BUSY", ContextProvider.getInstance().getContext());

            registerData.Clear();
            registerData.mState = ContextProvider.RegisterData_Live.tState.start;
            ContextProvider.getInstance().getRegisterRecords().postValue(registerData);
            ContextProvider.getInstance().mRegisterDataCommon.mRegisterRecords.clear();

            result = readArchAsyncInfo(updateConnectionStatus, updateProgressStatus, ContextProvider.ModemDevice_ArchAsyncInfoEx.tOperation.partialarch);
            if (result == true) {
                Helper.broadcastUpdate("ACTION_REQUEST_ARCH_RANGE", ContextProvider.getInstance().getContext());
            }
        } catch (Exception ex) {
            Tracer.get().traceException(TAG, ex.getMessage(), ex);
        } finally {
            registerData.mState = ContextProvider.RegisterData_Live.tState.stop;
            ContextProvider.getInstance().getRegisterRecords().postValue(registerData);
            Helper.broadcastUpdate("ACTION_READER_ISNOT_BUSY", ContextProvider.getInstance().getContext());
        }

        return result;
    }

    /**
     * Second step: reads mRecords2Read records, starting mStartId2Read places after the archive's
     * first index (_indexToWrite when looped, otherwise 0). It does not refresh the arch info, so
     * it relies on the bounds from the last readArchAsyncInfo.
     */
    private boolean readPartialArch2(Boolean updateConnectionStatus, Boolean updateProgressStatus) {
        boolean result = false;

        ContextProvider.RegisterData_Live registerData = ContextProvider.getInstance().getRegisterRecords().getValue();

        try {
            setReadArchStop(false);

            Helper.broadcastUpdate("ACTION_READER_IS_BUSY", ContextProvider.getInstance().getContext());

            registerData.Clear();
            registerData.mState = ContextProvider.RegisterData_Live.tState.start;
            ContextProvider.getInstance().getRegisterRecords().postValue(registerData);
            ContextProvider.getInstance().mRegisterDataCommon.mRegisterRecords.clear();

            int startIdx = 0;
            int maxCount = mArchAsyncInfo._archInfo[ModemDevice_ArchAsyncInfo.tAsyncArchive.Register_AsyncArchive.ordinal()]._maxCount;
            boolean isLoop = (mArchAsyncInfo._archInfo[ModemDevice_ArchAsyncInfo.tAsyncArchive.Register_AsyncArchive.ordinal()]._bits & (1 << ModemDevice_ArchAsyncInfo.tBits.IsLoop_Bits.ordinal())) != 0;

            if (isLoop) {
                startIdx = mArchAsyncInfo._archInfo[ModemDevice_ArchAsyncInfo.tAsyncArchive.Register_AsyncArchive.ordinal()]._indexToWrite;

            } else {
                startIdx = 0;
            }
            // The offset is applied one step at a time through Service.getNextIdx with bounds 0
            // and maxCount - 1, the same stepping readArchRecords uses.
            for (int i = 0; i < ContextProvider.getInstance().mRegisterDataCommon.mStartId2Read; ++i) {
                startIdx = Service.getNextIdx(startIdx, 0, maxCount - 1);
            }

            result = readArchRecords(startIdx, ContextProvider.getInstance().mRegisterDataCommon.mRecords2Read, maxCount, updateConnectionStatus, updateProgressStatus);

        } catch (Exception ex) {
            Tracer.get().traceException(TAG, ex.getMessage(), ex);
        } finally {
            registerData.mState = ContextProvider.RegisterData_Live.tState.stop;
            ContextProvider.getInstance().getRegisterRecords().postValue(registerData);
            Helper.broadcastUpdate("ACTION_READER_ISNOT_BUSY", ContextProvider.getInstance().getContext());
        }

        return result;
    }

    /**
     * Reads recCount records from startIdx in portions of up to 5. Each portion is one 0x48
     * request that writes the starting record number and the register archive type to
     * ModemDevice_ValueType.Addr. The same request reads 5 × 32 = 160 registers from
     * ModemDevice_RegisterRecord.Addr, under the 171-register read cap, so no portion is split.
     * For example, 12 records give portions of 5, 5 and 2.
     */
    private boolean readArchRecords(int startIdx, int recCount, int maxCount, Boolean updateConnectionStatus, Boolean updateProgressStatus) {
        boolean result = false;

        ModemDevice_ValueType modemDeviceValueType = new ModemDevice_ValueType();
        ContextProvider.RegisterData_Common registerDataCommon = ContextProvider.getInstance().mRegisterDataCommon;
        byte[] data = new byte[ModemDevice_ValueType.Size];
        byte[] tmpData = new byte[320];

        ContextProvider.RegisterData_Live registerData = ContextProvider.getInstance().getRegisterRecords().getValue();

        int startIdx2Read = startIdx;

        final int RegsPerRec = 32;
        final int recsPerRq = 5;

        try {
            while (recCount > 0) {
                // A stop request ends the read between portions and counts as a success. The flag
                // is cleared so that it does not also stop the next read.
                if (getReadArchStop()) {
                    setReadArchStop(false);
                    return true;
                }
                int portion = 0;

                if (recCount > recsPerRq)
                    portion = recsPerRq;
                else
                    portion = recCount;

                // mRecNum is the index of the first record in this portion.
                modemDeviceValueType.mRecNum = startIdx2Read;
                modemDeviceValueType.mDataType = ModemDevice_ArchAsyncInfo.tAsyncArchive.Register_AsyncArchive.ordinal();
                modemDeviceValueType.ToBuffer(data, 0);

                result = readWriteDataDiapason(ModemDevice_RegisterRecord.Addr, portion * RegsPerRec, tmpData, ModemDevice_ValueType.Addr, 6, data, mTransportProtocol, updateConnectionStatus, updateProgressStatus);

                if (result == true) {
                    // Record i starts at byte i * 64 in tmpData (32 registers of two bytes each).
                    // The index steps once per record, so the next portion asks for the record
                    // that follows.
                    for (int i = 0; i < portion; ++i) {
                        registerDataCommon.mArchRecords[i].FromBuffer(tmpData, i * 2 * RegsPerRec);

                        startIdx2Read = Service.getNextIdx(startIdx2Read, 0, maxCount - 1);
                        recCount--;
                    }

                    // The parsed portion is appended to the shared list before the live value is
                    // posted as execution.
                    registerDataCommon.PushRecords(registerDataCommon.mArchRecords, portion);

                    registerData.mState = ContextProvider.RegisterData_Live.tState.execution;
                    ContextProvider.getInstance().getRegisterRecords().postValue(registerData);
                } else {
                    break;
                }
            }

        } catch (Exception ex) {
            Tracer.get().traceException(TAG, ex.getMessage(), ex);
        }

        return result;
    }

    /**
     * Splits the bytes of input that differ from cmp into runs to write. It compares register by
     * register (2 bytes), opens a run at the first differing register and extends it to the last
     * differing one, so unchanged registers between changes stay inside the run. Each run is
     * copied into a new array, and its register address (paramStartAddr plus byte offset / 2) is
     * added to addrList at the same index.
     */
    private void createSubdiapasonsArray(byte[] input, byte[] cmp, int paramStartAddr, int count, List<Integer> addrList, List<byte[]> dataList) {
        final int xStep = 2;
        final int xSubdiapasonLen = 334;

        int startIdx = -1;
        int needed = xSubdiapasonLen;
        try {

            int len = 0;
            for (int i = 0; i < count; i += xStep) {
                if (((input[i + 0] != cmp[i + 0]) || (input[i + 1] != cmp[i + 1]))) {
                    if (startIdx == -1) {
                        startIdx = i;
                    }
                    len = i - startIdx + xStep;
                }

                if (startIdx != -1) {
                    int length = i - startIdx;
                    // The span is measured from the run start to the current register, changed or
                    // not. Once it reaches 334 bytes, the run is cut at its last changed register,
                    // so trailing unchanged registers are left out and the current register is
                    // included only if it changed. Scanning then continues with no run open.
                    if (length >= needed) {
                        byte[] data = new byte[len];
                        dataList.add(data);

                        addrList.add(paramStartAddr + startIdx / xStep);

                        System.arraycopy(input, startIdx, data, 0, len);

                        startIdx = -1;
                    }
                }
            }

            // Closes a run still open at the end. Example with count 8 and differences at bytes 2
            // and 6: the run opens at 2, len grows to 2 and then 6, and here 6 bytes are emitted
            // at paramStartAddr + 1.
            if (startIdx != -1) {
                byte[] data = new byte[len];
                dataList.add(data);
                addrList.add(paramStartAddr + startIdx / xStep);

                System.arraycopy(input, startIdx, data, 0, len);
            }
        } catch (Exception ex) {
            Tracer.get().traceException(TAG, ex.getMessage(), ex);
        }
    }
}
