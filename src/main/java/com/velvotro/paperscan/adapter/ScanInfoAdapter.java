/*
 * Shows a list of ScanInfo records as RecyclerView rows, each with its batch number, its scan time
 * formatted as "MM-dd HH:mm", and an upload status label next to a colored dot. All colors and the
 * 4dp corner size are read from resources once in the constructor, and every bind reuses them.
 * Even positions get a white background and odd ones gray. A touch-down switches the row to the
 * press color, and an up or cancel puts back the alternating color. A click passes the row's
 * record to the OnClickCallback given at construction.
 */
package com.velvotro.paperscan.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velvotro.paperscan.R;
import com.velvotro.paperscan.model.ScanInfo;
import com.velvotro.paperscan.utils.DateUtils;
import com.velvotro.paperscan.utils.ShapeUtils;
import com.velvotro.paperscan.utils.Utils;
import com.velvotro.paperscan.utils.Validators;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ScanInfoAdapter extends RecyclerView.Adapter<ScanInfoAdapter.ViewHolder> {
    /**
     * Never null after construction: a null list passed in is replaced by an empty ArrayList, so
     * getItemCount and get(position) need no null check.
     */
    private List<ScanInfo> scanInfoList;
    private Context context;
    private LayoutInflater mLayoutInflater;
    /**
     * Utils.dip2px(context, 4) converted once here. It is passed to ShapeUtils.setRectangleShape
     * for every status dot.
     */
    private int dp4;
    private int colorUploadSuccess;
    private int colorUploadFailed;
    private int colorUploadIng;
    private int colorfc3933;
    private int color222222;
    private OnClickCallback onClickCallback;

    private int colorItemGray;
    private int colorItemWhite;
    private int colorItemClick;

    public interface OnClickCallback {
        void onClick(ScanInfo scanInfo);
    }

    public ScanInfoAdapter(Context context, List<ScanInfo> scanInfos,OnClickCallback callback) {
        this.context = context;
        this.scanInfoList = scanInfos;
        if (scanInfos == null) {
            this.scanInfoList = new ArrayList<>();
        }
        mLayoutInflater = LayoutInflater.from(this.context);
        this.onClickCallback = callback;
        colorUploadSuccess = this.context.getResources().getColor(R.color.color_upload_success);
        colorUploadFailed = this.context.getResources().getColor(R.color.color_upload_failed);
        colorUploadIng = this.context.getResources().getColor(R.color.color_upload_ing);
        color222222 = this.context.getResources().getColor(R.color.color_222222);
        colorfc3933 = this.context.getResources().getColor(R.color.color_fc3933);

        this.colorItemGray = context.getResources().getColor(R.color.table_color_f5f5f5);
        this.colorItemWhite = context.getResources().getColor(R.color.white);
        this.colorItemClick = context.getResources().getColor(R.color.table_press_color);

        this.dp4 = Utils.dip2px(context, 4);
    }


    @Override
    public ScanInfoAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mLayoutInflater.inflate(R.layout.scan_info_item, parent, false);
        return new ScanInfoAdapter.ViewHolder(view);
    }

    /**
     * Sets the listeners again on every bind because recycled views keep the listeners from the
     * row they showed before. The anonymous listeners capture this call's position and scanInfo.
     */
    public void onBindViewHolder(final ScanInfoAdapter.ViewHolder holder, final int position) {
        holder.itemView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        holder.itemView.setBackgroundColor(colorItemClick);
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP: {
                        // Restores the same even/odd color set during bind. For example, position
                        // 3 gives 3 % 2 = 1, so the row goes back to colorItemGray.
                        if (position % 2 == 0) {
                            holder.itemView.setBackgroundColor(colorItemWhite);
                        } else {
                            holder.itemView.setBackgroundColor(colorItemGray);
                        }
                        break;
                    }
                }
                // Returns false so the touch is not consumed. The view still sees the up event and
                // fires the click listener.
                return false;
            }
        });

        final ScanInfo scanInfo = scanInfoList.get(position);
        // A null entry returns after only the touch listener has been set. The row keeps whatever
        // text and click listener it had from its previous binding.
        if(scanInfo == null)
            return;

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Skips the callback whenever Utils.doubleClick() returns true.
                if(Utils.doubleClick())
                    return;

                if(onClickCallback!=null){
                    onClickCallback.onClick(scanInfo);
                }
            }
        });

        holder.batchNumTv.setText(String.valueOf(scanInfo.getBatchNum()));
        holder.scanTimeTv.setText(getScanTimeStr(scanInfo.getScanTime()));
        if (position % 2 == 0) {
            holder.itemView.setBackgroundColor(colorItemWhite);
        } else {
            holder.itemView.setBackgroundColor(colorItemGray);
        }


        int status = scanInfo.getStatus();
        int failedNum = scanInfo.getFailedNum();
        // Stays 0 for any status other than ScanInfo.ING and ScanInfo.DONE. In that case statusTv
        // is not touched and the dot is drawn with color 0.
        int color = 0;

        switch (status){
            case ScanInfo.ING:
                //上传中
                color = colorUploadIng;
                holder.statusTv.setTextColor(color222222);
                holder.statusTv.setText("上传中");
                break;
            case ScanInfo.DONE:
                // DONE is shown as "已完成" only when no item failed. Otherwise the label includes
                // the count, so failedNum 2 gives "上传失败 (2)" in colorfc3933.
                if(failedNum == 0) {
                    //上传成功
                    color = colorUploadSuccess;
                    holder.statusTv.setTextColor(color222222);
                    holder.statusTv.setText("已完成");
                }else {
                    //上传失败
                    color = colorUploadFailed;
                    holder.statusTv.setTextColor(colorfc3933);
                    holder.statusTv.setText("上传失败 ("+failedNum+")");
                }
                break;
        }

        ShapeUtils.setRectangleShape(holder.statusPoint, color, dp4);
    }


    @Override
    public int getItemCount() {
        // Returns 0 when Validators.isEmpty reports the list empty, and the list size otherwise.
        return !Validators.isEmpty(scanInfoList) ? scanInfoList.size() : 0;
    }


    /**
     * Looks up the four child views once per inflated row so that binding does not repeat
     * findViewById.
     */
    protected static class ViewHolder extends RecyclerView.ViewHolder {
        TextView batchNumTv;
        TextView scanTimeTv;
        TextView statusTv;
        View statusPoint;

        public ViewHolder(final View itemView) {
            super(itemView);
            batchNumTv = itemView.findViewById(R.id.batchNumTv);
            scanTimeTv = itemView.findViewById(R.id.scanTimeTv);
            statusTv = itemView.findViewById(R.id.statusTv);
            statusPoint = itemView.findViewById(R.id.statusPoint);
        }
    }

    /**
     * scanTime is taken as epoch milliseconds, which is what java.util.Date expects, and is
     * formatted without a year.
     */
    private String getScanTimeStr(long scanTime){
        return DateUtils.date2String(new Date(scanTime),"MM-dd HH:mm");
    }
}
