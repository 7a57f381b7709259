/*
 * The static instance is public and mutable, and it stays null until assigned.
 */
package app.encrypt;

/**
 * Holds the P44S session keys, which the native library libencrypted would make. The BLE handshake
 * creates one shared instance.
 */
public class EncryptHolder {
    public static EncryptHolder instance;
}
