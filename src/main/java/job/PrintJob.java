package job;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import model.PaperSize;
import model.PrintMode;

/**
 * One print job: its pages and how to print them. getBitmaps() and getPages() are the same list.
 */
public class PrintJob implements Parcelable {
    private final List<Bitmap> pages = new ArrayList<>();
    private final List<Boolean> flags = new ArrayList<>();
    private int density;
    private PrintMode printMode = PrintMode.Mode_One;
    private PaperSize paperSize = PaperSize.A4;
    private int gapMode;
    private int gapDistance;
    private int gapLength;
    private int labelWidth;
    private int labelHeight;
    private String filePath;

    public PrintJob() {
    }

    @Override
    public void writeToParcel(Parcel dest, int parcelFlags) {
        dest.writeTypedList(pages);
        boolean[] flagArray = new boolean[flags.size()];
        for (int i = 0; i < flagArray.length; i++) {
            flagArray[i] = flags.get(i);
        }
        dest.writeBooleanArray(flagArray);
        dest.writeInt(density);
        dest.writeString(printMode.name());
        dest.writeString(paperSize.name());
        dest.writeInt(gapMode);
        dest.writeInt(gapDistance);
        dest.writeInt(gapLength);
        dest.writeInt(labelWidth);
        dest.writeInt(labelHeight);
        dest.writeString(filePath);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public List<Bitmap> getBitmaps() {
        return pages;
    }

    public List<Bitmap> getPages() {
        return pages;
    }

    public List<Boolean> getFlags() {
        return flags;
    }

    public int getDensity() {
        return density;
    }

    public void setDensity(int density) {
        this.density = density;
    }

    public PrintMode getPrintMode() {
        return printMode;
    }

    public void setPrintMode(PrintMode printMode) {
        this.printMode = printMode;
    }

    public PaperSize getPaperSize() {
        return paperSize;
    }

    public void setPaperSize(PaperSize paperSize) {
        this.paperSize = paperSize;
    }

    public int getGapMode() {
        return gapMode;
    }

    public int getGapDistance() {
        return gapDistance;
    }

    public int getGapLength() {
        return gapLength;
    }

    public int getLabelWidth() {
        return labelWidth;
    }

    public int getLabelHeight() {
        return labelHeight;
    }

    public String getFilePath() {
        return filePath;
    }
}
