/*
 * Single-method callback that receives the clicked View.
 */
package logi;

import android.view.View;

public interface SnackBarActionClickListener {
    void onClick(View view);
}
