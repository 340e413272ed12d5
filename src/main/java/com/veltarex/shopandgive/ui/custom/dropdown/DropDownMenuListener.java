/*
 * Receives DropdownMenu's item picks with position and label, and list/grid toggles.
 */
package com.veltarex.shopandgive.ui.custom.dropdown;

public interface DropDownMenuListener {

    void leftMenuItemSelected(int posn,String item);
    void rightMenuItemSelected(int posn,String item);
    void listViewSelected();
    void gridViewSelected();

}
