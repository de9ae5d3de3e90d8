/*
 * Opens and closes the single loading dialog, using LoadingDialogFragment's static instance as its
 * only state. show passes the option JSON string and callback id to the fragment as arguments, and
 * dismiss closes whatever instance is tracked.
 */
package com.torbenix.ejoysdk.loading;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.torbenix.ejoysdk.utils.LogUtil;

public class LoadingOpener {
    private static final String TAG = "LoadingOpener";

    public static void dismiss() {
        LoadingDialogFragment fragment = LoadingDialogFragment.getShowingInstance();
        if (fragment != null) {
            // DialogFragment.dismiss commits a fragment transaction, which throws
            // IllegalStateException after the activity has saved its state. Here that is logged
            // instead of being passed to the caller.
            try {
                fragment.dismiss();
            } catch(IllegalStateException ex) {
                LogUtil.e(TAG, "dismiss failed: " + ex.getMessage());
            }
        }
    }

    public static void show(Activity activity, String option, int cbid) throws Exception {
        LoadingDialogFragment fragment = LoadingDialogFragment.getShowingInstance();
        // A second request while one loading is tracked is dropped, and its cbid gets no reply
        // from here.
        if (fragment != null) {
            Log.d(TAG,"LoadingOpener loading has exist");
            return;
        }

        // These keys are the ones LoadingDialogFragment.initArguments reads in onCreate.
        Bundle args = new Bundle();
        args.putString("option", option);
        args.putInt("cbid", cbid);

        fragment = new LoadingDialogFragment();
        fragment.setArguments(args);
        fragment.show(activity.getFragmentManager(), "Loading DialogFragment");
    }
}
