/*
 * Runs a framed serial link over Bluetooth LE on top of SERIALDATAService and reports progress to
 * one ISERIALDATAServiceBle observer. Connecting is a chain of callbacks: connect, GATT connected,
 * service discovery, enabling TX notifications, and then the descriptor write that marks the link
 * connected. Outgoing data is framed with a length and CRC, byte-stuffed, and sent in 20-byte
 * chunks, each one started by the write callback of the chunk before it. Incoming notifications
 * are unstuffed into one shared input buffer, and a frame is handed on only when its length and
 * CRC both match.
 */
package ru.vellevik.ast.driver;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.text.DateFormat;
import java.util.Arrays;
import java.util.Date;

import ru.vellevik.ast.common.BufferProvider;
import ru.vellevik.ast.common.CheckSum;
import ru.vellevik.ast.context.ContextProvider;
import ru.vellevik.ast.helper.Tracer;

/**
 * Passes itself to the superclass as the receiver of GATT events and exposes a local binder so
 * clients in the same process can reach this instance.
 */
public class SERIALDATAServiceBle extends SERIALDATAService implements ISERIALDATAService {

    public static final int STATE_DISCONNECTED = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_CONNECTED = 2;

    public final static String TAG = SERIALDATAServiceBle.class.getSimpleName();

    /**
     * Single observer for connection, sending and receiving events; every callback checks it for
     * null, so it may stay unset.
     */
    private ISERIALDATAServiceBle mINotifier = null;


    private int mConnectionState = STATE_DISCONNECTED; // Текущее состояние устройства


    private final IBinder mBinder = new SERIALDATAServiceBle.LocalBinder();  // Binder given to clients

    public class LocalBinder extends Binder {
        SERIALDATAServiceBle getService() {
            return SERIALDATAServiceBle.this;
        }
    }


    /**
     * Registers this object as the superclass notifier so the GATT callbacks below run for every
     * connection.
     */
    public SERIALDATAServiceBle() {
        super.setINotifier(this);
    }




    // ISERIALDATAServiceBle
    public void setINotifier(ISERIALDATAServiceBle observer) {
        // Sets the observer of this class, which is separate from the superclass notifier set in
        // the constructor.
        mINotifier = observer;
    }





    // interface implementation for SERIALDATAService.INotifier
    @Override
    public void onGattConnected() {
        // Service discovery has to finish before the TX characteristic can be found, so it starts
        // only once the GATT link is up.
        super.discoverServices();
    }

    @Override
    public void onGattDisconnected() {
        // Closes the GATT resources before telling the observer, so a new connect starts from a
        // closed state.
        mConnectionState = STATE_DISCONNECTED;
        super.close();
        if (mINotifier != null) mINotifier.onDisconnected();
    }

    @Override
    public void onServicesDiscovered(boolean bStatus) {
        if (bStatus == true) {
            // Notifications on the TX characteristic carry incoming data; writing its descriptor
            // ends in onDescriptorWritten.
            super.enableTXNotification();
        }
    }


    /**
     * Holds the unstuffed bytes of the frame now arriving: a 2-byte header, the payload and a
     * 2-byte CRC, 6144 bytes in all.
     */
    private byte[] mInputBuffer = new byte[2048 * 3];
    private int mReceived = 0;
    private boolean mInputOverflow = false;

    /**
     * Appends one byte while there is room; once the buffer is full, the rest of the frame is
     * dropped and overflow is flagged, so the frame is discarded at its end marker.
     */
    private void storeReceivedByte(byte value) {
        if (mReceived < mInputBuffer.length) {
            mInputBuffer[mReceived++] = value;
        } else {
            mInputOverflow = true;
        }
    }

    /**
     * Tells the observer a read is in progress, then feeds the characteristic value into the frame
     * decoder.
     */
    @Override
    public void onRead(boolean bStatus, BluetoothGattCharacteristic characteristic) {
        if (bStatus == true) {
            if (mINotifier != null) mINotifier.onReceiving();
            onDataReceived(characteristic.getValue());
        }
    }

