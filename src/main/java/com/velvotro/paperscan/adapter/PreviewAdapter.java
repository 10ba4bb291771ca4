/*
 * Shows scanned pages as grid thumbnails with their upload state on top. Cell size comes from the
 * container width, column count and width-to-height ratio; it is computed in the constructor and
 * again by refreshAdapter, then applied to every cell on bind. Each bind resets the overlays
 * before choosing them from the item's status and builds the page label from its index and the
 * SDK's scan settings. It also wires a tap that hands the list and position to BigImageActivity.
 */
package com.velvotro.paperscan.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.dorrania.sdk.HGScanManager;
import com.velvotro.paperscan.R;
import com.velvotro.paperscan.db.DBManager;
import com.velvotro.paperscan.db.ScanInfoDao;
import com.velvotro.paperscan.db.UploadDao;
import com.velvotro.paperscan.model.BitmapInfo;
import com.velvotro.paperscan.model.LiveImageInfo;
import com.velvotro.paperscan.utils.LogUtils;
import com.velvotro.paperscan.utils.ShapeUtils;
import com.velvotro.paperscan.utils.Utils;
import com.velvotro.paperscan.utils.livedatabus.LiveDatabus;
import com.velvotro.paperscan.view.BigImageActivity;
import com.velvotro.paperscan.widget.MyCircleProgressView;

import java.io.File;
import java.util.ArrayList;

public class PreviewAdapter extends RecyclerView.Adapter<PreviewAdapter.ViewHolder> {
    private Context mContext;
    private final LayoutInflater mLayoutInflater;
    private ArrayList<BitmapInfo> mList;
    private int dp7 ;
    private int dp12 ;
    private static final String TAG = PreviewAdapter.class.getSimpleName();
    private final UploadDao mUploadDao = DBManager.getUploadDao();
    private final ScanInfoDao mScanInfoDao = DBManager.getScanInfoDao();
    private int columnCount;// 每行图片个数
    private int grayColor;

    /**
     * Width divided by height of a cell.
     */
    private float scaleWH;
    private int contentLayoutWidth;

    private boolean isDetailPage;
    private int itemWidth;
    private int itemHeight;

    public PreviewAdapter(Context context, ArrayList<BitmapInfo> list, int columnCount, boolean isDetailPage, int contentLayoutWidth, float scaleWH) {
        mLayoutInflater = LayoutInflater.from(context);
        grayColor = context.getResources().getColor(R.color.color_66000000);
        dp7 = Utils.dip2px(context, 7);
        dp12 = Utils.dip2px(context, 12);

        mContext = context;
        mList = list;
        // A null list is swapped for an empty one, so binding never sees null.
        if (list == null) {
            mList = new ArrayList<>();
        }
        this.columnCount = columnCount;
        this.isDetailPage = isDetailPage;
        this.contentLayoutWidth = contentLayoutWidth;
        this.scaleWH = scaleWH;
        calculateItemWidth();
    }


    /**
     * Call when the container width or page ratio changes; notifyDataSetChanged rebinds every cell
     * so the new size is applied.
     */
    public void refreshAdapter(int contentLayoutWidth, float scaleWH) {
        this.contentLayoutWidth = contentLayoutWidth;
        this.scaleWH = scaleWH;
        calculateItemWidth();
        notifyDataSetChanged();
    }

