/*
 * Shared click handler with no logic for the SSO error dialog's OK button; the dialog closes
 * itself.
 */
package com.dranevel.guru.login;

import android.content.DialogInterface;

final class DismissListener implements DialogInterface.OnClickListener {
    public static final DismissListener INSTANCE = new DismissListener();

    @Override
    public final void onClick(DialogInterface dialog, int id) {
    }
}
