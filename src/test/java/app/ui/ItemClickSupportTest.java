/*
 * Checks that ItemClickSupport, attached to a RecyclerView through obtain, passes row taps and
 * long presses to its listeners along with the row's adapter position. showList builds a five-row
 * list and lays it out by hand so the rows exist as child views, and each test then clicks those
 * children directly.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ItemClickSupportTest {
	RecyclerView recyclerView;

	/**
	 * Either listener may be null. The activity is fully set up so the list can become its
	 * content.
	 */
	RecyclerView showList(ItemClickSupport.OnItemClickListener click, ItemClickSupport.OnItemLongClickListener longClick) {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		recyclerView = new RecyclerView(activity);
		recyclerView.setLayoutManager(new LinearLayoutManager(activity));
		// The setters chain, so each one returns the support instance.
		ItemClickSupport.obtain(recyclerView).setItemClickListener(click).setItemLongClickListener(longClick);
		recyclerView.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
			@Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
				return new RecyclerView.ViewHolder(new TextView(parent.getContext())) { };
			}

			@Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
				((TextView) holder.itemView).setText("row " + position);
			}

			@Override public int getItemCount() {
				return 5;
			}
		});
		activity.setContentView(recyclerView);
		// Measuring and laying out at 480×800 makes the rows children at once, without waiting for
		// a frame.
		recyclerView.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		recyclerView.layout(0, 0, 480, 800);
		return recyclerView;
	}

	@Test
	public void clickAndLongPressReachCallbacksWithPosition() {
		List<Integer> clicks = new ArrayList<>();
		List<Integer> longClicks = new ArrayList<>();
		showList((rv, position, v) -> clicks.add(position), (rv, position, v) -> longClicks.add(position));

		recyclerView.getChildAt(2).performClick();
		// performLongClick returns true only when a listener consumed the press.
		assertTrue(recyclerView.getChildAt(3).performLongClick());

		assertEquals(List.of(2), clicks);
		assertEquals(List.of(3), longClicks);
		// obtain keeps one instance per list, stored under the item_click_support tag.
		assertSame(ItemClickSupport.obtain(recyclerView), recyclerView.getTag(com.oman.news.on.twitter.R.id.item_click_support));
	}

	@Test
	public void longPressWithoutCallbackIsNotConsumed() {
		List<Integer> clicks = new ArrayList<>();
		showList((rv, position, v) -> clicks.add(position), null);
		ItemClickSupport support = ItemClickSupport.obtain(recyclerView);

		// With no long-click callback the press is not consumed, yet taps still arrive.
		assertFalse(support.longClickListener.onLongClick(recyclerView.getChildAt(1)));
		recyclerView.getChildAt(1).performClick();
		assertEquals(List.of(1), clicks);
	}
}
