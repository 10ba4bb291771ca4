/*
 * Works through pending file uploads one at a time, taking the next waiting id from
 * FileUploadHelper's shared static maps until none is left. For each file, startUpload validates
 * it and marks it uploading in memory and in the database, checkValidateToken gets a token, and
 * uploadToServer posts the file. Most outcomes end in uploadSuccess or uploadFailed, then
 * startNextUploadOrFinish, which starts the next file or clears hasStartedUploadService. Status
 * and progress go out as EventBus messages. When a batch has no waiting or uploading files left,
 * it is marked done and, if the helper allows it, completed on the server.
 */
package com.velvotro.paperscan.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;

import com.velvotro.paperscan.db.DBManager;
import com.velvotro.paperscan.db.ScanInfoDao;
import com.velvotro.paperscan.db.UploadDao;
import com.velvotro.paperscan.interfaces.CommonCallback;
import com.velvotro.paperscan.message.UploadCompleteMessage;
import com.velvotro.paperscan.message.UploadProgressMessage;
import com.velvotro.paperscan.message.UploadStatusMessage;
import com.velvotro.paperscan.model.AppConfig;
import com.velvotro.paperscan.model.AppHelper;
import com.velvotro.paperscan.model.ConfigModel;
import com.velvotro.paperscan.model.FileUpload;
import com.velvotro.paperscan.model.FileUploadHelper;
import com.velvotro.paperscan.model.ProgressRequestBody;
import com.velvotro.paperscan.model.ScanInfo;
import com.velvotro.paperscan.utils.LogUtils;
import com.velvotro.paperscan.utils.OkHttpManager;
import com.velvotro.paperscan.utils.Validators;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

/**
 * 作用：文件上传服务类
 */
public class FileUploadService extends IntentService {

    private static final String TAG = FileUploadService.class.getSimpleName();
    private final UploadDao mUploadDao = DBManager.getUploadDao();
    private final ScanInfoDao mScanInfoDao = DBManager.getScanInfoDao();
    /**
     * fileId and fileUpload hold the file now being processed. uploadFailed, uploadSuccess and the
     * request callbacks read them, so startUpload must set them before any of those run.
     */
    private String fileId;
    private FileUpload fileUpload;

    /**
     * Created in the constructor, so it posts to the looper of the thread that constructs the
     * service. It is used only to delay the per-file completion call after a success.
     */
    private Handler mHandler;

    public FileUploadService(){
        super(TAG);
        mHandler = new Handler();
    }

    @Override
    public void onDestroy() {
        LogUtils.debug(TAG, TAG + "--onDestroy()");
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        LogUtils.debug(TAG, TAG + "--onHandleIntent()");
        // The intent's contents are not read; each start just drains whatever is waiting. Later
        // steps run inside the callbacks passed to the token check and the upload request, not on
        // this call's stack.
        startNextUploadOrFinish();
    }

