/*
 * Shows the files of one scan batch, whose id comes from the intent extra "batchId", in a
 * four-column grid, and keeps the grid and a bottom bar current from EventBus messages. initView
 * loads the batch's upload records into mList, drops records whose file is gone, and builds the
 * adapter over that list. Status, progress, completion and new-file messages for other batches are
 * ignored; matching ones update an item in mList and notify the adapter at its position. The
 * bottom bar appears only once the batch is complete and some file is not yet uploaded. It shows
 * either a failed count with a re-upload button or a remaining/total progress line, depending on
 * FileUploadHelper's shared re-upload count map.
 */
package com.velvotro.paperscan.view;

import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.OnClick;

import com.alibaba.fastjson.JSON;
import com.velvotro.paperscan.R;
import com.velvotro.paperscan.adapter.PreviewAdapter;
import com.velvotro.paperscan.db.DBManager;
import com.velvotro.paperscan.db.ScanInfoDao;
import com.velvotro.paperscan.db.UploadDao;
import com.velvotro.paperscan.message.ScanMessage;
import com.velvotro.paperscan.message.UploadCompleteMessage;
import com.velvotro.paperscan.message.UploadProgressMessage;
import com.velvotro.paperscan.message.UploadStatusMessage;
import com.velvotro.paperscan.model.BitmapInfo;
import com.velvotro.paperscan.model.FileUpload;
import com.velvotro.paperscan.model.FileUploadHelper;
import com.velvotro.paperscan.model.ScanInfo;
import com.velvotro.paperscan.utils.GridSpaceDecoration;
import com.velvotro.paperscan.utils.LogUtils;
import com.velvotro.paperscan.utils.ShapeUtils;
import com.velvotro.paperscan.utils.ToastUtil;
import com.velvotro.paperscan.utils.Utils;
import com.velvotro.paperscan.utils.Validators;
import com.winupon.andframe.bigapple.utils.uuid.UUIDUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 扫描详情  只针对某一次批次扫描的文件展示
 */

public class ScanDetailActivity extends BaseActivity {

    private static final String TAG = ScanDetailActivity.class.getSimpleName();

    @BindView(R.id.rootRl)
    RelativeLayout rootRl;
    @BindView(R.id.titleRl)
    RelativeLayout titleRl;
    @BindView(R.id.returnBtn)
    ImageButton returnBtn;
    @BindView(R.id.titleTv)
    TextView titleTv;
    @BindView(R.id.countTv)
    TextView countTv;
    @BindView(R.id.recyclerView)
    RecyclerView recyclerView;
    @BindView(R.id.emptyView)
    View emptyView;
    @BindView(R.id.operationRl)
    RelativeLayout operationRl;
    @BindView(R.id.failedTipLl)
    LinearLayout failedTipLl;
    @BindView(R.id.failedNumTv)
    TextView failedNumTv;
    @BindView(R.id.reUploadBtn)
    Button reUploadBtn;
    @BindView(R.id.uploadingLl)
    LinearLayout uploadingLl;
    @BindView(R.id.uploadingIv)
    ImageView uploadingIv;
    @BindView(R.id.uploadingCountTv)
    TextView uploadingCountTv;

    /**
     * Left and right colours of the horizontal gradient painted on rootRl in initView.
     */
    private int bgColorOne;
    private int bgColorTwo;
    /**
     * 12dp in pixels, used both as the grid spacing and as the list's left padding.
     */
    private int dp12;
    private int screenWidth;

    /**
     * Backing list for the grid; after the adapter exists, each change made here is followed by a
     * notify call with the matching position.
     */
    private ArrayList<BitmapInfo> mList = new ArrayList<>();
    private UploadDao mUploadDao = DBManager.getUploadDao();
    private ScanInfoDao mScanInfoDao = DBManager.getScanInfoDao();

    private PreviewAdapter previewAdapter;
    private GridLayoutManager gridLayoutManager;
    /**
     * Used by the layout manager, the spacing decoration and the adapter, so all three agree on
     * the column count.
     */
    private int columnCount = 4;

    private Animation rotateAnimation;//旋转动画

    /**
     * Every event handler compares a message's batch id with this one. It stays the same after a
     * re-upload moves files to a new batch id.
     */
    private String origBatchId;//原批次id

    /**
     * Read from the database in initView and set to true by uploadComplete; while false,
     * refreshBottomView keeps the bottom bar hidden.
     */
    private boolean isCompleteUpload;// 是否完成上传

    @OnClick({R.id.returnBtn})
    public void closePage() {
        // Leaves the page the same way the system back key does.
        onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Unregistered before super.onDestroy so no message reaches the views after teardown.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_scan_detail;
    }

