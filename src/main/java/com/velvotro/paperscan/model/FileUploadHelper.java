/*
 * Keeps a process-wide upload queue in static collections. These are an ordered list of file ids,
 * a map from file id to its FileUpload, a map from batch id to that batch's file ids, and a
 * per-batch flag for whether completion was requested. addUploadFile registers a file in all three
 * structures and starts FileUploadService once, guarded by hasStartedUploadService. The
 * waiting-file lookups scan the list front to back for state 0, and the completion check combines
 * the batch flag with a scan for states 0 or 1. Two further methods send authorized HTTP requests
 * to the configured gateway to mark a batch complete or delete its files, reporting through
 * CommonCallback.
 */
package com.velvotro.paperscan.model;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.velvotro.paperscan.asynctask.BaseHttpTask;
import com.velvotro.paperscan.db.DBManager;
import com.velvotro.paperscan.interfaces.AsyncTaskFailCallback;
import com.velvotro.paperscan.interfaces.AsyncTaskSuccessCallback;
import com.velvotro.paperscan.interfaces.CommonCallback;
import com.velvotro.paperscan.service.FileUploadService;
import com.velvotro.paperscan.utils.LogUtils;
import com.velvotro.paperscan.utils.Validators;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * @description 文件自动上传操作类
 */
public class FileUploadHelper {

    private static final String TAG = FileUploadHelper.class.getSimpleName();

    /* 是否已经启动文件上传服务 */
    public static volatile boolean hasStartedUploadService = false;

    /**
     * Maps a batch id to the ids of that batch's files.
     */
    public static volatile Map<String, List<String>> sFileUploadIdMap = new HashMap<String, List<String>>();// 上传文件id列表对象，key为批次id，value为该批次下所有文件id列表

    /**
     * Order matters: hasWaitingUploadFile and getFirstWaitingUploadFileId walk this list front to
     * back, so the file added earliest is found first. addUploadFile appends here without checking
     * for an existing entry.
     */
    public static volatile List<String> sFileUploadIdList = new ArrayList<String>();// 上传文件id列表

    /**
     * Holds the state read by every scan; an id still listed elsewhere but absent here is skipped
     * rather than treated as waiting.
     */
    public static volatile Map<String, FileUpload> sFileUploadMap = new HashMap<String, FileUpload>();// 上传文件对象列表，key为文件的id，value为该文件对应的文件对象

    public static volatile Map<String, Integer> sReUploadingCountMap = new HashMap<>();// 上传失败重试次数

    /**
     * Batch id to whether completion was requested; enableCompleteForBatchId treats a missing key
     * or a null value as false.
     */
    public static volatile Map<String, Boolean> sFileUploadCompleteMap = new HashMap<String, Boolean>();

    /**
     * 是否可以进行文件上传完成操作，条件为（已经点击批次全部上传完成操作，且没有等待上传或者正在上传中的文件）
     */
    public static boolean isCanDoCompleteOption(String batchId) {
        LogUtils.debug(TAG, "--isCanDoCompleteOption--");
        // An empty batch id cannot be complete, so the answer is false before any map is read.
        if (Validators.isEmpty(batchId)) {
            LogUtils.error(TAG, "批次id为空");
            return false;
        }

        boolean canComplete = false;

        // Both conditions must hold: for example, flag true with one file in state 1 gives false,
        // while flag true with every listed file gone or in another state gives true.
        boolean enableComplete = enableCompleteForBatchId(batchId);// 是否已点击完成操作
        boolean hasUploadingFile = hasWaitOrUploadingFileForBatchId(batchId);// 是否有等待上传或者正在上传的文件
        if (enableComplete && !hasUploadingFile) {
            canComplete = true;
        }
        LogUtils.debug(TAG, "批次id：" + batchId + "是否已全部上传完成：" + canComplete);

        return canComplete;
    }

    /**
     * 是否已成功点击完成操作
     */
    public static boolean enableCompleteForBatchId(String batchId) {
        if (Validators.isEmpty(batchId)) {
            return false;
        }

        // The null check is needed because a key can map to null, and unboxing that null Boolean
        // would throw NullPointerException.
        return sFileUploadCompleteMap.containsKey(batchId)
                && sFileUploadCompleteMap.get(batchId) != null
                && sFileUploadCompleteMap.get(batchId);
    }

