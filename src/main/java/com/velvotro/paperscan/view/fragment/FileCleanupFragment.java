/*
 * Shows how much space the image cache takes and deletes it on request. initParams sums the image
 * directory into curFileSize and sets totalSize, the circle's maximum, to the second value from
 * StorageManagerUtils.getStorageSize plus that cache. A tap on fileClean lists the directory's
 * entries and deletes them one by one on a pool thread. For each entry, it posts one Message to
 * DeleteHandler. The handler subtracts each deleted size from curFileSize and redraws, then shows
 * the done state after the last file and hides it a second later. A failure stops the loop, hides
 * the dialog and enables the button again.
 */
package com.velvotro.paperscan.view.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.velvotro.paperscan.R;
import com.velvotro.paperscan.model.ConcurrentTotalFileSize;
import com.velvotro.paperscan.model.FileSize;
import com.velvotro.paperscan.utils.FileUtils;
import com.velvotro.paperscan.utils.LogUtils;
import com.velvotro.paperscan.utils.ShapeUtils;
import com.velvotro.paperscan.utils.StorageManagerUtils;
import com.velvotro.paperscan.utils.ThreadPoolFactory;
import com.velvotro.paperscan.utils.ToastUtil;
import com.velvotro.paperscan.utils.Utils;
import com.velvotro.paperscan.utils.Validators;
import com.velvotro.paperscan.view.BaseFragment;
import com.velvotro.paperscan.widget.MyCircleProgressView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

public class FileCleanupFragment extends BaseFragment
{
    private static final String TAG = FileCleanupFragment.class.getSimpleName();
    @BindView(R.id.sizeTv)
    TextView sizeTv;
    @BindView(R.id.sizeUnitTv)
    TextView sizeUnitTv;
    @BindView(R.id.progress_circle)
    MyCircleProgressView progressCircleView;
    @BindView(R.id.fileClean)
    TextView fileClean;
    @BindView(R.id.dialogLl)
    LinearLayout dialogLl;
    @BindView(R.id.dialogIv)
    ImageView dialogIv;
    @BindView(R.id.dialogTv)
    TextView dialogTv;
    @BindView(R.id.dividerView)
    View dividerView;
    @BindView(R.id.bgView)
    View bgView;

    /**
     * dp25 and dp58 hold dip2px of 2.5 and 58, passed to ShapeUtils.setRectangleShape for the
     * divider and the background.
     */
    private int dp25;
    private int dp58;
    private int whiteColor;
    private int blueColor;

    private Animation rotateAnimation;//旋转动画

    private String fileDir;
    /**
     * Lowered by DeleteHandler for each deleted file and clamped at 0; updateProgress shows it.
     */
    private long curFileSize;//当前文件大小
    /**
     * Created with the fragment and shared with the pool thread, which posts its per-file results
     * here.
     */
    private final Handler mDelHandler = new DeleteHandler(this);
    /**
     * Stays 1 when getStorageSize returns null or fewer than two values; otherwise initParams
     * replaces it.
     */
    private long totalSize = 1;

