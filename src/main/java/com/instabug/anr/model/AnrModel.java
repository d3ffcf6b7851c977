package com.instabug.anr.model;

import android.content.Context;

import androidx.annotation.Nullable;

import com.instabug.bganr.RenderedThreads;
import com.instabug.bganr.TraceParser;
import com.instabug.commons.models.Incident;
import com.instabug.commons.models.IncidentMetadata;
import com.instabug.library.model.State;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.InputStream;

import kotlin.Pair;

/** An ANR incident: the app's main thread was blocked. */
public class AnrModel {
    @Nullable
    private String errorJson;
    @Nullable
    private State state;
    @Nullable
    private String temporaryServerToken;

    /** The incident's JSON, whose "error" object holds the "exception" text. */
    @Nullable
    public String getErrorJson() {
        return errorJson;
    }

    public void setErrorJson(@Nullable String errorJson) {
        this.errorJson = errorJson;
    }

    @Nullable
    public State getState() {
        return state;
    }

    public void setState(@Nullable State state) {
        this.state = state;
    }

    /** The id the backend gave the incident, or a rate-limited one. */
    @Nullable
    public String getTemporaryServerToken() {
        return temporaryServerToken;
    }

    public void setTemporaryServerToken(@Nullable String temporaryServerToken) {
        this.temporaryServerToken = temporaryServerToken;
    }

    /** The session the ANR happened in. */
    public String sessionId = "";
    /**
     * Starts with no uuid, and AnrDetector can't drop such an ANR from the cache after sending it.
     */
    private IncidentMetadata metadata = new IncidentMetadata(null);
    /**
     * An ANR is a foreground one until set otherwise.
     */
    private Incident.Type type = Incident.Type.ANR;
    @Nullable
    private String version;
    @Nullable
    private File screenshotsDir;

    public IncidentMetadata getMetadata() {
        return metadata;
    }

    public void setMetadata(IncidentMetadata metadata) {
        this.metadata = metadata;
    }

    /** {@link Incident.Type#ANR} in the foreground, {@link Incident.Type#BG_ANR} in the background. */
    public Incident.Type getType() {
        return type;
    }

    public void setType(Incident.Type type) {
        this.type = type;
    }

    /** How the ANR was found: "v2" for those read from the exits the platform recorded. */
    @Nullable
    public String getVersion() {
        return version;
    }

    public void setVersion(@Nullable String version) {
        this.version = version;
    }

    /** The repro screenshots of the ANR's session, if it has any. */
    @Nullable
    public File getScreenshotsDir() {
        return screenshotsDir;
    }

    public void setScreenshotsDir(@Nullable File screenshotsDir) {
        this.screenshotsDir = screenshotsDir;
    }

    public static class Builder {
        /**
         * Together with EXCEPTION this gives the text "ANRError: Application Not Responding for at
         * least 5000 ms.", which the parser receives.
         */
        private static final String MESSAGE = "Application Not Responding for at least 5000 ms.";
        private static final String EXCEPTION = "ANRError: " + MESSAGE;

        /**
         * The ANR whose thread dump is [trace], or null when the dump holds no thread. Its state is
         * the one taken in its session, with the app's status at the ANR.
         */
        @Nullable
        public AnrModel build(Context context, InputStream trace, @Nullable State state, IncidentMetadata metadata,
                              String sessionId, @Nullable File screenshotsDir, boolean isForeground) throws JSONException {
            // The pair holds the rendered threads and a count that is stored as "dropped_frames".
            Pair<RenderedThreads, Integer> parsed = new TraceParser().parseTrace(trace, MESSAGE, EXCEPTION);
            RenderedThreads threads = parsed.getFirst();
            // A dump with no thread yields null, so no ANR is built from it.
            if (threads.getThreads().length() == 0) return null;
            AnrModel anr = new AnrModel();
            // The shape is {"error": {…, "name": "ANRError"}, "threads": […], "dropped_frames":
            // n}. The parser's error object gets its name set here.
            anr.setErrorJson(new JSONObject()
                    .put("error", threads.getError().put("name", "ANRError"))
                    .put("threads", threads.getThreads())
                    .put("dropped_frames", parsed.getSecond())
                    .toString());
            // When no state was taken, a new State is used, so the app status is always set. A
            // state that was passed in is itself changed.
            State anrState = state != null ? state : new State();
            anrState.setAppStatus(isForeground ? State.APP_STATUS_FOREGROUND : State.APP_STATUS_BACKGROUND);
            anr.setState(anrState);
            anr.setMetadata(metadata);
            anr.sessionId = sessionId;
            anr.setScreenshotsDir(screenshotsDir);
            // The type follows the same flag as the app status: ANR in the foreground, BG_ANR in
            // the background.
            anr.setType(isForeground ? Incident.Type.ANR : Incident.Type.BG_ANR);
            return anr;
        }
    }
}
