package com.galnotra.base.utils;

import app.printer.Base64Decoder;
import app.printer.Defaults;
import app.printer.ModelWhitelist;

import java.util.ArrayList;

public class NativeUtil {

    public static boolean test3(int model, String name) {
        return ModelWhitelist.isModelSupported(model, name);
    }

    // Maps each character to its index in the alphabet, reads the digits as a number
    // and returns the items whose bits are set in that number.
    public String[] test1(String code, String alphabet, String items) {
        if (code == null || code.length() == 0)
            return null;
        code = code.trim();
        try {
            char[] chars = code.toCharArray();
            StringBuilder digits = new StringBuilder();
            int i;
            for (i = 0; i < code.length(); i++) {
                int index = alphabet.indexOf(chars[i]);
                if (index < 0)
                    return null;
                if (index < 10 && i != 0)
                    digits.append("0");
                digits.append(index);
            }
            code = Long.toBinaryString(Long.parseLong(digits.toString()));
            String[] parts = items.split(",");
            i = parts.length - code.length();
            ArrayList<String> selected = new ArrayList<>();
            int j;
            for (j = code.length() - 1; j >= 0; j--) {
                if (code.charAt(j) == '1')
                    selected.add(0, parts[j + i]);
            }
            return selected.toArray(new String[0]);
        } catch (Exception exception) {
            int i = Defaults.defaultValue;
            return null;
        }
    }

    public String test2(String text, String key) {
        return Base64Decoder.decrypt(text, key);
    }

    // Shifts every character down by one and splits on commas; the last field is an
    // expiry day count since the epoch, and an expired value yields null.
    public String[] test4(String encoded) {
        char[] chars = new char[encoded.length()];
        for (int i = 0; i < encoded.length(); i++)
            chars[i] = (char) (encoded.codePointAt(i) - 1);
        String[] parts = (new String(chars)).split(",");
        try {
            long expiryDay = Long.parseLong(parts[parts.length - 1]);
            long now = System.currentTimeMillis();
            if (expiryDay - now / 86400000L < 0L)
                parts = null;
        } catch (Exception exception) {
        }
        return parts;
    }

    public static String getEncryp() {
        return NativeLibrary.getEncryp();
    }

    public static String[] init(String value) {
        return NativeLibrary.init(value);
    }
}
