package com.brinovia.encrypted.bean;

public class EncryptInfo {
    public static native EncryptInfo createRandom(String name);

    static {
        System.loadLibrary("encrypted");
    }
}
