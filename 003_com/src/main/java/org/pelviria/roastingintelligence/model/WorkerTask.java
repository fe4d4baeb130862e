package org.pelviria.roastingintelligence.model;

import java.util.Date;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * A maintenance task (task instance) for the roaster's worker, e.g. cleaning the cyclone weekly.
 */
public class WorkerTask {

    public enum TaskStatus {
        TO_DO, IN_PROGRESS, DONE, NOT_DONE
    }

    public enum TaskFrequency {
        ONE_TIME, DAILY, WORKING_DAYS, WEEKLY, MONTHLY, HALF_YEARLY, YEARLY, ROAST_NUMBER, ROAST_DURATION, ROAST_VOLUME;

        /**
         * @return whether the task falls due by roasting (number, duration or volume of roasts), not by date
         */
        public boolean isProductionBased() {
            // The other frequencies fall due by date.
            return this == ROAST_NUMBER || this == ROAST_DURATION || this == ROAST_VOLUME;
        }
    }

    private Long _id;
    private String _name;
    private TaskStatus _status;
    private TaskFrequency _frequency;
    private String _comment;
    private Date _completionDate;
    // Whether the last change has reached the server; local only.
    private boolean _synced = true;

    public Long getId() {
        return _id;
    }

    public void setId(Long id) {
        _id = id;
    }

    public String getName() {
        return _name;
    }

    public void setName(String name) {
        _name = name;
    }

    public TaskStatus getStatus() {
        return _status;
    }

    public void setStatus(TaskStatus status) {
        _status = status;
    }

    public Date getCompletionDate() {
        return _completionDate;
    }

    public void setCompletionDate(Date completionDate) {
        _completionDate = completionDate;
    }

    public TaskFrequency getFrequency() {
        return _frequency;
    }

    public void setFrequency(TaskFrequency frequency) {
        _frequency = frequency;
    }

    public String getComment() {
        return _comment;
    }

    public void setComment(String comment) {
        _comment = comment;
    }

    /**
     * @return whether the task still waits to be done (to do or in progress)
     */
    @JsonIgnore
    public boolean isOpen() {
        // Done, not done and a null status all count as not open.
        return _status == TaskStatus.TO_DO || _status == TaskStatus.IN_PROGRESS;
    }

    @JsonIgnore
    public boolean isSynced() {
        return _synced;
    }

    @JsonIgnore
    public void setSynced(boolean synced) {
        _synced = synced;
    }
}
