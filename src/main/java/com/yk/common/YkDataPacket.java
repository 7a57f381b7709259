package com.yk.common;

import android.graphics.Bitmap;

import com.yk.YKMsgTypeInfoV2;
import com.yk.YKPrinterInfoV2;
import com.yk.YkConstant;
import com.yk.YkMsgTypeInfo;
import com.yk.YkPaperType;
import com.yk.YkPaperTypeA4;
import com.yk.YkPrinterInfo;
import com.yk.YkTcpMsgTypeInfo;
import com.yk.YkTcpPrinterInfo;
import com.yk.YkUtil;
import com.yk.YkWifiInfo;

import java.util.ArrayList;

/**
 * <pre>
 * described: ykDataPacket SDK class
 * </pre>
 * The native library libykDataPacket cannot be had: its methods hand on to the stand-in
 * YkDataPacketLib, which answers only the members the helpers call.
 */
public class YkDataPacket {

    /**
     * initialize packet type
     */
    public static void init(int type) {
        YkDataPacketLib.init(type);
    }

    /**
     * release type
     */
    public static void release() {
        YkDataPacketLib.release();
    }

    /**
     * get bluetooth info
     */
    public static byte[] getSnCommand() {
        return YkDataPacketLib.command(YkDataPacketLib.SN);
    }

    /**
     * Parsing general devices
     */
    public static void unPkgMsg(byte[] bytes, int len) {
        throw YkDataPacketLib.unsupported();
    }

    /**
     * Parsing B/S series devices
     */
    public static void unPkgMsg2(byte[] bytes, int len, YkMsgTypeInfo msgTypeInfo) {
        YkDataPacketLib.unPkg(bytes, len, msgTypeInfo);
    }

    /**
     * check the printer code method
     *
     * @return If 0 is returned, the version code of the printer needs to be queried again
     */
    public static int getYkPrinterCodeMethod() {
        throw YkDataPacketLib.unsupported();
    }

    /**
     * get printer firmware version command
     */
    public static byte[] getFirmwareVersionCommand() {
        return YkDataPacketLib.command(YkDataPacketLib.VERSION);
    }

    /**
     * get printer firmware version for d82
     */
    public static byte[] getFirmwareVersionD82Command() {
        return YkDataPacketLib.command(YkDataPacketLib.VERSION);
    }

    /**
     * @param paperSize "0" is continuous paper,"1" is black mark paper,"2" is gap paper
     * @return Set up data packets to print paper types
     */
    public static byte[] getSetPaperSizeCommand(int paperSize) {
        throw YkDataPacketLib.unsupported();
    }

    /**
     * @return paper size result
     */
    public static YkPaperTypeA4 getPaperTypeA4() {
        return YkDataPacketLib.getPaperTypeA4();
    }

    /**
     * paper type command (V1)
     */
    public static byte[] getPaperTypeCommand() {
        return YkDataPacketLib.command(YkDataPacketLib.PAPER_TYPE);
    }

    /**
     * paper type result
     */
    public static YkPaperType getPaperType() {
        return YkDataPacketLib.getPaperType();
    }

    /**
     * firmware update
     */
    public static byte[] getStartUpgradeFirmwareCommand() {
        return YkDataPacketLib.command(YkDataPacketLib.START_UPGRADE);
    }

    /**
     * verify and update the firmware
     */
    public static byte[] getVerifyAndUpgradeCommand() {
        return YkDataPacketLib.command(YkDataPacketLib.VERIFY_UPGRADE);
    }

    /**
     * @param byteData firmware data
     * @param firmwareFlag 0:ESC,1:SHE
     */
    public static ArrayList<byte[]> getFirmwareData(byte[] byteData, int firmwareFlag) {
        return YkDataPacketLib.getFirmwareData(byteData, firmwareFlag);
    }

    /**
     * H702update firmware data packets
     */
    public static ArrayList<byte[]> getFirmwareDataH702(byte[] byteData, int firmwareFlag) {
        throw YkDataPacketLib.unsupported();
    }

    public static byte[] getFirmwareDataUpdateWithoutACK(byte[] byteData, int firmwareFlag) {
        return YkDataPacketLib.getFirmwareDataUpdateWithoutACK(byteData, firmwareFlag);
    }

