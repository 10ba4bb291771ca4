/*
 * Shows the locally stored scan batches in a list and keeps each row's upload status current. On
 * setup it fills scanInfoList from the DAO and hands that same list object to the adapter. It then
 * builds the RecyclerView, or refreshes it on a later call, and switches between the table (header
 * plus rows) and the empty-state text. While registered on the default EventBus, it takes
 * UploadCompleteMessage on the main thread, marks the matching batch as done with its failed count
 * and redraws only that row. Tapping a row opens ScanDetailActivity for that batch, and leaving by
 * either back path returns RESULT_OK.
 */
package com.velvotro.paperscan.view;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.OnClick;

import com.velvotro.paperscan.R;
import com.velvotro.paperscan.adapter.ScanInfoAdapter;
import com.velvotro.paperscan.db.DBManager;
import com.velvotro.paperscan.db.ScanInfoDao;
import com.velvotro.paperscan.message.UploadCompleteMessage;
import com.velvotro.paperscan.model.ScanInfo;
import com.velvotro.paperscan.utils.Validators;
import com.winupon.andframe.bigapple.utils.uuid.UUIDUtils;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * @Desc 扫描详细信息列表
 */

public class ScanInfoListActivity extends BaseActivity {

    @BindView(R.id.returnBtn)
    ImageButton returnBtn;

    @BindView(R.id.tableHeadRl)
    RelativeLayout tableHeadRl;

    @BindView(R.id.recyclerView)
    RecyclerView recyclerView;

    @BindView(R.id.emptyView)
    TextView emptyView;

    /**
     * Kept as one list instance for the activity's life: getLocalScanInfoList clears and refills
     * it instead of replacing it, so the reference given to the adapter stays the one
     * uploadComplete edits.
     */
    private List<ScanInfo> scanInfoList = new ArrayList<>();

    /**
     * Fetched when the activity object is constructed, before initView runs.
     */
    private ScanInfoDao mScanInfoDao = DBManager.getScanInfoDao();

    /**
     * Stays null until initRecyclerView first runs, which is why uploadComplete checks it before
     * notifying.
     */
    private ScanInfoAdapter mScanInfoAdapter;

    private LinearLayoutManager mLayoutManager;

