/*
 * Named states for a state machine; declaration order fixes each constant's ordinal.
 */
package co.zalbero.photofriend;

enum PSM {
    idle,
    start,
    check_perm,
    request_perm,
    pause,
    resume,
    response,
    pause_response,
    response_resume,
    handle_response,
    denied,
    denied_wait,
    granted,
    granted_wait,
}
