/*
 * Checked exception that passes only its reason message to Exception.
 */
package com.veltarex.shopandgive.util.error;

public class TGMInternalException extends Exception {

    public TGMInternalException(String reason) {
        super(reason);
    }

}
