/*
 * A mend of the host, not a stand-in: registered for every Robolectric run of the project (tests and the start)
 * in src/test/resources/robolectric.properties.
 */
package com.gartaro.stubs;

import android.widget.ViewAnimator;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Lets ViewAnimator (UploadsActivity's ViewSwitcher) run its own code: the host's shadow of it moves the
 * shown child in showNext() while ViewSwitcher.getNextView() reads the real field, which then never moves.
 */
@Implements(ViewAnimator.class)
public class PlainViewAnimator extends ShadowViewGroup {
}
