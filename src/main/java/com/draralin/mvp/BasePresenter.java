package com.draralin.mvp;

import android.content.Context;

import com.hannesdorfmann.mosby3.mvp.MvpBasePresenter;

import io.realm.Realm;

/**
 * Base of the app's presenters: the context it was made with, the attached view (getView) and a
 * Realm for the UI thread, opened on first use and closed when the presenter is destroyed.
 */
public class BasePresenter<V extends MvpView> extends MvpBasePresenter<V> {
    private final Context context;
    private Realm realm;

    public BasePresenter(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public Realm getRealm() {
        // Opened on first use, so a presenter that never touches the database opens no Realm; the
        // Realm is bound to the calling thread.
        if (realm == null) {
            realm = Realm.getDefaultInstance();
        }
        return realm;
    }

    /** Called by BaseMvpActivity when its screen is shown (onResume) or hidden (onPause). */
    public void onViewVisibilityChanged(boolean visible) {
    }

    /** Called by BaseMvpFragment when its page becomes active or inactive. */
    public void onActiveChanged(boolean active) {
    }

    @Override
    public void destroy() {
        super.destroy();
        // Only a Realm this presenter opened is closed; nulled so a later getRealm opens a fresh
        // one.
        if (realm != null) {
            realm.close();
            realm = null;
        }
    }
}
