/*
 * Holds orientation, location and camera exposure values as public fields. The first eight default
 * to zero and the remaining eight to -1. Four of them are tagged with RuntimeMarker, which
 * reflection can read at runtime.
 */
package unnamed;

/////////////////////////////////////////////////////////////

public final class ExposureInfo {
    public float pitch = 0f;
    public float roll = 0f;
    public float yaw = 0f;
    public double latitude = 0.0;
    public double longitude = 0.0;
    public int flashMode = 0;
    public int whiteBalance = 0;
    public int sceneMode = 0;
    public int focusMode = -1;
    @RuntimeMarker
    public double focalLength = -1;
    @RuntimeMarker
    public double aperture = -1;
    public int isoValue = -1;
    @RuntimeMarker
    public float exposureTime = -1;
    public float exposureBias = -1;
    public int meteringMode = -1;
    @RuntimeMarker
    public double distance = -1;
}

/////////////////////////////////////////////////////////////
