/*
 * Final class with an empty body, so it has no members.
 */
package app.sdk.core.impl.markers;

public final class ReservedMarker {}
