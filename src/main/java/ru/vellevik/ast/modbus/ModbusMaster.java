/*
 * Builds Modbus request frames, wraps them for the wire, checks received frames and decodes
 * replies into caller buffers. A createQuery method fills queryBuf with address, function and
 * fields and sets its length. prepareTransportData then appends the RTU CRC, and
 * unpackTransportData checks that CRC on a received frame and reports its length without it.
 * analyseReply validates function, length and exception bit, and copies register data, passing
 * each two-byte register to Service.reverseBytes. Only modbus_rtu framing is handled, results go
 * out through IntWraper holders, and the methods keep no shared state.
 */
package ru.vellevik.ast.modbus;

import android.content.res.Resources;

import java.util.List;

import ru.vellevik.ast.R;
import ru.vellevik.ast.common.CheckSum;
import ru.vellevik.ast.common.IntWraper;
import ru.vellevik.ast.common.Service;
import ru.vellevik.ast.helper.Tracer;

public class ModbusMaster {

    /**
     * Framing choices for callers; size is also a member, and every member other than modbus_rtu
     * makes prepareTransportData and unpackTransportData return false.
     */
    public enum tTransportProtocol {
        modbus_rtu,
        modbus_ascii,
        modbus_tcp,
        size
    }

    public static final String TAG = ModbusMaster.class.getSimpleName();
    public static final int DEFAULT_MODBUS_SIZE = 256;

    /**
     * Device exception codes as read from a reply; analyseReply and getStrModbusError both switch
     * on these values, so they must stay distinct.
     */
    public static final int no_error = 0;
    public static final int illegal_function = 1;
    public static final int illegal_data_address = 2;
    public static final int illegal_data_value = 3;
    public static final int slave_device_failure = 4;
    public static final int acknowledge = 5;
    public static final int slave_device_busy = 6;
    public static final int empty1 = 7;
    public static final int memory_parity_error = 8;
    public static final int empty2 = 9;
    public static final int gateway_path_anavalible = 10;
    public static final int gateway_target_device_failure_to_responde = 11;

    /**
     * Stored in modbusReplyError when analyseReply rejects a reply itself (wrong function, length
     * or echo) rather than because the device sent an exception code.
     */
    public static final int error_modbus = 0xff;

    /**
     * Function codes written at byte 1 of each query and matched against byte 1 of each reply.
     */
    public static final byte FUNCTION_0x03 = 3;
    public static final byte FUNCTION_0x04 = 4;
    public static final byte FUNCTION_0x10 = 16;
    public static final byte FUNCTION_0x14 = 20;//read file record
    public static final byte FUNCTION_0x48 = 72;/* For TM protocol */
    public static final int SERVICE_WRITE_0X48_REGISTERS = 16;
    public static final int SERVICE_READ_0X48_REGISTERS = 8;




    /**
     * Writes a six-byte read request with the start register and register count each big-endian;
     * for example slave 1, function 3, register 0x0102 and 10 registers give 01 03 01 02 00 0A and
     * size 6. queryBuf must hold at least 6 bytes, values above 0xFFFF keep only their low 16
     * bits, and the result is always true.
     */
    public static boolean createQuery_0x03_0x04(byte[] queryBuf, IntWraper queryBufSize,
                                                byte slaveAddr, byte function, int funcRegAddr,
                                                int regsNum) {
        int idx = 0;
        queryBuf[idx++] = slaveAddr;
        queryBuf[idx++] = function;
        queryBuf[idx++] = (byte)((funcRegAddr >> 8) & 0xff);
        queryBuf[idx++] = (byte)((funcRegAddr >> 0) & 0xff);
        queryBuf[idx++] = (byte)((regsNum >> 8) & 0xff);
        queryBuf[idx++] = (byte)((regsNum >> 0) & 0xff);
        queryBufSize.setValue(idx);
        return true;
    }

