/*
 * Pairs one root event summary with the summaries of its sub-events. Both are typed through
 * EventSummaryBase, so any implementation can be stored.
 */
package com.pelvivio.aps.onsite.datacenter.data;

import java.util.List;

public class EventReport {

    private EventSummaryBase rootEventSummary;

    /**
     * The wildcard lets a List<EventSummary> or a list of another subtype be assigned, but through
     * this reference nothing except null can be added to it.
     */
    private List<? extends EventSummaryBase> subEventSummaries;

    public EventSummaryBase getRootEventSummary() {
        return rootEventSummary;
    }

    public List<? extends EventSummaryBase> getSubEventSummaries() {
        return subEventSummaries;
    }

    public void setRootEventSummary(EventSummaryBase rootEventSummary) {
        this.rootEventSummary = rootEventSummary;
    }

    public void setSubEventSummaries(List<? extends EventSummaryBase> subEventSummaries) {
        this.subEventSummaries = subEventSummaries;
    }

    @Override
    public String toString() {
        return "EventReport{" +
                "rootEventSummary=" + rootEventSummary +
                ", subEventSummaries=" + subEventSummaries +
                '}';
    }
}
