package jp.co.veldavik.android.papelook.hellokittycollage.ui.buyproduct.activities;

import static jp.co.veldavik.android.papelook.hellokittycollage.ui.buyproduct.StoreTests.*;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;

import com.android.vending.billing.util.IabHelper;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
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
	public void featuredPaidPackIsOnOneCarouselPage() throws Exception {
		assertEquals(1, featuredMasks().mNumPages);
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

	/** Featured -> ranking -> the "more" row at the end of the ranking list given. */
	private static MoreFeatureActivity more(int rankingList) throws Exception {
		FeaturedActivity featured = featuredMasks();
		featured.findViewById(R.id.btnRanking).performClick();
		settle();
		ViewGroup ranking = featured.findViewById(rankingList);
		ranking.getChildAt(ranking.getChildCount() - 1).performClick();
		return (MoreFeatureActivity) next(featured);
	}

	@Test
	public void moreAsksForTheNextPageWhenPulled() throws Exception {
		MoreFeatureActivity more = more(R.id.llFreeCategory);
		PullToRefreshListView list = more.findViewById(R.id.listView1);
		assertEquals(10, rows(list.getRefreshableView()).size());
		pull(list);
		assertEquals("Frame 10 Free", rows(list.getRefreshableView()).get(10));
	}

	/** The paid "more" list, recreated from its saved state (its statics gone), still opens the tapped pack. */
	@Test
	public void paidMoreListRestoredFromSavedStateOpensTheTappedPack() throws Exception {
		MoreFeatureActivity more = more(R.id.llPaidCategory);
		Bundle state = new Bundle();
		more.onSaveInstanceState(state);
		MoreFeatureActivity.setCategoryList(null, null, true); // what onDestroy leaves
		MoreFeatureActivity restored = Robolectric.buildActivity(MoreFeatureActivity.class, more.getIntent()).setup(state).get();
		settle();
		PullToRefreshListView list = restored.findViewById(R.id.listView1);
		list.getRefreshableView().performItemClick(null, 1, 0);
		assertEquals("Diamond frame", text(next(restored).findViewById(R.id.titleTextView)));
	}
}
