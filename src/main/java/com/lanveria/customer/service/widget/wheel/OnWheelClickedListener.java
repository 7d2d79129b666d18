package com.lanveria.customer.service.widget.wheel;

/**
 * Wheel clicked listener interface. The onItemClicked() method is called whenever a wheel item is
 * clicked (pressed on screen and pulled up without dragging). New Wheel position is then set and
 * OnWheelChangedListener#onChanged() is invoked.
 */
public interface OnWheelClickedListener {
    /**
     * Callback method to be invoked when current item clicked
     * @param wheel the wheel view
     * @param itemIndex the index of clicked item
     */
    void onItemClicked(WheelView wheel, int itemIndex);
}