    /**
     * Builds a write-multiple-registers request: a seven-byte header (address, 0x10, start
     * register, register count, byte count), then regsNum*2 bytes copied from regsBuf starting at
     * byte offset regBufOfs. For example 10 registers give a byte count of 20 (0x14) and a total
     * size of 27.
     */
    public static boolean createQuery_0x10(byte[] queryBuf, IntWraper queryBufSize,
                                           byte slaveAddr,
                                           int funcRegNum, int regsNum,
                                           byte[] regsBuf, int regBufOfs) {
        int idx = 0;

        queryBuf[idx++] = slaveAddr;
        queryBuf[idx++] = FUNCTION_0x10;
        queryBuf[idx++] = (byte)((funcRegNum >> 8) & 0xff);
        queryBuf[idx++] = (byte)((funcRegNum >> 0) & 0xff);
        queryBuf[idx++] = (byte)((regsNum >> 8) & 0xff);
        queryBuf[idx++] = (byte)((regsNum >> 0) & 0xff);
        int bytesNum = regsNum * 2;
        // Only the low 8 bits of regsNum*2 fit in this single count byte.
        queryBuf[idx++] = (byte)((bytesNum >> 0) & 0xff);
        System.arraycopy(regsBuf, regBufOfs, queryBuf, idx, bytesNum);
        // The copy is made first and the register pairs are then passed to Service.reverseBytes
        // inside queryBuf, so regsBuf itself is not touched.
        for (int idxReverse = 0; idxReverse < regsNum; idxReverse++) {
            Service.reverseBytes(queryBuf, idx + idxReverse * 2, 2);
        }
        idx += bytesNum;
        queryBufSize.setValue(idx);
        return true;
    }

    /**
     * Builds a function 0x48 request with a 13-byte header: address, function, then big-endian
     * start register, register count, service, additional parameter, data byte count
     * (additional*2) and the transaction ID read from requestID. For example additional 4 gives a
     * byte count of 8 and a total size of 21. requestID is written back with the same value it was
     * read with, so any advance of the ID is left to the caller.
     */
    public static boolean createQuery_0x48(byte[] queryBuf, IntWraper queryBufSize, IntWraper requestID,
                                                byte slaveAddr,
                                                int funcRegNum, int regsNumEnable,
                                                int TMProtocolService, int TMProtocolAdditional,
                                                byte[] regsBuf, int regBufOfs) {
        int idx = 0;

        int ID = requestID.getValue();

        queryBuf[idx++] = slaveAddr;
        queryBuf[idx++] = FUNCTION_0x48;
        //начальный входной регистр (HB & LB)
        queryBuf[idx++] = (byte)((funcRegNum >> 8) & 0xff);
        queryBuf[idx++] = (byte)((funcRegNum >> 0) & 0xff);
        //кол-во входных регистров для чтения (HB & LB)
        queryBuf[idx++] = (byte)((regsNumEnable >> 8) & 0xff);
        queryBuf[idx++] = (byte)((regsNumEnable >> 0) & 0xff);

        //тип сервиса NET/MODBUS (HB & LB)
        queryBuf[idx++] = (byte)((TMProtocolService >> 8) & 0xff);
        queryBuf[idx++] = (byte)((TMProtocolService >> 0) & 0xff);

        //доп. параметр для конкретного сервиса, он же кол-во регистров в массиве данных (HB & LB)
        queryBuf[idx++] = (byte)((TMProtocolAdditional >> 8) & 0xff);
        queryBuf[idx++] = (byte)((TMProtocolAdditional >> 0) & 0xff);

        //кол-во байт в массиве
        int bytesNumWrite = TMProtocolAdditional * 2;
        queryBuf[idx++] = (byte)((bytesNumWrite >> 8) & 0xff);
        queryBuf[idx++] = (byte)((bytesNumWrite >> 0) & 0xff);

        //код транзакции (HB & LB)
        queryBuf[idx++] = (byte)((ID >> 8) & 0xff);
        queryBuf[idx++] = (byte)((ID >> 0) & 0xff);
        requestID.setValue(ID);

        // When TMProtocolAdditional is zero no data is copied and the frame stays at its 13 header
        // bytes.
        if(TMProtocolAdditional > 0)
        {
            //массив данных (HB & LB)...
            System.arraycopy(regsBuf, regBufOfs, queryBuf, idx, bytesNumWrite);
            for (int idxReverse = 0; idxReverse < TMProtocolAdditional; idxReverse++) {
                Service.reverseBytes(queryBuf, idx + idxReverse * 2, 2);
            }
            idx += bytesNumWrite;
        }

        queryBufSize.setValue(idx);
        return true;
    }