    /**
     * 根据批次id判断是否有等待上传或正在上传的文件
     */
    public static boolean hasWaitOrUploadingFileForBatchId(String batchId) {
        if (Validators.isEmpty(batchId)) {
            return false;
        }

        boolean hasFile = false;
        // An unknown batch or an empty id list yields false; the loop returns true on the first
        // file in state 0 or 1.
        List<String> fileIdList = sFileUploadIdMap.get(batchId);
        if (!Validators.isEmpty(fileIdList)) {
            FileUpload fileUpload = null;
            for (String fileId : fileIdList) {
                fileUpload = sFileUploadMap.get(fileId);
                if (fileUpload == null) {
                    continue;
                }

                // 0：等待上传，1：正在上传
                int status = fileUpload.getState();
                if (0 == status || 1 == status) {
                    return true;
                }
            }
        }

        // Only reached when no file matched, so the value here is still false.
        return hasFile;
    }

    /**
     * 取消该批次所有等待上传或正在上传的文件
     */
    public static void cancelAllUploadingFiles(String batchId) {
        if (Validators.isEmpty(batchId)) {
            return;
        }
        LogUtils.debug(TAG, "批次id：" + batchId + "--cancelAllUploadingFiles--");
        List<String> fileIdList = null;
        if (sFileUploadIdMap != null && !sFileUploadIdMap.isEmpty()) {
            // remove both drops the batch key and returns its id list, which is then used to purge
            // those ids from the global list. The FileUpload objects stay in sFileUploadMap.
            fileIdList = sFileUploadIdMap.remove(batchId);
        }
        if (!Validators.isEmpty(fileIdList)) {
            // removeAll deletes every occurrence of each id, not just the first.
            sFileUploadIdList.removeAll(fileIdList);
        }
        LogUtils.debug(TAG, "批次id：" + batchId + "--取消所有上传文件成功");
    }

    /**
     * 取消正在上传的文件
     */
    public static void cancelOnUploadingFile(String batchId, String fileId) {
        LogUtils.debug(TAG, "批次id：" + batchId + "，文件id：" + fileId + "--cancelOnUploadingFile--");

        if (Validators.isEmpty(fileId)) {
            LogUtils.error(TAG, "要取消的文件id为空");
            return;
        }
        // The batch list is edited in place, so the list stored in sFileUploadIdMap changes too;
        // the batch key stays even when its list becomes empty.
        List<String> fileIdList = sFileUploadIdMap.get(batchId);
        if (!Validators.isEmpty(fileIdList)) {
            fileIdList.remove(fileId);
        }
        // List.remove(Object) deletes only the first entry equal to fileId.
        sFileUploadIdList.remove(fileId);
        if (sFileUploadMap != null && !sFileUploadMap.isEmpty()) {
            sFileUploadMap.remove(fileId);
        }
        LogUtils.debug(TAG, "批次id：" + batchId + "，文件id：" + fileId + "--文件取消上传成功--");
    }

    /**
     * 完成文件上传
     */
    public static void completeUpload(String batchId, String fileId) {
        LogUtils.debug(TAG, "批次id：" + batchId + "，文件id：" + fileId + "--completeUpload--");

        // Same three removals as cancelOnUploadingFile, so a finished file is no longer seen by
        // any scan or by the batch completion check.
        if (TextUtils.isEmpty(fileId)) {
            LogUtils.debug(TAG, "已完成的文件id为空");
            return;
        }

        List<String> fileIdList = sFileUploadIdMap.get(batchId);
        if (!Validators.isEmpty(fileIdList)) {
            fileIdList.remove(fileId);
        }
        sFileUploadIdList.remove(fileId);

        if (sFileUploadMap != null && !sFileUploadMap.isEmpty()) {
            sFileUploadMap.remove(fileId);
        }

        LogUtils.debug(TAG, "批次id：" + batchId + "，文件id：" + fileId + "--文件完成上传");
    }

