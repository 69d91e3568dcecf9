/*
 * Dialog button handler that just dismisses its dialog, leaving every pass, its saved flag and the
 * scan screen's rows as they were.
 */
package com.selreren.pkpass.activity;

import android.content.DialogInterface;

class DismissListener implements DialogInterface.OnClickListener {

    final ScanActivity outer;

    DismissListener(ScanActivity outer) {
        this.outer = outer;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }
}
