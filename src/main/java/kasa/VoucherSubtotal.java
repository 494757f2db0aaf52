/*
 * Keeps the ordered subtotal lines and maps them to settings: a "Pocet" count plus one sub-node
 * per line, named from 1. Loading reads exactly as many nodes as the count says, and saving clears
 * the node and rewrites the count and every line in list order.
 */
package kasa;

import java.util.ArrayList;

import library.TngParams;

/**
 * Subtotal lines shown when a sale is paid, stored as sub-nodes "1".."n" with a count.
 */
public class VoucherSubtotal {

	public final ArrayList<VoucherSubtotalItem> items = new ArrayList<VoucherSubtotalItem>();

	public void loadFromParams(TngParams params) {
		items.clear();
		int count = params.getInt("Pocet", 0);
		for (int i = 0; i < count; i++) {
			VoucherSubtotalItem item = new VoucherSubtotalItem();
			// List index i uses the sub-node named i+1.
			item.loadFromParams(params.getSubParams(Integer.toString(i + 1)));
			items.add(item);
		}
	}

	public void saveToParams(TngParams params) {
		params.clear();
		params.setInt("Pocet", items.size());
		for (int i = 0; i < items.size(); i++) {
			items.get(i).saveToParams(params.getSubParams(Integer.toString(i + 1)));
		}
	}

	/**
	 * Index of the meal line, -1 when none.
	 */
	public int findStravny() {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).stravny) {
				return i;
			}
		}
		return -1;
	}

	public boolean shift(int position, boolean up) {
		// up moves the item one index lower; for example, index 0 moved up gives -1, so the method
		// returns false and nothing changes.
		int newPosition = position + (up ? -1 : 1);
		if (position < 0 || position >= items.size() || newPosition < 0 || newPosition >= items.size()) {
			return false;
		}
		VoucherSubtotalItem x = items.get(newPosition);
		items.set(newPosition, items.get(position));
		items.set(position, x);
		return true;
	}
}
