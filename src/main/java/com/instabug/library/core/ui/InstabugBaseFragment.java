/*
 * Base fragment that inflates the layout a subclass names, then passes the inflated view to
 * initViews once the view is created. It keeps the root view so subclasses can look up child
 * views. It also reads strings in the locale that InstabugCore reports for the context.
 */
package com.instabug.library.core.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.instabug.library.core.InstabugCore;
import com.instabug.library.util.LocaleUtils;

/** An SDK screen: its layout, and its views set up once it is inflated. */
public abstract class InstabugBaseFragment extends Fragment {
    @Nullable
    private View rootView;

    protected abstract int getLayout();

    protected abstract void initViews(View rootView, @Nullable Bundle savedInstanceState);

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(getLayout(), container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view, savedInstanceState);
    }

    @Nullable
    protected View findViewById(int id) {
        // Null before onCreateView has run.
        return rootView == null ? null : rootView.findViewById(id);
    }

    /** The string in the SDK's locale. */
    protected String getLocalizedString(int resId) {
        Context context = getContext();
        // Returns an empty string when the fragment has no context, for example when it is
        // detached.
        return context == null ? "" : LocaleUtils.getLocaleStringResource(InstabugCore.getLocale(context), resId, context);
    }
}
