/*
 * Decodes standard Base64 text into bytes and decrypts Base64 ciphertext with Triple DES in ECB
 * mode with PKCS5 padding. decrypt calls decodeBase64. That method wraps decodeTo, which reads the
 * input four characters at a time and maps each one through decodeChar.
 */
package app.printer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

/**
 * Base64解码与DESede解密工具
 */
public abstract class Base64Decoder {
  
  /**
   * 解码Base64编码字符
   */
  public static int decodeChar(char c) {
     // Maps A–Z to 0–25, a–z to 26–51 and digits to 52–61; for example 'c' gives 99 - 97 + 26 =
     // 28.
     if(c >= 65 && c <= 90) {
        return c - 65;
     } else if(c >= 97 && c <= 122) {
        return c - 97 + 26;
     } else if(c >= 48 && c <= 57) {
        return c - 48 + 26 + 26;
     } else {
        switch(c) {
        case '+':
           return 62;
        case '/':
           return 63;
        // Padding counts as zero so a group of four can still be combined; decodeTo stops before
        // writing the bytes it stands for.
        case '=':
           return 0;
        default:
           throw new RuntimeException("unexpected code: " + c);
        }
     }
  }
  
  /**
   * 使用DESede算法解密
   */
  public static String decrypt(String data, String key) {
     try {
        byte[] encryptedData = decodeBase64(data);
        // DESedeKeySpec needs at least 24 key bytes and throws otherwise; that failure, a bad
        // Base64 character and a padding error all end in the null return.
        DESedeKeySpec keySpec = new DESedeKeySpec(key.getBytes(StandardCharsets.UTF_8));
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DESede");
        SecretKey secretKey = keyFactory.generateSecret(keySpec);
        Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, secretKey);
        byte[] decryptedData = cipher.doFinal(encryptedData);
        // The plaintext is read with the platform default charset, not UTF-8.
        return new String(decryptedData);
     } catch (Exception e) {
        return null;
     }
  }

  /**
   * Base64解码
   */
  public static void decodeTo(String input, ByteArrayOutputStream output) throws IOException {
     int inputLength = input.length();
     int index = 0;
     
     while (true) {
        // Characters up to space are skipped only between groups. A group must be four consecutive
        // characters, or charAt throws.
        if (index < inputLength && input.charAt(index) <= ' ') {
           index++;
           continue;
        }
        
        if (index == inputLength) {
           break;
        }
        
        // Packs four 6-bit values into 24 bits; for "TWFu" the values 19, 22, 5, 46 give the bytes
        // 77, 97, 110.
        int charCode = (decodeChar(input.charAt(index)) << 18) + 
                      (decodeChar(input.charAt(index + 1)) << 12) + 
                      (decodeChar(input.charAt(index + 2)) << 6) + 
                      decodeChar(input.charAt(index + 3));
        
        output.write(charCode >> 16 & 255);
        
        // A '=' in third place means the group held one byte, and a '=' in fourth place means two;
        // either ends decoding.
        if (input.charAt(index + 2) == '=') {
           break;
        }
        
        output.write(charCode >> 8 & 255);
        
        if (input.charAt(index + 3) == '=') {
           break;
        }
        
        output.write(charCode & 255);
        
        index += 4;
     }
  }

  /**
   * Base64解码
   */
  public static byte[] decodeBase64(String input) {
     ByteArrayOutputStream output = new ByteArrayOutputStream();
     
     try {
        decodeTo(input, output);
        return output.toByteArray();
     } catch (IOException ex) {
        System.err.println("Error while decoding BASE64: " + ex.toString());
        // The IOException text goes to standard error, and the thrown exception carries no
        // message.
        throw new RuntimeException();
     } finally {
        try {
           output.close();
        } catch (IOException e) {
           // 忽略异常
        }
     }
  }
}
