/*
 * Offers a single static factory that delegates to EncryptLibrary.createRandom with the given
 * name.
 */
package com.brinovia.encrypted.bean;

public class EncryptInfo {
    public static EncryptInfo createRandom(String name) {
        return EncryptLibrary.createRandom(name);
    }
}
