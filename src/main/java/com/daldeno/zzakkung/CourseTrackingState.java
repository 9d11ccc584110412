/*
 * Names the course states; the tests see TRACKING while running, FINISHED when the period runs out
 * and FORCE_STOP when GPS goes off.
 */
package com.daldeno.zzakkung;

/** State of the course that MainService tracks. */
public enum CourseTrackingState {
    IDLE,
    TRACKING,
    FORCE_STOP,
    FINISHED
}