    /**
     * Splits the width among columnCount columns with dp12 gaps on both sides of each column. For
     * example, width 1080, 3 columns and dp12 = 36 gives (1080 − 4·36) / 3 = 312. With scaleWH
     * 0.75 the height is 416. columnCount and scaleWH must be positive.
     */
    private void calculateItemWidth() {
        itemWidth = (int) ((contentLayoutWidth - (columnCount + 1) * dp12) * 1.0 / columnCount);

        itemHeight = (int) (itemWidth / scaleWH);
    }


    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = mLayoutInflater.inflate(R.layout.item_preview, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {

        // Size is set on every bind because a recycled cell may still hold a size from before
        // refreshAdapter.
        holder.itemLayout.getLayoutParams().width = itemWidth;
        holder.itemLayout.getLayoutParams().height = itemHeight;


        BitmapInfo itemInfo  = mList.get(position);
        Glide.with(mContext).load(itemInfo.path).skipMemoryCache(false).into(holder.image).waitForLayout();

        // 把所有的上传状态恢复到默认值
        holder.errorLl.setVisibility(View.GONE);
        holder.uploadingProgressView.setVisibility(View.GONE);
        holder.forgroundView.setVisibility(View.GONE);
        // The maximum of 100 matches the percent scale used below.
        holder.uploadingProgressView.setMaxValue(100);

        int status = itemInfo.status;
        // Status 0 only dims the thumbnail, 1 dims it and shows progress, and 2 shows the error
        // layout; any other value leaves all overlays hidden.
        if (status == 0) {
            holder.forgroundView.setVisibility(View.VISIBLE);

        } else if (1 == status) {
            // 上传进度
            holder.forgroundView.setVisibility(View.VISIBLE);
            holder.uploadingProgressView.setVisibility(View.VISIBLE);
            // progress is read as a fraction, so 0.42 becomes 42 of the maximum 100.
            float percent = (float) (itemInfo.progress * 100);
            LogUtils.debug(TAG, "上传进度：" + percent);
            holder.uploadingProgressView.setValue(percent);

        } else if (2 ==  status) {
            holder.errorLl.setVisibility(View.VISIBLE);
        }

        // The index sign marks the side. When scan mode is 0 and auto cut or auto adjust is on,
        // index 3 reads "3A", -3 reads "3B" and 0 reads "0B"; otherwise only the absolute number
        // shows.
        String indexText = "" + Math.abs(itemInfo.index);
        if (HGScanManager.getInstance().getScanMode() == 0 &&
                (HGScanManager.getInstance().isAutoCut() || HGScanManager.getInstance().isAutoAdjust())) {
            indexText += (itemInfo.index > 0 ? "A" : "B");
        }

        // 设置角标背景
        ShapeUtils.setRectangleShape(holder.index, grayColor, new float[]{0, 0, dp7, dp7,
                dp7, dp7, 0, 0}, 0, 0, 0xff);
        holder.index.setText(indexText);
        // The tap uses this bind's position and the whole list, ignores repeated taps caught by
        // Utils.doubleClick, and opens nothing when the path is empty or the file is gone.
        holder.image.setOnClickListener(v -> {
            if (Utils.doubleClick()) {
                return;
            }
            // 文件是否存在,存在跳转大图模式
            if (TextUtils.isEmpty(itemInfo.path) || !new File(itemInfo.path).exists()) {
                return;
            }
            LiveImageInfo liveImageInfo = new LiveImageInfo();
            liveImageInfo.mList = mList;
            liveImageInfo.currentIndex = position;
            // The list and position go through the sticky "previewPath" channel rather than the
            // intent, which carries no extras.
            LiveDatabus.getInstance().withSticky("previewPath").postValue(liveImageInfo);

            Intent intent = new Intent(mContext, BigImageActivity.class);
            mContext.startActivity(intent);
        });
    }

    @Override
    public int getItemCount() {
        return mList == null ? 0 : mList.size();
    }


    /**
     * Holds the cell's views, looked up once per inflated cell.
     */
    protected static class ViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout itemLayout;
        ImageView image;
        TextView index;
        MyCircleProgressView uploadingProgressView;
        View forgroundView;
        LinearLayout errorLl;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);

            itemLayout = itemView.findViewById(R.id.itemLayout);
            image = itemView.findViewById(R.id.iv_preview);
            index = itemView.findViewById(R.id.tv_index);
            uploadingProgressView = itemView.findViewById(R.id.uploadingProgressView);
            forgroundView = itemView.findViewById(R.id.forgroundView);
            errorLl = itemView.findViewById(R.id.errorLl);
        }
    }

}
