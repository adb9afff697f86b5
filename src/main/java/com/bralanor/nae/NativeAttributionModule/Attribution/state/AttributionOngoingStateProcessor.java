/*
 * Processor whose process ignores its arguments and makes no callback.
 */
package com.bralanor.nae.NativeAttributionModule.Attribution.state;

import android.content.Context;
import android.os.Bundle;

public class AttributionOngoingStateProcessor implements IAttributionStateProcessor {
    @Override
    public void process(Context context, Bundle data, Callback callback) {

    }
}
