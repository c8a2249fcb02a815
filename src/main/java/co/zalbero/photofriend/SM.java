/*
 * Named states for a state machine, led by a __any__ constant, with no fields.
 */
package co.zalbero.photofriend;

enum SM {
    __any__,
    boot,
    paused,
    starting,
    start_camera,
    camera,
    no_camera,
    shooting,
    shot_fail,
    shot,
    to_overlay,
    histogram,
    spot,
    spotted,
    show,
    start_lux,
    lux,
    lux_measure,
    lux_error,
}