    /**
     * 开始处理上传
     */
    private void startUpload(){
        LogUtils.debug(TAG, "startUpload");

        // Each later early exit marks the current file failed and moves on, so one bad entry does
        // not stop the queue. With no id or no object there is no file to mark.
        fileId = FileUploadHelper.getFirstWaitingUploadFileId();
        LogUtils.debug(TAG, "等待上传的文件id：" + fileId);
        // 1.文件id为空
        if(TextUtils.isEmpty(fileId)){
            LogUtils.error(TAG, "等待上传的文件id为空，不处理");
            // Ends the run instead of looping, because with no id there is no entry to mark failed
            // and nothing to advance.
            finishUpload();
            return;
        }

        fileUpload = FileUploadHelper.sFileUploadMap.get(fileId);
        // 2.文件对象为空
        if(fileUpload == null){
            LogUtils.error(TAG,"等待上传的文件对象为空，不做处理");
            // The id has no map entry, so nothing is marked failed before moving on.
            startNextUploadOrFinish();
            return;
        }

        // 3.从内存中判断是否跳过此文件
        if(isCancel(fileUpload)){
            // isCancel has already told FileUploadHelper to cancel the file or the whole batch;
            // uploadFailed then records state 2.
            uploadFailed("上传已取消");
            startNextUploadOrFinish();
            return;
        }

        // 4.判断状态是否是等待上传
        int state = fileUpload.getState();
        LogUtils.debug(TAG, "上传之前的状态：" + state);
        // States set in this class: 0 waiting, 1 uploading, 2 failed, 3 succeeded. A file in any
        // non-waiting state is marked failed with an empty message.
        if(state != 0){
            LogUtils.debug(TAG, "不是正常要处理的状态值，只有等待上传的文件才做上传处理");
            uploadFailed("");
            startNextUploadOrFinish();
            return;
        }

        // 5.判断文件本地是否存在
        boolean fileExist = fileExist(fileUpload);
        LogUtils.debug(TAG, "本地文件是否存在：" + fileExist);
        if(!fileExist){
            LogUtils.debug(TAG, "本地文件不存在，不做上传处理，通知上传列表页面刷新");
            uploadFailed("本地文件不存在");
            startNextUploadOrFinish();
            return;
        }

        // 6.可以做上传处理，修改状态为上传状态
        fileUpload.setState(1);
        FileUploadHelper.sFileUploadMap.put(fileId, fileUpload);
        mUploadDao.modifyUploadStatus(fileUpload.getOrigBatchId(), fileId, 1);
        notifyEvent(new UploadStatusMessage(fileUpload.getBatchId(), fileUpload.getOrigBatchId(), fileId, 1));

        // 7.判断token是否有效
        checkValidateToken();

    }


    /**
     * 校验token是有效的，不进行强制更新
     */
    private void checkValidateToken(){
        // Success continues to uploadToServer; failure marks this file failed and moves the queue
        // on.
        AppHelper.getAccessToken(this, false, new CommonCallback() {
            @Override
            public void onSuccess(Object data) {
                uploadToServer();
            }

            @Override
            public void onFailed(int errorCode, String errorMsg) {
                uploadFailed(errorMsg);
                startNextUploadOrFinish();
            }
        });
    }

    private void uploadToServer(){
        ConfigModel config = AppConfig.getConfigModel();
        if(config == null){
            uploadFailed("");
            startNextUploadOrFinish();
            return;
        }

        // The path is appended directly, so the gateway value must carry its own trailing
        // separator.
        String uploadUrl = config.getGateway() + "paper/marking/paper/studentAnswer/upload";

        //上传结果回调处理类
        OkHttpManager.ResultCallback callback = new OkHttpManager.ResultCallback() {
            @Override
            public void onResponse(boolean success, int statusCode, Object result) {
                if(success){
                    uploadSuccess();
                }else {
                    //请求未成功
                    uploadFailed("上传失败");
                }
                // Success, an unsuccessful response and onFailure all advance the queue, so a file
                // is not retried here; the next file starts only from inside these callbacks.
                startNextUploadOrFinish();
            }

            @Override
            public void onFailure(String errMsg) {
                uploadFailed(errMsg);
                startNextUploadOrFinish();
            }
        };

        //上传进度回调处理类
        ProgressRequestBody.ProgressRequestListener progressListener =
                new ProgressRequestBody.ProgressRequestListener() {
                    @Override
                    public void onRequestProgress(long bytesWritten, long contentLength, boolean done) {
                        LogUtils.debug(TAG, "onRequestProgress--bytesWritten：" + bytesWritten
                                + "，contentLength：" + contentLength + "，done：" + done);
                        // For example, 5120 of 20480 bytes gives 0.25, a fraction rather than a
                        // percentage. With a contentLength of 0 this floating-point division gives
                        // Infinity or NaN.
                        double progress = bytesWritten * 1.0 / contentLength;//计算上传进度
                        notifyEvent(new UploadProgressMessage(fileUpload.getBatchId(), fileUpload.getOrigBatchId(), fileId, progress));
                    }
                };

        //文件取消回调处理类
        ProgressRequestBody.CanceledListener canceledListener = new ProgressRequestBody.CanceledListener() {
            @Override
            public boolean isCanceled() {
                //取消则返回true
                boolean isCancel = isCancel(fileUpload);
                if(isCancel){
                    LogUtils.debug(TAG, "文件被取消---" + fileId);
                }
                return isCancel;
            }
        };

        File file = new File(fileUpload.getFilePath());
        String fileKey = "file";

        Map<String, String> headers = new HashMap<>();
        // The header comes from AppHelper.getAuthorization, not from the data returned to
        // checkValidateToken's callback.
        headers.put("Authorization", AppHelper.getAuthorization(null));

        Map<String, Object> extraParams = new HashMap<>();
        // seq carries the batch id, not the original batch id used as the key for database rows.
        extraParams.put("seq", fileUpload.getBatchId());
        extraParams.put("fileId", fileId);

        OkHttpManager.postAsyncUploadFile(uploadUrl, callback, progressListener, canceledListener, file, fileKey, headers, extraParams);
    }

