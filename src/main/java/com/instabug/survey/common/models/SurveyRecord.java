/*
 * Serializable per-survey record of identity, timing, counters, state flags, targeting rules and
 * availability. It is kept as plain fields with getters and setters and does no validation.
 */
package com.instabug.survey.common.models;

import java.io.Serializable;

public class SurveyRecord implements Serializable {

    private int id;
    private String name;

    private long timestamp;
    private long showTime;
    private long createdAt;

    private int answerCount;
    private int eventCount;
    private int showCount = 0;

    private boolean dismissed;
    private boolean sent;
    private boolean enabled;
    private boolean answered;

    /**
     * Non-null after construction unless setTargeting is given null.
     */
    private TargetingRules targeting;
    private Availability availability;

    /**
     * A new record starts enabled, not sent, not dismissed and NOT_AVAILABLE, with fresh targeting
     * rules; name stays null and the three time fields stay 0 until they are set.
     */
    public SurveyRecord(int id) {
        this.id = id;
        dismissed = false;
        this.sent = false;
        availability = Availability.NOT_AVAILABLE;
        this.enabled = true;
        this.targeting = new TargetingRules();
        // Answer and event counts start at -1, so each reads 0 after its first increment, while
        // showCount starts at 0 and reads 1 after its first increment.
        this.answerCount = -1;
        this.eventCount = -1;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setAnswerCount(int answerCount) {
        this.answerCount = answerCount;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public int getAnswerCount() {
        return answerCount;
    }

    public int getShowCount() {
        return showCount;
    }

    public long getShowTime() {
        return showTime;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public Availability getAvailability() {
        return availability;
    }

    public TargetingRules getTargeting() {
        return targeting;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns nothing, unlike incrementAnswerCount; the new value is read through getEventCount.
     */
    public void incrementEventCount() {
        eventCount++;
    }

    /**
     * Pre-increments and returns the new count; for example, -1 becomes 0 and 0 is returned.
     */
    public int incrementAnswerCount() {
        return ++answerCount;
    }

    /**
     * Increments the field, then passes the same new value to setShowCount, which stores it again;
     * for example, 2 becomes 3.
     */
    public void incrementShowCount() {
        setShowCount(++showCount);
    }

    public boolean isAnswered() {
        return answered;
    }

    public boolean isDismissed() {
        return dismissed;
    }

    public boolean isSent() {
        return sent;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public int getId() {
        return id;
    }

    public int getEventCount() {
        return eventCount;
    }

    public void setSent(boolean sent) {
        this.sent = sent;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setTargeting(TargetingRules targeting) {
        this.targeting = targeting;
    }

    public void setShowTime(long showTime) {
        this.showTime = showTime;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public void setEventCount(int eventCount) {
        this.eventCount = eventCount;
    }

    public void setDismissed(boolean dismissed) {
        this.dismissed = dismissed;
    }

    public void setShowCount(int showCount) {
        this.showCount = showCount;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public void setAvailability(Availability availability) {
        this.availability = availability;
    }

    public void setAnswered(boolean answered) {
        this.answered = answered;
    }
}