    public static byte[] getGetAutoOffTimeCommand() {
        return YkDataPacketLib.command(YkDataPacketLib.AUTO_OFF);
    }

    public static byte[] getH702MTUCommand() {
        throw YkDataPacketLib.unsupported();
    }

    public static byte[] getH702MUCCommand() {
        throw YkDataPacketLib.unsupported();
    }

    public static byte[] getPrinterStatusCommand() {
        return YkDataPacketLib.command(YkDataPacketLib.STATUS);
    }

    /**
     * get Printer info (V1)
     */
    public static YkPrinterInfo getPrinterInfo() {
        return YkDataPacketLib.getPrinterInfo();
    }

    /**
     * get Printer info
     */
    public static YKPrinterInfoV2 getPrinterInfoV2() {
        return YkDataPacketLib.getPrinterInfoV2();
    }

    /**
     * print gap paper by forcing identification
     */
    public static byte[] getPrintLabelPaperCommand(Bitmap bitmap, int printer_width, int point,
                                                          int align, float imgScaleWidth, float imgScaleHeight) {
        throw YkDataPacketLib.unsupported();
    }

    public static byte[] getPrintLabelPaperTP6Command(Bitmap bitmap, int printer_width, int point,
                                                             int align, float imgScaleWidth, boolean bitmapReverse, boolean oneTwo, float forwardPaper) {
        throw YkDataPacketLib.unsupported();
    }

    /**
     * print HP6   gap paper by forcing identification
     */
    public static byte[] getPrintLabelPaperWithFeedbackCommand(Bitmap bitmap, int printer_width, int point,
                                                                      int align, float imgScaleWidth, boolean autoFeedBack, boolean h702, boolean pcCut, float forwardPaper) {
        throw YkDataPacketLib.unsupported();
    }

    /**
     * print HP1 paper by automatic identification
     *
     * @param bitmap      bitmap
     */
    public static byte[] getPrintLabelSepImgWithEdgeAlignmentHP1Command(Bitmap bitmap, int printer_width,
                                                                               int point, float imgScaleWidth, float imgScaleHeight, float forPaperLength, int labelType) {
        throw YkDataPacketLib.unsupported();
    }

    /**
     * print HP1 paper by forcing identification
     *
     * @param labelLength paper length
     */
    public static byte[] getPrintLabelConImgWithEdgeAlignmentHP1Command(Bitmap bitmap, int printer_width,
                                                                               int point, int align, int labelLength) {
        throw YkDataPacketLib.unsupported();
    }

    /**
     * print HP2 paper by automatic identification
     *
     * @param bitmap      bitmap
     * @param hp2BlackGap 0 Black label gap paper, 1 black paper, 2 black mark paper, 3 H702 marking paper
     */
    public static byte[] getPrintLabelSepImgWithEdgeAlignmentHP2Command(Bitmap bitmap, int printer_width,
                                                                               int point, float imgScaleWidth, float imgScaleHeight, boolean once, boolean alignLeft,
                                                                               boolean triggerPaperModel, float forPaperLength, int hp2BlackGap) {
        throw YkDataPacketLib.unsupported();
    }

    /**
     * print HP2 paper by forcing identification
     *
     * @param printCopy trigger print point 0: print one copy, 1: print two copy
     * @param hp2BlackGap 0 Black label paper, 1 black paper, 2 black mark paper, 3 gap paper
     */
    public static byte[] getPrintLabelConImgWithEdgeAlignmentHP2Command(Bitmap bitmap, int printer_width,
                                                                               int point, boolean alignLeft, int printCopy, int labelLength, int hp2BlackGap) {
        throw YkDataPacketLib.unsupported();
    }

    /**
     * HP6 series paper by forcing identification
     *
     * @param isPrintAgain print multiple paper print
     */
    public static byte[] getPrintLabelConImgWithEdgeAlignmentHP6Command(Bitmap bitmap, int printer_width,
                                                                               int point, boolean alignLeft, boolean isPrintAgain, int labelLength) {
        throw YkDataPacketLib.unsupported();
    }

    /**
     * print gap paper by forcing identification
     *
     * @param forPaperLength   paper length
     */
    public static byte[] getPrintLabelConPaperCommand(Bitmap bitmap, int printer_width,
                                                             int point, boolean alignLeft, int media_type, int forPaperLength) {
        throw YkDataPacketLib.unsupported();
    }

