/*
 * A plain holder for scan counters such as total pages, jams, multi-page feeds and device errors,
 * returned by IHGSanManager.getStatistics from SDKNative. Every counter starts at 0, and nothing
 * here checks or increments them. The fields are package-private, so code in this package can also
 * assign them without the setters.
 */
package com.dorrania.sdk.data;

/**
 * 统计扫描的信息
 *
 */
public class Statistics {
    /**
     * 扫描次数
     */
    int totalPage;

    int cuoNum;

    /**
     * 前边卡纸次数
     */
    int jamInNum;

    /**
     * 后边卡纸次数
     */
    int jamOutNum;

    /**
     * 多页的次数
     */
    int doubleNum;

    /**
     * 设备的错误次数
     */
    int errorNum;

    public int getTotalPage() {
        return totalPage;
    }

    public void setTotalPage(int totalPage) {
        this.totalPage = totalPage;
    }

    public int getCuoNum() {
        return cuoNum;
    }

    public void setCuoNum(int cuoNum) {
        this.cuoNum = cuoNum;
    }

    public int getJamInNum() {
        return jamInNum;
    }

    public void setJamInNum(int jamInNum) {
        this.jamInNum = jamInNum;
    }

    public int getJamOutNum() {
        return jamOutNum;
    }

    public void setJamOutNum(int jamOutNum) {
        this.jamOutNum = jamOutNum;
    }

    public int getDoubleNum() {
        return doubleNum;
    }

    public void setDoubleNum(int doubleNum) {
        this.doubleNum = doubleNum;
    }

    public int getErrorNum() {
        return errorNum;
    }

    public void setErrorNum(int errorNum) {
        this.errorNum = errorNum;
    }

    @Override
    public String toString() {
        // Emits a JSON-style object with every counter as a bare number; a fresh object, for
        // instance, prints all six keys with value 0, starting {"totalPage":0,"cuoNum":0.
        final StringBuilder sb = new StringBuilder("{");
        sb.append("\"totalPage\":")
                .append(totalPage);
        sb.append(",\"cuoNum\":")
                .append(cuoNum);
        sb.append(",\"jamInNum\":")
                .append(jamInNum);
        sb.append(",\"jamOutNum\":")
                .append(jamOutNum);
        sb.append(",\"doubleNum\":")
                .append(doubleNum);
        sb.append(",\"errorNum\":")
                .append(errorNum);
        sb.append('}');
        return sb.toString();
    }
}
