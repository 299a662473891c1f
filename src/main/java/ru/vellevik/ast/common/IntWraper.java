package ru.vellevik.ast.common;

/**
 * A mutable int passed as an out-parameter: the callee stores a length, colour, error code or
 * id, and the caller reads it afterwards. Starts at 0.
 */
public class IntWraper {
    private int mValue = 0;
    public int getValue() {
        return mValue;
    }
    public void setValue(int aValue) {
        mValue = aValue;
    }
}
