/*
 * Turns a Menu into a vertical list with one text row per item, showing the item's title with its
 * icon at the start, and passes a tapped row's menu item to the listener. The adapter reads the
 * menu on every bind and count, so row positions are menu indices and no copy of the items is
 * kept.
 */
package app.widget.menu.sheet;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.ItemClickSupport;

/**
 * Shows the items of a menu as rows and reports the clicked item.
 */
public class MenuSheet extends RecyclerView {
	public interface OnMenuItemClickListener {
		boolean onMenuItemClick(MenuItem item);
	}

	public MenuSheet(Context context, Menu menu, OnMenuItemClickListener listener) {
		super(context);
		setLayoutManager(new LinearLayoutManager(context));
		// 16 dp converted to pixels and rounded: on a screen of density 2.0 each row gets 32 px of
		// padding on every side.
		final int padding = Math.round(16 * context.getResources().getDisplayMetrics().density);
		ItemClickSupport.obtain(this).setItemClickListener((recyclerView, position, v) -> listener.onMenuItemClick(menu.getItem(position)));
		setAdapter(new Adapter<ViewHolder>() {
			@Override public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
				TextView row = new TextView(parent.getContext());
				row.setPadding(padding, padding, padding, padding);
				row.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
				return new ViewHolder(row) { };
			}

			@Override public void onBindViewHolder(ViewHolder holder, int position) {
				MenuItem item = menu.getItem(position);
				((TextView) holder.itemView).setText(item.getTitle());
				((TextView) holder.itemView).setCompoundDrawablesRelativeWithIntrinsicBounds(item.getIcon(), null, null, null);
			}

			@Override public int getItemCount() {
				return menu.size();
			}
		});
	}
}
