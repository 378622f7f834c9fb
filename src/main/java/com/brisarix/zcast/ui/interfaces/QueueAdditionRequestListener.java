/*
 * Callback receiving an episode whose addition to a queue is being requested.
 */
package com.brisarix.zcast.ui.interfaces;

import com.brisarix.zcast.model.Episode;

public interface QueueAdditionRequestListener {
    void onAdditionRequest(final Episode episode);
}
