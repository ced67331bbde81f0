/*
 * Read access to a session's tag and extras, plus reset from Resettable.
 */
package com.beldero.hear.app.aid.base;

import android.os.Bundle;

import com.beldero.hear.lib.codec.Resettable;

public interface SessionInfo extends Resettable {
    String getTag();


    Bundle getExtras();
}
