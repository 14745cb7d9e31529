/*
 * Adapts the loader's updater to the loader2 updater interface by registering itself as that
 * updater's listener at construction. Progress callbacks store the latest received and total
 * counts for polling. The finish callback marks the wrapper finished and forwards the problem,
 * which may be null, to the finished listener if one is set.
 */
package com.lanladex.loader2.service.impl;

import com.lanladex.loader2.service.IFinishedListener;
import com.lanladex.loader2.service.IUpdater;
import com.lanladex.updater.IUpdaterListener;

/**
 * Wraps the loader's updater in the loader2 updater interface that applications see.
 */
public class LegacyUpdater implements IUpdater, IUpdaterListener {
    private boolean adhoc = true;
    private boolean finished;
    private int version;
    private IFinishedListener fl;
    private com.lanladex.updater.IUpdater updater;
    private int receivedItems;
    private int totalItems;

    public LegacyUpdater(com.lanladex.updater.IUpdater updater, int version, boolean adhoc) {
        this.adhoc = adhoc;
        this.finished = false;
        this.version = version;
        this.updater = updater;
        // Registering in the constructor means progress and finish events are seen from the moment
        // the wrapper exists; events fired earlier are not replayed.
        updater.addUpdateListener(this);
    }

    public int countReceivedItems() {
        return receivedItems;
    }

    public int countTotalItems() {
        return totalItems;
    }

    public String getLatestArrived() {
        // Item names are not tracked, so this always returns null, as does
        // `getLatestPendingRequest`.
        return null;
    }

    public String getLatestPendingRequest() {
        return null;
    }

    public Throwable getProblem() {
        // Read from the updater on each call, not from the value passed to `updateFinished`.
        return updater.getProblem();
    }

    public int getVersion() {
        return version;
    }

    public boolean isAdhoc() {
        return adhoc;
    }

    public boolean isFinished() {
        return finished;
    }

    public IFinishedListener setFinishedListener(IFinishedListener fl) {
        // Only one listener is held, and a new one replaces the previous one. A listener set after
        // the finish event is never called for that finish.
        this.fl = fl;
        return this.fl;
    }

    public void progress(int received, int total) {
        receivedItems = received;
        totalItems = total;
    }

    public void updateFinished(Throwable t) {
        this.finished = true;
        if (fl != null) {
            fl.notifyUpdateFinished(t);
        }
    }
}
