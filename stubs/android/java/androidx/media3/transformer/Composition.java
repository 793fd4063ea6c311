/*
 * Stand-in of media3's Composition (see README.md): handed to the listener, which reads nothing
 * of it here.
 */
package androidx.media3.transformer;

public final class Composition {
    Composition() {}
}