    /**
     * print gap paper by automatic identification
     *
     * @param bitmap          bitmap
     * @param forPaperLength  paper length
     * @param scaleFactor     bitmap compression ratio
     * @param isRecycledImage false is not recycling bitmap, true is recycling bitmap
     */
    public static byte[] getPrintImgWithTypeCommand(String name, Bitmap bitmap, int printer_width, int point,
                                                    boolean alignLeft, boolean alignRight, boolean halftone, float scanXp,
                                                    float forPaperLength, int scaleFactor, boolean isRecycledImage) {
        // The native call below receives only this prepared bitmap, never the caller's original
        // one.
        Bitmap printerBitmap = getPrintResultBitmap(bitmap, scaleFactor, isRecycledImage);
        byte[] result = getPrintSepImgWithTypeCommand(name, printerBitmap, printer_width, point,
                alignLeft, alignRight, halftone, scanXp, forPaperLength);
        // Recycling waits until the native encoder has returned, because the encoder reads the
        // bitmap's pixels. The returned byte array is what the caller keeps. With false, the
        // prepared bitmap is left to the caller. The isRecycled check skips a bitmap that has
        // already been recycled.
        if (isRecycledImage && !printerBitmap.isRecycled()) {
            printerBitmap.recycle();
        }
        return result;
    }

    /**
     * Calling this directly skips the scaling and ARGB_8888 conversion that the wrapper applies.
     * The bitmap reaches the native code as given.
     */
    public static byte[] getPrintSepImgWithTypeCommand(String name, Bitmap bitmap, int printer_width, int point,
                                                              boolean alignLeft, boolean alignRight, boolean halftone, float scanXp,
                                                              float forPaperLength) {
        return YkDataPacketLib.getPrintSepImgWithTypeCommand(name, bitmap, printer_width, point, alignLeft, alignRight, halftone, scanXp, forPaperLength);
    }

    public static byte[] getPrintBlankLineCommand(float point) {
        throw YkDataPacketLib.unsupported();
    }

    public static byte[] getSetBltNameCommand(String name) {
        throw YkDataPacketLib.unsupported();
    }

    /**
     * get Wifi list
     */
    public static ArrayList<YkWifiInfo> getWifiList() {
        return YkDataPacketLib.getWifiList();
    }

    /**
     * @param password "" no password
     * @return set up wifi data packets
     */
    public static byte[] getSetWifiConfigD82Command(String ssid, String password) {
        return YkDataPacketLib.getSetWifiConfigD82Command(ssid, password);
    }

    public static byte[] getWifiConfigD82Command() {
        throw YkDataPacketLib.unsupported();
    }

    /**
     * @return server config data packets
     */
    public static byte[] getServerConfigD82Command() {
        return YkDataPacketLib.command(YkDataPacketLib.SERVER_CONFIG);
    }

    public static byte[] getSetServerConfigD82Command(String address, int port) {
        return YkDataPacketLib.getSetServerConfigD82Command(address, port);
    }

    /**
     * @return TCP LAN printer info bluetooth data packets
     */
    public static byte[] getTcpPrinterInfoCommand() {
        return YkDataPacketLib.command(YkDataPacketLib.TCP_INFO);
    }

    public static YkTcpPrinterInfo getTcpPrinterInfo() {
        return YkDataPacketLib.getTcpPrinterInfo();
    }

    /**
     * Parsing TCP packets
     */
    public static void unPkgTcpMsg(byte[] bytes, int len, YkTcpMsgTypeInfo msgTypeInfo) {
        YkDataPacketLib.unPkg(bytes, len, msgTypeInfo);
    }

    /**
     * return D82 TCP LAN TP86/TP81/TP58 B/S mode packets
     */
    public static byte[] getTcpCloudPrintD82Command(Bitmap bitmap, int printer_width,
                                                           int point, boolean alignLeft, boolean isPrintAgain, int printType) {
        throw YkDataPacketLib.unsupported();
    }

    /**
     * return D82 TCP LAN mode printing packets
     */
    public static byte[] getTcpLanPrintD82Command(Bitmap bitmap, int printer_width,
                                                         int point, boolean mAlignLeft, boolean mNeedIdentifyBlackLabel, boolean needPieceOfTheImg, int printType) {
        throw YkDataPacketLib.unsupported();
    }

