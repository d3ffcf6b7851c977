/*
 * Builds each feature-request screen in code: a vertical layout with a bar in the primary color,
 * then the subclass's layout filling the rest. The subclass supplies the close action, the title
 * and the layout. Its addPrimaryAction adds actions to actionButtons, which onCreateView clears
 * first and then reads. Each action view is tagged with its title resource so findActionView can
 * reach it later. initViews runs on the inflated layout once the view exists.
 */
package com.instabug.featuresrequest.ui.custom;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.instabug.library.core.ui.BaseContract;
import com.instabug.library.settings.SettingsManager;
import com.instabug.library.view.ViewUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A feature-request screen: a bar with the close action, the title and the screen's own actions,
 * above the screen's layout.
 */
public abstract class FeaturesRequestBaseFragment extends Fragment implements BaseContract.View {
    @Nullable
    protected BaseContract.Presenter presenter;
    @Nullable
    protected View rootView;
    /**
     * Filled by addPrimaryAction during onCreateView; changes made later do not reach the bar.
     */
    protected final List<ActionButton> actionButtons = new ArrayList<>();
    @Nullable
    private ViewGroup bar;

    protected abstract int getLayoutResId();

    protected abstract String getTitleText();

    protected abstract ActionButton createCloseButton();

    protected abstract void addPrimaryAction();

    protected abstract void initViews(View view, @Nullable Bundle savedInstanceState);

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Context context = inflater.getContext();
        LinearLayout screen = new LinearLayout(context);
        screen.setOrientation(LinearLayout.VERTICAL);
        LinearLayout bar = new LinearLayout(context);
        this.bar = bar;
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setBackgroundColor(SettingsManager.getInstance().getPrimaryColor());
        int padding = ViewUtils.convertDpToPx(context, 8);
        bar.setPadding(padding, padding, padding, padding);
        bar.addView(createActionView(context, createCloseButton()));
        TextView title = new TextView(context);
        title.setText(getTitleText());
        title.setTextColor(Color.WHITE);
        title.setTextSize(20);
        title.setPadding(padding, 0, padding, 0);
        // Zero width with weight 1 lets the title take the space left between the close action and
        // the other actions.
        bar.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // Cleared first because the view can be created again for the same fragment, which would
        // otherwise add each action twice.
        actionButtons.clear();
        addPrimaryAction();
        for (ActionButton button : actionButtons) {
            bar.addView(createActionView(context, button));
        }
        // Inflated against the screen for its layout parameters but not attached, so it can be
        // added below the bar with its own weight.
        rootView = inflater.inflate(getLayoutResId(), screen, false);
        screen.addView(bar);
        // Zero height with weight 1 makes the layout fill the height under the bar.
        screen.addView(rootView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        return screen;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Passes the inflated layout, not the whole screen, so subclasses find their views without
        // the bar.
        initViews(rootView, savedInstanceState);
    }

    /** The bar's view of the action with this title: a TextView for a text action. */
    @Nullable
    protected View findActionView(int titleRes) {
        // Null before onCreateView; the lookup matches the Integer tag set in createActionView, so
        // the title resource must match the one the action was built with.
        return bar == null ? null : bar.findViewWithTag(titleRes);
    }

    protected String getLocalizedString(int resId) {
        Context context = getContext();
        // Empty text while the fragment has no context.
        return context == null ? "" : context.getString(resId);
    }

    private View createActionView(Context context, ActionButton button) {
        View view;
        if (button.type == ActionButton.ButtonType.TEXT) {
            TextView text = new TextView(context);
            text.setText(getLocalizedString(button.titleRes));
            text.setTextColor(Color.WHITE);
            // For a text action, iconRes is drawn as the background rather than as an icon.
            text.setBackgroundResource(button.iconRes);
            int padding = ViewUtils.convertDpToPx(context, 8);
            text.setPadding(2 * padding, padding, 2 * padding, padding);
            view = text;
        } else {
            ImageButton icon = new ImageButton(context);
            icon.setImageResource(button.iconRes);
            icon.setBackgroundColor(Color.TRANSPARENT);
            icon.setContentDescription(getLocalizedString(button.titleRes));
            view = icon;
        }
        view.setTag(button.titleRes);
        view.setOnClickListener(v -> button.listener.onAction());
        return view;
    }
}
