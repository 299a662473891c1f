/*
 * Holds one reusable byte array that allocBuffer replaces only when a larger length is asked for,
 * while getLength reports the last requested length, not the capacity.
 */
package ru.vellevik.ast.common;

public class BufferProvider {
    byte[] mBuffer = null;
    int mLength = 0;
    public byte[] getBuffer(){
        return mBuffer;
    }
    public  int getLength(){
        return mLength;
    }
    public byte[]  allocBuffer(int len){
        if((null == mBuffer) || ((mBuffer != null)&& (mBuffer.length < len))) {
            mBuffer = new byte[len];
        }
        mLength = len;
        return  mBuffer;
    }
}