    public static byte[] getTcpLanPrintRequestD82Command() {
        throw YkDataPacketLib.unsupported();
    }

    public static byte[] getPrintRequestNoBlockP82Command() {
        return YkDataPacketLib.command(YkDataPacketLib.TASK_REQUEST);
    }

    /**
     * Because this overload is private, outside callers can only reach the public method of the
     * same name. That method always scales and converts the bitmap before calling here.
     */
    private static byte[] getPrintImageP82Command(Bitmap bitmap, int printer_width, int point, float fragmentScanSpacing) {
        throw YkDataPacketLib.unsupported();
    }

    public static byte[] getTcpLanPrintRequestD82NoBlockCommand() {
        return YkDataPacketLib.command(YkDataPacketLib.TASK_REQUEST);
    }

    public static byte[] getCutCommand() {
        return YkDataPacketLib.command(YkDataPacketLib.CUT);
    }

    public static byte[] getAlignAfterCancelCommand(String cmd) {
        throw YkDataPacketLib.unsupported();
    }

    /**
     * return TCP Start Of Data Command
     */
    public static byte[] getTcpStartOfDataCommand() {
        return YkDataPacketLib.command(YkDataPacketLib.START_OF_DATA);
    }

    /**
     * return TCP End Of Data Command
     */
    public static byte[] getTcpEndOfDataCommand() {
        return YkDataPacketLib.command(YkDataPacketLib.END_OF_DATA);
    }

    public static byte[] getTcpLanPrintCloseD82Command() {
        throw YkDataPacketLib.unsupported();
    }

    public static byte[] getScanWifiCommand() {
        return YkDataPacketLib.command(YkDataPacketLib.SCAN_WIFI);
    }

    /**
     * @param minute minute default 30
     */
    public static byte[] getSetAutoOffTimeCommand(int minute) {
        return YkDataPacketLib.getSetAutoOffTimeCommand(minute);
    }

    /**
     * Get version number
     */
    public static String getVersion() {
        // The version comes from a Java constant, not from the native library.
        return YkConstant.SDK_VERSION;
    }

    /**
     * HP1 paper printing
     *
     * @param bitmap          bitmap
     * @param printer_width   The width of the printed paper
     * @param point           dot per mm
     * @param scaleFactor     bitmap compression ratio
     * @param isRecycledImage false is not recycling bitmap, true is recycling bitmap
     */
    public static byte[] getPrintImageBQ1Command(Bitmap bitmap, int printer_width, int point, int scaleFactor,
                                                 float imgScaleWidth, float imgScaleHeight, boolean alignLeft, boolean triggerPaperModel, int labelLength,
                                                 boolean flag, boolean isRecycledImage) {
        // This is the same preparation step as the other wrappers. With isRecycledImage true, the
        // input bitmap should be treated as given up.
        Bitmap printerBitmap = getPrintResultBitmap(bitmap, scaleFactor, isRecycledImage);

        // This resolves to the native overload of the same name only because the argument list
        // leaves out scaleFactor and isRecycledImage. If the two signatures are ever made to
        // match, this wrapper calls itself until the stack overflows.
        byte[] result = getPrintImageBQ1Command(printerBitmap, printer_width, point,
                imgScaleWidth, imgScaleHeight,
                alignLeft, triggerPaperModel, labelLength, flag);
        if (isRecycledImage && !printerBitmap.isRecycled()) {
            printerBitmap.recycle();
        }
        return result;
    }

    public static byte[] getPrintImageBQ1Command(Bitmap bitmap, int printer_width, int point,
                                                        float imgScaleWidth, float imgScaleHeight,
                                                        boolean isLeftAlign, boolean triggerPaperModel, int labelLength,
                                                        boolean flag) {
        throw YkDataPacketLib.unsupported();
    }

    public static void unPkgMsgD82(byte[] bytes, int len, YKMsgTypeInfoV2 msgTypeInfo) {
        YkDataPacketLib.unPkg(bytes, len, msgTypeInfo);
    }

