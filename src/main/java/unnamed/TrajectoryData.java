/*
 * Holds per-point trajectory results in parallel arrays, each with a fixed capacity of 5001 and
 * indexed by point number. Callers choose which series to allocate, and any series not requested
 * stays null, so check it for null before use. pointCount is not set here and starts at 0.
 */
package unnamed;

public final class TrajectoryData
{
    public double[] times;
    public double[] distances;
    public double[] velocities;
    public double[] machs;
    public double[] spins;
    public double[] dragCoefficients;
    public double[] drops;
    public double[] windages;
    public double[] energies;
    public double[] derivations;
    public int pointCount;

    /**
     * Allocates only distances, times and windages, and leaves every other series null.
     */
    public TrajectoryData()
    {
        distances = new double[5001];
        times = new double[5001];
        windages = new double[5001];

    }
    /**
     * distances is always allocated, and each other series only when its flag is true. The
     * parameter order differs from the field order, so the second flag controls dragCoefficients
     * and the third controls velocities.
     */
    public TrajectoryData(boolean time, boolean dragCoef, boolean vel, boolean spin, boolean drops, boolean machs, boolean windages, boolean energies, boolean derivations)
    {
        distances = new double[5001];
        if(time)
        {
            times = new double[5001];
        }
        if(vel)
        {
            velocities = new double[5001];
        }
        if(drops)
        {
            this.drops = new double[5001];
        }
        if(spin)
        {
            this.spins = new double[5001];
        }
        if(machs)
        {
            this.machs = new double[5001];
        }
        if(dragCoef)
        {
            dragCoefficients = new double[5001];
        }
        if(windages)
        {
            this.windages = new double[5001];
        }
        if(derivations)
        {
            this.derivations = new double[5001];
        }
        if(energies)
        {
            this.energies = new double[5001];
        }

    }
}
