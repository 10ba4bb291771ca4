/*
 * Mutable record for one scanned image, holding its ids, bitmap, file path, scan time, index,
 * recognition result, status and upload progress. It implements Parcelable by writing all ten
 * fields in one fixed order. The Parcel constructor and readFromParcel read the fields back in
 * that same order, so adding or reordering a field means changing all three places together.
 */
package com.velvotro.paperscan.model;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import com.dorrania.sdk.data.RecResult;

public class BitmapInfo implements Parcelable {
    /**
     * 文件Id
     */
    public String fileId;
    /**
     * 批次Id
     */
    public String batchId;
    /**
     * 原始批次Id
     */
    public String origBatchId;
    /**
     * bitmap对象
     */
    public Bitmap bmp;
    /**
     * 图片路径
     */
    public String path;
    /**
     * 图片扫描时间
     */
    public long scanTime;
    /**
     * 索引值
     */
    public int index;
    /**
     * 识别结果
     */
    public RecResult recResult;

    /**
     * 图片状态
     */
    public int status;

    /**
     * 上传进度
     */
    public double progress;

    @Override
    public String toString() {
        // progress is not included in this text.
        return "BitmapInfo{" +
                "fileId=" + fileId +
                "batchId=" + batchId +
                "origBatchId=" + origBatchId +
                "scanTime=" + scanTime +
                "，bmp=" + bmp +
                ", path='" + path + '\'' +
                ", index=" + index +
                ", recResult=" + recResult +
                "，status=" + status +
                '}';
    }

    @Override
    public int describeContents() {
        // Returns 0, which declares no special contents such as file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.fileId);
        dest.writeString(this.batchId);
        dest.writeString(this.origBatchId);
        // Bitmap and RecResult are nested as Parcelables using the caller's flags. A null value is
        // recorded, so the read side gets null back.
        dest.writeParcelable(this.bmp, flags);
        dest.writeString(this.path);
        dest.writeLong(this.scanTime);
        dest.writeInt(this.index);
        dest.writeParcelable(this.recResult, flags);
        dest.writeInt(this.status);
        dest.writeDouble(this.progress);
    }

    /**
     * Refills an existing instance in writeToParcel's order. The parcel must be positioned at the
     * start of a BitmapInfo record.
     */
    public void readFromParcel(Parcel source) {
        this.fileId = source.readString();
        this.batchId = source.readString();
        this.origBatchId = source.readString();
        // Each concrete type's class loader is passed so that the nested object can be re-created.
        this.bmp = source.readParcelable(Bitmap.class.getClassLoader());
        this.path = source.readString();
        this.scanTime = source.readLong();
        this.index = source.readInt();
        this.recResult = source.readParcelable(RecResult.class.getClassLoader());
        this.status = source.readInt();
        this.progress = source.readDouble();
    }

    public BitmapInfo() {
    }

    /**
     * Reads fields exactly as readFromParcel does, and CREATOR uses it to build new instances.
     */
    protected BitmapInfo(Parcel in) {
        this.fileId = in.readString();
        this.batchId = in.readString();
        this.origBatchId = in.readString();
        this.bmp = in.readParcelable(Bitmap.class.getClassLoader());
        this.path = in.readString();
        this.scanTime = in.readLong();
        this.index = in.readInt();
        this.recResult = in.readParcelable(RecResult.class.getClassLoader());
        this.status = in.readInt();
        this.progress = in.readDouble();
    }

    /**
     * CREATOR is the static field Android looks up to unparcel BitmapInfo objects and arrays.
     */
    public static final Parcelable.Creator<BitmapInfo> CREATOR = new Parcelable.Creator<BitmapInfo>() {
        @Override
        public BitmapInfo createFromParcel(Parcel source) {
            return new BitmapInfo(source);
        }

        @Override
        public BitmapInfo[] newArray(int size) {
            return new BitmapInfo[size];
        }
    };
}
