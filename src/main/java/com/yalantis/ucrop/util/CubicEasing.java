package com.yalantis.ucrop.util;

/**
 * Cubic easing curves that map elapsed time within a duration to a value moving from start by
 * change.
 */
public final class CubicEasing {

    public static float easeOut(float time, float start, float change, float duration) {
        return change * ((time = time / duration - 1) * time * time + 1) + start;
    }

    public static float easeInOut(float time, float start, float change, float duration) {
        // Splits at half the duration: the first half accelerates, and the second half mirrors it
        // to decelerate.
        if ((time /= duration / 2) < 1)
            return change / 2 * time * time * time + start;
        return change / 2 * ((time -= 2) * time * time + 2) + start;
    }
}
