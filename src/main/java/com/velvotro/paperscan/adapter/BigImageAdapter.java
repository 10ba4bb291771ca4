/*
 * Feeds a paged list of full-size images: each item loads its BitmapInfo path into a zoomable
 * PhotoView through Glide, and every page shares the tap listener given to the constructor.
 */
package com.velvotro.paperscan.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.github.chrisbanes.photoview.OnPhotoTapListener;
import com.github.chrisbanes.photoview.PhotoView;
import com.velvotro.paperscan.R;
import com.velvotro.paperscan.model.BitmapInfo;

import java.util.List;

public class BigImageAdapter extends RecyclerView.Adapter<BigImageAdapter.ViewHolder> {
    private Context context;
    /**
     * Held by reference, not copied, so the caller's later changes show after a notify call.
     */
    private List<BitmapInfo> data;
    private LayoutInflater mLayoutInflater;
    private OnPhotoTapListener photoTapListener;

    public BigImageAdapter(Context context, List<BitmapInfo> images, OnPhotoTapListener photoTapListener) {

        this.context = context;
        this.data = images;
        this.photoTapListener = photoTapListener;

        mLayoutInflater = LayoutInflater.from(context);
    }


    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View root = mLayoutInflater.inflate(R.layout.item_bigimage, parent, false);
        return new ViewHolder(root);
    }


    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.setData(position);
    }

    @Override
    public int getItemCount() {
        // A null list shows nothing instead of failing.
        return data == null ? 0 : data.size();
    }

    /**
     * Inner, non-static class so setData can reach the adapter's context, data and listener.
     */
    protected class ViewHolder extends RecyclerView.ViewHolder {

        private PhotoView pv_image;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            pv_image = itemView.findViewById(R.id.pv_image);
        }


        /**
         * Reads the path at bind time, so the position must still be inside the list.
         */
        public void setData(int position) {

            Glide.with(context)
                    .load(data.get(position).path)
                    .into(pv_image);
            pv_image.setOnPhotoTapListener(photoTapListener);
        }
    }


}