    /**
     * 判断是否有等待上传的文件
     */
    public static boolean hasWaitingUploadFile() {
        // The emptiness check uses the object map, but the loop itself walks the id list in queue
        // order.
        if (sFileUploadMap == null || sFileUploadMap.isEmpty()) {
            LogUtils.debug(TAG, "没有等待上传的文件");
            return false;
        }
        boolean hasWaitingFile = false;

        FileUpload fileUpload = null;
        String fileId = "";
        for (String str : sFileUploadIdList) {
            fileId = str;
            fileUpload = sFileUploadMap.get(fileId);
            if (fileUpload == null) {
                continue;
            }

            // 0：等待上传
            int status = fileUpload.getState();
            if (0 == status) {
                hasWaitingFile = true;
                break;
            }
        }
        LogUtils.debug(TAG, "是否有等待上传的文件：" + hasWaitingFile);

        return hasWaitingFile;
    }

    /**
     * 获取第一个等待上传的文件id
     */
    public static String getFirstWaitingUploadFileId() {
        // An empty result means no listed file is in state 0; ids that are empty or have no
        // FileUpload are skipped.
        String fileId = "";

        FileUpload fileUpload = null;
        for (String str : sFileUploadIdList) {
            fileId = str;
            if (TextUtils.isEmpty(fileId)) {
                continue;
            }

            fileUpload = sFileUploadMap.get(fileId);
            if (fileUpload == null) {
                continue;
            }

            // 0：等待上传
            int status = fileUpload.getState();
            if (0 == status) {
                return fileId;
            }
        }

        return "";
    }

    /**
     * 增加上传文件列表
     */
    public static void addUploadFile(Context context, boolean isRetry, String oldBatchId, String oldFileId, FileUpload fileUpload) {
        // Each guard returns without queuing the file and without starting the service.
        if (context == null) {
            LogUtils.debug(TAG, "context为空");
            return;
        }
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            LogUtils.debug(TAG, "context页面正在关闭");
            return;
        }
        if (fileUpload == null) {
            LogUtils.error(TAG, "文件对象为空");
            return;
        }

        if (isRetry) {
            // For a retry the old entry is removed first. When the old and new ids are equal, this
            // order matters: the removal runs before the re-add, so the new entry survives.
            cancelOnUploadingFile(oldBatchId, oldFileId);
        }
        String fileUploadId = fileUpload.getId();
        String batchId = fileUpload.getBatchId();

        sFileUploadIdList.add(fileUploadId);
        List<String> fileIdList = sFileUploadIdMap.get(batchId);
        // The first file of a batch creates its list; the put below stores that new list, and for
        // an existing list it simply rewrites the same reference.
        if (fileIdList == null) {
            fileIdList = new ArrayList<String>();
        }
        // The contains check keeps each batch's id list free of duplicates, unlike the global
        // list.
        if (!fileIdList.contains(fileUploadId)) {
            fileIdList.add(fileUploadId);
        }
        sFileUploadIdMap.put(batchId, fileIdList);

        // A FileUpload with an id already present replaces the earlier object.
        sFileUploadMap.put(fileUploadId, fileUpload);

