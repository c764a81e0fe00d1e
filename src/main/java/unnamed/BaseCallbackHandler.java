/*
 * Abstract subclass of ke0 that declares no members of its own.
 */
package unnamed;

public abstract class BaseCallbackHandler extends ke0 {
}