    /**
     * 有等待上传的文件则开始上传，否则结束
     */
    private void startNextUploadOrFinish(){
        LogUtils.debug(TAG, "startNextUploadOrFinish");
        // Most exits of startUpload and every upload callback come back here to pick the next
        // file.
        if(!FileUploadHelper.hasWaitingUploadFile()){
            finishUpload();
        }else {
            startUpload();
        }
    }

    /**
     * 没有需要上传的文件，结束上传
     */
    private void finishUpload(){
        LogUtils.debug(TAG, "没有任何文件要上传，结束上传服务");
        // Only clears the shared flag that records a running upload; no map or database state is
        // touched.
        FileUploadHelper.hasStartedUploadService = false;
    }

    private void finishUploadForBatchId(String batchId, String origBatchId, int failedCount){
        // The scan record is marked DONE even when failedCount is above zero, and the batch's
        // re-upload count is then dropped.
        mScanInfoDao.modifyStatus(origBatchId, ScanInfo.DONE);
        // 清除内存中该批次的重传计数
        FileUploadHelper.sReUploadingCountMap.remove(origBatchId);
        notifyEvent(new UploadCompleteMessage(batchId, origBatchId, failedCount));
        // Server-side completion is requested only when the helper allows it for this batch, and
        // its result is ignored by the empty callback.
        if(FileUploadHelper.enableCompleteForBatchId(batchId)) {
            FileUploadHelper.completeUpload(this, batchId, new CommonCallback() {
                @Override
                public void onSuccess(Object data) {}

                @Override
                public void onFailed(int errorCode, String errorMsg) {

                }
            });
        }
    }

    /**
     * 检查一个批次下面的所有文件数据是否上传完成
     */
    private void checkFinishAllUploadForBatchId(String batchId, String origBatchId, int failedCount) {
        // A batch without an id cannot be checked, so completion is skipped.
        if (Validators.isEmpty(batchId)) {
            return;
        }
        // 该批次中是否全部上传完成:全部上传完成才能开始其他逻辑
        if (!FileUploadHelper.hasWaitOrUploadingFileForBatchId(batchId)) {
            finishUploadForBatchId(batchId, origBatchId, failedCount);
        }
    }

    private void uploadFailed(String errMsg){
        // The in-memory object, its database row and the batch failure count are all updated
        // before the event, so listeners that query the database see the new state.
        fileUpload.setState(2);
        mUploadDao.modifyUploadStatus(fileUpload.getOrigBatchId(), fileId, 2);

        //更新scan_info的failedNum
        int failedCount = mUploadDao.getFailedNum(fileUpload.getOrigBatchId());
        mScanInfoDao.modifyFailedNum(fileUpload.getOrigBatchId(), failedCount);

        notifyEvent(new UploadStatusMessage(fileUpload.getBatchId(), fileUpload.getOrigBatchId(), fileId, 2));

        //这里需要扫描看该批次是否需要停止了
        checkFinishAllUploadForBatchId(fileUpload.getBatchId(), fileUpload.getOrigBatchId(), failedCount);
    }