    /**
     * @param printType    print paper type 1 gap paper 2 continuous paper
     */
    public static byte[] getTcpCloudPrintD82Command(Bitmap bitmap, int printer_width,
                                                    int point, int scaleFactor, boolean alignLeft, boolean isPrintAgain, int printType,
                                                    boolean isRecycledImage) {
        // The prepared bitmap, not the caller's, is what gets encoded for the cloud print packet.
        Bitmap printerBitmap = getPrintResultBitmap(bitmap, scaleFactor, isRecycledImage);
        // The same overload rule applies here: six arguments select the native method rather than
        // this eight-argument wrapper.
        byte[] result = getTcpCloudPrintD82Command(printerBitmap, printer_width, point,
                alignLeft, isPrintAgain, printType);
        if (isRecycledImage && !printerBitmap.isRecycled()) {
            printerBitmap.recycle();
        }
        return result;
    }

    public static byte[] getTcpLanPrintD82Command(Bitmap bitmap, int printer_width, int point, int scaleFactor,
                                                  boolean mAlignLeft, boolean mNeedIdentifyBlackLabel, boolean needPieceOfTheImg,
                                                  int printType,
                                                  boolean isRecycledImage) {
        // The prepared bitmap is what the LAN print encoder reads.
        Bitmap printerBitmap = getPrintResultBitmap(bitmap, scaleFactor, isRecycledImage);
        // The same overload rule applies here: dropping scaleFactor and isRecycledImage is what
        // routes this call to the native method.
        byte[] result = getTcpLanPrintD82Command(printerBitmap, printer_width,
                point, mAlignLeft, mNeedIdentifyBlackLabel, needPieceOfTheImg, printType);
        if (isRecycledImage && !printerBitmap.isRecycled()) {
            printerBitmap.recycle();
        }
        return result;
    }

    public static byte[] getPrintImageP82Command(Bitmap bitmap, int printer_width, int point, int scaleFactor,
                                                 float fragmentScanSpacing, boolean isRecycledImage) {
        // fragmentScanSpacing is not used in preparation. It goes only to the native encoder.
        Bitmap printerBitmap = getPrintResultBitmap(bitmap, scaleFactor, isRecycledImage);
        // This resolves to the private native overload, since the argument list has no scaleFactor
        // or isRecycledImage.
        byte[] result = getPrintImageP82Command(printerBitmap, printer_width, point, fragmentScanSpacing);
        if (isRecycledImage && !printerBitmap.isRecycled()) {
            printerBitmap.recycle();
        }
        return result;
    }

    public static byte[] getPrintSlowWholeImageCommand(Bitmap bitmap, int printer_width, int point, int scaleFactor,
                                                       boolean isRecycledImage) {
        // The bitmap is prepared the same way as in the other wrappers before the slow whole-image
        // encoding.
        Bitmap printerBitmap = getPrintResultBitmap(bitmap, scaleFactor, isRecycledImage);

        // printSlowWholeImage receives only the width and the point value. This path has no
        // alignment or compression options.
        byte[] result = printSlowWholeImage(printerBitmap, printer_width, point);
        if (isRecycledImage && !printerBitmap.isRecycled()) {
            printerBitmap.recycle();
        }
        return result;
    }

    /**
     * print black and white image
     *
     * @param bitmap          bitmap
     * @param printer_width   The width of the printed paper
     * @param point           dot per mm
     * @param scaleFactor     bitmap compression ratio
     * @param isLeftAlign     true is left align
     * @param needZip         true is need ZIP
     * @param isRecycledImage false is not recycling bitmap, true is recycling bitmap
     */
    public static byte[] getPrintImageCommand(Bitmap bitmap, int printer_width, int point, int scaleFactor,
                                              boolean isLeftAlign, boolean needZip, boolean isRecycledImage) {
        // The bitmap is prepared before the black and white encoder runs.
        Bitmap printerBitmap = getPrintResultBitmap(bitmap, scaleFactor, isRecycledImage);
        // scaleFactor is used twice: once to prepare the bitmap, and again as an argument to the
        // native encoder. Changing its meaning affects both places.
        byte[] result = printImage(printerBitmap, printer_width, point, scaleFactor, isLeftAlign, needZip);
        if (isRecycledImage && !printerBitmap.isRecycled()) {
            printerBitmap.recycle();
        }
        return result;
    }

    public static byte[] printImage(Bitmap bitmap, int printer_width, int point, int scaleFactor,
                                           boolean isLeftAlign, boolean needZip) {
        throw YkDataPacketLib.unsupported();
    }

