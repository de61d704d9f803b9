/*
 * Builds the broadcast intent that reports a failed service request. It reuses the request's
 * action, adds the request id and a readable error text, and merges in any extra values the caller
 * supplies.
 */
package com.dalnerel.yellowandwhitepages.util;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.dalnerel.yellowandwhitepages.all.R;
import com.dalnerel.yellowandwhitepages.exception.DalnerelException;

/**
 * Intents broadcast by the service.
 */
public class DalnerelIntents {

    /**
     * Key of the request id, so a receiver can match the error to its request.
     */
    public static final String EXTRA_ID = "com.dalnerel.extra.id";

    public static final String EXTRA_ERROR_DESCRIPTION = "com.dalnerel.errordescription";

    private DalnerelIntents() {
    }

    /**
     * The error goes out on the request's own action, tagged with its id, so the receiver of the
     * result also gets the failure. Without a description in the exception, the text follows the
     * code: parse errors give errorparsingxml, the rest errornointernet.
     */
    public static Intent createErrorIntent(Context context, String id, String action,
            DalnerelException exception, Bundle extras) {
        Intent intent = new Intent(action);
        intent.putExtra(EXTRA_ID, id);

        String description = exception.getDescription();
        if (description == null) {
            description = context.getString(exception.getCode() == DalnerelException.CODE_PARSER
                    ? R.string.errorparsingxml : R.string.errornointernet);
        }
        intent.putExtra(EXTRA_ERROR_DESCRIPTION, description);

        // Added last, so a key in extras equal to EXTRA_ID or EXTRA_ERROR_DESCRIPTION replaces the
        // value set above.
        if (extras != null) {
            intent.putExtras(extras);
        }
        return intent;
    }
}
