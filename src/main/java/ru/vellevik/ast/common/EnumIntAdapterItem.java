/*
 * Pairs a display name with an int value; toString yields only the name, which list adapters
 * display.
 */
package ru.vellevik.ast.common;

public class EnumIntAdapterItem {
    public String mName = "";
    public int mValue = 0;
    public EnumIntAdapterItem(String aName, int aValue) {
        mName = aName;
        mValue = aValue;
    }

    @Override
    public String toString() {
        return mName;
    }
}