    /**
     * For RTU, copies queryBufSize bytes and appends the value from CheckSum.crc16 low byte first,
     * so outBuf needs queryBufSize+2 bytes; a six-byte read query becomes 8 bytes. Any other
     * transport returns false.
     */
    public static boolean prepareTransportData(byte[] queryBuf, int queryBufSize, byte[] outBuf, IntWraper outBufSize, tTransportProtocol transportProtocol) {
        boolean result = true;
        int outIdx = 0;
        int crc16Value = 0;
        switch (transportProtocol) {
            case modbus_rtu:
                System.arraycopy(queryBuf, 0, outBuf, 0, queryBufSize);
                outIdx = queryBufSize;
                crc16Value = CheckSum.crc16(outBuf, 0, outIdx);
                outBuf[outIdx++] = (byte)((crc16Value >> 0) & 0xff);
                outBuf[outIdx++] = (byte)((crc16Value >> 8) & 0xff);
             break;
            case modbus_ascii:
                result = false;
            break;
            case modbus_tcp:
                result = false;
            break;
            default: result = false;
        }
        // outBufSize is written only on success, so a failed call leaves the caller's previous
        // size in place.
        if (result) {
            outBufSize.setValue(outIdx);
        }
        return result;
    }

    /**
     * Computes the CRC over all but the last two bytes from inBufOfs and compares it with the
     * trailing pair. On a match, the frame is copied to the start of outBuf and outBufSize is set
     * to its length minus 2, so the CRC bytes sit in outBuf just past the reported size. On a
     * mismatch, false is returned and outBuf and outBufSize stay unchanged.
     */
    public static boolean unpackTransportData(byte[] inBuf, int inBufOfs, int inBufSize, byte[] outBuf, IntWraper outBufSize, tTransportProtocol transportProtocol) {
        boolean result = true;
        switch (transportProtocol) {
            case modbus_rtu: {
                    int crc16Count = inBufSize - 2;
                    int crc16Value = CheckSum.crc16(inBuf, inBufOfs, crc16Count);
                    // The last byte is the high half and the one before it the low half, masked so
                    // sign extension of a negative byte cannot leak in; trailing bytes C4 0B give
                    // 0x0BC4.
                    int crc16ValueIn = (0xffff & ((inBuf[inBufOfs + inBufSize - 1] << 8) & 0xff00 | (inBuf[inBufOfs + inBufSize - 2] & 0xff)));
                    result = (crc16Value == crc16ValueIn);
                    if (crc16Value == crc16ValueIn) {
                        System.arraycopy(inBuf, inBufOfs, outBuf, 0, inBufSize);
                        outBufSize.setValue(crc16Count);
                    }
                }
                break;
            case modbus_ascii:
                result = false;
            break;
            case modbus_tcp:
                result = false;
            break;
            default: result = false;
        }
        return result;
    }