    /**
     * Unregistering stops upload messages from reaching a destroyed activity; it pairs with the
     * register call in initView.
     */
    @Override
    protected void onDestroy() {
        //注销
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Data is loaded before the list is built so the adapter starts with rows, and visibility is
     * decided last because checkRecyclerViewEmpty reads the filled list.
     */
    @Override
    public void initView() {

        //注册
        EventBus.getDefault().register(this);

        //1.获取本地扫描历史信息
        getLocalScanInfoList();

        //2.列表初始化
        initRecyclerView();

        //3.根据数据切换布局
        checkRecyclerViewEmpty();
    }

    @Override
    public void initParam() {

    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_scan_info_list;
    }

    @Override
    public void initEvent() {

    }

    /**
     * Goes through onBackPressed so the on-screen button and the system back key both report
     * RESULT_OK.
     */
    @OnClick(R.id.returnBtn)
    public void closePage() {
        onBackPressed();
    }

    /**
     * The result is set before finishing so a caller that started this page for a result gets OK
     * whichever way the user leaves.
     */
    @Override
    public void onBackPressed() {
        setResult(Activity.RESULT_OK);
        super.onBackPressed();
    }

    /**
     * Delivered on the main thread, so it can edit scanInfoList and notify the adapter directly;
     * it returns early on a null message, an empty batch id or an empty list, and otherwise
     * updates only the first entry whose batch id matches.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void uploadComplete(UploadCompleteMessage message) {

        if (message == null) {
            return;
        }

        String batchId = message.getOrigBatchId();
        if (Validators.isEmpty(batchId)) {
            return;
        }

        if (Validators.isEmpty(scanInfoList)) {
            return;
        }

        //批次之后失败数，上传之后失败的数量是上传后信息
        int failedNum = message.getFailedNum();

        //1.更新状态
        boolean isRefresh = false;

        //2.更新视图
        int pos = -1;
        // pos is incremented before the null check, so it always equals the current index, null
        // entries included. For example, with a null at index 0 and the match at index 2, pos is 2
        // when the loop breaks.
        for (ScanInfo scanInfo : scanInfoList) {
            ++pos;
            if (scanInfo == null) {
                continue;
            }

            if (batchId.equals(scanInfo.getBatchId())) {  //批次id相同，显示上传完成状态
                // Status and failed count are overwritten with the message's values; failedNum
                // replaces the old count rather than adding to it.
                scanInfo.setStatus(ScanInfo.DONE);
                scanInfo.setFailedNum(failedNum);
                isRefresh = true;
                break;
            }
        }

        //3.局部刷新
        if (isRefresh && mScanInfoAdapter != null) {
            // When nothing matched, isRefresh stays false and the leftover pos is not used. Only
            // the changed row is redrawn, and empty-state visibility is not rechecked because no
            // entry was added or removed.
            mScanInfoAdapter.notifyItemChanged(pos);
        }
    }

    /**
     * 本地获取扫描信息列表
     */
    private void getLocalScanInfoList() {

        //1.清除数据
        scanInfoList.clear();

        //2.查询数据（展示近一周的数据）
        List<ScanInfo> weekList = mScanInfoDao.getScanListForWeek();

        //3.添加数据
        if (!Validators.isEmpty(weekList)) {
            // If the DAO returns nothing, the list stays empty after the clear above, and the
            // empty view will be shown.
            scanInfoList.addAll(weekList);
        }
    }

    /**
     * 列表假数据
     */
    private List<ScanInfo> mockData() {

        // Builds ten sample batches numbered 1 to 10, each with a fresh id and the current time;
        // even indices are DONE, and odd ones are ING with a failed count of 2.
        List<ScanInfo> mockList = new ArrayList<>();

        for (int i = 0; i < 10 ; i++) {
            ScanInfo scanInfo = new ScanInfo();

            //1.批次id
            scanInfo.setBatchId(UUIDUtils.createId());

            //2.批次号
            scanInfo.setBatchNum(i+1);

            //3.状态
            if (i % 2 == 0) {
                scanInfo.setStatus(ScanInfo.DONE);
            } else {
                scanInfo.setStatus(ScanInfo.ING);
                scanInfo.setFailedNum(2);
            }

            //4.扫描时间
            scanInfo.setScanTime(System.currentTimeMillis());

            mockList.add(scanInfo);
        }

        return mockList;
    }

    /**
     * 初始化列表
     */
    private void initRecyclerView() {

        // The first call builds the adapter and wires the RecyclerView; any later call only
        // notifies the existing adapter, since the list was refilled in place.
        if (mScanInfoAdapter == null) {
            mScanInfoAdapter = new ScanInfoAdapter(this, scanInfoList, new ScanInfoAdapter.OnClickCallback() {
                @Override
                public void onClick(ScanInfo scanInfo) {

                    if (scanInfo == null) {
                        return;
                    }

                    String batchId = scanInfo.getBatchId();

                    // The detail page gets the batch id under the extra key "batchId", so the
                    // receiving side has to read that same key.
                    Intent intent = new Intent(ScanInfoListActivity.this, ScanDetailActivity.class);
                    intent.putExtra("batchId", batchId);
                    startActivity(intent);
                }
            });

            mLayoutManager = new LinearLayoutManager(this);
            recyclerView.setLayoutManager(mLayoutManager);
            recyclerView.setAdapter(mScanInfoAdapter);
            // Declares that item changes do not change the RecyclerView's own size, so it can skip
            // re-measuring itself on updates.
            recyclerView.setHasFixedSize(true);
        } else {
            mScanInfoAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 检测是否为空
     */
    private void checkRecyclerViewEmpty() {

        // Header, list and empty text switch together, so the table header never shows without
        // rows.
        if (Validators.isEmpty(scanInfoList)) {
            tableHeadRl.setVisibility(View.GONE);
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            tableHeadRl.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }
    }

}
