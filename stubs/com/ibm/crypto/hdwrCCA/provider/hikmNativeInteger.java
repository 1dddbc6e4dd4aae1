// Stand-in for the coprocessor interface's native integer: a mutable int
// the verbs of HIKM read and write (no native code behind it).
package com.ibm.crypto.hdwrCCA.provider;

public class hikmNativeInteger {

    private int value;

    public hikmNativeInteger(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }
}
