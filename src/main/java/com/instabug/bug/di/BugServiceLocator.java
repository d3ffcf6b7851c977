/*
 * Acts as a static registry for the bug-reporting module, handing out caches, configuration
 * objects, consent handling, proactive reporting, report presenters and screenshot invokers.
 * Stateful objects are built on first request and reused, and configuration accessors return
 * shared INSTANCE objects. The user consent gateway, network manager and task debouncer are built
 * anew on each call. Some objects are wired from others here: the consent manager feeds the
 * reporting controller, and the repro configurations feed analytics, the consent store and the
 * consent manager.
 */
package com.instabug.bug.di;

import com.instabug.bug.cache.BugCache;
import com.instabug.bug.cache.BugCacheStore;
import com.instabug.bug.cache.DefaultBugCache;
import com.instabug.bug.cache.InMemoryBugCache;
import com.instabug.bug.configurations.BugConfigurations;
import com.instabug.bug.configurations.BugConfigurationsProvider;
import com.instabug.bug.configurations.BugConfigurationsSettings;
import com.instabug.bug.configurations.DefaultBugConfigurations;
import com.instabug.bug.invocation.InvocationManager;
import com.instabug.bug.invocation.invoker.ScreenshotInvoker;
import com.instabug.bug.invocation.invoker.ScreenshotInvokerSource;
import com.instabug.bug.invocation.invoker.ScreenshotInvokerWrapper;
import com.instabug.bug.proactivereporting.FrustratingExperienceListener;
import com.instabug.bug.proactivereporting.ProactiveReportingManager;
import com.instabug.bug.proactivereporting.configs.ConfigHandler;
import com.instabug.bug.proactivereporting.configs.ProactiveReportingConfigParser;
import com.instabug.bug.proactivereporting.configs.ProactiveReportingConfigProvider;
import com.instabug.bug.proactivereporting.configs.ProactiveReportingConfigStore;
import com.instabug.bug.userConsent.ConsentConfigurationsAdapter;
import com.instabug.bug.userConsent.ConsentManager;
import com.instabug.bug.userConsent.DefaultConsentManager;
import com.instabug.bug.userConsent.DefaultUserConsentGateway;
import com.instabug.bug.userConsent.DefaultUserConsentStore;
import com.instabug.bug.userConsent.UserConsentGateway;
import com.instabug.bug.userConsent.UserConsentStore;
import com.instabug.bug.view.reporting.BaseReportPresenter;
import com.instabug.bug.view.reporting.DefaultReportingController;
import com.instabug.bug.view.reporting.ReportView;
import com.instabug.bug.view.reporting.ReportingController;
import com.instabug.commons.di.CommonsLocator;
import com.instabug.library.BuildFieldsProvider;
import com.instabug.library.WatchableSpansCacheDirectory;
import com.instabug.library.internal.servicelocator.CoreServiceLocator;
import com.instabug.library.logscollection.DataWatcher;
import com.instabug.library.networkv2.NetworkManager;
import com.instabug.library.screenshot.analytics.ProductAnalyticsCollector;
import com.instabug.library.util.TaskDebouncer;
import com.instabug.library.visualusersteps.ReproCapturingProxy;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class BugServiceLocator {

    /**
     * Cached instances stay null until their getter first runs. They are then kept, since nothing
     * here clears them.
     */
    private static BugCache bugCache;
    private static BugCacheStore bugCacheStore;
    private static BugCache inMemoryBugCache;
    private static ProductAnalyticsCollector productAnalytics;

    private static UserConsentStore userConsentStore;
    private static ConsentManager consentManager;

    private static FrustratingExperienceListener proactiveReporter;
    private static ReportingController reportingController;

    private static ScreenshotInvoker screenshotInvoker;

    @NotNull
    public static BugCache getBugCache() {
        if (bugCache == null) {
            bugCache = new DefaultBugCache();
        }
        return bugCache;
    }

    @NotNull
    public static BugCacheStore getBugCacheStore() {
        if (bugCacheStore == null) {
            bugCacheStore = new BugCacheStore();
        }
        return bugCacheStore;
    }

    @NotNull
    public static BugCache getInMemoryBugCache() {
        if (inMemoryBugCache == null) {
            inMemoryBugCache = new InMemoryBugCache();
        }
        return inMemoryBugCache;
    }

    @NotNull
    public static ProductAnalyticsCollector getProductAnalytics() {
        if (productAnalytics == null) {
            // Analytics combine the core common analytics collector with this module's repro
            // configurations instance.
            productAnalytics = new ProductAnalyticsCollector(CoreServiceLocator.getCommonAnalyticsCollector(), getReproConfigurations());
        }
        return productAnalytics;
    }

    @NotNull
    public static BugConfigurations getBugConfigurations() {
        // Both configuration getters return shared INSTANCE objects rather than caching fields in
        // this class.
        return DefaultBugConfigurations.INSTANCE;
    }

    @NotNull
    public static BugConfigurationsSettings getReproConfigurations() {
        return BugConfigurationsProvider.INSTANCE;
    }

    @NotNull
    public static UserConsentGateway getUserConsent() {
        // A new gateway is returned on every call, so callers share no gateway state.
        return new DefaultUserConsentGateway();
    }

    @NotNull
    public static FrustratingExperienceListener getProactiveReporter() {
        if (proactiveReporter == null) {
            // The proactive reporter is built over the proactive config store, the same instance
            // that getProactiveReportingConfigs returns.
            proactiveReporter = new ProactiveReportingManager(getProactiveReportingConfigs());
        }
        return proactiveReporter;
    }

    @NotNull
    public static DataWatcher getDataWatcher() {
        // The data watcher, repro proxy and repro screenshot cache directory are delegated to the
        // core and commons locators without caching here.
        return CoreServiceLocator.getHubDataWatcher();
    }

    @NotNull
    public static NetworkManager getNetworkManager() {
        // Each call creates a separate network manager.
        return new NetworkManager();
    }

    @NotNull
    public static ConfigHandler getProactiveConfigurations() {
        return ProactiveReportingConfigParser.INSTANCE;
    }

    @NotNull
    public static ProactiveReportingConfigProvider getProactiveReportingConfigs() {
        return ProactiveReportingConfigStore.INSTANCE;
    }

    @NotNull
    public static BaseReportPresenter getReportPresenter(ReportView view) {
        // Every presenter is created by one shared reporting controller, which is built on first
        // use with the consent manager.
        return getReportingController().createPresenter(view);
    }

    private static ReportingController getReportingController() {
        if (reportingController == null) {
            reportingController = new DefaultReportingController(getConsentManager());
        }

        return reportingController;
    }

    @NotNull
    public static ReproCapturingProxy getReproCapturingProxy() {
        return CommonsLocator.getReproProxy();
    }

    @NotNull
    public static WatchableSpansCacheDirectory getReproScreenshotsCacheDir() {
        return CommonsLocator.getReproScreenshotsCacheDir();
    }

    @Nullable
    public static ScreenshotInvoker getScreenshotInvoker() {
        // The invoker is created only when none exists yet, the build-version check passes and
        // screenshot is an invocation event. Otherwise the conditions are checked again on every
        // later call.
        if (screenshotInvoker == null
                && BuildFieldsProvider.INSTANCE.isAtleastVersion34OrAbove()
                && InvocationManager.getInstance().isInvocationEventScreenShot()) {
            screenshotInvoker = new ScreenshotInvokerWrapper(new ScreenshotInvokerSource(InvocationManager.getInstance()));
        }

        // Returns null while the conditions fail. Once created, the invoker is kept even if the
        // invocation events change later.
        return screenshotInvoker;
    }

    public static TaskDebouncer createTaskDebouncer() {
        // Each call builds a fresh debouncer with the value 3000, so separate callers never share
        // one debouncer.
        return new TaskDebouncer(3000);
    }

    public static UserConsentStore getUserConsentStore() {
        if (userConsentStore == null) {
            // The consent store reads from the repro configurations instance.
            userConsentStore = new DefaultUserConsentStore(getReproConfigurations());
        }
        return userConsentStore;
    }

    public static ConsentManager getConsentManager() {
        if (consentManager == null) {
            // The consent manager gets the consent store, an adapter over the repro
            // configurations, and the repro configurations themselves, so creating it may also
            // create the consent store.
            consentManager = new DefaultConsentManager(getUserConsentStore(), new ConsentConfigurationsAdapter(getReproConfigurations()), getReproConfigurations());
        }
        return consentManager;
    }
}