    /**
     * Expects inBuf to start at index 0 with the address at byte 0 and the function at byte 1, and
     * to carry no CRC in inBufSize. inBufOfs is a register index into buf, not an offset into
     * inBuf. Exception replies store the device code in modbusReplyError, and local rejections
     * store error_modbus. Any exception, such as reading past a short frame, is traced and the
     * method returns false.
     */
    public static boolean analyseReply(byte function, tTransportProtocol transportProtocol, byte[] inBuf, int inBufSize, int inBufOfs, int regsNum, int funcRegNum, int regsNumAdditional, byte[] buf, IntWraper modbusReplyError) {
        boolean result = true;
        modbusReplyError.setValue(no_error);
        try {

            // A set high bit in the function byte marks an exception reply; for example 0x83
            // answers a failed function 3 read.
            if (0 != (inBuf[1] & 0x80)) {
                byte[] inBufTrace = new byte[inBufSize];
                System.arraycopy(inBuf, 0, inBufTrace, 0, inBufSize);
                Tracer.get().traceCommon(TAG, Tracer.ViewBuffer("Modbus error discovered on: ", inBufTrace, inBufSize));

                // For 0x48 the code comes from byte 2 unless that byte is zero, in which case byte
                // 3 is used; other functions always use byte 2, masked to 0..255.
                if ((inBuf[1] & 0x7f) == ModbusMaster.FUNCTION_0x48) {
                    if(inBuf[2] == 0)
                    {
                        modbusReplyError.setValue(inBuf[3] & 0xff);
                    }
                    else
                    {
                        modbusReplyError.setValue(inBuf[2] & 0xff);
                    }
                }
                else modbusReplyError.setValue(inBuf[2] & 0xff);

                String errorDescription = "";
                switch (modbusReplyError.getValue()) {
                    case no_error:
                        errorDescription = "No error";
                        break;
                    case illegal_function:
                        errorDescription = "Illegal function";
                        break;
                    case illegal_data_address:
                        errorDescription = "Illegal data address";
                        break;
                    case illegal_data_value:
                        errorDescription = "Illegal data value";
                        break;
                    case slave_device_failure:
                        errorDescription = "Slave device failure";
                        break;
                    case acknowledge:
                        errorDescription = "Acknowledge";
                        break;
                    case slave_device_busy:
                        errorDescription = "Slave device busy";
                        break;
                    case empty1:
                        errorDescription = "Empty1";
                        break;
                    case memory_parity_error:
                        errorDescription = "Memory parity error";
                        break;
                    case empty2:
                        errorDescription = "Empty2";
                        break;
                    case gateway_path_anavalible:
                        errorDescription = "Gateway path anavalible";
                        break;
                    case gateway_target_device_failure_to_responde:
                        errorDescription = "Gateway target device failure to responde";
                        break;
                    default:
                        errorDescription = "unknown error";
                        break;
                }
                if(!errorDescription.equals("")) {
                    String errorStr = String.format("%s (code 0x%02X)", errorDescription, modbusReplyError.getValue());
                }
                // Any exception reply ends here with false, even one whose code is 0.
                result = false;
                return result;
            }
            int checkLen = 0;
            // The expected total length depends on the received function byte; for example reading
            // 10 registers with 0x03 expects 3+20 = 23 bytes, and 0x48 expects 6 header bytes plus
            // 2 per register.
            switch (inBuf[1]) {
                case FUNCTION_0x03:
                case FUNCTION_0x04:
                    checkLen = 3 + 2 * regsNum;
                    break;
                case FUNCTION_0x10:
                    // The write echo must repeat the start register and the count, and the count
                    // is compared with regsNumAdditional, so the caller passes the written
                    // register count there.
                    checkLen = 6;
                    // проверяем записанный адрес
                    if (inBuf[2] != (byte) (funcRegNum >> 8) || inBuf[3] != (byte) (funcRegNum >> 0)
                            || inBuf[4] != (byte) (regsNumAdditional >> 8) || inBuf[5] != (byte) (regsNumAdditional >> 0)) {
                        String errorStr = String.format("Wrong reply format (function 0x%02X)", FUNCTION_0x10);
                        modbusReplyError.setValue(error_modbus);
                        result = false;
                        return result;
                    }
                    break;
                case FUNCTION_0x14:
                    checkLen = 0;
                    break;
                case FUNCTION_0x48:
                    checkLen = 6 + 2 * regsNum;
                break;
                // An unknown function byte is rejected here, before it is compared with the
                // requested function.
                default:
                    {
                        String errorStr = String.format("%s (code 0x%02X)", "Illegal function", inBuf[1]);
                        modbusReplyError.setValue(error_modbus);
                        result = false;
                        return result;
                    }
            }

            // Runs after the length switch, so a received code that is known but was not requested
            // is caught here.
            if (inBuf[1] != function) {
                String errorStr = String.format("%s (function 0x%02X)", "Wrong function code in the reply", inBuf[1]);
                modbusReplyError.setValue(error_modbus);
                result = false;
                return result;
            }
            // Function 0x14 replies skip the length check because their size is not fixed here.
            if ((checkLen != inBufSize) && (inBuf[1] != ModbusMaster.FUNCTION_0x14)) {
                String errorStr = String.format("%s (received %d, expected %d)", "Unexpected number of bytes received", inBufSize, checkLen);
                modbusReplyError.setValue(error_modbus);
                result = false;
                return result;
            }
            int ofs = 0;
            // By this point the received and requested functions match; a null buf or zero regsNum
            // skips the copy and only validates.
            switch (function) {
                case FUNCTION_0x03:
                case FUNCTION_0x04:
                    if ((buf != null) && (regsNum > 0)) {
                        ofs = inBufOfs * 2;
                        // Data starts after the address, function and byte count, and buf needs
                        // room for inBufOfs*2 + regsNum*2 bytes.
                        System.arraycopy(inBuf, 3, buf, ofs, 2 * regsNum);
                        for (int idxReverse = 0; idxReverse < regsNum; idxReverse++) {
                            Service.reverseBytes(buf, ofs + idxReverse * 2, 2);
                        }
                    }
                    break;
                case FUNCTION_0x10:
                    break;
                case FUNCTION_0x14:
                    break;
                case FUNCTION_0x48:
                    if (function == ModbusMaster.FUNCTION_0x48)
                    {
                        if((buf != null) && (regsNum > 0)) {
                            ofs = inBufOfs * 2;
                            // 0x48 data starts after a six-byte header.
                            System.arraycopy(inBuf, 6, buf, ofs, 2 * regsNum);
                            for (int idxReverse = 0; idxReverse < regsNum; idxReverse++) {
                                Service.reverseBytes(buf, ofs + idxReverse * 2, 2);
                            }
                        }
                    }
                    break;
                default:
                    {
                        {
                            String errorStr = String.format("%s (code 0x%02X)", "Illegal function", function);
                            modbusReplyError.setValue(error_modbus);
                            result = false;
                            return result;
                        }
                    }
            }

            result = true;
        } catch (Exception e) {
            Tracer.get().traceException(TAG, "analyseReply", e);
            result = false;
        }
        return result;
    }