    @Override
    public int initContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return R.layout.fragment_fileclean;
    }

    @Override
    public void initParams()
    {
        dp25 = Utils.dip2px(getActivity(), 2.5f);
        dp58 = Utils.dip2px(getActivity(), 58);
        whiteColor = getActivity().getResources().getColor(R.color.white);
        blueColor = getActivity().getResources().getColor(R.color.color_ff0078ff);
        fileDir = FileUtils.getImageFileDir(getActivity());

        // Needs fileDir from the line above; if the size walk throws, curFileSize keeps its
        // previous value, 0 on first use.
        getFileSize();

        long[] storageSize = StorageManagerUtils.getStorageSize("", getActivity());
        if (storageSize != null && storageSize.length >= 2)
        {
            // E.g. storageSize[1] = 1500 and a 500 cache give a max of 2000, so the cache fills a
            // quarter of the circle.
            totalSize = storageSize[1] + curFileSize;
        }

        LogUtils.debug(TAG, "图片缓存大小：" + StorageManagerUtils.formatSize(curFileSize, getActivity()) + "，总的可用大小：" + StorageManagerUtils.formatSize(totalSize, getActivity()));
    }

    @Override
    public void initView()
    {
        ShapeUtils.setRectangleShape(dividerView, blueColor, dp25);
        ShapeUtils.setRectangleShape(bgView, whiteColor, dp58);

        // The maximum is set before updateProgress so the first value is drawn against it.
        progressCircleView.setMaxValue(totalSize);
        updateProgress();
        // The clean button starts enabled only when the cache holds at least one byte.
        fileClean.setEnabled(curFileSize > 0 ? true : false);
    }

    @OnClick(R.id.fileClean)
    public void fileCleanUp()
    {
        // With no image directory path there is nothing to delete, so the tap does nothing.
        if (Validators.isEmpty(fileDir))
        {
            return;
        }
        deleteFiles(new File(fileDir));
    }

    private void updateProgress()
    {
        progressCircleView.setValue(curFileSize);
        // formatFileSize gives the number in slot 0 and its unit in slot 1, shown in two separate
        // views.
        String[] sizes = FileUtils.formatFileSize(curFileSize);
        sizeTv.setText(sizes[0]);
        sizeUnitTv.setText(sizes[1]);
    }

    private void getFileSize()
    {
        ConcurrentTotalFileSize concurrentTotalFileSize = new ConcurrentTotalFileSize();
        try
        {
            curFileSize = concurrentTotalFileSize.getTotalSizeOfFilesInDir(new File(fileDir));
        } catch (InterruptedException e)
        {
            e.printStackTrace();
        } catch (ExecutionException e)
        {
            e.printStackTrace();
        } catch (TimeoutException e)
        {
            e.printStackTrace();
        }
    }

    private void showDeletingDialog()
    {
        if (dialogLl != null && dialogLl.getVisibility() != View.VISIBLE)
        {
            dialogLl.setVisibility(View.VISIBLE);
        }
        // Switches the shared dialog views to the loading icon and spins it; showCompleteDialog
        // later reuses the same views.
        dialogIv.setImageResource(R.mipmap.prompt_img_loading);
        startRotationAnim();
        dialogTv.setText("清理中...");
    }

    private void showCompleteDialog()
    {
        if (dialogLl != null && dialogLl.getVisibility() != View.VISIBLE)
        {
            dialogLl.setVisibility(View.VISIBLE);
        }

        dialogIv.setImageResource(R.mipmap.prompt_img_success);
        clearRotationAnim();
        dialogTv.setText("清理完成");
    }

    private void dismissDialog()
    {
        if (dialogLl != null)
        {
            dialogLl.setVisibility(View.GONE);
        }
        clearRotationAnim();
    }

    private void startRotationAnim()
    {
        // Clearing first restarts the spin from the start if it was already running.
        clearRotationAnim();
        // Loaded on first use and reused for later runs.
        if (rotateAnimation == null)
        {
            rotateAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.net_rotation);
        }
        dialogIv.startAnimation(rotateAnimation);
    }

    private void clearRotationAnim()
    {
        dialogIv.clearAnimation();
    }

    private void deleteFiles(File sourceFile)
    {
        // A missing or empty directory just shows the done toast without the dialog or any thread
        // work.
        if (!sourceFile.exists() || sourceFile.listFiles().length == 0)
        {
            ToastUtil.showToast(getContext(), "清理完成");
            return;
        }
        showDeletingDialog();
        // Disabled so a second tap cannot start another delete run; it is enabled again only on
        // failure.
        fileClean.setEnabled(false);
        // A snapshot of the directory's direct entries; files added later are not part of this
        // run.
        final File[] targetFiles = sourceFile.listFiles();
        //线程池执行文件删除
        ThreadPoolFactory.getInstance().execute(new Runnable()
        {
            @Override
            public void run()
            {
                for (int i = 0; i < targetFiles.length; i++)
                {
                    Message msg;
                    FileSize fileSize = new FileSize();
                    try
                    {
                        // The size is read before deleting, since length() gives 0 once the file
                        // is gone.
                        fileSize.size = targetFiles[i].length();
                        fileSize.isDelete = true;
                        // A directory that still holds files makes deleteIfExists throw, which
                        // takes the failure path below.
                        Files.deleteIfExists(targetFiles[i].toPath());

                        msg = Message.obtain();
                        // 1-based index of the file, and the file count, so the handler knows
                        // the last one.
                        msg.what = i + 1;
                        msg.arg1 = targetFiles.length;
                        msg.obj = fileSize;
                        // With three files the messages carry what 1, 2 and 3 and arg1 3, so only
                        // the third shows the done state.
                        mDelHandler.sendMessage(msg);
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                        LogUtils.error(TAG, "export udisk err: " + e.getMessage());

                        msg = Message.obtain();
                        // The failure message leaves arg1 unset; the handler does not read it on
                        // this path.
                        fileSize.isDelete = false;
                        msg.what = i + 1;
                        msg.obj = fileSize;
                        mDelHandler.sendMessage(msg);

                        // Stops the loop, so entries after the failed one are left in place.
                        break;
                    }
                }
            }
        });
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        if (mDelHandler != null)
        {
            // Drops queued per-file messages and the delayed dismiss, so none of them run after
            // destroy.
            mDelHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Static and holding the fragment through a WeakReference, so queued messages do not keep a
     * destroyed fragment in memory.
     */
    private static class DeleteHandler extends Handler
    {
        private final WeakReference<FileCleanupFragment> mFragment;

        public DeleteHandler(FileCleanupFragment fragment)
        {
            mFragment = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            // Every message sent by deleteFiles carries a FileSize, so a message without one is
            // ignored.
            if (msg.obj == null)
            {
                return;
            }
            FileSize fileSize = (FileSize) msg.obj;
            // Null once the fragment has been collected, in which case the result is only logged.
            final FileCleanupFragment fragment = mFragment.get();
            boolean success = fileSize.isDelete;
            long size = fileSize.size;

            LogUtils.error(TAG, "handleMessage success：" + success + "，index：" + msg.what + "，size：" + size);
            if (fragment != null)
            {
                if (success)
                {
                    fragment.curFileSize -= size;
                    // Clamped because the starting sum and the per-file lengths are read at
                    // different times and may not match.
                    if (fragment.curFileSize < 0)
                    {
                        fragment.curFileSize = 0;
                    }
                    fragment.updateProgress();
                    if (msg.what == msg.arg1)
                    {
                        // Runs once the last file is deleted, and schedules the dismiss one second
                        // later.
                        fragment.showCompleteDialog();
                        //发送一个延迟的处理任务
                        fragment.mDelHandler.postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // Runs one second after the done state appears, using the fragment
                                // captured when the last message arrived.
                                fragment.dismissDialog();
                            }
                        }, 1000);
                    }
                } else
                {
                    // Hides the dialog and enables the button so the user can try again;
                    // curFileSize keeps the files removed before the failure.
                    fragment.dismissDialog();
                    fragment.fileClean.setEnabled(true);
                    ToastUtil.showToast(fragment.getActivity(), "清理失败");
                }
            }
        }
    }
}
