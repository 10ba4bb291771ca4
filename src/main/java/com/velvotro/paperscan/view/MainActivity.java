/*
 * Runs a document scanner through the HGScanManager singleton. Settings saved in Sp are pushed to
 * the SDK, and scanner state and events arrive as local broadcasts that set the status text, the
 * buttons and three shared flags: isCompleteScan, isFinishScan and isHandledError. Each scanned
 * page comes in through the preview callback, is passed to ImageHandler on the main thread, and is
 * tagged with the current batchId. It is then stored through ScanInfoDao and UploadDao and queued
 * with FileUploadHelper. Upload progress and status return as EventBus messages, which are matched
 * to mList entries by fileId. A new scan must call getLatestBatchNum before images arrive, while a
 * continued scan keeps the same batch.
 */
package com.velvotro.paperscan.view;

import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.exifinterface.media.ExifInterface;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.OnClick;

import com.alibaba.fastjson.JSON;
import com.dorrania.sdk.FirmwareManager;
import com.dorrania.sdk.HGScanManager;
import com.dorrania.sdk.api.OnCheckVersionListener;
import com.dorrania.sdk.data.RecResult;
import com.dorrania.sdk.data.VersionCheckResponse;
import com.dorrania.sdk.def.EventDef;
import com.dorrania.sdk.def.ScanDef;
import com.velvotro.paperscan.R;
import com.velvotro.paperscan.adapter.PreviewAdapter;
import com.velvotro.paperscan.common.Paper;
import com.velvotro.paperscan.db.DBManager;
import com.velvotro.paperscan.db.ScanInfoDao;
import com.velvotro.paperscan.db.UploadDao;
import com.velvotro.paperscan.interfaces.CommonCallback;
import com.velvotro.paperscan.message.ScanMessage;
import com.velvotro.paperscan.message.UploadCompleteMessage;
import com.velvotro.paperscan.message.UploadProgressMessage;
import com.velvotro.paperscan.message.UploadStatusMessage;
import com.velvotro.paperscan.model.AppHelper;
import com.velvotro.paperscan.model.BitmapInfo;
import com.velvotro.paperscan.model.FileUpload;
import com.velvotro.paperscan.model.FileUploadHelper;
import com.velvotro.paperscan.model.LiveImageInfo;
import com.velvotro.paperscan.model.ScanInfo;
import com.velvotro.paperscan.model.TokenModel;
import com.velvotro.paperscan.receiver.NetworkChangeReceiver;
import com.velvotro.paperscan.receiver.ScreenStatusReceiver;
import com.velvotro.paperscan.utils.Dpi;
import com.velvotro.paperscan.utils.FileUtils;
import com.velvotro.paperscan.utils.GridSpaceDecoration;
import com.velvotro.paperscan.utils.LogUtils;
import com.velvotro.paperscan.utils.NetWorkUtil;
import com.velvotro.paperscan.utils.ShapeUtils;
import com.velvotro.paperscan.utils.Sp;
import com.velvotro.paperscan.utils.StorageManagerUtils;
import com.velvotro.paperscan.utils.ToastUtil;
import com.velvotro.paperscan.utils.Utils;
import com.velvotro.paperscan.utils.Validators;
import com.velvotro.paperscan.utils.livedatabus.LiveDatabus;
import com.velvotro.paperscan.view.activity.SystemSettingActivity;
import com.velvotro.paperscan.widget.A_CustomAlertDialog;
import com.winupon.andframe.bigapple.utils.uuid.UUIDUtils;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainActivity extends BaseActivity {

    /**
     * Package-private so that FpgaUpdateListener logs under the same tag.
     */
    static final String TAG = MainActivity.class.getSimpleName();
    //批次号
    private int batchNum = 1;//保存时使用
    /**
     * getLatestBatchNum replaces this with a new UUID for each new scan but not for a continued
     * one, so continued pages join the same batch. ImageHandler copies it into every BitmapInfo
     * and FileUpload.
     */
    private String batchId; // 图片、uuid对应，上传用
    private ScanInfoDao mScanInfoDao = DBManager.getScanInfoDao();
    private UploadDao mUploadDao = DBManager.getUploadDao();
    /**
     * True while the home page shows and no batch is open. A scan-start event sets it to false,
     * and completeScan sets it back to true. checkUpdate and the re-upload button both depend on
     * it.
     */
    private boolean isCompleteScan = true;
    /**
     * Decides whether refreshTitle shows "扫描完成" or "扫描中". It also decides whether the complete
     * button comes back after a paper pull.
     */
    private boolean isFinishScan = true;
    //是否完成情况处理
    private boolean isHandledError = true;
    /**
     * Passed to setSavePath together with fileDir, as the prefix for image files the scanner
     * saves.
     */
    private static final String PREFIX = "Scan";
    private NetworkChangeReceiver mNetworkChangeReceiver;
    /**
     * Both flags are false when the network is disconnected. isNetworkConnecting is true only from
     * onConnecting until the next connect or disconnect callback. showWarnTip reads both flags.
     */
    private boolean isNetworkAvailable = false, isNetworkConnecting = false;
    private ScreenStatusReceiver mScreenReceiver;
    //是否存储空间不足50M
    private boolean lowMemory = false;
    /**
     * Newest page first, because ImageHandler inserts at index 0. The same list object is given to
     * PreviewAdapter, so changes appear after a notify call. Positions from getPositionByFileId
     * index straight into it.
     */
    private ArrayList<BitmapInfo> mList = new ArrayList<>();

    /**
     * Null until showProgressDialog first builds the progress dialog. Left package-private so
     * FpgaUpdateListener can update the bar and text and dismiss the dialog.
     */
    ProgressBar mProgress;
    TextView mProgressText;
    A_CustomAlertDialog mProgressDialog;
    private A_CustomAlertDialog mFpgaDialog;

    /**
     * 扫描仪状态指示
     */
    private static final int IDLE = 0;
    /**
     * These values only choose the status dot in refreshScanBtn. UNKNOWN matches none of them, so
     * no dot is drawn.
     */
    private static final int READY = 1;
    private static final int ERROR = 2;
    private static final int UNKNOWN = -1;

    @BindView(R.id.scanRl)
    RelativeLayout scanRl;
    @BindView(R.id.showDrawerRl)
    RelativeLayout showDrawerRl;
    @BindView(R.id.rightRl)
    RelativeLayout rightRl;
    @BindView(R.id.scanBtn)
    RelativeLayout scanBtn;
    @BindView(R.id.scanIngIv)
    ImageView scanIngIv;
    @BindView(R.id.leftLl)
    LinearLayout leftLl;
    @BindView(R.id.ll_pull_paper)
    LinearLayout pullPaperLl;
    @BindView(R.id.ll_reset)
    LinearLayout resetLl;
    @BindView(R.id.ll_clear_error)
    LinearLayout clearErrorLl;
    @BindView(R.id.ll_system_setting)
    LinearLayout systemSettingLl;
    @BindView(R.id.rl_upload_list)
    RelativeLayout uploadListLl;
    @BindView(R.id.deleteAllBtn)
    Button deleteAllBtn;
    @BindView(R.id.completeBtn)
    Button completeBtn;
    @BindView(R.id.continueScanBtn)
    Button continueScanBtn;
    @BindView(R.id.reUploadBtn)
    Button reUploadBtn;
    @BindView(R.id.recyclerView)
    RecyclerView recyclerView;
    @BindView(R.id.titleRl)
    RelativeLayout titleRl;
    @BindView(R.id.mainRl)
    RelativeLayout mainRl;
    @BindView(R.id.warnRl)
    RelativeLayout warnRl;
    @BindView(R.id.networkErrorTv)
    TextView networkErrorTv;
    @BindView(R.id.warnTv)
    TextView warnTv;
    @BindView(R.id.warnIv)
    ImageView warnIv;
    @BindView(R.id.titleTv)
    TextView titleTv;
    @BindView(R.id.scanCountTv)
    TextView scanCountTv;
    @BindView(R.id.failedNumTv)
    TextView failedNumView;
    @BindView(R.id.tv_status)
    TextView statusTv;
    @BindView(R.id.scanTv)
    TextView scanTv;
    @BindView(R.id.showDrawerIb)
    ImageButton drawerBtn;
    @BindView(R.id.tv_update)
    TextView updateTv;

    //扫描模式
    private int scanMode = ScanDef.ScanMode.Single;
    //颜色模式
    private int colorMode = ScanDef.ColorMode.Color;
    //质量
    private int picQuality = ScanDef.Qulality.High;
    //自动纠偏
    private boolean autoAdjust = true;
    //自动裁切
    private boolean autoCut = true;
    //双张检测
    private boolean doubleCheck = true;
    //跳过空白页
    private boolean skipBlank = false;
    //正反面图片相反
    private boolean abFlip = false;
    //折角检测
    private boolean detectDogEar = false;
    //纸张高度
    private String paperHeight = Paper.A4.name();
    //延时开始自动扫描功能
    private int autoScanDelayTime = 0;
    //等待纸张时间
    private int waitPaperTime = 2000;
    //裁切阈值
    private int cutThreshold = 40;
    //图片旋转角度
    private int rotationAngle = 0;
    //标记纠偏
    private boolean markAdjust = false;
    //原稿旋转角度
    private int manuscriptAngle = 180;

    /**
     * The no-argument Handler constructor binds to the looper of the thread that creates the
     * activity, here the main thread. Every image message is therefore handled where mList and the
     * views may be changed.
     */
    private final Handler mImageHandler = new ImageHandler(this);

    private GridLayoutManager gridLayoutManager;
    private int screenWidth;
    /**
     * Each scale is passed to PreviewAdapter together with the matching content width, big for the
     * wide layout and small for the narrow one.
     */
    private float bigImgScale, smallImgScale;
    private int dp12, dp52, dp2, dp4;
    /**
     * These are the end widths of rightRl: screen minus 12dp when the left panel is hidden, and
     * screen minus 52dp when it shows. For example, a 1080 px screen at density 2 gives 1056 and
     * 976.
     */
    private int bigContentWidth, smallContentWidth;
    private ValueAnimator openDrawerAnim, closeDrawerAnim;
    private PreviewAdapter previewAdapter;
    private int preIndex = 0;
    /**
     * Used as both the grid span count and the spacing count of the item decoration, so the two
     * always agree.
     */
    private int columnCount = 4;
    private String fileDir;

    /**
     * Static, and holds the activity only weakly, so a queued image message does not keep a
     * destroyed activity alive. Each message carries one scanned page.
     */
    private static class ImageHandler extends Handler {

        private final WeakReference<MainActivity> mActivity;

        public ImageHandler(MainActivity activity) {
            this.mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Returns early when the message carries no BitmapInfo.
            if (msg.obj == null) {
                return;
            }

            BitmapInfo bitmapInfo = (BitmapInfo) msg.obj;
            // If the activity has already been collected, the page is dropped with no database or
            // upload record.
            if (mActivity.get() != null) {
                // Every page gets its own fileId, which later routes upload progress and status
                // back to it. origBatchId starts equal to batchId, and reUpload later passes
                // origBatchId to the DAO.
                String fileId = UUIDUtils.createId();
                String batchId = mActivity.get().batchId;
                bitmapInfo.fileId = fileId;
                bitmapInfo.batchId = batchId;
                bitmapInfo.origBatchId = batchId;
                bitmapInfo.status = 0;
                // rotateImage returns the same path. It may only rewrite the file's EXIF
                // resolution first.
                bitmapInfo.path = mActivity.get().rotateImage(bitmapInfo.index, bitmapInfo.path);
                // Inserting at 0 shifts every older entry down by one position. For that reason,
                // upload messages find their entry by fileId rather than by a stored position.
                mActivity.get().mList.add(0, bitmapInfo);

                // Announces the new page and its batch to other EventBus subscribers.
                EventBus.getDefault().post(new ScanMessage(batchId, bitmapInfo));

                long curTime = System.currentTimeMillis();
                // Page index 1 creates the batch's ScanInfo row, with the current batchNum and
                // status ING. Other pages add only an upload record.
                if (bitmapInfo.index == 1) {
                    mActivity.get().mScanInfoDao.addInfo(new ScanInfo(batchId, mActivity.get().batchNum, curTime, ScanInfo.ING));
                }

                int index = bitmapInfo.index;
                String filePath = bitmapInfo.path;
                String fileName = "";
                long fileSize = 0;
                // If the file is missing, the record is still written, with an empty name and a
                // size of 0.
                File file = new File(filePath);
                if (file.exists()) {
                    fileName = file.getName();
                    fileSize = FileUtils.getFileSize(file);
                }
                // batchId is passed twice, once as the batch and once as the original batch, and
                // the final 0 is the starting upload status.
                FileUpload fileUpload = new FileUpload(fileId, batchId, batchId, index, curTime, filePath, fileName, fileSize, 0);
                mActivity.get().mUploadDao.addUpload(fileUpload);

                // Queues the page in its first-time form, with false and empty ids. reUpload uses
                // true together with the batch and file ids.
                FileUploadHelper.addUploadFile(mActivity.get(), false, "", "", fileUpload);

                mActivity.get().refreshTitle();
                mActivity.get().previewAdapter.notifyDataSetChanged();

                // Scrolls to the top, where the newest page sits. After 200 ms, if the grid can
                // still scroll down, it scrolls again, which repeats the jump once the grid has
                // had time to lay out.
                mActivity.get().gridLayoutManager.scrollToPositionWithOffset(0, 0);
                mActivity.get().recyclerView.postDelayed(() -> {
                    if (mActivity.get().recyclerView.canScrollVertically(1)) {
                        mActivity.get().gridLayoutManager.scrollToPositionWithOffset(0, 0);
                    }
                }, 200);
                // Storage is checked after every page, so a page that drops free space below 50 MB
                // stops the scan.
                mActivity.get().checkStorageSize();
                mActivity.get().showWarnTip();
                LogUtils.debug(TAG, "receive image: " + bitmapInfo.path);
                // Posts the live mList reference, not a copy, as a sticky value under
                // "previewPath", so an observer that subscribes later still gets the latest list.
                LiveImageInfo liveImageInfo = new LiveImageInfo();
                liveImageInfo.mList = mActivity.get().mList;
                LiveDatabus.getInstance().withSticky("previewPath").postValue(liveImageInfo);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the one goScanList uses. The failed-count badge is refreshed on return
        // whatever the result code is.
        if (1 == requestCode) {
            refreshFailedNum();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rereads every Sp setting and pushes it to the scanner each time the screen returns, so
        // values saved while it was away take effect. It also refreshes the storage and network
        // warning.
        initSettings();
        checkStorageSize();
        showWarnTip();

        // checkUpdate does nothing while a batch is open.
        checkUpdate();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The screen is kept on because mScreenReceiver stops the scan whenever the screen turns
        // off.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onCreate(savedInstanceState);
    }


    @Override
    public int getLayoutId() {
        return R.layout.activity_main;
    }


    @Override
    public void initView() {
        // The order matters here. setDefaultValue sets fileDir, which initSettings passes to
        // setSavePath, and it also overwrites every stored setting with its default each time the
        // activity is created. initSettings then pushes those defaults to the scanner before the
        // SDK is reset.
        EventBus.getDefault().register(this);
        setDefaultValue();
        printDisplayInfo();
        registerReceiver();
        getAccessToken();
        initSettings();
        initSdkToNormal();
        // Shows the roller-replacement dialog once at startup if the SDK reports that the roller
        // needs replacing.
        checkWheelUsed();

        // Starts rightRl at the narrow width with the tag set to TRUE, which matches the left
        // panel showing. The next toggle therefore hides the panel and widens the content.
        rightRl.getLayoutParams().width = smallContentWidth;
        drawerBtn.setTag(Boolean.TRUE);
        // The network state is read directly only once here. After that, only the receiver
        // callbacks change it.
        isNetworkAvailable = NetWorkUtil.isNetworkAvailable(MainActivity.this);

        changePageByState();

        initRecyclerView();

        // The scan button stays disabled, with no status dot, until a status broadcast arrives.
        refreshScanBtn(false, UNKNOWN);

        // Applies a white background with 8dp corner radii. The radius array holds r for its first
        // four entries and 0 for the last four.
        int r = Utils.dip2px(this, 8);
        ShapeUtils.setRectangleShape(titleRl, getResources().getColor(R.color.white),
                new float[]{r, r, r, r, 0, 0, 0, 0}, 0, 0, 255);
        // handlerImage only wraps the path in a message and posts it, so the page is processed on
        // the main thread whichever thread calls the callback. recResult is always null on this
        // path.
        HGScanManager.getInstance().setPreviewCallback((index, image) -> handlerImage(index, image, null), 2);
        // Retries completion for batches still listed in WaitCommitDao, then shows the
        // failed-upload count.
        commitDatas();
        refreshFailedNum();
    }

    @Override
    public void initEvent() {

    }

    @Override
    public void initParam() {
        // Converts the fixed dp sizes to pixels once. The content widths and both animations
        // depend on them, so this must run before anything uses those widths.
        screenWidth = Utils.getDisplayMetrics(this).widthPixels;
        dp2 = Utils.dip2px(this, 2);
        dp4 = Utils.dip2px(this, 4);
        dp12 = Utils.dip2px(this, 12);
        dp52 = Utils.dip2px(this, 52);
        smallImgScale = 0.7063112f;
        bigImgScale = 0.70635027f;
        smallContentWidth = screenWidth - dp52;
        bigContentWidth = screenWidth - dp12;

        // closeDrawerAnim grows rightRl from the narrow width to the wide one, and openDrawerAnim
        // shrinks it back. The shared listener writes each frame's width into the layout params
        // and requests a new layout.
        closeDrawerAnim = ValueAnimator.ofInt(smallContentWidth, bigContentWidth);
        openDrawerAnim = ValueAnimator.ofInt(bigContentWidth, smallContentWidth);
        ValueAnimator.AnimatorUpdateListener updateListener = new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int w = (int) animation.getAnimatedValue();
                rightRl.getLayoutParams().width = w;
                rightRl.requestLayout();
            }
        };
        closeDrawerAnim.addUpdateListener(updateListener);
        openDrawerAnim.addUpdateListener(updateListener);
    }


    /**
     * Sends completeUpload for every batch id left in WaitCommitDao. A batch's row is deleted only
     * on success. A failure leaves the row in place, so the next call of commitDatas tries that
     * batch again.
     */
    private void commitDatas() {
        List<String> batchIdList = DBManager.getWaitCommitDao().getCommitData();
        if (!Validators.isEmpty(batchIdList)) {
            LogUtils.debug(TAG, "之前还有未提交的数据");
            for (String id : batchIdList) {
                FileUploadHelper.completeUpload(this, id, new CommonCallback() {
                    @Override
                    public void onSuccess(Object object) {
                        DBManager.getWaitCommitDao().deleteData(id);
                    }

                    @Override
                    public void onFailed(int errorCode, String errorMsg) {

                    }
                });
            }
        }
    }

    /**
     * Badge rules: a count of 0 hides the badge. Counts from 1 to 9 show with no padding, and
     * counts from 10 up get 4dp/2dp padding. Anything above 99 shows "99+", so 150 is displayed as
     * a padded "99+".
     */
    private void refreshFailedNum() {
        int failedNum = mScanInfoDao.getFailedNum();
        LogUtils.debug(TAG, "总的失败数：" + failedNum);
        if (failedNum == 0) {
            failedNumView.setVisibility(View.GONE);
        } else {
            failedNumView.setVisibility(View.VISIBLE);
            if (failedNum > 9) {
                failedNumView.setPadding(dp4, dp2, dp4, dp2);
            } else {
                failedNumView.setPadding(0, 0, 0, 0);
            }
            String num = String.valueOf(failedNum);
            if (failedNum > 99) {
                num = "99+";
            }
            failedNumView.setText(num);

        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void uploadComplete(UploadCompleteMessage message) {
        if (message == null) {
            return;
        }
        refreshFailedNum();
    }

    /**
     * Runs on the main thread, where mList is changed, so the lookup and the notification match.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void updateProgress(UploadProgressMessage message) {
        if (message == null) {
            return;
        }
        String fileId = message.getFileId();
        double progress = message.getProgress();
        int pos = getPositionByFileId(fileId);
        if (pos < 0) {
            return;
        }
        mList.get(pos).progress = progress;
        previewAdapter.notifyItemChanged(pos);
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void refreshUploadStatus(UploadStatusMessage message) {
        if (message == null) {
            return;
        }
        String fileId = message.getFileId();
        int status = message.getStatus();
        int pos = getPositionByFileId(fileId);
        if (pos < 0) {
            return;
        }
        mList.get(pos).status = status;
        previewAdapter.notifyItemChanged(pos);
        // Status 2 is the value reUpload resends. The re-upload button appears only while a batch
        // is still open.
        if (2 == status) {
            if (!isCompleteScan) {
                reUploadBtn.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Counts positions as it goes, including null entries, so the index matches the list and
     * adapter positions. It returns the first match. An empty id, an empty list or no match all
     * give -1.
     */
    private int getPositionByFileId(String fileId) {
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
     * 获取访问令牌
     */
    private void getAccessToken() {
        // Requests a token with the flag set to true. Success only logs it, and a failure is
        // ignored.
        AppHelper.getAccessToken(this, true, new CommonCallback() {
            @Override
            public void onSuccess(Object object) {
                TokenModel tokenModel = (TokenModel) object;
                LogUtils.debug(TAG, "令牌信息：" + JSON.toJSONString(tokenModel));
            }

            @Override
            public void onFailed(int errorCode, String errorMsg) {

            }
        });
    }

    /**
     * Called from the SDK preview callback. image is cast to a String path, so the callback must
     * deliver a file path. The work is posted to mImageHandler rather than done here.
     */
    private void handlerImage(int index, Object image, RecResult recResult) {
        LogUtils.debug(TAG, "onPreview index: " + index + "   image：" + image + "  recResult:" + recResult);
        BitmapInfo bitmapInfo = new BitmapInfo();
        bitmapInfo.index = index;
        bitmapInfo.path = (String) image;
        bitmapInfo.recResult = recResult;
        Message msg = new Message();
        msg.what = 1;
        msg.obj = bitmapInfo;
        if (mImageHandler != null) {
            mImageHandler.sendMessage(msg);
        }
    }

    /**
     * Returns the path unchanged. For preview format 2 it first rewrites the EXIF resolution.
     * Every image is then read through Dpi.getImageInfoByCommonsImaging.
     */
    private String rotateImage(int index, String path) {
        if (HGScanManager.getInstance().getPreviewFormat() == 2) {
            reWriteImageDpi(path);
        }

        Dpi.getImageInfoByCommonsImaging(path);
        return path;
    }

    /**
     * Writes the resolution unit as inches and both resolutions as the rational "dpi/1", so 300
     * dpi becomes "300/1". saveAttributes rewrites the file in place. An IOException is only
     * printed, and the file then keeps its old tags.
     */
    private void reWriteImageDpi(String path) {
        try {
            ExifInterface exifInterface = new ExifInterface(path);
            exifInterface.setAttribute("ExifVersion", "0230");
            exifInterface.setAttribute(ExifInterface.TAG_RESOLUTION_UNIT, Integer.toString(ExifInterface.RESOLUTION_UNIT_INCHES));
            int scanDpi = HGScanManager.getInstance().getDpi();
            exifInterface.setAttribute(ExifInterface.TAG_X_RESOLUTION, scanDpi + "/1");
            exifInterface.setAttribute(ExifInterface.TAG_Y_RESOLUTION, scanDpi + "/1");
            exifInterface.saveAttributes();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Resets every stored scan setting to the same defaults the fields start with, and sets
     * fileDir. Any saved value is lost each time this runs.
     */
    private void setDefaultValue() {
        fileDir = FileUtils.getImageFileDir(this);
        Sp.setInt(this, "scanMode", ScanDef.ScanMode.Single);
        Sp.setInt(this, "colorMode", ScanDef.ColorMode.Color);
        Sp.setInt(this, "quality", ScanDef.Qulality.High);
        Sp.setBoolean(this, "autoAdjust", true);
        Sp.setBoolean(this, "autoCut", true);
        Sp.setBoolean(this, "doubleCheck", true);
        Sp.setBoolean(this, "skipBlank", false);
        Sp.setBoolean(this, "scanABFlip", false);
        Sp.setBoolean(this, "detectDogEar", false);
        Sp.setString(this, "paperHeight", Paper.A4.name());
        Sp.setInt(this, "autoScanDelayTime", 0);
        Sp.setInt(this, "waitPaperTime", 2000);
        Sp.setInt(this, "cutThreshold", 40);
        Sp.setInt(this, "rotationAngle", 0);
        Sp.setBoolean(this, "markAdjust", false);
        Sp.setInt(this, "manuscriptAngle", 180);
    }

    /**
     * Each step has its own try, so a failure in one does not skip the rest. CMD.RESET is the
     * same command as the reset button.
     */
    private void initSdkToNormal() {
        try {
            HGScanManager.getInstance().clearError();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            HGScanManager.getInstance().stopScan();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            HGScanManager.getInstance().operate(ScanDef.CMD.RESET);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads every setting from Sp, using the field defaults when a key is missing, and pushes them
     * to HGScanManager. The SdkInit broadcast and onResume both call it again.
     */
    private void initSettings() {
        scanMode = Sp.getInt(this, "scanMode", ScanDef.ScanMode.Single);
        colorMode = Sp.getInt(this, "colorMode", ScanDef.ColorMode.Color);
        picQuality = Sp.getInt(this, "quality", ScanDef.Qulality.High);
        autoAdjust = Sp.getBoolean(this, "autoAdjust", true);
        autoCut = Sp.getBoolean(this, "autoCut", true);
        doubleCheck = Sp.getBoolean(this, "doubleCheck", true);
        skipBlank = Sp.getBoolean(this, "skipBlank", false);
        abFlip = Sp.getBoolean(this, "scanABFlip", false);
        detectDogEar = Sp.getBoolean(this, "detectDogEar", false);
        paperHeight = Sp.getString(this, "paperHeight", Paper.A4.name());
        autoScanDelayTime = Sp.getInt(this, "autoScanDelayTime", 0);
        waitPaperTime = Sp.getInt(this, "waitPaperTime", 2000);
        cutThreshold = Sp.getInt(this, "cutThreshold", 40);
        rotationAngle = Sp.getInt(this, "rotationAngle", 0);
        markAdjust = Sp.getBoolean(this, "markAdjust", false);
        manuscriptAngle = Sp.getInt(this, "manuscriptAngle", 180);

        HGScanManager.getInstance().setScanMode(scanMode);
        HGScanManager.getInstance().setColorMode(colorMode);
        HGScanManager.getInstance().setQuality(picQuality);
        HGScanManager.getInstance().setAdjust(autoAdjust);
        HGScanManager.getInstance().setAutoCut(autoCut);
        HGScanManager.getInstance().setDoubleChecked(doubleCheck);
        HGScanManager.getInstance().setSkipBlank(skipBlank);
        HGScanManager.getInstance().flipPage(abFlip);
        HGScanManager.getInstance().setDetectDogEar(detectDogEar);
        // Enum valueOf throws IllegalArgumentException when the stored string is not a Paper
        // constant name. The default A4 name always resolves.
        Paper paper = Paper.valueOf(paperHeight);
        HGScanManager.getInstance().setPaperHeight(paper.name(), paper.getHeight());
        HGScanManager.getInstance().setAutoScanDelayTime(autoScanDelayTime);
        HGScanManager.getInstance().setWaitPaperTime(waitPaperTime);
        HGScanManager.getInstance().setCropThreshold(cutThreshold);
        HGScanManager.getInstance().setAdjustOrientation(markAdjust);
        // fileDir must already be set by setDefaultValue. Images are saved there under the "Scan"
        // prefix.
        HGScanManager.getInstance().setSavePath(fileDir, PREFIX);
        LogUtils.debug(TAG, "扫描模式：" + scanMode + "，色彩模式：" + colorMode + "，图片质量：" + picQuality);
    }

    /**
     * Log print display info
     */
    private void printDisplayInfo() {
        int dpi = this.getResources().getDisplayMetrics().densityDpi;
        float xDpi = this.getResources().getDisplayMetrics().xdpi;
        float yDpi = this.getResources().getDisplayMetrics().ydpi;
        int width = this.getResources().getDisplayMetrics().widthPixels;
        int height = this.getResources().getDisplayMetrics().heightPixels;
        LogUtils.debug(TAG, "printDisplayInfo: " + "dpi=" + dpi + ";" + "xDpi=" + xDpi
                + ";" + "yDpi=" + yDpi + ";" + "width=" + width + ";" + "height=" + height + ";version:" + Build.VERSION.RELEASE);
    }

    /**
     * The next batch number is the latest stored one plus one, so a latest of 7 gives 8. A new
     * UUID becomes the batchId. Only a fresh scan calls this, not a continued one.
     */
    private void getLatestBatchNum() {
        int lastBatchNum = mScanInfoDao.getLatestBatchNum();
        batchNum = lastBatchNum + 1;
        batchId = UUIDUtils.createId();
    }

    private BroadcastReceiver mScanStatusReceiver;
    private BroadcastReceiver mScanEventReceiver;

    /**
     * Registers four receivers. The two scanner receivers use LocalBroadcastManager, so only
     * broadcasts from inside the app reach them. The network and screen receivers are registered
     * on the context for system broadcasts.
     */
    private void registerReceiver() {

        /**
         * 监听扫描仪状态
         */
        mScanStatusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Maps each action name to a status code. ScanningState and CreateCorrect are in
                // the filter but map to -1, so they change nothing here.
                if (intent.getAction() == null) {
                    return;
                }
                String action = intent.getAction();
                int statusCode = -1;
                switch (action) {
                    case "SdkInit":
                        statusCode = 0;
                        break;
                    case "StandbyState":
                        statusCode = 1;
                        break;
                    case "PaperReadyState":
                        statusCode = 2;
                        break;
                    case "CoverOpenState":
                        statusCode = 3;
                        break;
                    case "ErrorState":
                        statusCode = 4;
                        break;
                    case "ErrorJamState":
                        statusCode = 5;
                        break;
                    default:
                        break;
                }
                // 0 is SdkInit (reapplies settings), 1 is StandbyState (standby text, IDLE dot), 2
                // is PaperReadyState (enables the scan button), 3 is CoverOpenState, and 4 and 5
                // are the two error actions.
                switch (statusCode) {
                    case 0:
                        //native has init.
                        initSettings();
                        break;
                    case 1:
                        statusTv.setText(R.string.standyBy);
                        refreshScanBtn(false, IDLE);
                        break;
                    case 2:
                        //纸张已准备
                        statusTv.setText(R.string.ready);
                        refreshScanBtn(true, READY);
                        break;
                    case 3:
                        statusTv.setText(R.string.coverOpened);
                        refreshScanBtn(false, ERROR);
                        break;
                    case 4:
                    case 5:
                        //扫描仪错误
                        statusTv.setText(R.string.error);
                        refreshScanBtn(false, ERROR);
                        break;
                    default:
                        break;
                }
            }
        };
        // Several of these actions are also in the event receiver's filter, so one broadcast can
        // reach both receivers, and each does its own part.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("SdkInit");// SDK准备就绪
        intentFilter.addAction("StandbyState");//等待纸张
        intentFilter.addAction("PaperReadyState");//纸张准备就绪
        intentFilter.addAction("CoverOpenState");//堵盖打开状态
        intentFilter.addAction("ScanningState");//扫描中
        intentFilter.addAction("ErrorState");//出错状态
        intentFilter.addAction("ErrorJamState");//卡纸状态
        intentFilter.addAction("CreateCorrect");
        LocalBroadcastManager.getInstance(this).registerReceiver(mScanStatusReceiver, intentFilter);

        /**
         * 监听扫描事件
         */
        mScanEventReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent == null) {
                    return;
                }
                // The SDK state is read as the broadcast arrives. The finished branch uses it to
                // decide whether continue is allowed.
                String state = HGScanManager.getInstance().getState();
                String action = intent.getAction();
                // The code extra defaults to -1. Only the error branch compares it with EventDef
                // values, so -1 there gives the generic message.
                int code = intent.getIntExtra("code", -1);
                LogUtils.error(TAG, "onReceive:Action:" + action + "  code:" + code);
                if (action == null) {
                    return;
                }

                int eventType = -1;
                // "com.hugaaoscan.error" is registered but not mapped, so it falls to -1 and does
                // nothing. Code 6 (paper standby) has no case below, so it is ignored too.
                switch (action) {
                    case "com.hugaaoscan.startscan":
                        //动作：开始扫描
                        eventType = 0;
                        break;
                    case "com.hugaaoscan.finished":
                        //动作：结束扫描
                        eventType = 1;
                        break;
                    case "ErrorState":
                        //错误状态
                        eventType = 2;
                        break;
                    case "ErrorJamState":
                        //卡纸状态
                        eventType = 3;
                        break;
                    case "StandbyState":
                        //待机
                        eventType = 4;
                        break;
                    case "com.dorrania.papernotstandby":
                        //有纸但未准备好
                        eventType = 5;
                        break;
                    case "com.dorrania.paperstandby":
                        //有纸准备好
                        eventType = 6;
                        break;
                    case "PaperReadyState":
                        //纸张准备就绪
                        eventType = 7;
                        break;
                    case "CoverOpenState":
                        //堵盖打开
                        eventType = 8;
                        break;
                    default:
                        break;
                }

                switch (eventType) {
                    case 0://扫描开始
                        LogUtils.debug(TAG, "开始扫描");
                        // At scan start, if the left panel is open, the tag is forced to true and
                        // showDrawerRl is clicked in code, which runs showOrHideDrawerLayout and
                        // hides the panel. The scan page is then shown, and continue stays
                        // disabled until the scan ends.
                        isCompleteScan = false;
                        isFinishScan = false;
                        if (leftLl.getVisibility() == View.VISIBLE) {
                            drawerBtn.setTag(true);
                            showDrawerRl.performClick();
                            changePageByState();
                        }
                        continueScanBtn.setEnabled(false);
                        scanIngIv.setVisibility(View.VISIBLE);
                        refreshTitle();
                        startScanRotationAnim();
                        break;
                    case 1://扫描结束
                        LogUtils.debug(TAG, "扫描结束");
                        // After a scan ends, continue is disabled for an unhandled error or an
                        // open cover. It is left as it was for a handled error or while the state
                        // is still ScanningState, and it is enabled in any other state.
                        isFinishScan = true;
                        refreshDeleteAllBtn();
                        refreshCompleteBtn();
                        refreshTitle();
                        clearScanRotationAnim();

                        scanIngIv.setVisibility(View.GONE);

                        ToastUtil.showToast(context, "扫描结束！");
                        if ("ErrorState".equals(state)
                                || "ErrorJamState".equals(state)) {
                            if (!isHandledError) {
                                continueScanBtn.setEnabled(false);
                            }
                        } else if ("CoverOpenState".equals(state)) {
                            continueScanBtn.setEnabled(false);
                        } else if ("ScanningState".equals(state)) {

                        } else {
                            continueScanBtn.setEnabled(true);
                        }
                        break;
                    case 7://纸张准备就绪
                        // Paper becoming ready re-enables continue only when no jam or
                        // double-sheet error is still waiting to be handled.
                        if (isHandledError) {
                            continueScanBtn.setEnabled(true);
                        }
                        break;
                    case 8://堵盖打开
                        continueScanBtn.setEnabled(false);
                        break;
                    case 5:
                        continueScanBtn.setEnabled(false);
                        break;
                    case 2:
                    case 3:
                        //错误状态：错误状态、卡纸
                        refreshDeleteAllBtn();
                        refreshCompleteBtn();
                        String message = null;
                        // JAM_IN and JAM_OUT mark the error as unhandled, so a later paper-ready
                        // event will not re-enable continue. DOUBLEPAPER opens the double-sheet
                        // dialog after 1 s instead of setting a message. Every branch ends with
                        // continue disabled.
                        if (EventDef.S_EVT_JAM_IN == code) {
                            message = "搓纸失败！";
                            isHandledError = false;
                        } else if (EventDef.S_EVT_DOUBLEPAPER == code) {
                            continueScanBtn.setEnabled(false);
                            continueScanBtn.postDelayed(() -> showErrorDialog(), 1000);
                        } else if (EventDef.S_EVT_JAM_OUT == code) {
                            message = "卡纸了，已停止扫描！";
                            isHandledError = false;
                        } else {
                            message = "扫描异常，请重新扫描";
                        }
                        LogUtils.error(TAG, message);
                        ToastUtil.showToast(context, message);
                        continueScanBtn.setEnabled(false);
                        break;
                    // Standby clears the unhandled-error flag and drops the double-sheet dialog.
                    // The next DOUBLEPAPER event then builds a fresh dialog.
                    case 4://待机
                        // Standby resets all three flags, marking any error as handled and the
                        // scan as finished, then refreshes the title.
                        isCompleteScan = false;
                        isHandledError = true;
                        isFinishScan = true;
                        if (doublePaperDialog != null && doublePaperDialog.isShowing()) {
                            doublePaperDialog.dismiss();
                            doublePaperDialog = null;
                        }
                        refreshTitle();
                        break;
                    default:
                        break;
                }
            }
        };
        // Built separately from the status filter. The state actions appear in both, so each
        // receiver handles them in its own way.
        IntentFilter scanEventintentFilter = new IntentFilter();
        scanEventintentFilter.addAction("com.hugaaoscan.startscan");
        scanEventintentFilter.addAction("com.hugaaoscan.finished");
        scanEventintentFilter.addAction("com.hugaaoscan.error");

        scanEventintentFilter.addAction("ErrorState");
        scanEventintentFilter.addAction("ErrorJamState");
        scanEventintentFilter.addAction("StandbyState");
        scanEventintentFilter.addAction("PaperReadyState");
        scanEventintentFilter.addAction("CoverOpenState");
        // 有纸但未准备好
        scanEventintentFilter.addAction("com.dorrania.papernotstandby");
        // 有纸准备好
        scanEventintentFilter.addAction("com.dorrania.paperstandby");

        LocalBroadcastManager.getInstance(this).registerReceiver(mScanEventReceiver, scanEventintentFilter);

        /**
         * 监听网络状态
         */
        mNetworkChangeReceiver = new NetworkChangeReceiver();
        // Each callback sets the two network flags and then calls showWarnTip, which picks the
        // warning to show.
        mNetworkChangeReceiver.setNetStateChangeObserver(new NetworkChangeReceiver.NetStateChangeObserver() {
            @Override
            public void onDisconnect() {
                LogUtils.error(TAG, "network onDisconnect");
                isNetworkAvailable = false;
                isNetworkConnecting = false;
                showWarnTip();
            }

            @Override
            public void onConnect() {
                LogUtils.error(TAG, "network onConnect");
                isNetworkAvailable = true;
                isNetworkConnecting = false;
                showWarnTip();
            }

            @Override
            public void onConnecting() {
                LogUtils.error(TAG, "network onConnecting");
                isNetworkAvailable = false;
                isNetworkConnecting = true;
                showWarnTip();
            }
        });
        // CONNECTIVITY_ACTION is a system broadcast, so this receiver is registered on the context
        // rather than through LocalBroadcastManager.
        registerReceiver(mNetworkChangeReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        /**
         * 监听屏幕
         */
        mScreenReceiver = new ScreenStatusReceiver();
        IntentFilter screenStatusIF = new IntentFilter();
        screenStatusIF.addAction(Intent.ACTION_SCREEN_ON);
        screenStatusIF.addAction(Intent.ACTION_SCREEN_OFF);
        mScreenReceiver.setScreenListener(new ScreenStatusReceiver.ScreenStatusListener() {
            @Override
            public void onScreenOn() {
                LogUtils.debug(TAG, "onScreenOn");
            }

            @Override
            public void onScreenOff() {
                // Turning the screen off stops any running scan.
                HGScanManager.getInstance().stopScan();
                LogUtils.debug(TAG, "onScreenOff");
            }
        });
        registerReceiver(mScreenReceiver, screenStatusIF);
    }


    /**
     * 注销 BroadcastReceiver
     */
    private void unregisterReceiver() {
        // Local receivers must be unregistered through LocalBroadcastManager and context receivers
        // through the context, which is why the two kinds are handled differently.
        if (mScanStatusReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mScanStatusReceiver);
            mScanStatusReceiver = null;
        }
        if (mScanEventReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mScanEventReceiver);
        }
        if (mNetworkChangeReceiver != null) {
            unregisterReceiver(mNetworkChangeReceiver);
        }
        if (mScreenReceiver != null) {
            unregisterReceiver(mScreenReceiver);
        }
    }

    /**
     * A double-click within Utils.doubleClick's window is ignored. Free storage is checked first,
     * and under 50 MB nothing starts. Continue always goes to cleanAndStart. A new scan is refused
     * while the state is scanning or the cover is open; otherwise it opens a new batch and starts.
     */
    private void startOrContinueScan(boolean isContinue) {
        if (Utils.doubleClick()) {
            return;
        }
        checkStorageSize();
        showWarnTip();

        if (lowMemory) {
            LogUtils.error(TAG, "可用存储空间低于50M");
            ToastUtil.showToast(this, "可用存储空间低于50M");
            return;
        }
        String state = HGScanManager.getInstance().getState();
        if (isContinue) {
            cleanAndStart();
        } else {
            if ("ScanningState".equals(state)
                    || "CoverOpenState".equals(state)) {
                return;
            }
            // The new batchId must be set before startScan, so the first page that arrives is
            // tagged with it.
            getLatestBatchNum();
            HGScanManager.getInstance().startScan();
        }
    }

    /**
     * 双张提示
     */
    private A_CustomAlertDialog doublePaperDialog;

    /**
     * The dialog is built once and reused until a standby event drops it. "确定" marks the error
     * handled and pulls the paper out. "取消" leaves the error unhandled and continue disabled, so a
     * later paper-ready event does not re-enable continue.
     */
    private void showErrorDialog() {
        if (doublePaperDialog == null) {
            doublePaperDialog = new A_CustomAlertDialog(this);
            doublePaperDialog.setTitle("提示");
            doublePaperDialog.setMessage("检测到双张\n是否退出纸张并清除错误？");
            doublePaperDialog.setLeftButton("确定", v -> {
                isHandledError = true;
                doublePaperDialog.dismiss();
                hideDialogAndPullPaper();
            });
            doublePaperDialog.setRightButton("取消", v -> {
                doublePaperDialog.dismiss();
                continueScanBtn.setEnabled(false);
                isHandledError = false;
            });
            doublePaperDialog.setCancelable(false);
        }
        doublePaperDialog.show();
    }

    /**
     * Both buttons are disabled while the paper is pulled. After 5100 ms the error is cleared and
     * continue is enabled again. Complete comes back only if isFinishScan is true.
     */
    public void hideDialogAndPullPaper() {
        completeBtn.setEnabled(false);
        continueScanBtn.setEnabled(false);
        HGScanManager.getInstance().operate(ScanDef.CMD.PULL_PAPER);
        completeBtn.postDelayed(() -> {
            HGScanManager.getInstance().operate(ScanDef.CMD.CLEAR_ERROR);
            continueScanBtn.setEnabled(true);
            if (isFinishScan) {
                completeBtn.setEnabled(true);
            }
        }, 5100);

    }

    /**
     * In an error or jam state, the error is cleared and resumeScan waits 2000 ms. In any other
     * state the delay is 0, but the resume is still posted, so it runs after the current click
     * handler returns.
     */
    public void cleanAndStart() {
        long delay = 0;
        String state = HGScanManager.getInstance().getState();
        if ("ErrorState".equals(state)
                || "ErrorJamState".equals(state)) {
            HGScanManager.getInstance().operate(ScanDef.CMD.CLEAR_ERROR);
            delay = 2000;
        }
        continueScanBtn.postDelayed(() -> {
            HGScanManager.getInstance().resumeScan();
            isFinishScan = false;
            isCompleteScan = false;
            refreshTitle();
        }, delay);
    }


    /**
     * 清空数据，并删除文件
     */
    private void deleteAllDatasForBatchId() {
        // Deletes each page's file and groups fileIds by batchId. For example, three pages of
        // batch A and one of batch B give A→[3 ids] and B→[1 id]. Each batch is removed from the
        // helper's maps and its files are deleted through FileUploadHelper. completeScan(false)
        // then clears the list without completing the batch, and finally the database rows of the
        // current batchId are removed.
        if (Validators.isEmpty(mList)) {
            return;
        }
        Set<String> batchIdSet = new HashSet<>();
        Set<String> origBatchIdSet = new HashSet<>();
        Map<String, List<String>> uploadIdMap = new HashMap<>();
        for (BitmapInfo info : mList) {
            if (info == null) {
                continue;
            }
            FileUtils.deleteFile(info.path);
            batchIdSet.add(info.batchId);
            origBatchIdSet.add(info.origBatchId);
            List<String> idList = uploadIdMap.get(info.batchId);
            // Gets or creates the id list for this batch. It is put back into the map every time
            // so that a new list is kept.
            if (idList == null) {
                idList = new ArrayList<>();
            }
            idList.add(info.fileId);
            uploadIdMap.put(info.batchId, idList);
        }
        for (String batchId : batchIdSet) {
            FileUploadHelper.sFileUploadIdMap.remove(batchId);
            FileUploadHelper.sFileUploadCompleteMap.remove(batchId);
            List<String> fileIdList = uploadIdMap.get(batchId);
            if (Validators.isEmpty(fileIdList)) {
                continue;
            }
            FileUploadHelper.deleteBatchFiles(this, batchId, fileIdList, null);
        }

        completeScan(false);
        ToastUtil.showToast(this, "图片删除成功，可重新扫描");
        deleteAllDatabase();
    }

    /**
     * Uses the batchId field, so only the current batch's ScanInfo and upload rows are deleted.
     */
    private void deleteAllDatabase() {
        mScanInfoDao.deleteInfoByBatchId(batchId);
        mUploadDao.deleteAllFilesByBatchId(batchId);
    }


    private A_CustomAlertDialog deleteAllDialog;

    /**
     * 完成入库、上传
     */
    private void completeScan(boolean isNeedCheckComplete) {
        isCompleteScan = true;
        changePageByState();
        drawerBtn.setTag(false);
        showOrHideDrawerLayout();
        if (mList != null) {
            mList.clear();
        }
        refreshTitle();

        previewAdapter.notifyDataSetChanged();

        if (isNeedCheckComplete) {
            FileUploadHelper.sFileUploadCompleteMap.put(batchId, true);
            if (FileUploadHelper.isCanDoCompleteOption(batchId)) {
                mScanInfoDao.modifyStatus(batchId, ScanInfo.DONE);
                FileUploadHelper.completeUpload(this, batchId, new CommonCallback() {
                    @Override
                    public void onSuccess(Object object) {

                    }

                    @Override
                    public void onFailed(int errorCode, String errorMsg) {

                    }
                });
            }
        }
    }

    /**
     * 开始扫描
     */
    @OnClick(R.id.scanBtn)
    public void startScan() {
        startOrContinueScan(false);
    }

    /**
     * 清除本次扫描结果
     */
    @OnClick(R.id.deleteAllBtn)
    public void deleteAllResult() {
        // With no pages there is nothing to delete, so no dialog opens.
        if (Validators.isEmpty(mList)) {
            return;
        }
        // A new dialog is built on every click. Only "确定" deletes, and it dismisses the dialog
        // afterwards.
        deleteAllDialog = new A_CustomAlertDialog(this);
        deleteAllDialog.reset()
                .setIsCancel(false)
                .setTitle("你确定要清除本次扫描结果？")
                .setLeftButton("取消", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        deleteAllDialog.dismiss();
                    }
                })
                .setRightButton("确定", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        deleteAllDatasForBatchId();
                        deleteAllDialog.dismiss();
                    }
                })
                .setWidth(Utils.dip2px(this, 240))
                .show();
    }

    /**
     * 继续扫描
     */
    @OnClick(R.id.continueScanBtn)
    public void continueScan() {
        startOrContinueScan(true);
    }

    /**
     * 重新上传
     */
    @OnClick(R.id.reUploadBtn)
    public void reUpload() {
        // Each entry with status 2 is reset to status 0 with zero progress, both in memory and in
        // UploadDao, keyed by origBatchId and fileId. It is then queued again in the retry form
        // with its batch and file ids. The button is hidden afterwards.
        if (Validators.isEmpty(mList)) {
            return;
        }
        for (BitmapInfo info : mList) {
            if (info == null) {
                continue;
            }
            if (2 != info.status) {
                continue;
            }
            info.status = 0;
            info.progress = 0;
            mUploadDao.modifyUploadStatus(info.origBatchId, info.fileId, 0);
            FileUpload fileUpload = mUploadDao.getFileUploadById(info.fileId);
            fileUpload.setOrigBatchId(info.origBatchId);
            FileUploadHelper.addUploadFile(this, true, info.batchId, info.fileId, fileUpload);
        }
        previewAdapter.notifyDataSetChanged();
        reUploadBtn.setVisibility(View.GONE);
    }

    /**
     * 完成入库、上传
     */
    @OnClick(R.id.completeBtn)
    public void completeScan() {
        completeScan(true);
    }

    /**
     * 显示隐藏扫描列表/关闭完成页面
     */
    @OnClick(value = {R.id.showDrawerRl, R.id.showDrawerIb})
    public void showOrHideDrawerLayout() {
        // A tag of true or null hides the left panel, adds a 12dp margin and grows the content to
        // the wide width. A tag of false shows the panel and shrinks the content. The tag is
        // flipped at the end, so a null tag behaves as true and becomes false.
        Boolean isShow = (Boolean) drawerBtn.getTag();
        RelativeLayout.LayoutParams rightParams = (RelativeLayout.LayoutParams) rightRl.getLayoutParams();
        if (isShow == null || isShow) {
            leftLl.setVisibility(View.GONE);
            drawerBtn.setImageResource(R.mipmap.img_drawer_btn);
            drawerBtn.setRotation(0);
            rightParams.leftMargin = Utils.dip2px(this, 12);
            previewAdapter.refreshAdapter(bigContentWidth, bigImgScale);

            // Cancelling the opposite animation first stops both from writing the width of rightRl
            // at the same time.
            openDrawerAnim.cancel();
            closeDrawerAnim.start();
        } else {
            leftLl.setVisibility(View.VISIBLE);
            openDrawerAnim.start();
            closeDrawerAnim.cancel();
            drawerBtn.setImageResource(R.mipmap.img_drawer_btn);
            drawerBtn.setRotation(180);
            rightParams.leftMargin = 0;
            previewAdapter.refreshAdapter(smallContentWidth, smallImgScale);
        }
        rightRl.setLayoutParams(rightParams);
        drawerBtn.setTag(isShow == null || isShow ? false : true);
    }


    /**
     * 重置
     */
    @OnClick(R.id.ll_reset)
    public void reset() {
        // Sends the same reset command that initSdkToNormal sends at startup.
        HGScanManager.getInstance().operate(ScanDef.CMD.RESET);
    }

    /**
     * 推纸
     */
    @OnClick(R.id.ll_pull_paper)
    public void pullPaper() {
        HGScanManager.getInstance().operate(ScanDef.CMD.PULL_PAPER);
    }

    /**
     * 清除错误
     */
    @OnClick(R.id.ll_clear_error)
    public void clearError() {
        // Clears the error first and then resets.
        HGScanManager.getInstance().operate(ScanDef.CMD.CLEAR_ERROR);
        HGScanManager.getInstance().operate(ScanDef.CMD.RESET);
    }

    /**
     * 跳转系统设置
     */
    @OnClick(R.id.ll_system_setting)
    public void systemSetting() {
        startActivity(new Intent(this, SystemSettingActivity.class));
    }

    /**
     * 上传列表
     */
    @OnClick(R.id.rl_upload_list)
    public void goScanList() {
        // Request code 1 makes onActivityResult refresh the failed count when this screen returns.
        startActivityForResult(new Intent(this, ScanInfoListActivity.class), 1);
    }

    /**
     * The scan page and the home page are shown one at a time by isCompleteScan. Showing the scan
     * page also resets the bottom buttons and hides re-upload.
     */
    private void changePageByState() {
        scanRl.setVisibility(isCompleteScan ? View.GONE : View.VISIBLE);
        mainRl.setVisibility(isCompleteScan ? View.VISIBLE : View.GONE);
        if (isCompleteScan) {
            rightRl.setBackgroundResource(R.mipmap.home_img_bg);
        } else {
            rightRl.setBackgroundResource(R.drawable.bg_scan_page);
            refreshBottomOperatorBtn();
        }
    }

    /**
     * enable sets the button, its text and its background together. state picks the status dot,
     * and any other value clears it.
     */
    private void refreshScanBtn(boolean enable, int state) {
        if (enable) {
            scanBtn.setEnabled(true);
            scanBtn.setBackgroundResource(R.mipmap.btn_img_bg);
            scanTv.setEnabled(true);
        } else {
            scanBtn.setEnabled(false);
            scanTv.setEnabled(false);
            scanBtn.setBackgroundResource(0);
        }
        Drawable leftDrawable = null;
        if (state == IDLE) {
            leftDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.bg_scan_status_idle, null);
        } else if (state == READY) {
            leftDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.bg_scan_status_normal, null);
        } else if (state == ERROR) {
            leftDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.bg_scan_status_abnormal, null);
        }
        if (leftDrawable != null) {
            // setCompoundDrawables draws only within the drawable's bounds, so each dot is given
            // an 8dp square. A null drawable removes the dot.
            leftDrawable.setBounds(0, 0, Utils.dip2px(this, 8), Utils.dip2px(this, 8));
        }
        statusTv.setCompoundDrawables(leftDrawable, null, null, null);
    }

    private void initRecyclerView() {
        // The grid has columnCount columns with 12dp spacing and 12dp left padding. The adapter
        // starts at the wide width and scale.
        gridLayoutManager = new GridLayoutManager(this, columnCount);
        GridSpaceDecoration gridSpaceDecoration = new GridSpaceDecoration(columnCount, dp12);
        recyclerView.addItemDecoration(gridSpaceDecoration);
        previewAdapter = new PreviewAdapter(this,
                mList, columnCount, false, bigContentWidth, bigImgScale);
        recyclerView.setFocusableInTouchMode(false);
        recyclerView.setFocusable(false);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.setAdapter(previewAdapter);
        recyclerView.setPadding(dp12, 0, 0, 0);
    }

    /**
     * The count appears in brackets, for example "(5)" for five pages, and is empty when there are
     * no pages. The title follows isFinishScan.
     */
    private void refreshTitle() {
        if (!Validators.isEmpty(mList)) {
            scanCountTv.setText("(" + mList.size() + ")");
        } else {
            scanCountTv.setText("");
        }
        if (isFinishScan) {
            titleTv.setText("扫描完成");
        } else {
            titleTv.setText("扫描中");
        }
    }


    private void refreshBottomOperatorBtn() {
        refreshDeleteAllBtn();
        refreshCompleteBtn();
        reUploadBtn.setVisibility(View.GONE);
    }

    /**
     * Delete-all is hidden while the scanner reports ScanningState or when there are no pages.
     */
    private void refreshDeleteAllBtn() {
        String state = HGScanManager.getInstance().getState();
        deleteAllBtn.setVisibility("ScanningState".equals(state) ||
                Validators.isEmpty(mList) ? View.GONE : View.VISIBLE);
    }

    /**
     * Complete is disabled only while the scanner reports ScanningState.
     */
    private void refreshCompleteBtn() {
        String state = HGScanManager.getInstance().getState();
        completeBtn.setEnabled(!"ScanningState".equals(state));
    }


    /**
     * 开启旋转动画
     */
    private Animation netRotateAnimation;

    /**
     * Clears any running animation, loads the animation once and reuses it, then starts it on the
     * warning icon.
     */
    private void startNetRotationAnim() {
        clearNetRotationAnim();
        if (netRotateAnimation == null) {
            netRotateAnimation = AnimationUtils.loadAnimation(this, R.anim.net_rotation);
        }
        warnIv.startAnimation(netRotateAnimation);
    }

    /**
     * 清除旋转动画
     */
    private void clearNetRotationAnim() {
        warnIv.clearAnimation();
    }

    /**
     * 扫描转圈动画
     */
    private Animation scanRotateAnimation;

    /**
     * Follows the same pattern as the network spinner, but keeps its own Animation instance on
     * scanIngIv.
     */
    private void startScanRotationAnim() {
        clearScanRotationAnim();
        if (scanRotateAnimation == null) {
            scanRotateAnimation = AnimationUtils.loadAnimation(this, R.anim.net_rotation);
        }
        scanIngIv.startAnimation(scanRotateAnimation);
    }

    private void clearScanRotationAnim() {
        scanIngIv.clearAnimation();
    }

    /**
     * Both warning views are hidden only when the network is available and storage is fine. A
     * network problem takes priority over low storage. While connecting, the text becomes
     * "网络连接中..." and the refresh icon spins.
     */
    private void showWarnTip() {
        if (!isNetworkAvailable || lowMemory) {
            warnRl.setVisibility(View.VISIBLE);
            networkErrorTv.setVisibility(View.VISIBLE);
        } else {
            warnRl.setVisibility(View.GONE);
            networkErrorTv.setVisibility(View.GONE);
            clearNetRotationAnim();
            return;
        }
        warnIv.setVisibility(View.VISIBLE);
        warnIv.setImageResource(R.mipmap.img_fail);

        clearNetRotationAnim();
        String tip;
        if (!isNetworkAvailable) {
            tip = "网络不可用，请检查网络设置";
            if (isNetworkConnecting) {
                tip = "网络连接中...";
                warnIv.setImageResource(R.mipmap.img_network_refresh);
                startNetRotationAnim();
            }

        } else {
            tip = "可用存储空间低于50M，请先清理内存";
        }
        warnTv.setText(tip);
        networkErrorTv.setText(tip);

    }

    /**
     * 检查存储空间
     */
    private void checkStorageSize() {
        // Expects a two-element result and treats element 1 as a byte count, dividing by 1000
        // twice to get MB. For example, 49,999,999 gives 49, which is under 50 and so counts as
        // low. If the call throws or returns a different shape, lowMemory keeps its previous
        // value.
        long[] storageSize = null;
        try {
            storageSize = StorageManagerUtils.getStorageSize("", this);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (storageSize != null && storageSize.length == 2) {
            lowMemory = storageSize[1] / 1000 / 1000 < 50;
        }
        if (lowMemory) {
            try {
                HGScanManager.getInstance().stopScan();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 检查滚轮是否需要更换
     */
    private void checkWheelUsed() {
        // Shows a dialog only when the SDK says the roller needs replacing. Its checkbox lets the
        // user reset the page counter.
        boolean wheelNeedReplaced = HGScanManager.getInstance().isWheelNeedReplaced();
        LogUtils.error(TAG, "checkWheelUsed: " + HGScanManager.getInstance().getWheelPages());
        if (wheelNeedReplaced) {
            LogUtils.info(TAG, "需要更换滚轮了！！！");
            A_CustomAlertDialog wheelCheckDialog = new A_CustomAlertDialog(this);
            View rootView = LayoutInflater.from(this).inflate(R.layout.dialog_wheelcheck, null, false);
            int wheelPages = HGScanManager.getInstance().getWheelPages();
            String content = getResources().getString(R.string.wheel_check_tips, "" + wheelPages);
            SpannableStringBuilder spb = new SpannableStringBuilder(content);
            // Colours red the characters that start at offset 12 of the formatted text, one for
            // each digit of wheelPages. For example, 1500 covers offsets 12 to 16.
            spb.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.red, null)), 12, String.valueOf(wheelPages).length() + 12, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            TextView wheelTv = rootView.findViewById(R.id.tips);
            wheelTv.setText(spb);
            CheckBox cbClearNum = rootView.findViewById(R.id.cbClearNum);
            wheelCheckDialog.reset()
                    .setTitle(getResources().getString(R.string.tips))
                    .setView(rootView, true, -1, 210)
                    .setIsCancel(false)
                    .showOneButton("确定", v -> {
                        wheelCheckDialog.dismiss();
                        // The page counter is cleared only if the box is ticked when "确定" is
                        // pressed.
                        if (cbClearNum.isChecked()) {
                            HGScanManager.getInstance().clearWheelPages();
                        }
                    })
                    .show();
        }
    }

    /**
     * 检查FPGA固件更新
     */
    private void checkUpdate() {
        // Skipped while a batch is open. When a new FPGA version is found, the update prompt is
        // shown, and tapping it opens showFPGADialog.
        if (!isCompleteScan) {
            return;
        }
        FirmwareManager.checkUpdate(new OnCheckVersionListener() {
            @Override
            public void onNewVersion(VersionCheckResponse.FpgaVersion fpgaVersion) {
                updateTv.setVisibility(View.VISIBLE);
                updateTv.setText(getResources().getString(R.string.newfpgaVersion));
            }

            @Override
            public void onNoVersion() {
                LogUtils.debug(TAG, "onNoVersion: ");
            }

            @Override
            public void onError(String errorMsg) {
                LogUtils.error(TAG, "onError: " + errorMsg);
            }
        });
    }

    @OnClick(R.id.tv_update)
    public void showFPGADialog() {
        // "确定" dismisses this dialog, shows the download progress dialog and starts updateFpga
        // with a FpgaUpdateListener. "取消" only dismisses it.
        mFpgaDialog = new A_CustomAlertDialog(this);
        mFpgaDialog.reset()
                .setMessage("发现新的fpga版本，是否升级？")
                .setTitle(getResources().getString(R.string.tips))
                .setIsCancel(true)
                .setRightButton(getResources().getString(R.string.cancel), (v) -> {
                    mFpgaDialog.dismiss();
                })
                .setLeftButton(getResources().getString(R.string.ensure), (v) -> {
                    mFpgaDialog.dismiss();
                    showProgressDialog("下载中...");
                    FirmwareManager.updateFpga(new FpgaUpdateListener(this));
                })
                .show();
    }

    /**
     * If a dialog already exists, only the bar and text are reset to 0. Otherwise the progress
     * view is inflated with max 100, and the dialog is built and shown with the given title.
     */
    private void showProgressDialog(String title) {
        if (mProgressDialog != null) {
            mProgress.setProgress(0);
            mProgressText.setText("0%");
        } else {
            View v = LayoutInflater.from(this).inflate(R.layout.dialog_progress, null);
            mProgress = v.findViewById(R.id.update_progress);
            mProgressText = v.findViewById(R.id.update_progress_text);
            mProgress.setMax(100);
            mProgress.setProgressDrawable(getResources().getDrawable(R.drawable.turnout_progressbar_horizontal));
            mProgress.setProgress(0);
            mProgressText.setText("0%");
            mProgressDialog = new A_CustomAlertDialog(this);
            mProgressDialog.reset().setTitle(title).setView(v, false).setIsCancel(false).show();
        }
    }

    @Override
    protected void onDestroy() {
        // Receivers, EventBus and the preview callback are released first, so no new events or
        // pages arrive. The scan is then stopped, and queued image messages are removed so none is
        // processed after destroy.
        unregisterReceiver();
        EventBus.getDefault().unregister(this);
        HGScanManager.getInstance().releasePreviewCallback();
        HGScanManager.getInstance().stopScan();
        if (mImageHandler != null) {
            mImageHandler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }
}
