/*
 * Dialog button handler that clears the saved flag of the pass at the position given at
 * construction, redraws that one row and confirms with a short toast.
 */
package com.selreren.pkpass.activity;

import android.content.DialogInterface;
import android.widget.Toast;

class RemoveListener implements DialogInterface.OnClickListener {

    final ScanActivity outer;
    final int position;

    RemoveListener(ScanActivity outer, int position) {
        this.outer = outer;
        this.position = position;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        outer.passList.get(position).setSaved(false);
        // Only this row is rebound, so its saved state shows without redrawing the whole list.
        outer.passAdapter.notifyItemChanged(position);
        Toast.makeText(outer.getApplicationContext(), "Passbook file was successfully removed.", Toast.LENGTH_SHORT).show();
    }
}
