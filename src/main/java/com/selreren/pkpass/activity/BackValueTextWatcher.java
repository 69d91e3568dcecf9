/*
 * Text watcher that hides the error on one text input layout as soon as its edit text is no longer
 * empty. Only onTextChanged does any work; the other two callbacks are empty.
 */
package com.selreren.pkpass.activity;

import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

class BackValueTextWatcher implements TextWatcher {
    final CreateActivity activity;
    final EditText etBackValue;
    final TextInputLayout tilBackValue;

    BackValueTextWatcher(final CreateActivity activity, final EditText etBackValue, final TextInputLayout tilBackValue) {
        this.activity = activity;
        this.etBackValue = etBackValue;
        this.tilBackValue = tilBackValue;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // The field is read directly rather than through s. An empty field leaves any error in
        // place, so this watcher can only clear an error, never set one.
        if (!etBackValue.getText().toString().equals("")) {
            tilBackValue.setError(null);
            tilBackValue.setErrorEnabled(false);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