    @Override
    public void initParam() {
        bgColorOne = getResources().getColor(R.color.color_f8fbff);
        bgColorTwo = getResources().getColor(R.color.color_f3faff);

        // An empty id finishes the page at once and returns, so dp12 and screenWidth stay 0 in
        // that case.
        origBatchId = getIntent().getStringExtra("batchId");
        if (Validators.isEmpty(origBatchId)) {
            LogUtils.error(TAG, "批次id为空");
            ToastUtil.showToast(this, "批次为空");
            finish();
            return;
        }

        dp12 = Utils.dip2px(this, 12f);
        screenWidth = Utils.getDisplayMetrics(this).widthPixels;
    }

    @Override
    public void initView() {
        // Registered before any data is loaded, so messages sent while the page is being built are
        // not lost.
        EventBus.getDefault().register(this);
        ShapeUtils.setRectGradientShape(rootRl, 0f, 0, 0, 255, new int[]{bgColorOne, bgColorTwo}, GradientDrawable.Orientation.LEFT_RIGHT);
        // Data is loaded before initRecyclerView because the adapter is built over mList. The
        // empty check and the title both read the loaded list.
        getLocalUnDeleteData();
        initRecyclerView();
        checkRecyclerViewEmpty();

        // 初始化数据后在查询一次是否上传完成
        isCompleteUpload = mScanInfoDao.getStatusById(origBatchId) == ScanInfo.DONE;

        // The stored status is read only after loading, so the bottom bar's first refresh sees
        // both the list and the completion flag.
        refreshBottomView();
        refreshTitle();
    }

    @Override
    public void initEvent() {

    }

    /**
     * 刷新对应图片的上传状态
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void refreshUploadStatus(UploadStatusMessage message) {
        if (message == null) {
            return;
        }
        LogUtils.debug(TAG, "--refreshUploadStatus--");
        String messageOrigBatchId = message.getOrigBatchId();
        LogUtils.debug(TAG, "批次id：" + messageOrigBatchId + "，当前页面的批次id：" + origBatchId);

        if (Validators.isEmpty(messageOrigBatchId) || !origBatchId.equals(messageOrigBatchId)) {
            LogUtils.error(TAG, "不是当前批次的文件，不刷新");
            return;
        }

        String fileId = message.getFileId();
        int status = message.getStatus();
        // A file id not present in this page (position -1) is ignored. Otherwise only that cell is
        // redrawn, and the bottom bar is recounted because the status totals have changed.
        int pos = getPositionByFileId(fileId);
        if (pos < 0) {
            return;
        }
        mList.get(pos).status = status;
        previewAdapter.notifyItemChanged(pos);

        refreshBottomView();
    }

    /**
     * 通过fileId查询该文件再集合里面的位置
     *
     * @return -1代表没找到
     */
    private int getPositionByFileId(String fileId) {
        // Starts at -1 and is incremented before the null check, so it always equals the index of
        // the element being checked. For a list [a, null, b] searched for b's id, pos goes 0, 1, 2
        // and 2 is returned.
        int pos = -1;

        if (Validators.isEmpty(fileId)) {
            return pos;
        }

        if (Validators.isEmpty(mList)) {
            return pos;
        }

        for (BitmapInfo bitmapInfo : mList) {
            pos++;
            if (bitmapInfo == null) {
                continue;
            }
            if (fileId.equals(bitmapInfo.fileId)) {
                return pos;
            }
        }

        return -1;
    }

