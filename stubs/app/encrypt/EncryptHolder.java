// Stand-in for the SDK's P44S session-key holder (its keys come from libencrypted, which cannot be had).
package app.encrypt;

public class EncryptHolder {
    public static EncryptHolder instance;
}
