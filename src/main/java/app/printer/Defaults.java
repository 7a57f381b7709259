/*
 * Exposes one constant, set to zero when the class initializes.
 */
package app.printer;

/**
 * 默认配置类
 */
public abstract class Defaults {
    public static final int defaultValue;
    
    static {
        defaultValue = 0;
        System.getProperty("line.separator");
    }
}
