/*
 * Final class with no fields, methods or declared constructors.
 */
package app.sdk.core.impl.markers;

public final class EmptyMarker {}
