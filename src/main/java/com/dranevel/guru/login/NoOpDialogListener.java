package com.dranevel.guru.login;

import android.content.DialogInterface;

/**
 * Stateless click handler that does nothing, kept as one shared instance.
 */
final class NoOpDialogListener implements DialogInterface.OnClickListener {
    public static final NoOpDialogListener INSTANCE = new NoOpDialogListener();

    @Override
    public final void onClick(DialogInterface dialog, int id) {
    }
}
