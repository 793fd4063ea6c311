/*
 * Stand-in of media3's ExportResult (stubs/README.md): handed to the listener, which reads nothing
 * of it here.
 */
package androidx.media3.transformer;

public final class ExportResult {
    ExportResult() {}
}
