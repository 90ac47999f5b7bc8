/*
 * Shows a full-screen progress dialog that the back key can't cancel, one per TransitionManager.
 * It counts nested show and hide calls, so the dialog is released only when the last caller hides
 * it. The static holders map is guarded by one static lock, and show force-hides every other
 * tracked manager before tracking the given one. hide decrements the counter; at zero, or when
 * forced, it asks the manager to release its controller and drops the entry. The attached flag
 * follows the fragment's attach and detach lifecycle.
 */
package com.dorritor.ja.catalogue.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.dorritor.de2.catalogue.R;
import com.dorritor.ja.catalogue.components.common.Logger;
import com.dorritor.catalogue.presentation.TransitionManager;

import java.util.HashMap;
import java.util.Map;

public class ProgressDialog extends DialogFragment {
    // Each manager maps to a one-element counter of pending show requests.
    private static final Map<int[], TransitionManager> holders = new HashMap<>();
    /**
     * The lock is static, so calls for every manager serialise on one monitor. show calls hide
     * while holding it, which Java's reentrant monitors allow.
     */
    private static final Object lock = new Object();
    private boolean attached;

    public static void hide(@NonNull TransitionManager manager, boolean force) {
        synchronized(lock) {
            int[] key = null;
            // Arrays use identity equality, so the int[] key is found by scanning values and can
            // be mutated in place without rehashing.
            for(Map.Entry<int[], TransitionManager> entry : holders.entrySet()) {
                int[] count = entry.getKey();
                TransitionManager value = entry.getValue();
                if(value == manager) {
                    key = count;
                    count[0]--;
                    Logger.logVerbose("ProgressDialog", "hide: key=" + key.hashCode() + " count=" + count[0]);
                    // Example: after two shows, hide(m, false) leaves 1 and keeps the dialog, and
                    // a second hide reaches 0, releases the controller and removes the entry. With
                    // force, any count is released and zeroed at once.
                    if(count[0] == 0 || force) {
                        manager.releaseController();
                        count[0] = 0;
                        break;
                    }
                }
            }
            // Only a zeroed counter is removed, so after a partial hide the entry stays and later
            // hides can still find it.
            if(key != null && key[0] == 0) {
                holders.remove(key);
            }
        }
    }

    public static void show(@NonNull TransitionManager manager) {
        synchronized(lock) {
            if(holders.containsValue(manager)) {
                int[] key = null;
                // Iterates over a copy because the nested hide calls remove entries from holders.
                for(Map.Entry<int[], TransitionManager> entry : new HashMap<>(holders).entrySet()) {
                    int[] count = entry.getKey();
                    TransitionManager value = entry.getValue();
                    if(value == manager) {
                        key = count;
                        count[0]++;
                        Logger.logVerbose("ProgressDialog", "show: key=" + key.hashCode() + " count=" + count[0]);
                        // Only the step from 0 to 1 creates a dialog; further shows just raise the
                        // count.
                        if(count[0] == 1) {
                            manager.showPendingDialog(new ProgressDialog());
                        }
                    } else {
                        if(value != null) {
                            hide(value, true);
                            count[0] = 0;
                        }
                    }
                }
                // Rebuilds the map with the matching counter alone, dropping the managers that
                // were just zeroed.
                holders.clear();
                holders.put(key, manager);
            } else {
                // A different manager still tracked has its dialog force-dismissed first.
                for(TransitionManager value : new HashMap<>(holders).values()) {
                    hide(value, true);
                }
                // A fresh counter starting at 1 stands for this first show.
                int[] key = new int[1];
                key[0]++;
                Logger.logVerbose("ProgressDialog", "show: key=" + key.hashCode() + " count=" + key[0]);
                holders.put(key, manager);
                manager.showPendingDialog(new ProgressDialog());
            }
        }
    }

    public boolean isAttached() {
        return attached;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Set under the instance monitor, so notifyAll wakes any thread waiting on this fragment
        // for attachment.
        synchronized(this) {
            attached = true;
            notifyAll();
        }
    }

    @Override @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getContext(), R.style.TransparentDialogTheme);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        // The full-screen flag and the unchanged soft-input state stop the overlay from resizing
        // the window or toggling the keyboard.
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED);

        // Swallow the back key so the progress dialog can't be cancelled
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Returning true consumes the back key; every other key returns false and gets the
                // dialog's default handling.
                return keyCode == KeyEvent.KEYCODE_BACK;
            }
        });

        return dialog;
    }

    @Override
    public @Nullable View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_progressbar, container, false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared without the monitor or a notify; only the attach side wakes waiters.
        attached = false;

    }
}
