package net.evberio.drama;

/**
 * Callback for notification on when Actor system has completed stop procedure.
 */
public interface ActorSystemStopCallback {
    /**
     * Called when Actor system is stopped. Note that once this callback is called, Threading executor
     * will be already shut down, so no more actors can be invoked
     */
    void onStopped();
}
