/*
 * Holds one scanner configuration and passes it between Android components as a Parcelable.
 * writeToParcel writes the string and int values, then the flags, and the Parcel constructor,
 * reached through CREATOR, reads them back in that same order. Settings come either from the
 * individual setters or all at once from a packed integer in setValue, which also fills two flags
 * that have no accessor here.
 */
package com.dorrania.sdk;

import android.os.Parcel;
import android.os.Parcelable;

public class ScanSetting implements Parcelable {
    /**
     * Android looks up this exact public static field by name to rebuild instances from a Parcel;
     * newArray only allocates, leaving every slot null.
     */
    public static final Creator<ScanSetting> CREATOR = new Creator<ScanSetting>() {
        @Override
        public ScanSetting createFromParcel(Parcel source) {
            return new ScanSetting(source);
        }

        @Override
        public ScanSetting[] newArray(int size) {
            return new ScanSetting[size];
        }
    };
    private String scanMode;
    private String colorMode;
    private String format;
    /**
     * setValue fills this from a two-bit field, so values from that path fall in 0..3; setQuality
     * accepts any int.
     */
    private int quality;
    private String pageSize;
    private String prefix;
    private String compressQuality;
    /**
     * This default applies only to the no-argument constructor; unparcelling overwrites it with
     * whatever was written, including null.
     */
    private String cacheDir = "/sdcard/scanner";
    private boolean isAutoCut;
    private boolean isAutoAdjust;
    private boolean isDoubleChecked;
    private boolean isTransportUDisk;
    private boolean isSkipBlank;
    /**
     * Only setValue assigns this and isAdjustOrientation, and each is set true when its bit in the
     * packed value is clear, the reverse of the other flags.
     */
    private boolean isFixCorner;
    private boolean isAdjustOrientation;

    public ScanSetting() {
    }

    /**
     * Fields must be read in exactly the order writeToParcel writes them: eight values (strings
     * plus the quality int), then five flag bytes. Reordering either side shifts every later
     * field.
     */
    protected ScanSetting(Parcel in) {
        this.scanMode = in.readString();
        this.colorMode = in.readString();
        this.format = in.readString();
        this.quality = in.readInt();
        this.pageSize = in.readString();
        this.prefix = in.readString();
        this.compressQuality = in.readString();
        this.cacheDir = in.readString();
        this.isAutoCut = in.readByte() != 0;
        this.isAutoAdjust = in.readByte() != 0;
        this.isDoubleChecked = in.readByte() != 0;
        this.isTransportUDisk = in.readByte() != 0;
        this.isSkipBlank = in.readByte() != 0;
    }

    public String getScanMode() {
        return scanMode;
    }

    public void setScanMode(String scanMode) {
        this.scanMode = scanMode;
    }

    public String getColorMode() {
        return colorMode;
    }

