/*
 * A dialog fragment showing the disclaimer with one accept button, which records acceptance
 * through DisclaimerPolicy.accept before the dialog closes.
 */
package legal;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import net.syronix.economiccalendar.R;

/**
 * The risk disclaimer; only its accept button closes it.
 */
public final class DisclaimerDialog extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Set on the fragment, so the back press and touches outside the dialog don't dismiss it.
        setCancelable(false);
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.disclaimer_title)
                .setMessage(R.string.disclaimer_text)
                .setPositiveButton(R.string.accept, (dialog, which) -> DisclaimerPolicy.accept())
                .create();
    }
}
