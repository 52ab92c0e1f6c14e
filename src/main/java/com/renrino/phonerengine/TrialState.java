package com.renrino.phonerengine;

/** Whether a screen has offered its subscription yet: before, while and after it is shown. */
public enum TrialState {
    NOT_TRIED,
    TRYING,
    TRIED;

    public interface TrialCallback {
        /** Not offered yet: offer it now. */
        void onTrialRequested();

        /** Offered already: go on without it. */
        void onTrialSkipped();

        /** The offer is showing: wait for its result. */
        void onTrialDismissed();
    }

    public void handle(TrialCallback callback) {
        switch (this) {
            case NOT_TRIED:
                callback.onTrialRequested();
                break;
            case TRIED:
                callback.onTrialSkipped();
                break;
            default:
                callback.onTrialDismissed();
        }
    }
}
