/*
 * Empty final class that holds no state and defines no behaviour.
 */
package app.sdk.core.impl.markers;

public final class PlaceholderMarker {}
