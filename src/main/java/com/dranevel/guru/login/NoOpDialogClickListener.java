/*
 * A stateless shared listener for dialog buttons that only need to close the dialog;
 * LoginFragment's Google error dialog uses it for OK.
 */
package com.dranevel.guru.login;

import android.content.DialogInterface;

/** Dialog button listener that does nothing. */
final class NoOpDialogClickListener implements DialogInterface.OnClickListener {
    public static final NoOpDialogClickListener INSTANCE = new NoOpDialogClickListener();

    @Override
    public final void onClick(DialogInterface dialog, int which) {}
}