    // Передаем фрагментированные блоки данных!!!
    private static final int mLimit = 20;
    BufferProvider mFrameBuffer = new BufferProvider();
    BufferProvider mOutputBuffer = new BufferProvider();
    /**
     * Send progress shared by writeDataAsync, writeDataChunk and onWrite: bytes already confirmed,
     * total stuffed bytes, and the size of the chunk in flight.
     */
    int mSent = 0;
    int mToSend = 0;
    int mChunkLengthToSend = 0;

    @Override
    public void onWrite(boolean bStatus, BluetoothGattCharacteristic characteristic) {
        if (bStatus == true) {
            // A chunk counts as sent only after its write is confirmed; for 45 stuffed bytes the
            // writes are 20, 20 and 5, and onSent fires after the third.
            mSent = mSent + mChunkLengthToSend;
            if (mSent < mToSend) {
                writeDataChunk();
            }
            else {
                if (mINotifier != null) mINotifier.onSent();
            }
        }
    }

    @Override
    public void onServiceNotSupported() {
        super.disconnect();
    }

    @Override
    public void onDescriptorWritten(boolean bStatus, BluetoothGattDescriptor descriptor) {
        // Only the client configuration descriptor of the TX characteristic marks the end of the
        // connect sequence; other descriptor writes change nothing.
        if (TX_CHAR_UUID.equals(descriptor.getCharacteristic().getUuid())) {
            // Успешно записали Дескриптор TX-Characteristic -> Bluetooth готов к дальнейшему взаимодействию со смартфоном
            if (CCCD.equals(descriptor.getUuid())) {
                // Все работает. Сообщаем об этом главному классу.
                mConnectionState = STATE_CONNECTED;
                if (mINotifier != null) mINotifier.onConnected();
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Releases the GATT connection when the last client unbinds.
        close(); // After using a given device, you should make sure that BluetoothGatt.close() is called
        return super.onUnbind(intent);
    }

    public boolean initialize() {
        return super.initialize();
    }

    public boolean connect(final String address) {
        // The state and observer event come before the superclass connect, so the observer sees
        // connecting even if the connect call fails.
        mConnectionState = STATE_CONNECTING;
        if (mINotifier != null) mINotifier.onConnecting();
        return super.connect(address);
    }


    public void disconnect() {
        // Marks the shared connection status as disconnected with percent -1 before the link is
        // dropped.
        ContextProvider.ConnectionStatus st = ContextProvider.getInstance().getConnectionStatus().getValue();
        st.mProcent = -1;
        st.mStatus = "DisconnectedFromModemDevice";
        ContextProvider.getInstance().getConnectionStatus().postValue(st);
        super.disconnect();
    }

    public void close() {
        super.close();
    }

    public int getConnectionStatus() {
        return mConnectionState;
    }

    /**
     * Frame start, end and escape markers; an escaped byte is sent as the escape marker followed
     * by the byte XOR 0x20.
     */
    private static final int MARKER_PPP_START = 0x7A;
    private static final int MARKER_PPP_END = 0x7C;
    private static final int MARKER_PPP_REPLACE = 0x7B;
    private static final int MARKER_PPP_MASK = 0x20;
    /**
     * Whether the next received byte follows an escape marker; it is kept between notifications
     * because an escape pair can be split across two of them.
     */
    private Boolean mByteStuffing = false;

    /**
     * Builds one frame from data[offset, offset+length), stuffs it into the output buffer and
     * starts the chunked send; returns false if building the frame or the first write fails.
     */
    public boolean writeDataAsync(byte[] data, int offset, int length)
    {
        byte[] bytes = mFrameBuffer.allocBuffer(length + 4);
        byte[] buffer = mOutputBuffer.allocBuffer(length * 2 + 3 + 2 + 1);

        // Resets send progress so onWrite counts from the start of this frame.
        mSent = 0; mToSend = 0;

        if (mINotifier != null) mINotifier.onSending();

        try {
            int index = 0;

            // Заголовок фрейма
            bytes[index++] = (byte) ((length >> 8) & 0xFF);
            // Header is the payload length as 2 bytes, big-endian: 300 is written as 0x01 0x2C.
            bytes[index++] = (byte) ((length >> 0) & 0xFF);

            // Блок данных
            for(int i = 0; i < length; ++i) {
                bytes[index++] = data[i + offset];
            }

            // Контрольная сумма
            int fcs = CheckSum.crc16(bytes, 0, index);
            // The CRC covers the header and payload and is stored low byte first, the reverse of
            // the header.
            bytes[index++] = (byte) ((fcs >> 0) & 0xFF);
            bytes[index++] = (byte) ((fcs >> 8) & 0xFF);

            // Передача с экранированием управляющих сиволов 0x7A, 0x7B и 0x7C
            buffer[mToSend++] = (byte) MARKER_PPP_START;
            // Stuffs the whole frame between the start and end markers: a payload byte 0x7B goes
            // out as 0x7B 0x5B, while other bytes go out unchanged.
            for(int i = 0; i < index; ++i) {
                switch (bytes[i]){
                    case MARKER_PPP_START:
                    case MARKER_PPP_REPLACE:
                    case MARKER_PPP_END:
                        buffer[mToSend++] = (byte) MARKER_PPP_REPLACE;
                        buffer[mToSend++] = (byte) (bytes[i] ^ MARKER_PPP_MASK);
                        break;
                    default:
                        buffer[mToSend++] = bytes[i];
                }
            }
            buffer[mToSend++] = (byte) MARKER_PPP_END;

            String msg = String.format("[%s] TX %04d data bytes, %04d total bytes, crc=0x%02x%02x : %s",
                    DateFormat.getTimeInstance().format(new Date()),
                    length,
                    mToSend,
                    bytes[index - 2],
                    bytes[index - 1],
                    Tracer.ViewBuffer("", buffer, mToSend));

            super.showMessage(TAG, msg);

            // Only the first chunk is written here; onWrite sends each later one after the one
            // before it is confirmed.
            if (writeDataChunk() == false)
                return false;
        }
        catch (final NullPointerException e) {
            Tracer.get().traceException(TAG, e.getMessage().toString(), e);
            return false;
        }
        catch (Exception ex) {
            Tracer.get().traceException(TAG, ex.getMessage().toString(), ex);
            return false;
        }

        return true;
    }

    /**
     * Copies the next unsent part of the output buffer, at most mLimit bytes, and writes it;
     * returns false when nothing is left to send or the copy or write throws.
     */
    private boolean writeDataChunk()
    {
        try {
            // Cleared first so that a call with nothing left to send, or one that fails, adds
            // nothing to mSent in onWrite.
            mChunkLengthToSend = 0;

            if (mSent < mToSend) {

                mChunkLengthToSend = mToSend - mSent;
                if (mChunkLengthToSend > mLimit)
                {
                    mChunkLengthToSend = mLimit;
                }

                byte[] bytesToSend = new byte[mChunkLengthToSend];
                System.arraycopy(mOutputBuffer.getBuffer(), mSent, bytesToSend, 0, mChunkLengthToSend);
                writeDataChunk(bytesToSend);

                return true;
            }
            else {
                super.showMessage(TAG, "Unexpected data length for send");
            }
        }
        catch (Exception ex) {
            Tracer.get().traceException(TAG, ex.getMessage().toString(), ex);
        }

        return false;
    }

    /**
     * Decodes one notification byte by byte, keeping its state in fields so a frame may span
     * several notifications.
     */
    private void onDataReceived(byte[] data) {
        try
        {
            String msg = String.format("[%s] RX %04d data bytes : %s",
                    DateFormat.getTimeInstance().format(new Date()),
                    data.length,
                    Tracer.ViewBuffer("", data, data.length));

            super.showMessage(TAG, msg);

            Boolean bIsPacketCompleted = false;
            // The loop stops at the end marker of a completed frame; the bytes after it are taken
            // up below.
            int i = 0;
            // The loop stops just after the end marker of a good frame, leaving i at the first
            // byte after it.
            for (; i < data.length && !bIsPacketCompleted; i++) {
                if (mByteStuffing == true) {
                    // Прием экранированного байта
                    storeReceivedByte((byte)(data[i] ^ MARKER_PPP_MASK));
                    mByteStuffing = false;
                } else {
                    switch(data[i]) {
                        case MARKER_PPP_START:
                            //Сброс принятого пакета для нового
                            mByteStuffing = false;
                            // A start marker discards any partial frame, including one that
                            // overflowed.
                            mReceived = 0;
                            mInputOverflow = false;
                            break;

                        case MARKER_PPP_END:
                            //Пакет завершен
                            if (mInputOverflow) {
                                // An overflowed frame is dropped at its end marker and never
                                // reaches the CRC check.
                                mReceived = 0;
                                mInputOverflow = false;
                            } else {
                                bIsPacketCompleted = true;
                            }
                            break;

                        case MARKER_PPP_REPLACE:
                            //Необходимо начать прием экранированых данных
                            mByteStuffing = true;
                            break;

                        default:
                            //Рядовой байт, поместить в буфер
                            storeReceivedByte(data[i]);
                            break;
                    }
                }
            }

            // At least 4 bytes are needed so the header and CRC indexes below stay inside the
            // frame; shorter frames are ignored.
            if (bIsPacketCompleted && mReceived >= 4) {

                // Контрольная сумма
                int fcs = CheckSum.crc16(mInputBuffer, 0, mReceived - 2);
                // Rebuilds the CRC low byte first: trailing bytes 0x34 0x12 give 0x1234.
                int receivedFcs = ((mInputBuffer[mReceived - 2] << 0) & 0xFF) | ((mInputBuffer[mReceived - 1] << 8) & 0xFF00);

                // Заголовок фрейма
                int index_h = 0;
                int dataLength = ((mInputBuffer[index_h++] << 8) & 0xFF00) | ((mInputBuffer[index_h++] << 0) & 0xFF);

                // The length is valid only if the header equals the byte count minus header and
                // CRC: header 0x00 0x05 needs 9 received bytes.
                boolean bLengthIsValid = dataLength == mReceived - 4;
                boolean bCRCIsValid = fcs == receivedFcs;

                msg = String.format("%03d bytes arrived, %03d mentioned in header, data length[%03d] %s, crc[0x%04X, 0x%04X] %s : %s",
                        mReceived,
                        dataLength,
                        mReceived - 4,
                        bLengthIsValid ? "Ok" : "Error",
                        fcs,
                        receivedFcs,
                        !bCRCIsValid ? "Error" : "Ok",
                        Tracer.ViewBuffer("", mInputBuffer, 2, mReceived - 4));
                super.showMessage(TAG, msg);

                // The observer gets only the payload of a frame whose length and CRC check out:
                // offset 2 skips the header, and mReceived - 4 drops the CRC. The next frame reuses
                // the same buffer.
                if (mINotifier != null && bLengthIsValid && bCRCIsValid) mINotifier.onReceived(mInputBuffer, 2, mReceived - 4);
            }

            // A notification may end one frame and start the next.
            if (i < data.length) {
                // Decodes the bytes after the end marker as a new notification.
                onDataReceived(Arrays.copyOfRange(data, i, data.length));
            }

        }
        catch (Exception ex) {
            Tracer.get().traceException(TAG, ex.getMessage().toString(), ex);
        }
    }

}
