/*
 * Pairs a mutable list of BitmapInfo items with a current index.
 */
package com.velvotro.paperscan.model;

import java.util.ArrayList;

public class LiveImageInfo {

    public int currentIndex;

    public ArrayList<BitmapInfo> mList = new ArrayList<>();
}