    private void uploadSuccess(){
        fileUpload.setState(3);
        mUploadDao.modifyUploadStatus(fileUpload.getOrigBatchId(), fileId, 3);

        //更新scan_info的failedNum
        int failedCount = mUploadDao.getFailedNum(fileUpload.getOrigBatchId());
        mScanInfoDao.modifyFailedNum(fileUpload.getOrigBatchId(), failedCount);

        //这里需要扫描看该批次是否需要停止了
        checkFinishAllUploadForBatchId(fileUpload.getBatchId(), fileUpload.getOrigBatchId(), failedCount);
        //延后200毫秒处理
        final String batchId = fileUpload.getBatchId();
        final String id = fileId;
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Two-argument form, separate from the context-and-callback form used in
                // finishUploadForBatchId.
                FileUploadHelper.completeUpload(batchId, id);
            }
        }, 200);
        notifyEvent(new UploadStatusMessage(fileUpload.getBatchId(), fileUpload.getOrigBatchId(), fileId, 3));
    }

    /**
     * 判断上传的文件是否被取消了
     */
    private boolean isCancel(FileUpload fileUpload) {
        // 通过batchId先判断所有文件，再判断某个具体文件
        if (isCancelAllFiles(fileUpload.getBatchId())) {
            LogUtils.debug(TAG, "取消所有上传文件");
            cancelAllFiles(fileUpload.getBatchId());
            return true;
        }
        boolean cancelFile = isCancelFile(fileUpload);
        if (cancelFile) {
            LogUtils.debug(TAG, "文件被取消了");
            String id = fileUpload.getId();
            cancelUploadFile(fileUpload.getBatchId(), id);
            return true;
        }
        return false;
    }

    // 通过内存中的文件列表判断所有文件是否全部被取消,如果list为空认为全部被取消
    private boolean isCancelAllFiles(String batchId) {
        List<String> list = FileUploadHelper.sFileUploadIdMap.get(batchId);
        // A missing id list and an empty one both count as a cancelled batch.
        return Validators.isEmpty(list);
    }

    // 判断某个文件是否被取消，文件对象为空或者已标记取消认为是被取消的文件
    private boolean isCancelFile(FileUpload fileUpload) {
        if(fileUpload == null){
            return true;
        }
        return fileUpload.isCancel();
    }

    private void cancelUploadFile(String batchId, String id) {
        FileUploadHelper.cancelOnUploadingFile(batchId, id);
    }

    private void cancelAllFiles(String batchId) {
        FileUploadHelper.cancelAllUploadingFiles(batchId);
    }

    /**
     * 通过EventBus发送事件
     * @param msg 更新数据的Model类
     */
    private void notifyEvent(Object msg){
        // Posts on the default bus from whatever thread calls it, request callbacks included, so
        // each subscriber's thread mode decides where it is delivered.
        EventBus.getDefault().post(msg);
    }

    /**
     * 判断指定文件是否存在
     */
    private boolean fileExist(FileUpload fileUpload) {
        if (fileUpload == null) {
            return false;
        }
        // Starts true and is cleared by whichever check fails; an empty path, a directory or a
        // path that does not exist all return false.
        boolean exists = true;
        String path = fileUpload.getFilePath();
        if (TextUtils.isEmpty(path)) {
            LogUtils.debug(TAG, "文件地址为空");
            exists = false;
        } else {
            File file = new File(path);
            if (file.isDirectory()) {
                LogUtils.debug(TAG, "不是一个文件，是一个目录");
                exists = false;
            } else if (!file.exists()) {
                LogUtils.debug(TAG, "文件不存在");
                exists = false;
            }
        }
        return exists;
    }
}
