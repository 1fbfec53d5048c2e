/*
 * Click listener that calls AppUtil.canFetchNow only while AppUtil.progressVisible is false and
 * ignores clicks otherwise.
 */
package app.data;

import android.view.View;

 public final class ReloadClick implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (!AppUtil.progressVisible) {
                AppUtil.canFetchNow();
            }
        }
	}
