/*
 * Lets DropdownMenu learn which DropdownItem was tapped.
 */
package com.veltarex.shopandgive.ui.custom.dropdown;

public interface DropdownItemClickListener {

    void dropdownItemClicked(DropdownItem item);

}
