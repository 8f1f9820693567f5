// Stand-in for the XXPermissions library's request builder (com.hjq.permissions), not served by any registry.
// Permissions not yet granted are asked through a retained headless fragment, which reports the user's answer.
package com.hjq.permissions;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Checks each requested permission and, when all are granted, calls hasPermission at once;
 * otherwise it adds a headless RequestFragment that asks the system. That fragment splits the
 * answer into granted and denied lists, sets quick when a denied permission gets no rationale
 * prompt, calls hasPermission and then noPermission for whichever lists are non-empty, and removes
 * itself.
 */
public final class XXPermissions {
    private final Activity activity;
    private String[] permissions = new String[0];

    private XXPermissions(Activity activity) {
        this.activity = activity;
    }

    public static XXPermissions with(Activity activity) {
        return new XXPermissions(activity);
    }

    public XXPermissions permission(String... permissions) {
        this.permissions = permissions;
        return this;
    }

    /** Reports at once when everything is granted; else asks the user (callers are FragmentActivity screens). */
    public void request(OnPermission callback) {
        boolean all = true;
        for (String p : permissions) {
            all &= activity.checkSelfPermission(p) == PackageManager.PERMISSION_GRANTED;
        }
        if (all) {
            callback.hasPermission(new ArrayList<>(Arrays.asList(permissions)), true);
            return;
        }
        RequestFragment fragment = new RequestFragment();
        fragment.callback = callback;
        Bundle args = new Bundle();
        args.putStringArray(RequestFragment.PERMISSIONS, permissions);
        fragment.setArguments(args);
        ((FragmentActivity) activity).getSupportFragmentManager().beginTransaction()
                .add(fragment, RequestFragment.PERMISSIONS).commitAllowingStateLoss();
    }

    public static void gotoPermissionSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.getPackageName(), null));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static class RequestFragment extends Fragment {
        static final String PERMISSIONS = "xxpermissions";
        private static final int REQUEST_CODE = 1;
        OnPermission callback;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setRetainInstance(true);
            requestPermissions(getArguments().getStringArray(PERMISSIONS), REQUEST_CODE);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                               @NonNull int[] grantResults) {
            List<String> granted = new ArrayList<>();
            List<String> denied = new ArrayList<>();
            boolean quick = false;
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    granted.add(permissions[i]);
                } else {
                    denied.add(permissions[i]);
                    quick |= !shouldShowRequestPermissionRationale(permissions[i]);
                }
            }
            if (callback != null) {
                if (!granted.isEmpty()) {
                    callback.hasPermission(granted, denied.isEmpty());
                }
                if (!denied.isEmpty()) {
                    callback.noPermission(denied, quick);
                }
            }
            requireFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }
}
