/*
 * Checks the big image viewer (BigImageActivity), which pages through the list held on the sticky
 * previewPath channel of LiveDatabus. It is opened either by tapping a page in the home grid or
 * the detail grid, or by building it directly after setting that list. tapPage catches the intent
 * a tap starts and builds the viewer from it, and shownImage finds the picture for the pager's
 * current item. The checks cover the index and count texts, the arrows at the ends of the list,
 * updates that arrive while the viewer is open and an index past the end.
 */
package com.velvotro.paperscan;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.velvotro.paperscan.db.DBManager;
import com.velvotro.paperscan.model.BitmapInfo;
import com.velvotro.paperscan.model.LiveImageInfo;
import com.velvotro.paperscan.utils.FileUtils;
import com.velvotro.paperscan.utils.livedatabus.LiveDatabus;
import com.velvotro.paperscan.view.BigImageActivity;
import com.velvotro.paperscan.view.MainActivity;
import com.velvotro.paperscan.view.ScanDetailActivity;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Big image viewer opened from the page grids. */
public class ViewerTest extends AppTestBase {

    /** Taps the page at the grid position; returns the viewer it starts, or null. */
    private static BigImageActivity tapPage(Activity host, int position) {
        RecyclerView grid = host.findViewById(R.id.recyclerView);
        grid.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.iv_preview).performClick();
        run(50);
        // Returns null when the tap starts no activity, as it does for a page whose file is gone.
        Intent intent = shadowOf(host).getNextStartedActivity();
        if (intent == null) {
            return null;
        }
        BigImageActivity viewer = Robolectric.buildActivity(BigImageActivity.class, intent).setup().get();
        run(300);
        return viewer;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static ImageView shownImage(BigImageActivity viewer) {
        ViewPager2 pager = viewer.findViewById(R.id.viewpager);
        // ViewPager2 keeps its pages in a RecyclerView, its first child; the holder at the current
        // item is the page on screen.
        RecyclerView pages = (RecyclerView) pager.getChildAt(0);
        return pages.findViewHolderForAdapterPosition(pager.getCurrentItem()).itemView.findViewById(R.id.pv_image);
    }

    @Test
    public void tappedPageOpensTheViewerThere() throws Exception {
        putPages("a", "b", "c");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        run(800);
        main.findViewById(R.id.scanBtn).performClick();
        run(3500);

        BigImageActivity viewer = tapPage(main, 1);
        // Position 1 is the second of three pages, so the index reads 2, the count /3, and the
        // previous arrow shows.
        assertEquals("2", text(viewer, R.id.tv_picIndex));
        assertEquals("/3", text(viewer, R.id.tv_picCount));
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.ll_prePic).getVisibility());
        assertNotNull(shownImage(viewer).getDrawable());
        viewer.findViewById(R.id.ll_nextPic).performClick();
        run(100);
        assertEquals("3", text(viewer, R.id.tv_picIndex));
        // On the last page the next arrow is hidden.
        assertEquals(View.GONE, viewer.findViewById(R.id.ll_nextPic).getVisibility());
        assertNotNull(shownImage(viewer).getDrawable());
        shownImage(viewer).performClick();
        // Tapping the shown picture closes the viewer.
        assertTrue(viewer.isFinishing());

        // The batch's detail page opens the viewer from its grid as well.
        Intent detail = new Intent(main, ScanDetailActivity.class)
                .putExtra("batchId", DBManager.getScanInfoDao().getScanListForWeek().get(0).getBatchId());
        ScanDetailActivity detailPage = Robolectric.buildActivity(ScanDetailActivity.class, detail).setup().get();
        run(600);
        viewer = tapPage(detailPage, 0);
        assertEquals("1", text(viewer, R.id.tv_picIndex));
        assertEquals("/3", text(viewer, R.id.tv_picCount));

        // A page whose file is gone does not open.
        for (File f : new File(FileUtils.getImageFileDir(main)).listFiles()) {
            assertTrue(f.delete());
        }
        run(600);
        // Once every image file is deleted, tapping the first home page starts nothing.
        assertNull(tapPage(main, 0));
    }

    @Test
    public void arrowsAndIndexKeepToTheList() {
        BitmapInfo page = new BitmapInfo();
        LiveImageInfo one = new LiveImageInfo();
        one.mList.add(page);
        // Set before the viewer is built, so the viewer reads this one-page list on start; with a
        // single page both arrows are hidden.
        LiveDatabus.getInstance().withSticky("previewPath").setValue(one);
        BigImageActivity viewer = Robolectric.buildActivity(BigImageActivity.class).setup().get();
        assertEquals("1", text(viewer, R.id.tv_picIndex));
        assertEquals("/1", text(viewer, R.id.tv_picCount));
        assertEquals(View.GONE, viewer.findViewById(R.id.ll_prePic).getVisibility());
        assertEquals(View.GONE, viewer.findViewById(R.id.ll_nextPic).getVisibility());

        // A later update with a new list reaches the pages, not only the count and arrows.
        LiveImageInfo two = new LiveImageInfo();
        two.mList.add(page);
        two.mList.add(page);
        LiveDatabus.getInstance().withSticky("previewPath").setValue(two);
        assertEquals("/2", text(viewer, R.id.tv_picCount));
        // The pager adapter holds two pages after the update, so the new list reached the pages
        // and not only the count.
        assertEquals(2, ((ViewPager2) viewer.findViewById(R.id.viewpager)).getAdapter().getItemCount());

        // An index one past the end is dropped, not shown as page 2 of 1.
        one.currentIndex = 1;
        LiveDatabus.getInstance().withSticky("previewPath").setValue(one);
        viewer = Robolectric.buildActivity(BigImageActivity.class).setup().get();
        assertEquals("", text(viewer, R.id.tv_picIndex));
        assertNull(((ViewPager2) viewer.findViewById(R.id.viewpager)).getAdapter());
    }
}
