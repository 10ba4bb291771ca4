/*
 * Settings screen with a left-hand menu of three entries (usage statistics, file cleanup, about)
 * and a container on the right that shows the fragment for the chosen entry. initView builds the
 * menu data with the first entry marked selected and shows the usage statistics fragment to match.
 * Each menu click puts a new fragment instance in the container and moves the single selected flag
 * to the clicked row. The return button just finishes the activity.
 */
package com.velvotro.paperscan.view.activity;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import butterknife.BindView;

import com.velvotro.paperscan.R;
import com.velvotro.paperscan.adapter.LeftItemAdapter;
import com.velvotro.paperscan.view.BaseActivity;
import com.velvotro.paperscan.view.fragment.AboutFragment;
import com.velvotro.paperscan.view.fragment.FileCleanupFragment;
import com.velvotro.paperscan.view.fragment.UsageStatisticsFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Desc 系统设置
 */
public class SystemSettingActivity extends BaseActivity {
    @BindView(R.id.returnBtn)
    ImageButton returnBtn;
    @BindView(R.id.leftListView)
    ListView leftListView;

    @BindView(R.id.ll_container)
    LinearLayout mLlContainer;

    private LeftItemAdapter leftItemAdapter;
    private List<ItemBean> mDataList;

    /**
     * Menu order and text come from these string resource ids, and each id is also the key the
     * click handler switches on, so a new entry needs both an id here and a case below.
     */
    private final Integer[] titles = new Integer[]{
            R.string.usageStatistics, R.string.fileCleanUp, R.string.about
    };

    /**
     * Menu row model: title holds a string resource id, and isSelected marks the highlighted row;
     * after init or any click, exactly one row is selected.
     */
    public static class ItemBean {
        public int title;
        public boolean isSelected;
    }

    @Override
    public void initView() {
        init();
        showFragment(new UsageStatisticsFragment());
    }

    @Override
    public void initParam() {

    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_system_setting;
    }

    @Override
    public void initEvent() {
        returnBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void init() {

        mDataList = new ArrayList<>();
        for (int i = 0; i < titles.length; i++) {
            ItemBean item = new ItemBean();
            // Only index 0 starts selected, matching the usage statistics fragment that initView
            // shows.
            item.isSelected = i == 0;
            item.title = titles[i];
            mDataList.add(item);
        }
        leftItemAdapter = new LeftItemAdapter(this, mDataList);
        leftListView.setAdapter(leftItemAdapter);
        leftListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ItemBean item = (ItemBean) parent.getItemAtPosition(position);
                // A title with no matching case leaves the current fragment in place but still
                // moves the selection.
                switch (item.title) {
                    case R.string.usageStatistics:
                        showFragment(new UsageStatisticsFragment());
                        break;
                    case R.string.fileCleanUp:
                        showFragment(new FileCleanupFragment());
                        break;
                    case R.string.about:
                        showFragment(new AboutFragment());
                        break;
                }
                // Every flag is cleared and then the clicked one is set, so the selection stays
                // single; notifyDataSetChanged redraws all rows to show the change.
                for (int i = 0; i < mDataList.size(); i++) {
                    mDataList.get(i).isSelected = false;
                }
                mDataList.get(position).isSelected = true;
                leftItemAdapter.notifyDataSetChanged();
            }
        });

    }

    /**
     * 根据选择显示Fragment
     **/
    private void showFragment(Fragment fragment) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // A null fragment empties the container's views directly and commits an empty transaction;
        // otherwise the new fragment replaces whatever occupies ll_container, so re-selecting an
        // entry rebuilds its fragment.
        if (fragment == null) {
            mLlContainer.removeAllViews();
        } else {
            transaction.replace(R.id.ll_container, fragment);
        }
        transaction.commit();
    }
}