    /**
     * Codes 0 to 11 map to fixed string resources and cannot be overridden by DeviceErrors. Other
     * codes take the string of the first DeviceErrors entry with an equal Code. If there is no
     * match or the list is null, the text falls back to the unknown-code format with the low 8
     * bits in hex; for example error_modbus with no entry shows FF.
     */
    public static String getStrModbusError(int modbusReplyError, Resources res, List<ModbusMasterError> DeviceErrors) {
        String errorDescription = "";
        switch (modbusReplyError) {
            case no_error: errorDescription = res.getString(R.string.modbus_errors_no_error); break;
            case illegal_function: errorDescription = res.getString(R.string.modbus_errors_illegal_function); break;
            case illegal_data_address: errorDescription = res.getString(R.string.modbus_errors_illegal_data_address); break;
            case illegal_data_value: errorDescription = res.getString(R.string.modbus_errors_illegal_data_value); break;
            case slave_device_failure: errorDescription = res.getString(R.string.modbus_errors_slave_device_failure); break;
            case acknowledge: errorDescription = res.getString(R.string.modbus_errors_acknowledge); break;
            case slave_device_busy: errorDescription = res.getString(R.string.modbus_errors_slave_device_busy); break;
            case empty1: errorDescription = res.getString(R.string.modbus_errors_empty1); break;
            case memory_parity_error: errorDescription = res.getString(R.string.modbus_errors_memory_parity_error); break;
            case empty2: errorDescription = res.getString(R.string.modbus_errors_empty2); break;
            case gateway_path_anavalible: errorDescription = res.getString(R.string.modbus_errors_gateway_path_anavalible); break;
            case gateway_target_device_failure_to_responde: errorDescription = res.getString(R.string.modbus_errors_gateway_target_device_failure_to_responde); break;
            default:
            {
                if (DeviceErrors != null) {
                    for (int i = 0; i < DeviceErrors.size(); i++) {
                        if (DeviceErrors.get(i).Code == modbusReplyError) {
                            errorDescription = res.getString(DeviceErrors.get(i).StrId);
                            break;
                        }
                    }
                }
                if(errorDescription.equals("")) {
                    errorDescription = String.format("%s (%s 0x%02X)",
                            res.getString(R.string.modbus_errors_unknown),
                            res.getString(R.string.modbus_errors_code),
                            0xff & modbusReplyError);
                }
            }
        }
        return errorDescription;
    }

    /**
     * Register limit per request, two lower when the TM protocol is supported.
     */
    public static int GetMaxRegsEnabled(boolean IsTmProtocolSupported) {
        return  IsTmProtocolSupported ? 123 : 125;
    }

    /**
     * Pairs a device-specific error code with a string resource id; getStrModbusError consults
     * these for codes outside the standard range.
     */
    public static class ModbusMasterError
    {
        public int Code = 0;
        public int StrId = 0;

        public ModbusMasterError(int code, int strId) {
            this.Code = code;
            this.StrId = strId;
        }
    }
}
