/*
 * Button handler for a dialog that closes the dialog when pressed and changes nothing in the scan
 * screen's list or adapter.
 */
package com.selreren.pkpass.activity;

import android.content.DialogInterface;

class CancelListener implements DialogInterface.OnClickListener {

    final ScanActivity outer;

    CancelListener(ScanActivity outer) {
        this.outer = outer;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }
}
