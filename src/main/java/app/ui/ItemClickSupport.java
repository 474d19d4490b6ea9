/*
 * Routes item clicks and long clicks in a RecyclerView to callbacks that get the adapter position
 * of the touched child. One instance is kept on the RecyclerView's tag, so obtain returns it on
 * later calls. Each child gets the listeners when it attaches, and both setters also apply them to
 * the children already on screen.
 */
package app.ui;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.oman.news.on.twitter.R;

public class ItemClickSupport {
	public final RecyclerView recyclerView;
	public OnItemClickListener itemClickListener;
	public OnItemLongClickListener itemLongClickListener;

	public View.OnClickListener clickListener;
	public View.OnLongClickListener longClickListener;

	public ItemClickSupport(RecyclerView recyclerView) {
		clickListener = new View.OnClickListener() {
			@Override public void onClick(View view) {
				if (itemClickListener != null) {
					// The holder is looked up at click time, so the position reflects the
					// adapter's current contents rather than the child's position when the
					// listener was set.
					RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(view);
					itemClickListener.onItemClick(recyclerView, holder.getAdapterPosition(), view);
				}
			}
		};
		longClickListener = new View.OnLongClickListener() {
			@Override public boolean onLongClick(View view) {
				if (itemLongClickListener != null) {
					RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(view);
					return itemLongClickListener.onItemLongClick(recyclerView, holder.getAdapterPosition(), view);
				}
				// Returning false leaves the long press unconsumed when no long-click callback is
				// set.
				return false;
			}
		};

		this.recyclerView = recyclerView;
		// The tag lets obtain find this instance instead of building a second one with its own
		// attach listener.
		this.recyclerView.setTag(R.id.item_click_support, this);
		// attachListener is a field initializer, which runs before this constructor body, so it is
		// already non-null here.
		this.recyclerView.addOnChildAttachStateChangeListener(attachListener);
	}

	public interface OnItemClickListener {
		void onItemClick(RecyclerView recyclerView, int position, View v);
	}

	public interface OnItemLongClickListener {
		boolean onItemLongClick(RecyclerView recyclerView, int position, View v);
	}

	// Hooks the click listeners onto each child view as it is attached
	public RecyclerView.OnChildAttachStateChangeListener attachListener
			= new RecyclerView.OnChildAttachStateChangeListener() {
		@Override
		public void onChildViewAttachedToWindow(View view) {
			// Children already attached when a callback is set get their listeners from the setter.
			if (itemClickListener != null) {
				view.setOnClickListener(clickListener);
			}
			if (itemLongClickListener != null) {
				view.setOnLongClickListener(longClickListener);
			}
		}

		@Override
		public void onChildViewDetachedFromWindow(View view) {

		}
	};

	// Returns the instance stored on the view's tag, creating one if none exists
	public static ItemClickSupport obtain(RecyclerView view) {
		ItemClickSupport support = (ItemClickSupport) view.getTag(R.id.item_click_support);
		if (support == null) {
			support = new ItemClickSupport(view);
		}
		return support;
	}

	public ItemClickSupport setItemClickListener(OnItemClickListener listener) {
		itemClickListener = listener;
		for (int i = 0; i < recyclerView.getChildCount(); i++) {
			// Replaying the attach callback covers children attached before this callback was set.
			attachListener.onChildViewAttachedToWindow(recyclerView.getChildAt(i));
		}

		return this;
	}

	public ItemClickSupport setItemLongClickListener(OnItemLongClickListener listener) {
		itemLongClickListener = listener;
		for (int i = 0; i < recyclerView.getChildCount(); i++) {
			attachListener.onChildViewAttachedToWindow(recyclerView.getChildAt(i));
		}

		return this;
	}
}
