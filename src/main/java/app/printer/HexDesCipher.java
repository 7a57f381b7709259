/*
 * Turns hex strings into bytes and decrypts them with single DES through one lazily created Cipher
 * held in a static field. Both decrypt methods build that cipher on first use. Its key comes from
 * NativeUtil.getEncryp, zero-padded or cut to eight bytes. ModelWhitelist.loadModelList sets the
 * field back to null, so the next decrypt call builds it again.
 */
package app.printer;

import com.galnotra.base.utils.NativeUtil;
import com.galnotra.libnative.NativeManage;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public abstract class HexDesCipher {
    /**
     * Shared by both decrypt methods, and reused until something sets it back to null.
     */
    public static Cipher cipher = null;
    
    /**
     * 将十六进制字符串转换为字节数组
     */
    public static byte[] hexToBytes(String hexString) {
        byte[] hexBytes = hexString.getBytes();
        // Two hex digits make one byte, so "0aff" gives {10, -1}. An odd length makes new
        // String(hexBytes, i, 2) throw on the last digit.
        byte[] resultBytes = new byte[hexBytes.length / 2];
        
        for (int i = 0; i < hexBytes.length; i += 2) {
            String hexPair = new String(hexBytes, i, 2);
            resultBytes[i / 2] = (byte) Integer.parseInt(hexPair, 16);
        }
        
        return resultBytes;
    }
    
    /**
     * 解密十六进制字符串为字符串
     */
    public static String decryptToString(String hexString) {
        try {
            byte[] hexBytes = hexToBytes(hexString);
            
            if (cipher == null) {
                try {
                    cipher = Cipher.getInstance("DES");
                    String encryptionKey = NativeUtil.getEncryp();
                    // With a null key the cipher stays uninitialized, so doFinal throws. Because
                    // the field is already set, later calls skip this block and keep failing until
                    // it is reset.
                    if (encryptionKey != null) {
                        byte[] keyBytes = encryptionKey.getBytes();
                        byte[] paddedKey = new byte[8];
                        
                        // Short keys are zero-padded and long ones cut; "abc" becomes a, b, c
                        // followed by five zero bytes.
                        for (int i = 0; i < keyBytes.length && i < 8; i++) {
                            paddedKey[i] = keyBytes[i];
                        }
                        
                        SecretKeySpec secretKey = new SecretKeySpec(paddedKey, "DES");
                        cipher.init(Cipher.DECRYPT_MODE, secretKey);
                    }
                } catch (Exception e) {
                }
            }
            
            byte[] decryptedBytes = cipher.doFinal(hexBytes);
            return new String(decryptedBytes);
        } catch (Exception e) {
            // Any failure, such as bad hex, a wrong key or an uninitialized cipher, yields an
            // empty string rather than null.
            return "";
        }
    }
    
    /**
     * 解密十六进制字符串为字节数组
     */
    public static byte[] decryptToBytes(String hexString) {
        try {
            byte[] hexBytes = hexToBytes(hexString);
            
            if (cipher == null) {
                try {
                    cipher = Cipher.getInstance("DES");
                    String encryptionKey = NativeUtil.getEncryp();
                    if (encryptionKey != null) {
                        byte[] keyBytes = encryptionKey.getBytes();
                        byte[] paddedKey = new byte[8];
                        
                        for (int i = 0; i < keyBytes.length && i < 8; i++) {
                            paddedKey[i] = keyBytes[i];
                        }
                        
                        SecretKeySpec secretKey = new SecretKeySpec(paddedKey, "DES");
                        cipher.init(Cipher.DECRYPT_MODE, secretKey);
                    }
                } catch (Exception e) {
                }
            }
            
            byte[] decryptedBytes = cipher.doFinal(hexBytes);
            // The decrypted bytes go to NativeManage.a and its result is returned; failures in
            // this method return null instead of an empty string.
            return NativeManage.a(decryptedBytes);
        } catch (Exception e) {
            return null;
        }
    }
}
