/*
 * Dialog button listener whose onClick is empty, so a click does nothing.
 */
package app.data;

import android.content.DialogInterface;

public final class DialogIgnoreClick implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int id) {}
        }
