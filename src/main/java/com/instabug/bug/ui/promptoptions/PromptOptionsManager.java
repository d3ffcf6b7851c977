/*
 * Converts prompt options from InvocationManager into InvocationItem trees and starts the
 * invocation dialog activity on the main thread. showInvocationDialog builds its intent on the
 * calling thread from the localized header title and the converted current options.
 * launchInvocationDialog instead takes a caller-supplied title and item list and builds the intent
 * inside the main-thread task. Conversion is recursive: toInvocationItem maps one option and
 * toSubInvocationItems maps its sub-options with the new item as their parent, so each item links
 * both to its children and to its parent.
 */
package com.instabug.bug.ui.promptoptions;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.instabug.bug.invocation.InvocationManager;
import com.instabug.bug.invocation.invocationdialog.InstabugDialogActivity;
import com.instabug.bug.invocation.invocationdialog.InvocationItem;
import com.instabug.bug.invocation.invocationdialog.SpecialInvocationItem;
import com.instabug.library.InstabugCustomTextPlaceHolder;
import com.instabug.library.R;
import com.instabug.library.core.InstabugCore;
import com.instabug.library.core.plugin.PluginPromptOption;
import com.instabug.library.util.LocaleUtils;
import com.instabug.library.util.PlaceHolderUtils;
import com.instabug.library.util.threading.PoolProvider;

import java.util.ArrayList;

public class PromptOptionsManager {

    /**
     * Created lazily by getInstance and kept for the life of the process.
     */
    private static PromptOptionsManager instance = null;

    /**
     * Synchronized so two threads making the first call concurrently cannot create two instances.
     */
    public synchronized static PromptOptionsManager getInstance() {
        if (instance == null) {
            instance = new PromptOptionsManager();
        }
        return instance;
    }


    /**
     * @return List of all available invocation options.
     */
    private ArrayList getInvocationOptions() {
        // Reads and converts the options again on every call, so items always match the manager's
        // current options.
        return toInvocationItems(InvocationManager.getInstance().getPromptOptions());
    }

    /**
     * Only startActivity is posted to the main thread; the title lookup and item conversion run on
     * the caller's thread.
     */
    public void showInvocationDialog(final Activity activity, final Uri screenshotUri) {
        // Initialize intent
        final Intent intent = InstabugDialogActivity.getIntent(
                activity,
                getHeaderTitle(activity),
                screenshotUri,
                getInvocationOptions(),
                false
        );

        PoolProvider.postMainThreadTask(
                new Runnable() {
                    @Override
                    public void run() {
                        activity.startActivity(intent);
                    }
                }
        );
    }

    /**
     * Expects options already converted to InvocationItems; here the intent itself is also built
     * on the main thread.
     */
    public void launchInvocationDialog(final Activity activity, final Uri uri, final String headerTitle, final ArrayList options) {
        PoolProvider.postMainThreadTask(
                new Runnable() {
                    @Override
                    public void run() {
                        final Intent intent = InstabugDialogActivity.getIntent(
                                activity,
                                headerTitle,
                                uri,
                                options,
                                false);

                        activity.startActivity(intent);
                    }
                });
    }

    /**
     * Looks up the default title string for the locale InstabugCore reports for this context, then
     * passes it with the INVOCATION_HEADER key to PlaceHolderUtils, whose result becomes the
     * title.
     */
    private String getHeaderTitle(Context context) {
        return PlaceHolderUtils.getPlaceHolder(
                InstabugCustomTextPlaceHolder.Key.INVOCATION_HEADER,
                LocaleUtils.getLocaleStringResource(
                        InstabugCore.getLocale(context),
                        R.string.instabug_str_invocation_dialog_title,
                        context
                )
        );
    }

    private ArrayList toInvocationItems(ArrayList options) {
        ArrayList invocationItems = new ArrayList<>();

        // A null list gives a loop bound of 0 and so an empty result, and null entries are
        // skipped, so [a, null, b] yields two items; top-level items get a null parent.
        for (int i = 0; i < (options != null ? options.size() : 0); i++) {
            if (options.get(i) != null) {
                invocationItems.add(toInvocationItem((PluginPromptOption) options.get(i), null));
            }
        }

        return invocationItems;
    }

    public InvocationItem toInvocationItem(PluginPromptOption option, InvocationItem parentItem) {
        InvocationItem item;

        // An order of -1 marks a special option and produces a SpecialInvocationItem; any other
        // order is copied onto a plain InvocationItem.
        if (option.getOrder() == -1) {
            item = new SpecialInvocationItem();
            item.setOrder(-1);
        } else {
            item = new InvocationItem();
            item.setOrder(option.getOrder());
        }

        item.setIcon(option.getIcon());
        item.setTitle(option.getTitle());
        item.setDescription(option.getDescription());
        item.setNotificationCount(option.getNotificationCount());
        item.setInitialScreenshotRequired(option.isInitialScreenshotRequired());
        item.setParentItem(parentItem);
        // Sub-items are converted only after this item exists so each can hold it as parent;
        // recursion goes as deep as the sub-options nest.
        item.setSubItems(toSubInvocationItems(option.getSubOptions(), item));
        item.setIdentifier(option.getPromptOptionIdentifier());

        return item;
    }

    /**
     * Same null handling as toInvocationItems, but every item produced gets the given parent.
     */
    private ArrayList toSubInvocationItems(ArrayList options, InvocationItem parentItem) {
        ArrayList invocationItems = new ArrayList<>();

        for (int i = 0; i < (options != null ? options.size() : 0); i++) {
            if (options.get(i) != null) {
                invocationItems.add(toInvocationItem((PluginPromptOption) options.get(i), parentItem));
            }
        }

        return invocationItems;
    }
}