    /**
     * H3 printing example. In order to improve the printing speed, the size of each data packet sent should be as large as possible.
     *
     * @param bitmap          The picture that needs to be printed.
     * @param maxPackageSize  Maximum data packets that can be sent, the minimum is H3: 512
     * @param scaleFactor     Compression Factor
     * @param moveXP          X axis offset
     * @param moveYP          Y axis offset
     * @param isRecycledImage false is not recycling bitmap, true is recycling bitmap
     */
    public static ArrayList<byte[]> getPrintImageH702Command(Bitmap bitmap, int maxPackageSize, int scaleFactor,
                                                             int moveXP, int moveYP, int option, boolean isRecycledImage) {
        // Preparation does not use moveXP, moveYP or option. Those values only reach the native
        // H702 encoder.
        Bitmap printerBitmap = getPrintResultBitmap(bitmap, scaleFactor, isRecycledImage);
        // The result is a list rather than a single array. Each element is one packet, sized
        // against maxPackageSize, and is meant to be sent separately.
        ArrayList<byte[]> result = printImageH702(printerBitmap, maxPackageSize, moveXP, moveYP, option);
        if (isRecycledImage && !printerBitmap.isRecycled()) {
            printerBitmap.recycle();
        }
        return result;
    }

    /**
     * C2 print
     *
     * @param bitmap          The picture that needs to be printed.
     * @param maxPackageSize  Maximum data packets that can be sent, the minimum is H3: 512
     * @param scaleFactor     Compression Factor
     * @param transmitThred   Threshold
     * @param isRecycledImage false is not recycling bitmap, true is recycling bitmap
     */
    public static ArrayList<byte[]> getPrintImageH702SegCommand(Bitmap bitmap, int maxPackageSize, int scaleFactor,
                                                                int packageFlag, int transmitThred, boolean isRecycledImage) {
        // Preparation is shared with the other wrappers, and the packet size limits apply only in
        // the native call.
        Bitmap printerBitmap = getPrintResultBitmap(bitmap, scaleFactor, isRecycledImage);
        // Unlike the H702 variant above, no offsets are forwarded here. packageFlag and
        // transmitThred go straight to the native packet splitter.
        ArrayList<byte[]> result = printImageH702Seg(printerBitmap, maxPackageSize, packageFlag, transmitThred);
        if (isRecycledImage && !printerBitmap.isRecycled()) {
            printerBitmap.recycle();
        }
        return result;
    }

    public static ArrayList<byte[]> printImageH702(Bitmap bitmap, int maxPackageSize, int moveXP, int moveYP,
                                                          int option) {
        throw YkDataPacketLib.unsupported();
    }

    public static ArrayList<byte[]> printImageH702Seg(Bitmap bitmap, int maxPackageSize, int packageFlag,
                                                             int transmitThred) {
        throw YkDataPacketLib.unsupported();
    }

    public static byte[] getTcpPrintImageCommand(Bitmap bitmap, int printer_width, int point, int scaleFactor,
                                                 boolean isLeftAlign, boolean isRecycledImage) {
        // The bitmap is prepared before the TCP image encoder runs.
        Bitmap printerBitmap = getPrintResultBitmap(bitmap, scaleFactor, isRecycledImage);
        // Only the alignment flag is forwarded. The caller's scaleFactor is used just for bitmap
        // preparation.
        byte[] result = tcpPrintImage(printerBitmap, printer_width, point, isLeftAlign);
        if (isRecycledImage && !printerBitmap.isRecycled()) {
            printerBitmap.recycle();
        }
        return result;
    }

    public static byte[] tcpPrintImage(Bitmap bitmap, int printer_width, int point, boolean isLeftAlign) {
        throw YkDataPacketLib.unsupported();
    }

    public static byte[] getPrintImageTP3Command(Bitmap bitmap, int printer_width, int point, int scaleFactor,
                                                 boolean isRecycledImage) {
        // The bitmap is prepared before the TP3 encoder runs.
        Bitmap printerBitmap = getPrintResultBitmap(bitmap, scaleFactor, isRecycledImage);
        // printer_width and point are the only settings the native TP3 encoder receives besides
        // the bitmap.
        byte[] result = printImageTP3(printerBitmap, printer_width, point);
        if (isRecycledImage && !printerBitmap.isRecycled()) {
            printerBitmap.recycle();
        }
        return result;
    }

