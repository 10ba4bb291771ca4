/*
 * Carries a recognition result, a dog-ear flag and an int degree, that can cross processes as a
 * Parcelable. The flag travels as one byte and degree as an int, in that order, for writing, for
 * the Parcel constructor and for readFromParcel.
 */
package com.dorrania.sdk.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 识别的结果
 *
 */
public class RecResult implements Parcelable {
    public static final Creator<RecResult> CREATOR = new Creator<RecResult>() {
        @Override
        public RecResult createFromParcel(Parcel source) {
            return new RecResult(source);
        }

        @Override
        public RecResult[] newArray(int size) {
            return new RecResult[size];
        }
    };
    public boolean hasDogEar = false;
    public int degree = 0;

    public RecResult() {

    }

    protected RecResult(Parcel in) {
        this.hasDogEar = in.readByte() != 0;
        this.degree = in.readInt();
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("{");
        sb.append("\"hasDogEar\":")
                .append(hasDogEar);
        sb.append(",\"degree\":")
                .append(degree);
        sb.append('}');
        return sb.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte(this.hasDogEar ? (byte) 1 : (byte) 0);
        dest.writeInt(this.degree);
    }

    /**
     * Refills an existing instance in place, using the same byte-then-int order as the
     * constructor, so the two must change together.
     */
    public void readFromParcel(Parcel source) {
        this.hasDogEar = source.readByte() != 0;
        this.degree = source.readInt();
    }
}
