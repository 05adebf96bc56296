/*
 * Cubic easing curves that map elapsed time to start plus a cubic fraction of the change "end".
 */
package com.cylalix.sc.imageedit.editimage.ui.imagezoom.easing;

public class Cubic implements Easing {

    @Override
    public double easeOut(double time, double start, double end, double duration) {
        // Time becomes t/d-1, so 0 yields start and duration yields start+end; at half,
        // (-0.5)^3+1=0.875 of the change.
        return end * ((time = time / duration - 1) * time * time + 1) + start;
    }

    @Override
    public double easeIn(double time, double start, double end, double duration) {
        return end * (time /= duration) * time * time + start;
    }

    @Override
    public double easeInOut(double time, double start, double end, double duration) {
		// Time is measured in half-durations, with an ease-in cube on the first half and a
		// mirrored cube on the second.
		if ((time /= duration / 2) < 1) {
            return end / 2 * time * time * time + start;
        }
        return end / 2 * ((time -= 2) * time * time + 2) + start;
    }
}
