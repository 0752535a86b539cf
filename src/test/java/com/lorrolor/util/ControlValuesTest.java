/*
 * Checks how ControlValues derives its podcast-controls flag from two audio tab positions, their
 * source types and the current pager position. The setters change shared singleton state, so each
 * value holds for the checks after it.
 */
package com.lorrolor.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ControlValuesTest {

    @Test
    public void podcastControlsOnlyOnAnAudioTabWhoseSourceTypeIsOne() {
        ControlValues cv = ControlValues.INSTANCE;
        cv.setAudioSource1TabPosition(1);
        cv.setAudioSource2TabPosition(2);
        cv.setCurrentViewPagerPosition(1);
        assertFalse(cv.getIsPodCastControlsEnabled()); // types unset
        cv.setAudioSourceType("0");
        cv.setAudioSourceType2("1");
        assertFalse(cv.getIsPodCastControlsEnabled());
        cv.setCurrentViewPagerPosition(2);
        // Page 2 is the second source's tab, whose type is "1".
        assertTrue(cv.getIsPodCastControlsEnabled());
        cv.setCurrentViewPagerPosition(0);
        // Page 0 is neither audio tab, so the flag is off whatever the types are.
        assertFalse(cv.getIsPodCastControlsEnabled());
        cv.setAudioSourceType("1");
        cv.setCurrentViewPagerPosition(1);
        assertTrue(cv.getIsPodCastControlsEnabled());
    }
}