    public void setColorMode(String colorMode) {
        this.colorMode = colorMode;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public int getQuality() {
        return quality;
    }

    public void setQuality(int quality) {
        this.quality = quality;
    }

    public String getPageSize() {
        return pageSize;
    }

    public void setPageSize(String pageSize) {
        this.pageSize = pageSize;
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public String getCompressQuality() {
        return compressQuality;
    }

    public void setCompressQuality(String compressQuality) {
        this.compressQuality = compressQuality;
    }

    public String getCacheDir() {
        return cacheDir;
    }

    public void setCacheDir(String cacheDir) {
        this.cacheDir = cacheDir;
    }

    public boolean isAutoCut() {
        return isAutoCut;
    }

    public void setAutoCut(boolean autoCut) {
        isAutoCut = autoCut;
    }

    public boolean isAutoAdjust() {
        return isAutoAdjust;
    }

    public void setAutoAdjust(boolean autoAdjust) {
        isAutoAdjust = autoAdjust;
    }

    public boolean isDoubleChecked() {
        return isDoubleChecked;
    }

    public void setDoubleChecked(boolean doubleChecked) {
        isDoubleChecked = doubleChecked;
    }

    public boolean isTransportUDisk() {
        return isTransportUDisk;
    }

    public void setTransportUDisk(boolean transportUDisk) {
        isTransportUDisk = transportUDisk;
    }

    public boolean isSkipBlank() {
        return isSkipBlank;
    }

    public void setSkipBlank(boolean skipBlank) {
        isSkipBlank = skipBlank;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Null strings are allowed, because writeString records them and readString returns null
        // on the reading side.
        dest.writeString(this.scanMode);
        dest.writeString(this.colorMode);
        dest.writeString(this.format);
        dest.writeInt(this.quality);
        dest.writeString(this.pageSize);
        dest.writeString(this.prefix);
        dest.writeString(this.compressQuality);
        dest.writeString(this.cacheDir);
        // Booleans go out as single bytes, 1 for true and 0 for false, since the constructor reads
        // them back with readByte and treats any nonzero byte as true.
        dest.writeByte(this.isAutoCut ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isAutoAdjust ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isDoubleChecked ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isTransportUDisk ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isSkipBlank ? (byte) 1 : (byte) 0);
    }

    @Override
    public String toString() {
        // Every string value and quality are wrapped in double quotes, so quality appears as a
        // string and a null field prints as the word null inside quotes; flags stay bare as true
        // or false.
        final StringBuilder sb = new StringBuilder("{");
        sb.append("\"scanMode\":\"")
                .append(scanMode).append('\"');
        sb.append(",\"colorMode\":\"")
                .append(colorMode).append('\"');
        sb.append(",\"format\":\"")
                .append(format).append('\"');
        sb.append(",\"quality\":\"")
                .append(quality).append('\"');
        sb.append(",\"pageSize\":\"")
                .append(pageSize).append('\"');
        sb.append(",\"prefix\":\"")
                .append(prefix).append('\"');
        sb.append(",\"compressQuality\":\"")
                .append(compressQuality).append('\"');
        sb.append(",\"cacheDir\":\"")
                .append(cacheDir).append('\"');
        sb.append(",\"isAutoCut\":")
                .append(isAutoCut);
        sb.append(",\"isAutoAdjust\":")
                .append(isAutoAdjust);
        sb.append(",\"isDoubleChecked\":")
                .append(isDoubleChecked);
        sb.append(",\"isTransportUDisk\":")
                .append(isTransportUDisk);
        sb.append(",\"isSkipBlank\":")
                .append(isSkipBlank);
        sb.append('}');
        return sb.toString();
    }

    /**
     * Decodes a packed bit field; format, pageSize, prefix, compressQuality, cacheDir and
     * isTransportUDisk keep their values. For example, 0xDF sets bits 0-4, 6 and 7, giving single
     * mode, color, quality (0xDF & 0x18) >> 3 = 3, autoAdjust and autoCut true, doubleChecked and
     * skipBlank false, and fixCorner and adjustOrientation true.
     */
    public void setValue(int setValue) {
        this.scanMode = (setValue & 0x1) == 0x1 ? "single" : "double";
        // Bits 1 and 2 must both be set for color; a value with only one of them, such as 0x2 or
        // 0x4, still yields blackwhite.
        this.colorMode = (setValue & 0x6) == 0x6 ? "color" : "blackwhite";
        // Masks bits 3 and 4 and shifts them down, so 0x08 gives 1 and 0x10 gives 2.
        this.quality = (setValue & 0x18) >> 3;
        this.isAutoAdjust = (setValue & 0x40) == 0x40;
        this.isAutoCut = (setValue & 0x80) == 0x80;
        this.isDoubleChecked = (setValue & 0x100) == 0x100;
        this.isSkipBlank = (setValue & 0x200) == 0x200;
        // The test is inverted: a set 0x400 bit turns fixCorner off and a clear one turns it on;
        // the next line treats 0x800 the same way.
        this.isFixCorner = (setValue & 0x400) != 0x400;
        this.isAdjustOrientation = (setValue & 0x800) != 0x800;
    }
}
