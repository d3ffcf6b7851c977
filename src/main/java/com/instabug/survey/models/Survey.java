/*
 * Extends the shared survey record with an opt-in flag, an answers list and a localization. Its
 * history has no list of its own: it reads the targeting's event list, so the show events added
 * here go into that list. A survey counts as shown only while it is enabled and unanswered.
 */
package com.instabug.survey.models;

import com.instabug.library.util.TimeUtils;
import com.instabug.survey.common.models.Localization;
import com.instabug.survey.common.models.SurveyRecord;
import com.instabug.survey.common.models.SurveyEvent;

import java.util.ArrayList;
import java.util.List;

/** A survey: its record, its answers and its localization; its history is its targeting's events. */
public class Survey extends SurveyRecord {

    private boolean optInSurvey;
    /**
     * Final, so the list object never changes; the cache fills it in place through getAnswers, and
     * clearAnswers empties it.
     */
    private final ArrayList<String> answers = new ArrayList<>();
    private Localization localization = new Localization();

    public Survey(int id) {
        super(id);
    }

    public boolean isOptInSurvey() {
        return optInSurvey;
    }

    public void setOptInSurvey(boolean optInSurvey) {
        this.optInSurvey = optInSurvey;
    }

    /** The answers given so far, one per question. */
    public List<String> getAnswers() {
        // Returns the live list, so the caller's additions change this survey.
        return answers;
    }

    public Localization getLocalization() {
        return localization;
    }

    public void setLocalization(Localization localization) {
        this.localization = localization;
    }

    public ArrayList<SurveyEvent> getSurveyEvents() {
        return getTargeting().getEvents();
    }

    /**
     * True only when there is at least one event and the last one in the list is a dismiss. An
     * empty history gives false.
     */
    public boolean isLastEventDismiss() {
        ArrayList<SurveyEvent> events = getSurveyEvents();
        return !events.isEmpty() && SurveyEvent.DISMISS.equals(events.get(events.size() - 1).getType());
    }

    public void clearAnswers() {
        answers.clear();
    }

    /**
     * One timestamp is used for both the event and the show time, so the two always agree.
     */
    public void addShowEvent() {
        long now = TimeUtils.currentTimeMillis();
        getSurveyEvents().add(new SurveyEvent(SurveyEvent.SHOW, now));
        incrementShowCount();
        setShowTime(now);
    }

    /** An enabled survey is shown until it is answered. */
    public boolean shouldShow() {
        return isEnabled() && !isAnswered();
    }
}
