package pelmelix.marker;

/**
 * Marker interface without members.
 */
public interface Marker {

}