    public static byte[] printImageTP3(Bitmap bitmap, int printer_width, int point) {
        throw YkDataPacketLib.unsupported();
    }

    public static byte[] getPrintWholeImageCommand(Bitmap bitmap, int printer_width, int point, int scaleFactor,
                                                   boolean needZip, boolean isRecycledImage) {
        // The bitmap is prepared before the whole-image encoder runs.
        Bitmap printerBitmap = getPrintResultBitmap(bitmap, scaleFactor, isRecycledImage);
        // needZip is forwarded unchanged. Alignment is not a parameter on this path.
        byte[] result = printWholeImage(printerBitmap, printer_width, point, needZip);
        if (isRecycledImage && !printerBitmap.isRecycled()) {
            printerBitmap.recycle();
        }
        return result;
    }

    /**
     * Black and white for TCP
     */
    public static byte[] printWholeImage(Bitmap bitmap, int printer_width, int point, boolean needZip) {
        throw YkDataPacketLib.unsupported();
    }

    /**
     * P4
     */
    public static byte[] printSlowWholeImage(Bitmap bitmap, int printer_width, int point) {
        throw YkDataPacketLib.unsupported();
    }

    /**
     * This method has no wrapper, so the bitmap reaches the native code without scaling or format
     * conversion.
     */
    public static byte[] getPrintConImgWithTypeCommand(String name, Bitmap bitmap, int printer_width,
                                                              int point, boolean alignLeft, boolean alignRight,
                                                              boolean halftone, float forPaperLength) {
        throw YkDataPacketLib.unsupported();
    }

    public static byte[] getPrintLabelWithTypeAndPaperCommand(String name, Bitmap bitmap, int printer_width,
                                                              int point, boolean alignLeft, boolean alignRight,
                                                              boolean halftone, float scanXp, float forPaperLength,
                                                              float forwardpaper, float exposureValue, float adjustValue,
                                                              int printMode, float imgScaleWidth, float imgScaleHeight,
                                                              int scaleFactor, boolean isRecycledImage) {
        // The prepared bitmap replaces the caller's in the native call below. The caller's bitmap
        // is never passed on directly.
        Bitmap printerBitmap =
                getPrintResultBitmap(bitmap, scaleFactor, isRecycledImage);

        // The shorter argument list, without scaleFactor and isRecycledImage, is what selects the
        // native overload. Keep the argument order identical to the native declaration. Several
        // adjacent float parameters would still compile if swapped, but the values would land on
        // the wrong settings.
        byte[] result = getPrintLabelWithTypeAndPaperCommand(name, printerBitmap, printer_width,
                point, alignLeft, alignRight,
                halftone, scanXp, forPaperLength, forwardpaper,
                exposureValue, adjustValue, printMode, imgScaleWidth, imgScaleHeight);
        if (isRecycledImage && !printerBitmap.isRecycled()) {
            printerBitmap.recycle();
        }
        return result;
    }

    public static byte[] getPrintLabelWithTypeAndPaperCommand(String name, Bitmap bitmap, int printer_width,
                                                                     int point, boolean alignLeft, boolean alignRight,
                                                                     boolean halftone, float scanXp,
                                                                     float forPaperLength,
                                                                     float forwardpaper, float exposureValue,
                                                                     float adjustValue, int printMode,
                                                                     float imgScaleWidth, float imgScaleHeight) {
        throw YkDataPacketLib.unsupported();
    }

    /**
     * Every public wrapper in this class prepares its bitmap here, so scaling and the ARGB_8888
     * conversion are applied the same way everywhere. Scaling runs first, so the conversion works
     * on the scaled bitmap rather than the original.
     */
    private static Bitmap getPrintResultBitmap(Bitmap bitmap, int scaleFactor, boolean isRecycledImage) {
        // isRecycledImage is handed to both utility steps. A caller passing true should not reuse
        // the input bitmap afterwards.
        Bitmap scaledBitmap = YkUtil.scalingBitmap(bitmap, scaleFactor, isRecycledImage);
        return YkUtil.getPrintBitmapWithARGB_8888(scaledBitmap, isRecycledImage);
    }

}
