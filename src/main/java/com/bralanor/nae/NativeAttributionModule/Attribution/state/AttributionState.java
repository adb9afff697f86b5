/*
 * Lists the attribution states. Each state is bound to a processor and a flag that says whether it
 * is intermediate. Callers ask isIntermediateState to decide whether to drop a new request, and
 * call process to run the state's work, which goes to the bound processor. Several states use the
 * same processor class, but each constant builds its own instance once, when the enum class loads.
 */
package com.bralanor.nae.NativeAttributionModule.Attribution.state;

import android.content.Context;
import android.os.Bundle;

/**
 * The attribution states, each with its processor. While an intermediate state is current, a new
 * process request is dropped. COMPLETED and UNAVAILABLE end the chain.
 */
public enum AttributionState {
    STATE_UNINITIALIZED(new AttributionInitStateProcessor(), false),
    STATE_PROCESSING(new AttributionOngoingStateProcessor(), true),
    STATE_FINGERPRINT_RETRIEVED(new AttributionFingerprintRetrivedStateProcessor(), true),
    /**
     * This state has the same processor class as PROCESSING, COMPLETED and UNAVAILABLE, but it is
     * marked intermediate while the last two are not.
     */
    STATE_WAITING_FOR_APPSFLYER_ATTRIBUTION(new AttributionOngoingStateProcessor(), true),
    STATE_APPSFLYER_ATTRIBUTION_RETRIEVED(new AppsFlyerAttributionRetrievedStateProcessor(), false),
    STATE_ATTRIBUTION_COMPLETED(new AttributionOngoingStateProcessor(), false),
    STATE_ATTRIBUTION_UNAVAILABLE(new AttributionOngoingStateProcessor(), false);

    private final IAttributionStateProcessor processor;
    private final boolean intermediateState;

    AttributionState(IAttributionStateProcessor processor, boolean intermediateState) {
        this.processor = processor;
        this.intermediateState = intermediateState;
    }

    public boolean isIntermediateState() {
        return intermediateState;
    }

    /**
     * The processor reports its outcome only through the callback, which moves the machine to its
     * next state.
     */
    public void process(Context context, Bundle data, IAttributionStateProcessor.Callback callback) {
        processor.process(context, data, callback);
    }
}
