/*
 * Base for an action taking one untyped argument; subclasses implement run.
 */
package co.zalbero.photofriend;

abstract class PTransition {
    public abstract void run(Object o);
}
