/*
 * Splits a semicolon-separated code into model, sn and ble, keeping the text after the first colon
 * of parts 0, 1 and 2. Any failure, including null input, sets isError instead of throwing.
 */
package com.yk.bean;

public class CusV2QrCode {

    public interface MODEL{
        String D82="D82";
        String P82="P82";
        String P83="P83";
    }


    private String model;
    private String sn;
    private String ble;
    private boolean isError;

    public String getBle() {
        return ble;
    }

    public String getModel() {
        return model;
    }

    public String getSn() {
        return sn;
    }

    public boolean isError() {
        return isError;
    }

    public CusV2QrCode(String cusV2QrCode) {
        try {
            String[] s1 = cusV2QrCode.split(";");
            model=s1[0].split(":")[1];
            String[] ss = s1[1].split(":");
            // "sn:" splits to a single element, so an empty serial gives "" rather than an error.
            sn=ss.length>1?ss[1]:"";
            ble=s1[2].split(":")[1];
        }catch (Exception e){
            isError=true;
            e.printStackTrace();
        }
    }
}
