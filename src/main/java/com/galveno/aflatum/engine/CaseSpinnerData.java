package com.galveno.aflatum.engine;

/**
 * One spinner row: the label is what an ArrayAdapter shows, the value is the object behind it.
 */
public class CaseSpinnerData {
    private String mLabel;
    private Object mValue;

    public CaseSpinnerData(String label, Object value) {
        mLabel = label;
        mValue = value;
    }

    public Object getValue() {
        return mValue;
    }

    @Override
    public String toString() {
        return mLabel;
    }
}
