/*
 * Base list adapter holding items of several view types in one flat list. The list is laid out as
 * consecutive runs, one per type, and mChainedArrays counts the size of each run. Subclasses build
 * and fill rows through createNewView and updateView. They can also install per-type click and
 * long-click callbacks, which the listeners set on the parent AdapterView pick by the tapped
 * item's type. The add, replace and remove methods find a run's bounds from the counts, edit the
 * list, adjust the count and call notifyDataSetChanged, so list and counts must change together
 * through these methods.
 */
package com.torvirix.common.util;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class HeterogeneousGroupsAdapter extends BaseAdapter
{
	/**
	 * Each entry's type must be in 0..mnViewTypeCount-1, since it indexes the callback lists and
	 * is reported as the row view type.
	 */
	protected ArrayList<TypedItemContainer> marItems;
	protected int mnViewTypeCount;
	protected ChainedArrays mChainedArrays;
	/**
	 * One slot per view type; null means no callback for that type.
	 */
	protected ArrayList<ClickCallback> marClickCallbacks;
	protected ArrayList<LongClickCallback> marLongClickCallbacks;

	protected AdapterView.OnItemClickListener mOnItemClick =
		new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			// A type with no registered callback simply ignores the click.
			TypedItemContainer tic = marItems.get(position);
			int nItemViewType = tic.getType();
			Object objItem = tic.getItem();
			ClickCallback callback = marClickCallbacks.get(nItemViewType);
			if (callback != null)
				callback.onClick(HeterogeneousGroupsAdapter.this, view, position, id, objItem);
		}
	};

	protected AdapterView.OnItemLongClickListener mOnItemLongClick =
		new AdapterView.OnItemLongClickListener()
	{

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
		{
			TypedItemContainer tic = marItems.get(position);
			int nItemViewType = tic.getType();
			Object objItem = tic.getItem();
			LongClickCallback callback = marLongClickCallbacks.get(nItemViewType);
			boolean bConsumed = false;
			if (callback != null)
				bConsumed = callback.onLongClick(HeterogeneousGroupsAdapter.this, view, position, id, objItem);
			// False when no callback is set, telling the AdapterView the long click was not
			// consumed.
			return bConsumed;
		}
	};

	public HeterogeneousGroupsAdapter(AdapterView<?> parent, ArrayList<TypedItemContainer> arItems, int nViewTypeCount)
	{
		marItems = arItems;
		mnViewTypeCount = nViewTypeCount;
		mChainedArrays = new ChainedArrays(mnViewTypeCount);
		// Only counts each type into mChainedArrays and does not reorder items, so the list passed
		// in must already be grouped into runs by type in the order the counts assume.
		if (marItems != null)
			for (TypedItemContainer tic : marItems)
				mChainedArrays.incrementArraySize(tic.getType());
		marClickCallbacks = new ArrayList<ClickCallback>(mnViewTypeCount);
		marLongClickCallbacks = new ArrayList<LongClickCallback>(mnViewTypeCount);
		// Filling with nulls makes every type index valid for set, since ArrayList.set throws on
		// an index past the current size even when capacity is reserved.
		for (int i = 0; i < mnViewTypeCount; i++)
		{
			marClickCallbacks.add(null);
			marLongClickCallbacks.add(null);
		}//for
		// Subclass overrides run here, before the subclass's own field initialisers and
		// constructor body, so they can rely only on the state set above.
		setDefaultClickCallbacks();
		setDefaultLongClickCallbacks();
		// With a null parent no listeners are attached, so the callbacks are never reached through
		// clicks.
		if (parent != null)
		{
			parent.setOnItemClickListener(mOnItemClick);
			parent.setOnItemLongClickListener(mOnItemLongClick);
		}//if
	}//HeterogeneousGroupsAdapter()

	@Override
	public int getCount()
	{
		return (marItems != null) ? marItems.size() : 0;
	}//getCount()

	@Override
	public Object getItem(int position)
	{
		return marItems.get(position);
	}//getItem()

	@Override
	public long getItemId(int position)
	{
		// Ids are positions, so they shift whenever items are inserted or removed.
		return position;
	}//getItemId()

	@Override
	public int getItemViewType(int position)
	{
		TypedItemContainer tic = marItems.get(position);
		int nItemViewType = tic.getType();
		return nItemViewType;
	}//getItemViewType()

	@Override
	public int getViewTypeCount()
	{
		return mnViewTypeCount;
	}//getViewTypeCount()

	public void setClickCallback(int nItemViewType, ClickCallback clickCallback)
	{
		marClickCallbacks.set(nItemViewType, clickCallback);
	}//setClickCallback(int, ClickCallback)

	public void setLongClickCallback(int nItemViewType, LongClickCallback clickCallback)
	{
		marLongClickCallbacks.set(nItemViewType, clickCallback);
	}//setLongClickCallback(int, LongClickCallback)

	public ArrayList<TypedItemContainer> getItems()
	{
		return marItems;
	}//getItems()

	public ChainedArrays getChainedArrays()
	{
		return mChainedArrays;
	}//getChainedArrays()

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		int nItemViewType = getItemViewType(position);
		View view;
		// The AdapterView passes back a convertView only for the same view type, so reuse can skip
		// createNewView; updateView always refills the row.
		if (convertView != null)
		{
			view = convertView;
		}
		else
		{
			view = createNewView(nItemViewType, position);
		}//else
		updateView(nItemViewType, position, view, parent);
		return view;
	}//getView()

	protected abstract View createNewView(int nItemViewType, int nPosition);

	protected abstract void updateView(int nItemViewType, int nPosition, View viewExisting, ViewGroup parent);

	protected void setDefaultClickCallbacks()
	{
		//Implement in sub-classes.
	}//setDefaultClickCallbacks()

	protected void setDefaultLongClickCallbacks()
	{
		//Implement in sub-classes.
	}//setDefaultLongClickCallbacks()

	protected void onItemClick(View view, int position, long id)
	{
		//Implement a switch statement to call the item-type-specific callbacks.
	}//onItemClick()

	/**
	 * Same dispatch as the long-click listener, but the callback's result is discarded.
	 */
	protected void onItemLongClick(View view, int position, long id)
	{
		TypedItemContainer tic = marItems.get(position);
		int nItemViewType = tic.getType();
		Object objItem = tic.getItem();
		LongClickCallback callback = marLongClickCallbacks.get(nItemViewType);
		if (callback != null)
			callback.onLongClick(this, view, position, id, objItem);
	}//onItemLongClick()

	public void addItemHead(TypedItemContainer tic)
	{
		int nItemViewType = tic.getType();
		// The run for this type starts right after all items counted before it, so inserting there
		// makes the item first in its run; for runs of sizes 2, 3, 1, a new type-1 head goes to
		// index 2.
		int nItemsBeforeCount = mChainedArrays.getItemsBeforeCount(nItemViewType);
		//Insert the new item at the top of the [nItemViewType] sub-array.
		int nIndex = nItemsBeforeCount;
		marItems.add(nIndex, tic);
		mChainedArrays.incrementArraySize(nItemViewType);
		notifyDataSetChanged();
	}//addItemHead()

	public void addItemTail(TypedItemContainer tic)
	{
		int nItemViewType = tic.getType();
		int nItemsBeforeCount = mChainedArrays.getItemsBeforeCount(nItemViewType);
		int nItemsExistingCount = mChainedArrays.getArraySize(nItemViewType);
		//Insert the item at the end of the [nItemViewType] sub-array.
		int nIndex = nItemsBeforeCount + nItemsExistingCount;
		marItems.add(nIndex, tic);
		mChainedArrays.incrementArraySize(nItemViewType);
		notifyDataSetChanged();
	}//addItemTail()

	public void insertItem(int nIndex, TypedItemContainer tic)
	{
		int nItemViewType = tic.getType();
		// No bounds are derived here: the caller must pick an index within or at an edge of this
		// type's run, otherwise the counts no longer match the list layout.
		marItems.add(nIndex, tic);
		mChainedArrays.incrementArraySize(nItemViewType);
		notifyDataSetChanged();
	}//insertItem()

	/**
	 * Builds a new list rather than editing in place. Example with runs 2, 3, 1 and four
	 * replacements for type 1: indices 0-1 are copied, four wrapped items follow, the count
	 * becomes 4, then the tail loop copies old index 5 (start 2 + 3, end 5 + 1), giving seven
	 * items.
	 */
	public void replaceItems(int nItemViewType, List<?> arReplacementItems)
	{
		//Replace the array of [nItemViewType] items in marItems.
		int nItemsBeforeCount = mChainedArrays.getItemsBeforeCount(nItemViewType);
		int nItemsExistingCount = mChainedArrays.getArraySize(nItemViewType);
		int nItemsReplacementCount = arReplacementItems.size();
		int nItemsAfterCount = mChainedArrays.getItemsAfterCount(nItemViewType);
		int nItemsNewCount = nItemsBeforeCount + nItemsReplacementCount + nItemsAfterCount;
		ArrayList<TypedItemContainer> arItemsNew =
			new ArrayList<TypedItemContainer>(nItemsNewCount);
		//Copy the sub-arrays before [nItemViewType].
		for (int i = 0; i < nItemsBeforeCount; i++)
			arItemsNew.add(marItems.get(i));
		//Copy the replacement items with their content view type wrapped with them.
		for (Object objItem : arReplacementItems)
		{
			TypedItemContainer tic = new TypedItemContainer(nItemViewType, objItem);
			arItemsNew.add(tic);
		}//for
		//Adjust the size of the current sub-array located in the new array.
		mChainedArrays.setArraySize(nItemViewType, nItemsReplacementCount);
		int nIndexStart = nItemsBeforeCount + nItemsExistingCount;
		int nIndexEnd = nIndexStart + nItemsAfterCount;
		//Copy the rest of the sub-arrays ([nItemViewType + 1, mnViewTypeCount-1]).
		for (int i = nIndexStart; i < nIndexEnd; i++)
			arItemsNew.add(marItems.get(i));
		//Replace marItems.
		marItems = arItemsNew;
		// marItems now refers to the new list, so a reference obtained earlier from getItems or
		// passed to the constructor no longer reflects the adapter.
		notifyDataSetChanged();
	}//replaceItems()

	public void removeItem(int nIndex)
	{
		TypedItemContainer tic = marItems.get(nIndex);
		// The type is read before removal so that the correct run's count is decremented.
		int nItemViewType = tic.getType();
		marItems.remove(nIndex);
		mChainedArrays.decrementArraySize(nItemViewType);
		notifyDataSetChanged();
	}//removeItem()

	/**
	 * Linear scan returning the first index where the predicate matches, or -1 when none does or
	 * the list is null.
	 */
	public <T> int indexOf(MatchPredicate<T> predicate, T cond)
	{
		int nIndex = -1;
		if (marItems != null)
		{
			int nItemCount = marItems.size();
			for (int i = 0; i < nItemCount; i++)
			{
				TypedItemContainer tic = marItems.get(i);
				if (predicate.matches(tic, cond))
				{
					nIndex = i;
					break;
				}//if
			}//for
		}//if
		return nIndex;
	}//indexOf()

	public interface MatchPredicate<T>
	{
		boolean matches(TypedItemContainer tic, T cond);
	}//MatchPredicate

	public interface ClickCallback
	{
		void onClick(HeterogeneousGroupsAdapter adapter, View view, int nPosition, long id, Object objItem);
	}//ClickCallback

	public interface LongClickCallback
	{
		boolean onLongClick(HeterogeneousGroupsAdapter adapter, View view, int nPosition, long id, Object objItem);
	}//LongClickCallback
}//HeterogeneousGroupsAdapter
