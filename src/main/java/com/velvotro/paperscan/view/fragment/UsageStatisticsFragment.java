/*
 * Shows usage counters read from HGScanManager's Statistics, and three of them as a percentage of
 * getCuoNum. initParams fetches the Statistics once, and initView fills the views from it. If the
 * fetch gave null, initView leaves every view untouched. getCount shortens counts above 9999 to
 * units of ten thousand with a "w" suffix, and div turns a ratio into a rounded percentage.
 */
package com.velvotro.paperscan.view.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;

import com.dorrania.sdk.HGScanManager;
import com.dorrania.sdk.data.Statistics;
import com.velvotro.paperscan.R;
import com.velvotro.paperscan.view.BaseFragment;

import java.math.BigDecimal;

public class UsageStatisticsFragment extends BaseFragment
{
    @BindView(R.id.scan_count)
    TextView scan_count;
    @BindView(R.id.cuo_count)
    TextView cuo_count;
    @BindView(R.id.cuofail_count)
    TextView cuofail_count;
    @BindView(R.id.jamOut_count)
    TextView jamOut_count;
    @BindView(R.id.doubleNum_count)
    TextView doubleNum_count;
    @BindView(R.id.jamin)
    TextView jamin;
    @BindView(R.id.jamout)
    TextView jamout;
    @BindView(R.id.doubl)
    TextView doubl;
    private Statistics statistics;

    @Override
    public int initContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return R.layout.fragment_usagestatistics;
    }

    @Override
    public void initParams()
    {
        statistics = HGScanManager.getInstance().getStatistics();
    }

    @Override
    public void initView()
    {
        if (statistics == null)
        {
            return;
        }
        // Read once because it is both shown and used as the divisor for the three rates below.
        int cuo = statistics.getCuoNum();
        scan_count.setText(getCount(statistics.getTotalPage()));
        cuo_count.setText(getCount(cuo));
        cuofail_count.setText(getCount(statistics.getJamInNum()));
        jamOut_count.setText(getCount(statistics.getJamOutNum()));
        doubleNum_count.setText(getCount(statistics.getDoubleNum()));

        // A zero divisor shows "未知" directly instead of calling div.
        jamin.setText(cuo == 0 ? "未知" : div(statistics.getJamInNum(), cuo,2));
        jamout.setText(cuo == 0 ? "未知" : div(statistics.getJamOutNum(), cuo,2));
        doubl.setText(cuo == 0 ? "未知" : div(statistics.getDoubleNum(), cuo,2));
    }

    /**
     * Returns dividend / divisor as a percentage rounded half-up to scale places, e.g. 3 and 400
     * give "0.75%". doubleValue drops trailing zeros, so 1 and 2 give "50.0%".
     */
    public String div(int dividend, int divisor, int scale)
    {
        // Multiplying by 1.0 forces floating-point division, so 3 and 400 give 0.0075 before
        // scaling rather than 0.
        double percent = dividend * 1.0 / divisor * 100;
        try
        {
            return new BigDecimal(percent).setScale(scale, BigDecimal.ROUND_HALF_UP).doubleValue() + "%";
        } catch (Exception e)
        {
            // new BigDecimal throws NumberFormatException for NaN or infinity, which ends here and
            // yields "未知".
            e.printStackTrace();
        }
        return "未知";
    }

    public String getCount(int count)
    {
        StringBuilder sb = new StringBuilder();
        // Example: 123456 becomes 12.3456, rounds to 12.35 and shows "12.35w"; 10000 shows "1.0w",
        // while 9999 stays "9999".
        if (count > 9999)
        {
            double result = count * 1.0 / 10000;
            sb.append(BigDecimal.valueOf(result).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue()).append("w");
        } else
        {
            sb.append(count);
        }

        return sb.toString();
    }
}
