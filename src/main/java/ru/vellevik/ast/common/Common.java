/*
 * Static Android helpers that convert between strings and fixed-length zero-terminated CP1251 byte
 * fields, resolve a MIME type from a Uri, build a timestamp string and set the enabled state
 * across a view tree. Failures in the string helpers are logged through Tracer.
 */
package ru.vellevik.ast.common;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;

import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Locale;

import ru.vellevik.ast.helper.Tracer;

public class Common {
    protected static final String TAG = Common.class.getSimpleName();
    /**
     * Copies len bytes into a zero-filled array one byte longer, so a terminator always exists,
     * then decodes up to the first zero; bytes 41 42 00 43 with len 4 give "AB". A range past the
     * end of Data makes it return null.
     */
    public static String GetStringFromByteArray(byte[] Data, int aOffset, int len){
        String ret = "";
        try {
            int maxLength = len;
            byte[] sourceData = new byte[maxLength + 1];

            for(int i = 0; i < maxLength + 1; i++){
                sourceData[i] = 0x00;
            } // for i

            System.arraycopy(Data, aOffset, sourceData, 0, len);

            int idx = maxLength;
            for(int i = 0; i < maxLength + 1; i++){
                if(sourceData[i]==0x00){
                    idx = i;
                    break;
                }
            }
            try
            {
                // If CP1251 decoding throws, the same bytes are decoded with the platform default
                // charset.
                ret = new String(sourceData, 0, idx,"CP1251");
            } catch (Exception ex) {
                Tracer.get().traceException(TAG, ex.getMessage(),ex);
                ret = new String(sourceData, 0, idx);
            }
        } catch (Exception ex) {
            Tracer.get().traceException(TAG, "GetStringFromByteArray",ex);
            ret = null;
        }
        return ret;
    }

    /**
     * Zero-fills all len bytes at aDst, then copies at most len - 1 encoded bytes so the field
     * keeps a trailing zero; "Hello" with len 4 writes "Hel" then 0 and returns 3.
     */
    public static int PutStringToByteArray(String strValue, byte[] Data, int aDst, int len) throws UnsupportedEncodingException {
        byte[] sourceData = null;
        int copcnt = 0;
        try
        {
            sourceData = strValue.getBytes("Cp1251");
        }
        catch(Exception ex)
        {
            Tracer.get().traceException(TAG, ex.getMessage(),ex);
            sourceData = strValue.getBytes();
        }
        try {
            for(int i = 0; i < len; i++){
                Data[aDst + i] = 0x00;
            } // for i
            if(sourceData != null){
                copcnt = Math.min(sourceData.length, len - 1);
                System.arraycopy(sourceData, 0, Data, aDst, copcnt);
            }
        }
        catch(Exception ex) {
            Tracer.get().traceException(TAG, "PutStringToByteArray", ex);
        }
        return copcnt;
    }

    public static String getMimeType(Uri uri, Context context) {
        String mimeType;
        // content: Uris are typed by the ContentResolver, others by the file extension found in
        // the Uri string.
        if (uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
            ContentResolver cr = context.getContentResolver();
            mimeType = cr.getType(uri);
        } else {
            String fileExtension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                fileExtension.toLowerCase());
        }
        return mimeType.toLowerCase();
    }

    public static String getStrDate () {
        // Returned only if formatting throws; the normal result joins zero-padded year, month,
        // day, hour, minute and second with underscores.
        String r = "0000.00.00 00:00:00";
        try {
            Calendar calendar = Calendar.getInstance();
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            int month = calendar.get(Calendar.MONTH) + 1;  // Calendar.MONTH counts JANUARY as 0
            int year = calendar.get(Calendar.YEAR);
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            int minute = calendar.get(Calendar.MINUTE);
            int second = calendar.get(Calendar.SECOND);
            r = String.format(Locale.getDefault(),"%04d_%02d_%02d_%02d_%02d_%02d", year, month, day, hour, minute, second );
        } catch (Exception ex) {

        }
        return r;
    }

    /**
     * Recurses depth first, so every descendant of a ViewGroup gets the root's enabled flag.
     */
    public static void setViewAndChildrenEnabled(View view, boolean enabled) {
        view.setEnabled(enabled);
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            for (int idx = 0; idx < viewGroup.getChildCount(); idx++) {
                setViewAndChildrenEnabled(viewGroup.getChildAt(idx), enabled);
            }
        }
    }

}