        // While the flag is true, later adds only enqueue. The flag is set after startService, so
        // the service is started once per true period.
        if (hasStartedUploadService) {
            LogUtils.debug(TAG, "上传文件服务正在运行，本次无需再次启动");
            return;
        }
        LogUtils.debug(TAG, "启动上传文件服务");
        Intent intent = new Intent(context, FileUploadService.class);
        context.startService(intent);
        hasStartedUploadService = true;
    }

    /**
     * 点击完成按钮进行上传完成操作
     */
    public static void completeUpload(Context context, final String batchId, final CommonCallback callback) {
        // The context guards report code -1 through the callback, separating local precondition
        // failures from the request failure code 0 used below.
        if (context == null) {
            if (callback != null) {
                callback.onFailed(-1, "context上下文对象为空");
            }
            LogUtils.error(TAG, "context上下文对象为空");
            return;
        }
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            if (callback != null) {
                callback.onFailed(-1, "context页面正在关闭");
            }
            LogUtils.error(TAG, "context页面正在关闭");
            return;
        }
        if (context instanceof Activity && ((Activity) context).isDestroyed()) {
            if (callback != null) {
                callback.onFailed(-1, "context页面已销毁");
            }
            LogUtils.error(TAG, "context页面已销毁");
            return;
        }
        ConfigModel configModel = AppConfig.getConfigModel();
        if (configModel == null) {
            // Without configuration the method returns without calling the callback, and no
            // request is sent.
            return;
        }
        String authorization = AppHelper.getAuthorization(null);
        Map<String, String> headersMap = new HashMap<>();
        // Every request from this class carries the value from AppHelper.getAuthorization under
        // the Authorization header.
        headersMap.put("Authorization", authorization);
        BaseHttpTask task = new BaseHttpTask(context, false, "", headersMap);
        task.setAsyncTaskSuccessCallback(new AsyncTaskSuccessCallback() {
            @Override
            public void successCallback(Results result) {
                LogUtils.debug(TAG, "提交完成操作成功");
                if (callback != null) {
                    callback.onSuccess(null);
                }
            }
        });
        task.setAsyncTaskFailCallback(new AsyncTaskFailCallback() {
            @Override
            public void failCallback(Results result) {
                // On a failed request the batch id is recorded through DBManager's wait-commit DAO
                // before the callback runs; the message defaults to empty when the result is null.
                DBManager.getWaitCommitDao().addData(batchId);
                String msg = "";
                if (result != null) {
                    msg = result.getMessage();
                }
                LogUtils.error(TAG, "提交完成操作失败：" + msg);
                if (callback != null) {
                    callback.onFailed(0, msg);
                }
            }
        });
        // The gateway string is joined directly to the path with no separator inserted.
        String httpUrl = configModel.getGateway() + "paper/marking/paper/studentAnswer/upload/complete";
        Params params = new Params(httpUrl);
        Map<String, Object> bodyMap = new HashMap<>();
        // The batch id is sent under the body key "seq".
        bodyMap.put("seq", batchId);
        Params body = new Params(bodyMap);
        // The URL params are passed first and the body second.
        task.execute(params, body);
    }

    /**
     * 批量删除文件
     */
    public static void deleteBatchFiles(Context context, final String batchId, final List<String> fileIdList, final CommonCallback callback) {
        // Same context and configuration guards as completeUpload, with the same -1 failure codes.
        if (context == null) {
            if (callback != null) {
                callback.onFailed(-1, "context上下文对象为空");
            }
            LogUtils.error(TAG, "context上下文对象为空");
            return;
        }
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            if (callback != null) {
                callback.onFailed(-1, "context页面正在关闭");
            }
            LogUtils.error(TAG, "context页面正在关闭");
            return;
        }
        if (context instanceof Activity && ((Activity) context).isDestroyed()) {
            if (callback != null) {
                callback.onFailed(-1, "context页面已销毁");
            }
            LogUtils.error(TAG, "context页面已销毁");
            return;
        }
        ConfigModel configModel = AppConfig.getConfigModel();
        if (configModel == null) {
            return;
        }
        String authorization = AppHelper.getAuthorization(null);
        Map<String, String> headersMap = new HashMap<>();
        headersMap.put("Authorization", authorization);
        BaseHttpTask task = new BaseHttpTask(context, false, "", headersMap);
        task.setAsyncTaskSuccessCallback(new AsyncTaskSuccessCallback() {
            @Override
            public void successCallback(Results result) {
                LogUtils.debug(TAG, "批量删除文件操作成功");
                if (callback != null) {
                    callback.onSuccess(null);
                }
            }
        });
        task.setAsyncTaskFailCallback(new AsyncTaskFailCallback() {
            @Override
            public void failCallback(Results result) {
                // Unlike the completion request, a failure here persists nothing; it only logs and
                // reports code 0.
                String msg = "";
                if (result != null) {
                    msg = result.getMessage();
                }
                LogUtils.error(TAG, "批量删除文件操作失败：" + msg);
                if (callback != null) {
                    callback.onFailed(0, msg);
                }
            }
        });
        String httpUrl = configModel.getGateway() + "paper/marking/paper/studentAnswer/deleteByFileIds";
        Params params = new Params(httpUrl);
        Map<String, Object> bodyMap = new HashMap<>();
        bodyMap.put("seq", batchId);
        // The caller's list is put into the body as given, alongside the batch id under "seq".
        bodyMap.put("fileIds", fileIdList);
        Params body = new Params(bodyMap);
        task.execute(params, body);
    }
}
