/*
 * Callback through which an intro page asks to move on to the following page.
 */
package com.brisarix.zcast.ui.interfaces;

public interface IntroPageSwitchListener {
    void switchToNextPage();
}
