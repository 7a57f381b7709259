/*
 * Builds a device description from a JSON object with nine required keys and passes it between
 * Android components as a Parcelable. The string constructor reads each key through private
 * setters. A missing key, a wrong value type or malformed JSON sets isError and leaves every later
 * field unset. writeToParcel and the Parcel constructor must keep the same field order, and
 * isError is never written, so a copy rebuilt from a Parcel always reports false. equals and
 * hashCode use the nine data fields but not isError.
 */
package com.yk.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

import org.json.JSONObject;

public class D82UdpBean implements Parcelable {
    private String ip;
    private int port;
    private String productModel;
    private String softwareVersion;
    private String hardwareVersion;
    private String btMac;
    private String printerStatus;
    private String devId;
    /**
     * Raw value from the JSON; isConnectable() treats only 1 as true.
     */
    private int isConnectable;

    /**
     * Set only by the string constructor; the Parcel constructor leaves it false.
     */
    private boolean isError = false;

    public boolean isError() {
        return isError;
    }

    public D82UdpBean(String s) {
        try {
            // JSONObject throws on text that is not a JSON object, which goes straight to the
            // catch with all fields unset.
            JSONObject jsonObject = new JSONObject(s);
            setIp(jsonObject.getString("ip"));
            // getInt throws when the value cannot be read as a number, ending parsing here with ip
            // already set.
            setPort(jsonObject.getInt("port"));
            setProductModel(jsonObject.getString("productModel"));
            setSoftwareVersion(jsonObject.getString("softwareVersion"));
            setHardwareVersion(jsonObject.getString("hardwareVersion"));
            setBtMac(jsonObject.getString("btMac"));
            setPrinterStatus(jsonObject.getString("printerStatus"));
            setDevId(jsonObject.getString("devId"));
            setIsConnectable(jsonObject.getInt("isConnectable"));
        } catch (Exception e) {
            isError = true;
            e.printStackTrace();
        }
    }

    private void setBtMac(String btMac) {
        this.btMac = btMac;
    }

    private void setDevId(String devId) {
        this.devId = devId;
    }

    private void setHardwareVersion(String hardwareVersion) {
        this.hardwareVersion = hardwareVersion;
    }

    private void setIp(String ip) {
        this.ip = ip;
    }

    private void setIsConnectable(int isConnectable) {
        this.isConnectable = isConnectable;
    }

    private void setPort(int port) {
        this.port = port;
    }

    private void setPrinterStatus(String printerStatus) {
        this.printerStatus = printerStatus;
    }

    private void setProductModel(String productModel) {
        this.productModel = productModel;
    }

    private void setSoftwareVersion(String softwareVersion) {
        this.softwareVersion = softwareVersion;
    }

    public String getBtMac() {
        return btMac;
    }

    public String getDevId() {
        return devId;
    }

    public String getHardwareVersion() {
        return hardwareVersion;
    }

    public String getIp() {
        return ip;
    }

    public int getIsConnectable() {
        return isConnectable;
    }

    /**
     * Only exactly 1 counts; 0, 2 or any other value gives false.
     */
    public boolean isConnectable() {
        return isConnectable == 1;
    }

    public int getPort() {
        return port;
    }

    public String getPrinterStatus() {
        return printerStatus;
    }

    public String getProductModel() {
        return productModel;
    }

    public String getSoftwareVersion() {
        return softwareVersion;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no special contents flag is needed.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order is the read order used by the Parcel constructor; changing one without the
        // other shifts every value into the wrong field.
        dest.writeString(this.ip);
        dest.writeInt(this.port);
        dest.writeString(this.productModel);
        dest.writeString(this.softwareVersion);
        dest.writeString(this.hardwareVersion);
        dest.writeString(this.btMac);
        dest.writeString(this.printerStatus);
        dest.writeString(this.devId);
        dest.writeInt(this.isConnectable);
    }

    /**
     * Reads in the same order writeToParcel wrote; a String read where an int was written would
     * corrupt all later fields.
     */
    protected D82UdpBean(Parcel in) {
        this.ip = in.readString();
        this.port = in.readInt();
        this.productModel = in.readString();
        this.softwareVersion = in.readString();
        this.hardwareVersion = in.readString();
        this.btMac = in.readString();
        this.printerStatus = in.readString();
        this.devId = in.readString();
        this.isConnectable = in.readInt();
    }

    /**
     * Android finds this static field by name to rebuild instances from a Parcel; newArray
     * supplies typed arrays for parcelled lists.
     */
    public static final Creator<D82UdpBean> CREATOR = new Creator<D82UdpBean>() {
        @Override
        public D82UdpBean createFromParcel(Parcel source) {
            return new D82UdpBean(source);
        }

        @Override
        public D82UdpBean[] newArray(int size) {
            return new D82UdpBean[size];
        }
    };

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        D82UdpBean that = (D82UdpBean) obj;
        // isError is left out, so a bean equals its own Parcel copy even though the copy loses
        // that flag.
        return port == that.port && Objects.equals(printerStatus, that.printerStatus) && isConnectable == that.isConnectable && Objects.equals(ip, that.ip) && Objects.equals(productModel, that.productModel) && Objects.equals(softwareVersion, that.softwareVersion) && Objects.equals(hardwareVersion, that.hardwareVersion) && Objects.equals(btMac, that.btMac) && Objects.equals(devId, that.devId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(ip, port, productModel, softwareVersion, hardwareVersion, btMac, printerStatus, devId, isConnectable);
    }
}
