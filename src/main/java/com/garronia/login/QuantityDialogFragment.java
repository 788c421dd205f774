package com.garronia.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;

import com.garronia.model.CartItem;

/**
 * Asks for a new quantity of a cart line (argument "item", a CartItem) and hands it to the
 * hosting activity, which implements QuantityChangeListener.
 */
public class QuantityDialogFragment extends DialogFragment {

    public interface QuantityChangeListener {
        void onQuantityEntered(DialogFragment dialog, CartItem item, int quantity);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final CartItem item = getArguments() == null ? null : (CartItem) getArguments().getParcelable("item");
        final EditText input = new EditText(getActivity());
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        if (item != null) {
            input.setText(String.valueOf(item.quantity));
            input.setSelection(input.getText().length());
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        if (item != null && item.product != null) {
            builder.setTitle(item.product.name);
        }
        return builder.setView(input)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Activity activity = getActivity();
                        String text = input.getText().toString().trim();
                        if (item == null || text.isEmpty() || !(activity instanceof QuantityChangeListener)) {
                            return;
                        }
                        try {
                            int quantity = Integer.parseInt(text);
                            ((QuantityChangeListener) activity).onQuantityEntered(QuantityDialogFragment.this, item, quantity);
                        } catch (NumberFormatException e) {
                            // Too long for a number: nothing is changed.
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
