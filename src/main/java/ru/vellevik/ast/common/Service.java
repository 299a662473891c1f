/*
 * Static byte-level helpers that pack and unpack numbers in byte arrays, plus bit tests,
 * ring-index stepping and app version and date strings. Multi-byte integers are little-endian
 * except the 16-bit word pair, which is big-endian; float and double reads use native order.
 */
package ru.vellevik.ast.common;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import ru.vellevik.ast.helper.Tracer;

public class Service {
    /**
     * Swaps bytes from both ends of the range inward; offset 1 and length 3 swap buf[1] with
     * buf[3] and leave buf[2].
     */
    public static void reverseBytes(byte [] buffer,int iStartOfs,int nLen){
        int i = iStartOfs;
        while(i < ((nLen) / 2) + iStartOfs){
            byte tmp = buffer[iStartOfs + (nLen) - (i-iStartOfs) - 1];
            buffer[iStartOfs + (nLen) - (i - iStartOfs) - 1] = buffer[i];
            buffer[i] = tmp;
            i++;
        }
    }

    public static void wordToByteArray(byte[] data, int offset, int value){
        data[offset + 0] = (byte)((value>> 8) & 0xff);
        data[offset + 1] = (byte)((value>> 0) & 0xff);
    }

    /**
     * The high byte is not masked, so it sign-extends: bytes 0x80 0x00 give -32768, not 32768.
     */
    public static int wordFromByteArray(byte[] data, int offset){
        return ((data[offset + 0]<<8)|(data[offset + 1] & 0xff));
    }

    // This function is Little-Endian
    public static int byteArrayToInt(byte[] buf, int aOffset, int aAmount) {
        int value = 0x0000;
        for(int i = 0; i < aAmount; i++) {
            value |= ((buf[aOffset + i] & 0xFF) << ((i * 8)));
        }
        return value;
    }

    // This function is Little-Endian
    public static long byteArrayToLong(byte[] buf, int aOffset, int aAmount) {
        long value =  0L;
        for(int i = 0; i < aAmount; i++) {
            value |= ((buf[aOffset + i] & 0xFFL) << ((i * 8)));
        }
        return value;
    }

    // This function is Little-Endian
    public static short byteArrayToShort(byte[] buf, int aOffset) {
        short value = 0x00;
        for(int i = 0; i < 2; i++) {
            value |= (short) ((short) (buf[aOffset + i] & 0xFF) << ((i * 8)));
        }
        return value;
    }

    /**
     * Writes the low aAmount bytes of aValue, least significant first, the inverse of
     * byteArrayToLong.
     */
    public static void intToByteArray(long aValue, int aAmount, byte[] buf, int aDst) {
        for(int i = 0; i < aAmount; i++) {
            buf[aDst + i] = (byte)((aValue >> ((i * 8))) & 0xFF);
        }
    }

    /**
     * Stores the IEEE bits least significant first, so byteArrayToFloat reads them back only where
     * native order is little-endian.
     */
    public static void floatToByteArray(float aValue, byte[] buf, int aDst)
    {
        intToByteArray(Float.floatToIntBits(aValue), 4, buf, aDst);
    }

    public static float byteArrayToFloat(byte[] buf, int aOffset)
    {
        return ByteBuffer.wrap(buf,aOffset,4).order(ByteOrder.nativeOrder()).getFloat();
    }

    public static double byteArrayToDouble(byte[] buf, int aOffset)
    {
        return ByteBuffer.wrap(buf,aOffset,8).order(ByteOrder.nativeOrder()).getDouble();
    }

    /**
     * True only when all aAmount pairs match; an amount of zero or less gives true, and an index
     * past either array is logged and gives false.
     */
    public static boolean compareArrays(byte[] s1, int aOfset1, byte[] s2, int aOfset2, int aAmount) {
        boolean ret = false;
        try {
            int i = 0;
            while (i < aAmount) {
                if (s1[aOfset1 + i] == s2[aOfset2 + i]) {
                } else {
                    break;
                }
                i++;
            } // while i
            ret = i >= aAmount ? true : false;
        }
        catch (Exception ex){
            Tracer.get().traceException("compareArrays", "Exception", ex);
        }
        return ret;
    }

    /**
     * Falls back to "---" when the package manager can't find this package.
     */
    public static String getAppVersion(Context context) {
        String ret = "---";
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            ret = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException ex) {
            Tracer.get().traceException("getAppVersion", "Exception", ex);
        }
        return ret;
    }

    public static String getBuildDate(Context context) {
        String r = "";
        try {
            // Formats a fixed epoch-millisecond constant, so the result never depends on the
            // current time.
            r += formatDateDDMMYYYY(1628510990080L);
        } catch (Exception ex) {
            Tracer.get().traceException("getBuildDate", "Exception", ex);
        }
        return r;
    }

    /**
     * Uses the default locale and time zone; returns an empty string if formatting throws.
     */
    public static String formatDateDDMMYYYY (long ts) {
        String r;
        try {
            java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat( "dd.MM.yyyy HH:mm:ss");
            r = sdf.format(new java.util.Date(ts));
        } catch (Exception ex) {
            Tracer.get().traceException("getBuildDate", "Exception", ex);
            r = "";
        }
        return r;
    }

    /**
     * Returns the masked value, not 0 or 1: GET_BIT(10, 3) is 8 and GET_BIT(10, 2) is 0.
     */
    public static long GET_BIT(long x, long k) {
        return x & (1L<<k);
    }
    public static long RESET_BIT(long x, long k) {
        return x & (~(1L<<k));
    }
    public static long SET_BIT(long x, long k) {
        return x | (1L<<k);
    }

    public static boolean getBit(int x, int k) {
        return (x & (1<<k))!=0; // возвращает true, если k-е бит равен 1 и false - если 0
    }

    /**
     * Steps through the inclusive range aFirst..aLast with wrap-around: with 0..3, next of 3 is 0
     * and, in getPrevIdx, previous of 0 is 3.
     */
    public static int getNextIdx(int aCntr, int aFirst, int aLast){
        return aCntr < aLast ? (aCntr + 1) : aFirst;
    }

    public static int getPrevIdx(int aCntr, int aFirst, int aLast){
        return aCntr > aFirst ? (aCntr - 1) : aLast;
    }
}
