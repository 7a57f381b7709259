/*
 * Parses a colon-separated code into Bluetooth name, version, mac, sn and a flag that is true only
 * for "1", and passes the result between Android components as a Parcelable. A failure, including
 * null input or fewer than five parts, sets isError instead of throwing. Both boolean fields,
 * isError included, are written as one byte each, so they survive the Parcel round trip.
 */
package com.yk.blufi.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class D81BlufiQrCode implements Parcelable {
    private String blueToothName;
    private String version;
    private String mac;
    private String sn;
    private boolean isTmall;


   private  boolean isError;


    public boolean isTmall() {
        return isTmall;
    }

    public String getBlueToothName() {
        return blueToothName;
    }

    public String getMac() {
        return mac;
    }

    public String getSn() {
        return sn;
    }

    public String getVersion() {
        return version;
    }

    public boolean isError() {
        return isError;
    }

    public D81BlufiQrCode(String result) {
    try {
        // Every "::" is deleted before splitting, so "a:1::2:b:c:1" becomes "a:12:b:c:1" and
        // yields five parts.
        String[] s = result.replace("::", "").split(":");
        blueToothName=s[0];
        version=s[1];
        mac=s[2];
        sn =s[3];
        // Any fifth part other than exactly "1" leaves the flag false.
        isTmall=s[4].equals("1")?true:false;
    }catch (Exception e){
        isError=true;
        e.printStackTrace();
    }
    }

    @Override
    public String toString() {
        return "D81BlufiQrCode{" +
                "blueToothName='" + blueToothName + '\'' +
                ", version='" + version + '\'' +
                ", mac='" + mac + '\'' +
                ", sn='" + sn + '\'' +
                ", isTmall=" + isTmall +
                ", isError=" + isError +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.blueToothName);
        dest.writeString(this.version);
        dest.writeString(this.mac);
        dest.writeString(this.sn);
        // Parcel has no boolean write here, so true becomes byte 1 and false byte 0; reading
        // treats any nonzero byte as true.
        dest.writeByte(this.isTmall ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isError ? (byte) 1 : (byte) 0);
    }

    /**
     * Field order must match writeToParcel exactly, the two flag bytes last.
     */
    protected D81BlufiQrCode(Parcel in) {
        this.blueToothName = in.readString();
        this.version = in.readString();
        this.mac = in.readString();
        this.sn = in.readString();
        this.isTmall = in.readByte() != 0;
        this.isError = in.readByte() != 0;
    }

    public static final Parcelable.Creator<D81BlufiQrCode> CREATOR = new Parcelable.Creator<D81BlufiQrCode>() {
        @Override
        public D81BlufiQrCode createFromParcel(Parcel source) {
            return new D81BlufiQrCode(source);
        }

        @Override
        public D81BlufiQrCode[] newArray(int size) {
            return new D81BlufiQrCode[size];
        }
    };
}
