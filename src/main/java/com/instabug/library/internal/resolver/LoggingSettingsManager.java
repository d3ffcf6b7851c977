/*
 * Holds the current logging settings in memory, persists them as a JSON string through
 * SettingsManager, and reacts to level changes. The singleton constructor builds the level
 * listener and then restores any persisted settings without notifying it. updateSettings replaces
 * the settings from JSON, stores that JSON, and notifies the listener, which forwards the level to
 * on-disk logging and, for level 0, queues disposal of logging files on a worker thread.
 */
package com.instabug.library.internal.resolver;

import com.instabug.library.internal.dataretention.files.FilesDisposal;
import com.instabug.library.internal.orchestrator.ActionsOrchestrator;
import com.instabug.library.internal.orchestrator.DisposalAction;
import com.instabug.library.model.LoggingSettings;
import com.instabug.library.settings.SettingsManager;
import com.instabug.library.util.InstabugSDKLogger;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import org.json.JSONObject;

public class LoggingSettingsManager {

    /**
     * Volatile so a replacement made by updateSettings is seen by threads calling getSettings; it
     * stays null until settings are restored or updated.
     */
    private volatile LoggingSettings settings;

    private static LoggingSettingsManager instance;

    private LevelListener levelListener;

    private LoggingSettingsManager() {
        initLevelListener();
        loadSettings();
    }

    public synchronized static LoggingSettingsManager getInstance() {
        if (instance == null) {
            instance = new LoggingSettingsManager();
        }

        return instance;
    }


    public void updateSettings(JSONObject json) {
        // A null JSON resets to default settings, sends level 0, which starts file disposal, and
        // clears the persisted copy so loadSettings finds nothing to restore.
        if (json == null) {
            settings = new LoggingSettings();
            notifyLevelChanged(0);
            SettingsManager.getInstance().setLoggingFeatureSettings(null);
            return;
        }

        settings = parseSettings(json);

        SettingsManager.getInstance().setLoggingFeatureSettings(json instanceof JSONObject ? JSONObjectInstrumentation.toString(json) : json.toString());

        if (settings != null) {
            notifyLevelChanged(settings.getLevel());
        }

    }

    private LoggingSettings parseSettings(JSONObject json) {
        LoggingSettings settings = new LoggingSettings();
        settings.parse(json);
        return settings;
    }

    private void initLevelListener() {
        levelListener = new LevelListener() {
            @Override
            public void onLevelChanged(int newLevel) {
                InstabugSDKLogger.onDiskLoggingLevelChanged(newLevel);

                if (newLevel == 0) {
                    ActionsOrchestrator.obtainOrchestrator().addWorkerThreadAction(new DisposalAction(FilesDisposal.create())).orchestrate();
                }
            }
        };
    }

    private void loadSettings() {
        try {
            // A failure while reading or parsing the stored string is only logged and leaves
            // settings null.
            if (settings == null) {
                String serializedSettings = SettingsManager.getInstance().getLoggingFeatureSettings();
                if (serializedSettings != null) {
                    LoggingSettings settings = new LoggingSettings();
                    settings.fromJson(serializedSettings);
                    this.settings = settings;
                }
            }
        } catch (Exception e) {
            InstabugSDKLogger.e("IBG-Core", e.toString(), e);
        }
    }

    public LoggingSettings getSettings() {
        return settings;
    }

    /**
     * Rebuilds the listener when it is missing so the notification still reaches on-disk logging.
     */
    private void notifyLevelChanged(int newLevel) {
        if (levelListener == null) {
            initLevelListener();
        }
        levelListener.onLevelChanged(newLevel);
    }

    interface LevelListener {
        void onLevelChanged(int newLevel);
    }
}
