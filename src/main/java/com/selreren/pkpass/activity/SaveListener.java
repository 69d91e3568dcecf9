/*
 * Dialog button handler that sets the saved flag of the pass at the position given at
 * construction, redraws that row and shows a short confirmation toast.
 */
package com.selreren.pkpass.activity;

import android.content.DialogInterface;
import android.widget.Toast;

class SaveListener implements DialogInterface.OnClickListener {

    final ScanActivity outer;
    final int position;

    SaveListener(ScanActivity outer, int position) {
        this.outer = outer;
        this.position = position;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        outer.passList.get(position).setSaved(true);
        // A single-row notify is enough, because only this pass's flag changed.
        outer.passAdapter.notifyItemChanged(position);
        Toast.makeText(outer.getApplicationContext(), "Passbook file was successfully saved.", Toast.LENGTH_SHORT).show();
    }
}
