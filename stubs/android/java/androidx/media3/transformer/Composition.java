/*
 * Stand-in of media3's Composition (stubs/README.md): handed to the listener, which reads nothing
 * of it here.
 */
package androidx.media3.transformer;

public final class Composition {
    Composition() {}
}
