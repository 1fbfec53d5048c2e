/*
 * Dialog button listener whose click handler runs no code at all.
 */
package app.data;

import android.content.DialogInterface;

 public final class DialogDismissClick implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int id) {
        }

        }
