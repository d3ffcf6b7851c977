package com.instabug.bug.invocation;

import androidx.annotation.Nullable;

import com.instabug.library.core.plugin.PluginPromptOption;
import com.instabug.library.invocation.InstabugInvocationEvent;

import java.util.ArrayList;
import java.util.Arrays;

/** How the user opens the SDK, as the host app set it, and the options that the SDK then offers. */
public class InvocationManager {
    /**
     * One instance per process, built when the class loads.
     */
    private static final InvocationManager INSTANCE = new InvocationManager();

    @Nullable
    private volatile InstabugInvocationEvent[] invocationEvents;
    @Nullable
    private volatile ArrayList<PluginPromptOption> promptOptions;

    public static InvocationManager getInstance() {
        return INSTANCE;
    }

    /** Null until the host app sets them. */
    public InstabugInvocationEvent[] getInvocationEvents() {
        return invocationEvents;
    }

    public void setInvocationEvents(InstabugInvocationEvent... invocationEvents) {
        // The array is kept as given, not copied, so a caller that later changes it changes what
        // is returned.
        this.invocationEvents = invocationEvents;
    }

    public boolean isInvocationEventScreenShot() {
        // Read once into a local, so a concurrent set cannot swap the array between the null check
        // and the search.
        InstabugInvocationEvent[] events = invocationEvents;
        return events != null && Arrays.asList(events).contains(InstabugInvocationEvent.SCREENSHOT);
    }

    @Nullable
    public ArrayList<PluginPromptOption> getPromptOptions() {
        return promptOptions;
    }

    public void setPromptOptions(@Nullable ArrayList<PluginPromptOption> promptOptions) {
        this.promptOptions = promptOptions;
    }
}
