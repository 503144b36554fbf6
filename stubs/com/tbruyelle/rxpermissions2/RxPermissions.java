// Stand-in for RxPermissions (not served): asks the framework for permissions when subscribed and emits whether all were granted.
package com.tbruyelle.rxpermissions2;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;

import java.util.ArrayDeque;

/**
 * Each subscription asks for the permissions not yet granted, through a headless fragment of the
 * activity, then emits true when all are granted, false otherwise, and completes.
 */
public class RxPermissions {
    private static final String TAG = "RxPermissions";
    private final Activity activity;

    public RxPermissions(Activity activity) {
        this.activity = activity;
    }

    /**
     * With no permissions this emits true; RxPermissions throws IllegalArgumentException for an
     * empty request.
     */
    public Observable<Boolean> request(final String... permissions) {
        return Observable.create(emitter -> {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                ask(permissions, emitter);
            } else {
                new Handler(Looper.getMainLooper()).post(() -> ask(permissions, emitter));
            }
        });
    }

    private void ask(String[] permissions, ObservableEmitter<Boolean> emitter) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || allGranted(permissions)) {
            emitter.onNext(true);
            emitter.onComplete();
            return;
        }
        FragmentManager fragments = activity.getFragmentManager();
        PermissionsFragment fragment = (PermissionsFragment) fragments.findFragmentByTag(TAG);
        if (fragment == null) {
            fragment = new PermissionsFragment();
            fragments.beginTransaction().add(fragment, TAG).commitAllowingStateLoss();
            fragments.executePendingTransactions();
        }
        fragment.ask(permissions, emitter);
    }

    private boolean allGranted(String[] permissions) {
        for (String permission : permissions) {
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /** Asks one request at a time; a request made while one is pending waits for it. */
    public static class PermissionsFragment extends Fragment {
        private static final int REQUEST_CODE = 42;
        private final ArrayDeque<Pending> queue = new ArrayDeque<>();

        private static final class Pending {
            final String[] permissions;
            final ObservableEmitter<Boolean> emitter;

            Pending(String[] permissions, ObservableEmitter<Boolean> emitter) {
                this.permissions = permissions;
                this.emitter = emitter;
            }
        }

        void ask(String[] permissions, ObservableEmitter<Boolean> emitter) {
            queue.add(new Pending(permissions, emitter));
            if (queue.size() == 1) {
                requestPermissions(permissions, REQUEST_CODE);
            }
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            if (requestCode != REQUEST_CODE || queue.isEmpty()) {
                return;
            }
            Pending answered = queue.poll();
            boolean granted = grantResults.length > 0;
            for (int result : grantResults) {
                granted &= result == PackageManager.PERMISSION_GRANTED;
            }
            answered.emitter.onNext(granted);
            answered.emitter.onComplete();
            if (!queue.isEmpty()) {
                requestPermissions(queue.peek().permissions, REQUEST_CODE);
            }
        }
    }
}
