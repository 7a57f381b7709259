/*
 * Decides whether a printer model name is on a whitelist stored in private SharedPreferences.
 * loadModelList decrypts a fixed hex string with DES to get the preferences name and key prefix,
 * then reads the stored string. It converts that string with NativeUtil.init and caches the
 * resulting array. isModelSupported matches the model against each entry, with rules that depend
 * on the connection type.
 */
package app.printer;

import android.content.Context;
import android.content.SharedPreferences;

import com.galnotra.base.utils.NativeUtil;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import app.context.AppContextHolder;

public abstract class ModelWhitelist {
    /**
     * 缓存的型号列表
     */
    public static String[] cachedModels;
    
    /**
     * 型号支持判断
     */
    public static boolean isModelSupported(int connectType, String model) {
        // Type 0 matches only when the model contains an entry; other types also accept an entry
        // containing the model, plus a second sentinel.
        if (connectType == 0) {
            if(StringUtil.isEmpty(model))return false;
            String[] array = loadModelList();
            if (array != null) {
                for (String modelId : array) {
                    // The entry 8888YXWL8888 matches any non-empty model.
                    if (!StringUtil.isEmpty(modelId) && 
                        (modelId.equals("8888YXWL8888") || model.contains(modelId))) {
                        return true;
                    }
                }
            }
        } else {
            if (StringUtil.isEmpty(model)) {
                return false;
            }
            
            String processedModel = model;
            
            // 型号名称兼容处理
            if (processedModel.startsWith("Kodak Label_")) {
                processedModel = "M50";
            }
            
            if (processedModel.startsWith("Label Printer")) {
                processedModel = "CTP800BD";
            }
            
            if (processedModel.startsWith("PPL3H")) {
                processedModel = "L3";
            }
            
            if (processedModel.startsWith("IJOY PRINTER")) {
                processedModel = "L12";
            }
            
            if (processedModel.startsWith("Y8Pro")) {
                processedModel = "A80";
            }
            
            String[] array = loadModelList();
            if (array != null) {
                for (String modelId : array) {
                    // Containment counts either way, so the name "L3" matches an entry "L3X" and
                    // also an entry "L".
                    if (!StringUtil.isEmpty(modelId) && 
                        (modelId.equals("8888YXWL8888") || 
                         modelId.equals("666YXWL666") || 
                         modelId.contains(processedModel) || 
                         processedModel.contains(modelId))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
    
    /**
     * 加载型号白名单列表
     */
    public static String[] loadModelList() {
        // While nothing is cached the list is reloaded on every call, and a missing stored string
        // returns null without caching anything.
        if (cachedModels == null || cachedModels.length == 0) {
            // 解密存储名称
            String decodedKey = "";
            try {
                Cipher cipher = Cipher.getInstance("DES");
                byte[] keyBytes = "fds*%^J*J%HJ3fds$@".getBytes();
                byte[] paddedKey = new byte[8];
                for (int i = 0; i < keyBytes.length && i < 8; i++) {
                    paddedKey[i] = keyBytes[i];
                }
                SecretKeySpec secretKey = new SecretKeySpec(paddedKey, "DES");
                cipher.init(Cipher.DECRYPT_MODE, secretKey);
                byte[] encryptedBytes = HexDesCipher.hexToBytes("07f7838950a755ad0aa642ddedc89568");
                byte[] decryptedBytes = cipher.doFinal(encryptedBytes);
                decodedKey = new String(decryptedBytes);
            } catch (Exception e) {
                // If decryption fails, the lookup below still runs with the unchanged default
                // name.
                e.printStackTrace();
            }
            
            // 解密后获取数据
            SharedPreferences preferences = AppContextHolder.getContext().getSharedPreferences(decodedKey, Context.MODE_PRIVATE);
            String modelListStr = preferences.getString(decodedKey + "_STR", null);
            if (modelListStr == null) {
                return null;
            }
            cachedModels = com.galnotra.base.utils.NativeUtil.init(modelListStr);
            // Clears the shared HexDesCipher cipher so that its next use builds a new one.
            HexDesCipher.cipher = null;
        }
        return cachedModels;
    }
}
