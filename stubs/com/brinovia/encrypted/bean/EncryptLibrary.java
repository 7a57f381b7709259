// Stand-in for libencrypted (the native library cannot be had): it makes no session keys.
package com.brinovia.encrypted.bean;

class EncryptLibrary {
    static EncryptInfo createRandom(String name) {
        return null;
    }
}