    /**
     * Delivered on the main thread, where mList is changed, so the lookup and the notify match.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void updateProgress(UploadProgressMessage message) {
        if (message == null) {
            return;
        }
        LogUtils.debug(TAG, "--updateProgress--");
        String messageOrigBatchId = message.getOrigBatchId();
        LogUtils.debug(TAG, "批次id：" + messageOrigBatchId + "，当前页面的批次id：" + origBatchId);
        if (Validators.isEmpty(messageOrigBatchId) || !origBatchId.equals(messageOrigBatchId)) {
            LogUtils.error(TAG, "不是当前批次的文件，不刷新");
            return;
        }

        String fileId = message.getFileId();
        double progress = message.getProgress();
        final int pos = getPositionByFileId(fileId);
        if (pos < 0) {
            return;
        }
        // Only the cell's progress changes here; the bottom bar is not recounted because no status
        // changed.
        mList.get(pos).progress = progress;
        previewAdapter.notifyItemChanged(pos);
    }

    /**
     * 上传完成
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void uploadComplete(UploadCompleteMessage message) {
        if (message == null) {
            return;
        }
        LogUtils.debug(TAG, "--uploadComplete--");
        String messageOrigBatchId = message.getOrigBatchId();
        LogUtils.debug(TAG, "批次id：" + messageOrigBatchId + "，当前页面的批次id：" + origBatchId);
        if (Validators.isEmpty(messageOrigBatchId) || !origBatchId.equals(messageOrigBatchId)) {
            LogUtils.error(TAG, "不是当前批次的文件，不刷新");
            return;
        }

        // Marks the batch complete and recounts, which may now reveal the bottom bar if some files
        // failed or are still pending.
        isCompleteUpload = true;
        refreshBottomView();
    }

    /**
     * 新增文件
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void addScanFile(ScanMessage message) {
        if (message == null) {
            return;
        }
        LogUtils.debug(TAG, "--addScanFile--");
        String messageBatchId = message.getBatchId();
        LogUtils.debug(TAG, "批次id：" + messageBatchId + "，当前页面的批次id：" + origBatchId);
        // This check compares the message's batch id, not an original batch id, with the page's
        // batch id.
        if (Validators.isEmpty(messageBatchId) || !messageBatchId.equals(origBatchId)) {
            LogUtils.error(TAG, "不是当前批次的文件，不刷新");
            return;
        }

        BitmapInfo bitmapInfo = message.getBitmapInfo();
        if (bitmapInfo == null) {
            return;
        }
        mList.add(bitmapInfo);
        // The new file is appended, so its position is the last index. The empty view and the
        // count in the title are then refreshed, since the list may have gone from 0 to 1 item.
        previewAdapter.notifyItemInserted(mList.size() - 1);
        checkRecyclerViewEmpty();
        refreshTitle();
    }

    @OnClick({R.id.reUploadBtn})
    public void reUpload() {
        if (Validators.isEmpty(mList)) {
            return;
        }

        // Counts the files with status 2, meaning failed. The count becomes the total shown in the
        // progress line as remaining/total.
        int failedCount = 0;
        for (BitmapInfo info : mList) {
            if (info == null) {
                continue;
            }
            // 计算上传失败的数量，作为重新上传的总数
            if (2 == info.status) {
                failedCount++;
            }
        }

        LogUtils.debug(TAG, "失败数：" + failedCount);

        // 创建新的批次
        String newBatchId = UUIDUtils.createId();
        for (BitmapInfo info : mList) {
            if (info == null) {
                continue;
            }

            // 只重新上传失败的文件
            if (2 == info.status) {
                String oldBatchId = info.batchId;
                // Resets the item to waiting (0) with no progress, and the grid is redrawn after
                // the loop. The old batch id is kept so it can be passed to addUploadFile.
                info.status = 0;
                info.progress = 0;
                info.batchId = newBatchId;

                // 修改数据库
                mUploadDao.modifyUploadStatus(info.origBatchId, info.fileId, info.status);
                // 重新创建上传文件
                FileUpload fileUpload = mUploadDao.getFileUploadById(info.fileId);
                fileUpload.setBatchId(newBatchId);//创建新的批次
                fileUpload.setOrigBatchId(info.origBatchId);//原始批次
                FileUploadHelper.addUploadFile(ScanDetailActivity.this, true, oldBatchId, info.fileId, fileUpload);
            }
        }

        // Storing the failed count under the page's batch id switches refreshBottomView from the
        // failed tip to the progress line.
        FileUploadHelper.sReUploadingCountMap.put(origBatchId, failedCount);
        FileUploadHelper.sFileUploadCompleteMap.put(newBatchId, true);// 设置新批次完成一次任务

        // Several items may have changed at once, so the whole grid is redrawn and not item by
        // item.
        previewAdapter.notifyDataSetChanged();

        refreshBottomView();
    }

    private void getLocalUnDeleteData() {
        // Cleared first so that reloading replaces the list instead of appending duplicates.
        mList.clear();
        List<FileUpload> fileUploads = mUploadDao.getFileUploadList(origBatchId);
        if (Validators.isEmpty(fileUploads)) {
            return;
        }

        List<BitmapInfo> bitmapInfos = new ArrayList<>();
        // Records with an empty path, or whose path is not an existing regular file, are removed
        // from the database in one call after the loop.
        List<String> deleteFileIdList = new ArrayList<>();//存储已经删除或者不存在的文件，用于删除数据库中的记录

        for (FileUpload fileUpload : fileUploads) {
            if (fileUpload == null) {
                continue;
            }

            String filePath = fileUpload.getFilePath();
            if (Validators.isEmpty(filePath)) {
                deleteFileIdList.add(fileUpload.getId());
                continue;
            }

            File file = new File(filePath);
            if (!file.exists() || !file.isFile()) {// 文件不存在
                deleteFileIdList.add(fileUpload.getId());
                continue;
            }

            BitmapInfo bitmapInfo = new BitmapInfo();
            bitmapInfo.fileId = fileUpload.getId();
            bitmapInfo.batchId = fileUpload.getBatchId();
            // 原批次id与当前批次id一致
            bitmapInfo.origBatchId = fileUpload.getBatchId();
            bitmapInfo.index = fileUpload.getIndex();
            bitmapInfo.scanTime = fileUpload.getStartTime();
            bitmapInfo.status = fileUpload.getState();
            bitmapInfo.path = filePath;
            bitmapInfos.add(bitmapInfo);
        }

        if (!Validators.isEmpty(deleteFileIdList)) {
            mUploadDao.deleteFileByIdList(deleteFileIdList);
        }

        if (!Validators.isEmpty(bitmapInfos)) {
            mList.addAll(bitmapInfos);
        }

        LogUtils.debug(TAG, "本地图片存在的数据：" + JSON.toJSONString(mList));
    }

    private void initRecyclerView() {
        gridLayoutManager = new GridLayoutManager(this, columnCount);
        GridSpaceDecoration gridSpaceDecoration = new GridSpaceDecoration(columnCount, dp12);

        // The cast makes the aspect ratio a float division, 424/600 ≈ 0.707. Without it, integer
        // division would give 0.
        previewAdapter = new PreviewAdapter(this, mList, columnCount, true, screenWidth, (float) 424 / 600);
        recyclerView.addItemDecoration(gridSpaceDecoration);
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.setAdapter(previewAdapter);
        recyclerView.setHasFixedSize(true);
        // Only a left padding is set; the decoration supplies the rest of the spacing.
        recyclerView.setPadding(dp12, 0, 0, 0);
    }

    private void checkRecyclerViewEmpty() {
        // An empty list, including one left empty after a failed load, shows the empty view in
        // place of the grid.
        if (Validators.isEmpty(mList)) {
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }
    }

    private void refreshTitle() {
        titleTv.setText("扫描详情");

        if (!Validators.isEmpty(mList)) {
            // Shows the item count in brackets, for example "(5)" for five files; an empty list
            // shows no count.
            countTv.setText("(" + mList.size() + ")");
        } else {
            countTv.setText("");
        }
    }

    private void refreshBottomView() {
        // Hidden first so that every early return below leaves the bar hidden.
        operationRl.setVisibility(View.GONE);

        if (!isCompleteUpload) {// 没完成文件上传不操作
            return;
        }

        if (Validators.isEmpty(mList)) {
            return;
        }

        boolean showProgress = false;
        Integer reUploadCountInteger = FileUploadHelper.sReUploadingCountMap.get(origBatchId);
        // Progress mode applies only while a positive re-upload count is stored for this page's
        // batch id.
        if (FileUploadHelper.sReUploadingCountMap.containsKey(origBatchId) && reUploadCountInteger != null && reUploadCountInteger > 0) {
            showProgress = true;
        }

        int failedCount = 0;
        int waitUploadCount = 0;
        int uploadingCount = 0;
        // 状态：2 失败，1 上传中，0 等待上传
        for (BitmapInfo info : mList) {
            if (info == null) {
                continue;
            }
            if (2 == info.status) {
                failedCount++;
            } else if (1 == info.status) {
                uploadingCount++;
            } else if (info.status == 0) {
                waitUploadCount++;
            }
        }

        LogUtils.debug(TAG, "失败数：" + failedCount + "，等待上传数字：" + waitUploadCount + "，上传中的数字：" + uploadingCount);

        // Any status other than 0, 1 or 2 counts as uploaded. If nothing is left in states 0, 1 or
        // 2, the bar stays hidden.
        int unSuccessCount = failedCount + waitUploadCount + uploadingCount;

        // 不存在上传数字，代表上传完毕
        if (unSuccessCount == 0) {
            return;
        }


        // 存在未上传成功的
        operationRl.setVisibility(View.VISIBLE);

        if (!showProgress) {
            failedTipLl.setVisibility(View.VISIBLE);
            failedNumTv.setText(failedCount + " 张上传失败");

            uploadingLl.setVisibility(View.GONE);
            clearRotationAnim();

        } else {
            failedTipLl.setVisibility(View.GONE);

            uploadingLl.setVisibility(View.VISIBLE);
            startRotationAnim();
            // 上传数量显示为 剩余数量/总数
            uploadingCountTv.setText(unSuccessCount + "/" + reUploadCountInteger);
        }
    }

    private void startRotationAnim() {
        // Clearing first makes repeated calls restart one animation rather than stack them. The
        // animation is loaded only once and reused.
        clearRotationAnim();
        if (rotateAnimation == null) {
            rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.net_rotation);
        }
        uploadingIv.startAnimation(rotateAnimation);
    }

    private void clearRotationAnim() {
        uploadingIv.clearAnimation();
    }
}
