/*
 * Callbacks a SegmentedButton fires after a tap, passing itself as source.
 */
package com.veltarex.shopandgive.ui.custom.segmentedbutton;

public interface SegmentedButtonListener {
    void leftOptionSelected(SegmentedButton segmentedButton);
    void rightOptionSelected(SegmentedButton segmentedButton);
}
