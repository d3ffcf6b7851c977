/*
 * Shows disclaimer items in a list, reports taps on clickable items to the host activity through
 * Callbacks, and swaps the toolbar title while visible. onAttach captures the listener and title
 * host, initViews builds the list and saves the current title before setting its own, onDestroy
 * restores the saved title and onDetach drops the host.
 */
package com.instabug.bug.view.disclaimer;

import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.instabug.bug.R;
import com.instabug.bug.view.ToolbarTitleHost;
import com.instabug.library.core.ui.InstabugBaseFragment;
import com.instabug.library.util.KeyboardUtils;

public class DisclaimerFragment extends InstabugBaseFragment {

    public interface Callbacks {
        void onDisclaimerItemSelected(DisclaimerItem disclaimerItem);
    }

    ListView listView;
    DisclaimerAdapter adapter;
    Callbacks listener;
    ToolbarTitleHost toolbarTitleHost;
    CharSequence savedTitle;

    public static DisclaimerFragment newInstance() {
        return new DisclaimerFragment();
    }

    /**
     * Starts empty, so a restore writes an empty title if no title was ever captured.
     */
    public DisclaimerFragment() {
        savedTitle = "";
    }

    @Override
    protected int getLayout() {
        return R.layout.instabug_lyt_disclaimer;
    }

    @Override
    protected void initViews(View rootView, Bundle savedInstanceState) {

        // Hides any open keyboard as soon as the list is shown.
        if (getActivity() != null) {
            KeyboardUtils.hide(getActivity());
        }

        if (getContext() != null) {
            adapter = new DisclaimerAdapter(getContext(), DisclaimerDataProvider.getDisclaimerItems());
        }

        listView = (ListView) findViewById(R.id.instabug_disclaimer_list);

        // The adapter exists only when a context was available, and the click listener is
        // installed only when both list and adapter exist.
        if (listView != null && adapter != null) {
            listView.setAdapter(adapter);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (adapter != null) {
                        DisclaimerItem disclaimerItem = adapter.getItem(position);

                        // Taps on non-clickable rows are ignored.
                        if (disclaimerItem.isClickable()) {
                            dispatchItemClick(disclaimerItem);
                        }
                    }
                }
            });
        }

        // The current title is saved before being replaced so onDestroy can put it back.
        if (toolbarTitleHost != null) {
            savedTitle = toolbarTitleHost.getToolbarTitle();
            toolbarTitleHost.setToolbarTitle(getLocalizedString(R.string.ib_str_report_data));
        }

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Both casts happen only when the activity is a ToolbarTitleHost; otherwise listener and
        // host stay null, so clicks and title changes do nothing. A failed cast is rethrown with a
        // message naming the context.
        if (getActivity() instanceof ToolbarTitleHost) {
            try {
                listener = (Callbacks) context;
                toolbarTitleHost = (ToolbarTitleHost) getContext();
            } catch (ClassCastException e) {
                throw new ClassCastException(context.toString() + " must implement DisclaimerFragment.Callbacks");
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Enables the options menu so onCreateOptionsMenu below is called.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removes items already in the menu before calling super.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The title is put back only while still attached, since onDetach clears toolbarTitleHost.
        if (toolbarTitleHost != null)
            toolbarTitleHost.setToolbarTitle(String.valueOf(savedTitle));
    }

    @Override
    public void onDetach() {
        super.onDetach();
        toolbarTitleHost = null;
    }

    private void dispatchItemClick(DisclaimerItem disclaimerItem) {
        // Clicks are dropped when no listener was captured in onAttach.
        if (listener != null) {
            listener.onDisclaimerItemSelected(disclaimerItem);
        }
    }
}
