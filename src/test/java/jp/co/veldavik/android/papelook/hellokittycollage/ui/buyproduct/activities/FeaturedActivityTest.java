package jp.co.veldavik.android.papelook.hellokittycollage.ui.buyproduct.activities;

import static jp.co.veldavik.android.papelook.hellokittycollage.ui.buyproduct.StoreTests.*;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.ViewGroup;

import com.android.vending.billing.util.IabHelper;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.veldavik.android.papelook.hellokittycollage.R;

@RunWith(RobolectricTestRunner.class)
public class FeaturedActivityTest {
	static final String HEART = "{3F2A9C4E-8B1D-4E7A-A5C6-2D9E0B7F1A34}";

	/** The mask crop screen opens the store for masks; the billing stand-in knows the paid packs' prices. */
	private static FeaturedActivity featuredMasks() throws Exception {
		start("mask");
		IabHelper.setSkuDetailsForTest("mask_diamond_paid", "¥120");
		IabHelper.setSkuDetailsForTest(HEART, "¥240");
		return open(FeaturedActivity.class, new Intent().putExtra("from_crop_screen", true));
	}

	@Test
	public void featuredShowsTheHotGridAndRecommendedRowsWithPrices() throws Exception {
		FeaturedActivity featured = featuredMasks();
		ViewGroup list = featured.findViewById(R.id.llRecommendedCategory);
		assertEquals(List.of("Circle frame Free", "Diamond frame ¥120", "Heart frame ¥240"), rows(list));
		list.getChildAt(0).findViewById(R.id.imageView1).performClick(); // the hot grid's first pack
		assertEquals("Circle frame", text(next(featured).findViewById(R.id.titleTextView)));
	}

	@Test
	public void rankingShowsTopPaidAndFree() throws Exception {
		FeaturedActivity featured = featuredMasks();
		featured.findViewById(R.id.btnRanking).performClick();
		settle();
		assertEquals(List.of("Diamond frame ¥120", "Heart frame ¥240"), rows(featured.findViewById(R.id.llPaidCategory)));
		assertEquals(List.of("Circle frame Free", "Frame 1 Free", "Frame 2 Free", "Frame 3 Free", "Frame 4 Free"),
				rows(featured.findViewById(R.id.llFreeCategory)));
	}

	@Test
	public void moreAsksForTheNextPageWhenPulled() throws Exception {
		FeaturedActivity featured = featuredMasks();
		featured.findViewById(R.id.btnRanking).performClick();
		settle();
		ViewGroup free = featured.findViewById(R.id.llFreeCategory);
		free.getChildAt(free.getChildCount() - 1).performClick(); // "more"
		MoreFeatureActivity more = (MoreFeatureActivity) next(featured);
		PullToRefreshListView list = more.findViewById(R.id.listView1);
		assertEquals(10, rows(list.getRefreshableView()).size());
		pull(list);
		assertEquals("Frame 10 Free", rows(list.getRefreshableView()).get(10));
	}
}
