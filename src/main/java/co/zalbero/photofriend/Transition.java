/*
 * Same shape as PTransition: an abstract run taking one untyped argument.
 */
package co.zalbero.photofriend;

abstract class Transition {
    public abstract void run(Object o);
}
