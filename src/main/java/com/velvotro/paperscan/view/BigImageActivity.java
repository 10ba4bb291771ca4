/*
 * Shows a list of pictures full screen in a ViewPager2, one per page, with a page index, a total
 * count and previous/next arrows. Pictures arrive on the sticky "previewPath" channel of
 * LiveDatabus. Each accepted LiveImageInfo update refills mPicList in place and calls
 * initPopUpViews. The first call builds the adapter and wires the page callback and arrow clicks,
 * while later calls only refresh the pages, the count and the arrows. Tapping a photo closes the
 * activity.
 */
package com.velvotro.paperscan.view;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;
import androidx.viewpager2.widget.ViewPager2;

import butterknife.BindView;

import com.github.chrisbanes.photoview.OnPhotoTapListener;
import com.velvotro.paperscan.R;
import com.velvotro.paperscan.adapter.BigImageAdapter;
import com.velvotro.paperscan.model.BitmapInfo;
import com.velvotro.paperscan.model.LiveImageInfo;
import com.velvotro.paperscan.utils.livedatabus.LiveDatabus;

import java.util.ArrayList;

public class BigImageActivity extends BaseActivity implements LifecycleOwner {

    private static String TAG = BigImageActivity.class.getSimpleName();
    @BindView(R.id.viewpager)
    ViewPager2 mViewpager;
    @BindView(R.id.tv_picIndex)
    TextView mTvPicIndex;
    @BindView(R.id.tv_picCount)
    TextView mTvPicCount;
    @BindView(R.id.ll_nextPic)
    LinearLayout mLlNextPic;
    @BindView(R.id.ll_prePic)
    LinearLayout mLlPrePic;
    private BigImageAdapter bigImageAdapter;
    /**
     * Handed to BigImageAdapter on first use and never reassigned; updates replace its contents in
     * place.
     */
    private ArrayList<BitmapInfo> mPicList = new ArrayList<>();

    /**
     * Window features have to be requested before any content is added, so the no-title and
     * full-screen flags are set ahead of super.onCreate.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //去除标题栏
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        //去除状态栏
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_bigimage;
    }

    @Override
    public void initParam() {

    }

    @Override
    public void initView() {
        // The observer is registered with this activity as its lifecycle owner.
        LiveDatabus.getInstance().withSticky("previewPath", LiveImageInfo.class)
                .observe(this, new Observer<LiveImageInfo>() {
                    @Override
                    public void onChanged(LiveImageInfo preImageInfo) {
                        // An update with a null or empty list or an index outside the list is
                        // dropped, and the current pages stay as they are.
                        if (null != preImageInfo.mList && preImageInfo.mList.size() > 0 && preImageInfo.currentIndex > -1 && preImageInfo.currentIndex < preImageInfo.mList.size()) {
                            // Both sizes are read before mPicList, the adapter's list, is
                            // refilled. With 3 pictures shown and 5 arriving, positionStart is 3
                            // and itemCount is 2.
                            int positionStart = mPicList.size();
                            int itemCount = preImageInfo.mList.size() - positionStart;
                            // Clearing and refilling keeps the same list object the adapter was
                            // given.
                            mPicList.clear();
                            mPicList.addAll(preImageInfo.mList);
                            initPopUpViews(preImageInfo.currentIndex, positionStart, itemCount);
                        }
                    }
                });
    }

    @Override
    public void initEvent() {

    }


    /**
     * The first call shows currentIndex and the size, creates the adapter and jumps to
     * currentIndex. Later calls leave the pager on its current page, so a new currentIndex is not
     * applied.
     */
    private void initPopUpViews(int currentIndex, int positionStart, int itemCount) {
        if (null == bigImageAdapter) {
            // The addition runs before the string join, so index 0 shows "1".
            mTvPicIndex.setText(currentIndex + 1 + "");
            mTvPicCount.setText("/" + mPicList.size());
            bigImageAdapter = new BigImageAdapter(BigImageActivity.this, mPicList, new OnPhotoTapListener() {
                @Override
                public void onPhotoTap(ImageView view, float x, float y) {
                    BigImageActivity.this.finish();
                }
            });
            mViewpager.setAdapter(bigImageAdapter);
            // false jumps straight to the page with no scroll animation.
            mViewpager.setCurrentItem(currentIndex, false);
            mViewpager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
                @Override
                public void onPageSelected(int position) {
                    super.onPageSelected(position);
                    // Keeps the label and arrows in step whether the page changed by swipe or by
                    // an arrow click.
                    mTvPicIndex.setText(position + 1 + "");
                    setArrowView();
                }
            });
            setArrowView();
            mLlNextPic.setOnClickListener(v -> {
                // Moves one page without animation, and onPageSelected then updates the label and
                // arrows.
                mViewpager.setCurrentItem(mViewpager.getCurrentItem() + 1, false);
            });
            mLlPrePic.setOnClickListener(v -> {
                mViewpager.setCurrentItem(mViewpager.getCurrentItem() - 1, false);
            });
        } else {
            bigImageAdapter.notifyDataSetChanged();
            mTvPicCount.setText("/" + mPicList.size());
            setArrowView();
        }
    }


    /**
     * With 5 pictures, item 0 hides the back arrow, items 1 to 3 show both, and item 4 hides the
     * next arrow. A single picture hides both. An item past the last index matches no branch, and
     * the arrows keep their state.
     */
    public void setArrowView() {
        if (mViewpager.getCurrentItem() == 0) {//第一张
            mLlPrePic.setVisibility(View.GONE);
            mLlNextPic.setVisibility(mPicList.size() > 1 ? View.VISIBLE : View.GONE);
        } else if (mViewpager.getCurrentItem() < mPicList.size() - 1) {//中间
            mLlPrePic.setVisibility(View.VISIBLE);
            mLlNextPic.setVisibility(View.VISIBLE);
        } else if (mViewpager.getCurrentItem() == mPicList.size() - 1) {//最后一张
            mLlPrePic.setVisibility(View.VISIBLE);
            mLlNextPic.setVisibility(View.GONE);
        }
    }
}
