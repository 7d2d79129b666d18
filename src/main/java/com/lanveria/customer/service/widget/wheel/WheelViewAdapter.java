package com.lanveria.customer.service.widget.wheel;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

/**
 * Wheel items adapter interface
 */
public interface WheelViewAdapter {
    /**
     * Gets items count
     * @return the count of wheel items
     */
    public int getItemsCount();

    /**
     * Gets a wheel item by index.
     * @param index the item index
     * @param cachedView the old view for reuse if possible
     * @param parent the parent that this view will eventually be attached to
     * @return the wheel item View
     */
    public View getItem(int index, View cachedView, ViewGroup parent);

    /**
     * Gets a view that will be displayed as the first and last item in the wheel,
     * therefore it can't be scrolled
     * @param cachedView the old view for reuse if possible
     * @param parent the parent that this view will eventually be attached to
     * @return wheel empty item View
     */
    public View getEmptyItem(View cachedView, ViewGroup parent);

    /**
     * Registers an observer that is called when changes happen to the data used by this adapter.
     * @param observer the observer to be registered
     */
    public void registerDataSetObserver(DataSetObserver observer);

    /**
     * Unregisters an observer that is called when changes happen to the data used by this adapter.
     * @param observer the observer to be unregistered
     */
    public void unregisterDataSetObserver(DataSetObserver observer);
}
