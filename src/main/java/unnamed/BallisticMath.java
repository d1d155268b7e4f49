package unnamed;

/**
 * Point-mass exterior ballistics over a Mach/Cd drag table (the pairs BallisticModel.loadDragCurve2
 * reads). Inputs are metric: m/s, grams, metres, cm for sight height and offset, degrees C, mm Hg
 * (station pressure) and humidity as a fraction. Launch, zero and wind angles are in degrees, zero
 * offsets in MOA. A trajectory is recorded at every whole metre of range along the line of sight,
 * index i holding range i, up to 5000 m. Drop is positive below and windage positive to the right
 * of the line of sight. Angles handed back for display are MOA.
 */
public final class BallisticMath {

    /**
     * Linear POI per metre: 100 (cm) after useMetric, 39.37 (inches) after useImperial.
     */
    public static double dropUnitFactor = 100.0;
    /**
     * Metres per second in one displayed velocity unit: 1.0, or 0.3048 for ft/s.
     */
    public static double velocityScale = 1.0;
    private static double energyScale = 1.0;

    private static final double GRAVITY = 9.80665;
    // ICAO sea level density, kg/m^3; corrected BCs are relative to it
    private static final double STANDARD_DENSITY = 1.2250;
    // one lb/in^2 of ballistic coefficient in kg/m^2
    private static final double BC_TO_SI = 703.0696;
    private static final double EARTH_RATE = 7.292115e-5;
    private static final double PASCAL_PER_MM_HG = 133.322368;
    private static final double MOA_PER_RADIAN = 10800.0 / Math.PI;
    private static final double MPH_PER_MPS = 2.2369363;
    // A trajectory ends when the forward speed falls below this, in m/s.
    private static final double MIN_SPEED = 10.0;

    public static void useImperial() {
        dropUnitFactor = 100.0 / 2.54;
        velocityScale = 0.3048;
        energyScale = 0.7375621;
    }

    public static void useMetric() {
        dropUnitFactor = 100.0;
        velocityScale = 1.0;
        energyScale = 1.0;
    }

    // ---- angles: display angles are MOA ----

    public static double unitsToRadians(double moa) {
        return moa / MOA_PER_RADIAN;
    }

    public static double radiansToUnits(double radians) {
        return radians * MOA_PER_RADIAN;
    }

    public static double offsetToRadians(double moa) {
        return unitsToRadians(moa);
    }

    public static double toRadians(double moa) {
        return unitsToRadians(moa);
    }

    public static double dropToAngle(double moa) {
        return unitsToRadians(moa);
    }

    public static double angleToRadians(double moa) {
        return unitsToRadians(moa);
    }

    public static double radiansToAngle(double radians) {
        return radiansToUnits(radians);
    }

    /**
     * BallisticModel.solveAngles hands its tilted angle pair here; callers read the result as
     * MOA, like trajectoryDrop.
     */
    public static double normalizeAngle(double radians) {
        return radiansToUnits(radians);
    }

    public static double offsetToDegrees(double moa) {
        return moa / 60.0;
    }

    // ---- atmosphere ----

    /**
     * Scales bc by the ratio of the ICAO density to the density of this air, so drag can then be
     * taken at the standard density. Pressure is the station pressure, which already holds the
     * altitude's effect, so altitude does not enter. Humid air is lighter: water vapour from the
     * Tetens saturation pressure replaces dry air.
     */
    public static double correctBcForAtmosphere(double bc, double altitude, double pressure, double temperature, double humidity) {
        double kelvin = temperature + 273.15;
        double vapour = humidity * 610.78 * Math.pow(10.0, 7.5 * temperature / (temperature + 237.3));
        double dry = pressure * PASCAL_PER_MM_HG - vapour;
        double density = dry / (287.058 * kelvin) + vapour / (461.495 * kelvin);
        return bc * STANDARD_DENSITY / density;
    }

    public static double airDensity(double bc, double altitude, double pressure, double temperature, double humidity) {
        return correctBcForAtmosphere(bc, altitude, pressure, temperature, humidity);
    }

    public static double effectiveBallisticCoefficient(double bc, double altitude, double pressure, double temperature, double humidity) {
        return correctBcForAtmosphere(bc, altitude, pressure, temperature, humidity);
    }

    public static double computeDragDensity(double bc, double altitude, double pressure, double temperature, double humidity) {
        return correctBcForAtmosphere(bc, altitude, pressure, temperature, humidity);
    }

    // ---- gyroscopic stability, Miller's rule: formFactor * velocityScale * pressureFactor ----

    /**
     * Miller's stability 30 m / (t^2 d^3 l (1 + l^2)) with m in grains, d in inches and twist t
     * and length l in calibers. Mass is in grams, twist in inches per turn (its sign is the
     * direction), diameter and length in mm.
     */
    public static double formFactor(double mass, double twist, double diameter, double length) {
        double grains = mass / 0.06479891;
        double inches = diameter / 25.4;
        double turn = Math.abs(twist) / inches;
        double calibers = length / diameter;
        return 30.0 * grains / (turn * turn * inches * inches * inches * calibers * (1.0 + calibers * calibers));
    }

    public static double gyroStability(double mass, double twist, double diameter, double length) {
        return formFactor(mass, twist, diameter, length);
    }

    public static double computeStabilityFactor(double mass, double twist, double diameter, double length) {
        return formFactor(mass, twist, diameter, length);
    }

    public static double computeGyroValue(double mass, double twist, double diameter, double length) {
        return formFactor(mass, twist, diameter, length);
    }

    /**
     * (v / 2800 ft/s)^(1/3) for v in m/s.
     */
    public static double velocityScale(double velocity) {
        return Math.cbrt(velocity * 3.2808399 / 2800.0);
    }

    public static double velocityFactor(double velocity) {
        return velocityScale(velocity);
    }

    public static double computeVelocityFactor(double velocity) {
        return velocityScale(velocity);
    }

    /**
     * (T + 460) / 519 * 29.92 / P with T in degrees F and P in inches of mercury, from degrees C
     * and mm Hg.
     */
    public static double pressureFactor(double temperature, double pressure) {
        return (temperature * 1.8 + 32.0 + 460.0) / 519.0 * (29.92 * 25.4 / pressure);
    }

    public static double atmosphereFactor(double temperature, double pressure) {
        return pressureFactor(temperature, pressure);
    }

    public static double computeAtmosphereFactor(double temperature, double pressure) {
        return pressureFactor(temperature, pressure);
    }

    public static double densityFactor(double temperature, double pressure) {
        return pressureFactor(temperature, pressure);
    }

    // ---- trajectories ----

    /**
     * Fills out for BallisticModel's cache. Its drop column is allocated here when missing; the
     * other columns are filled when they exist. No mass is given, so energies stay NaN.
     */
    public static void computeTrajectory(TrajectoryData out, double[] machs, double[] cds, double bc, double velocity,
            double sightHeight, double sightOffset, double shotAngle, double elevation, double windage,
            double windSpeed, double windAngle, double zeroOffsetX, double zeroOffsetY, double temperature,
            boolean derivation, boolean aerojump, boolean coriolis, double stability, double twistSign,
            double lengthRatio, double latitude, double azimuth) {
        if (out.drops == null) {
            out.drops = new double[out.distances.length];
        }
        integrate(out, machs, cds, bc, velocity, Double.NaN, sightHeight, sightOffset, shotAngle, elevation, windage,
                windSpeed, windAngle, zeroOffsetX, zeroOffsetY, temperature, derivation, aerojump, coriolis,
                stability, twistSign, lengthRatio, latitude, azimuth, out.distances.length - 1);
    }

    /**
     * The nine flags pick the outputs (elevation MOA, MRAD, POI, velocity, time, energy, windage
     * MOA, MRAD, POI); only the columns they need are allocated, and lookups on the others give
     * NaN.
     */
    public static TrajectoryData calculateTrajectory(double[] machs, double[] cds, double bc, double velocity, double mass,
            double sightHeight, double sightOffset, double shotAngle, double elevation, double windage,
            double windSpeed, double windAngle, boolean moa, boolean mrad, boolean poi, boolean speed,
            boolean time, boolean energy, boolean windageMoa, boolean windageMrad, boolean windagePoi,
            double zeroOffsetX, double zeroOffsetY, double temperature, boolean derivation, boolean aerojump,
            boolean coriolis, double stability, double twistSign, double lengthRatio, double latitude, double azimuth) {
        TrajectoryData out = new TrajectoryData(time, false, speed, false, moa || mrad || poi, false,
                windageMoa || windageMrad || windagePoi, energy, false);
        integrate(out, machs, cds, bc, velocity, mass, sightHeight, sightOffset, shotAngle, elevation, windage,
                windSpeed, windAngle, zeroOffsetX, zeroOffsetY, temperature, derivation, aerojump, coriolis,
                stability, twistSign, lengthRatio, latitude, azimuth, out.distances.length - 1);
        return out;
    }

    public static TrajectoryData solveTrajectory(double[] machs, double[] cds, double bc, double velocity, double mass,
            double sightHeight, double sightOffset, double shotAngle, double elevation, double windage,
            double windSpeed, double windAngle, boolean moa, boolean mrad, boolean poi, boolean speed,
            boolean time, boolean energy, boolean windageMoa, boolean windageMrad, boolean windagePoi,
            double zeroOffsetX, double zeroOffsetY, double temperature, boolean derivation, boolean aerojump,
            boolean coriolis, double stability, double twistSign, double lengthRatio, double latitude, double azimuth) {
        return calculateTrajectory(machs, cds, bc, velocity, mass, sightHeight, sightOffset, shotAngle, elevation,
                windage, windSpeed, windAngle, moa, mrad, poi, speed, time, energy, windageMoa, windageMrad,
                windagePoi, zeroOffsetX, zeroOffsetY, temperature, derivation, aerojump, coriolis, stability,
                twistSign, lengthRatio, latitude, azimuth);
    }

    /**
     * Integrates with range along the line of sight as the variable, one RK4 step per metre. x runs
     * along the line of sight (tilted up by shotAngle), y up and z right. The bore points up by
     * elevation less zeroOffsetY and left by windage less zeroOffsetX, and starts sightHeight below
     * and sightOffset left of the sight. windAngle is where the wind blows from, clockwise from the
     * target: 0 is a headwind, 90 a wind from the right. Spin drift (Litz: 1.25 (SG + 1.2) t^1.83
     * inches), aerodynamic jump (Litz: 0.01 SG - 0.0024 L + 0.032 MOA per mph of crosswind, up for
     * right twist in a wind from the left) and Coriolis (azimuth clockwise from north) are added
     * when their flags are set.
     */
    private static void integrate(TrajectoryData out, double[] machs, double[] cds, double bc, double velocity,
            double mass, double sightHeight, double sightOffset, double shotAngle, double elevation, double windage,
            double windSpeed, double windAngle, double zeroOffsetX, double zeroOffsetY, double temperature,
            boolean derivation, boolean aerojump, boolean coriolis, double stability, double twistSign,
            double lengthRatio, double latitude, double azimuth, int lastIndex) {
        double[] p = new double[17];
        p[0] = STANDARD_DENSITY * Math.PI / (8.0 * BC_TO_SI * bc);
        p[1] = 20.0468 * Math.sqrt(temperature + 273.15);
        double pitch = Math.toRadians(shotAngle);
        p[2] = -GRAVITY * Math.sin(pitch);
        p[3] = -GRAVITY * Math.cos(pitch);
        double wind = Math.toRadians(windAngle);
        p[4] = -windSpeed * Math.cos(wind);
        p[5] = -windSpeed * Math.sin(wind);
        if (coriolis) {
            double lat = Math.toRadians(latitude);
            double az = Math.toRadians(azimuth);
            double forward = EARTH_RATE * Math.cos(lat) * Math.cos(az);
            double vertical = EARTH_RATE * Math.sin(lat);
            p[6] = forward * Math.cos(pitch) + vertical * Math.sin(pitch);
            p[7] = vertical * Math.cos(pitch) - forward * Math.sin(pitch);
            p[8] = -EARTH_RATE * Math.cos(lat) * Math.sin(az);
        }
        double up = Math.toRadians(elevation - offsetToDegrees(zeroOffsetY));
        if (aerojump) {
            double jump = (0.01 * stability - 0.0024 * lengthRatio + 0.032) * windSpeed * Math.sin(wind) * MPH_PER_MPS;
            up -= twistSign * unitsToRadians(jump);
        }
        double left = Math.toRadians(windage - offsetToDegrees(zeroOffsetX));
        double[] s = {-sightHeight / 100.0, -sightOffset / 100.0, velocity * Math.cos(up) * Math.cos(left),
                velocity * Math.sin(up), -velocity * Math.cos(up) * Math.sin(left), 0.0};
        double[] k1 = new double[6], k2 = new double[6], k3 = new double[6], k4 = new double[6], tmp = new double[6];
        double drift = derivation ? twistSign * 0.0254 * 1.25 * (stability + 1.2) : 0.0;
        int count = 0;
        for (int i = 0; i <= lastIndex; i++) {
            if (!(s[2] >= MIN_SPEED)) {
                break;
            }
            double speed = Math.sqrt(s[2] * s[2] + s[3] * s[3] + s[4] * s[4]);
            double spin = drift * Math.pow(s[5], 1.83);
            out.distances[i] = i;
            if (out.drops != null) {
                out.drops[i] = -s[0];
            }
            if (out.windages != null) {
                out.windages[i] = s[1] + spin;
            }
            if (out.times != null) {
                out.times[i] = s[5];
            }
            if (out.velocities != null) {
                out.velocities[i] = speed;
            }
            if (out.energies != null) {
                out.energies[i] = 0.0005 * mass * speed * speed;
            }
            if (out.machs != null || out.dragCoefficients != null) {
                double u = Math.sqrt((s[2] - p[4]) * (s[2] - p[4]) + s[3] * s[3] + (s[4] - p[5]) * (s[4] - p[5]));
                if (out.machs != null) {
                    out.machs[i] = u / p[1];
                }
                if (out.dragCoefficients != null) {
                    out.dragCoefficients[i] = dragCoefficient(machs, cds, u / p[1]);
                }
            }
            if (out.derivations != null) {
                out.derivations[i] = spin;
            }
            count = i + 1;
            derivative(s, p, machs, cds, k1);
            step(s, k1, 0.5, tmp);
            derivative(tmp, p, machs, cds, k2);
            step(s, k2, 0.5, tmp);
            derivative(tmp, p, machs, cds, k3);
            step(s, k3, 1.0, tmp);
            derivative(tmp, p, machs, cds, k4);
            for (int j = 0; j < 6; j++) {
                s[j] += (k1[j] + 2.0 * k2[j] + 2.0 * k3[j] + k4[j]) / 6.0;
            }
        }
        out.pointCount = count;
    }

    private static void step(double[] s, double[] k, double h, double[] result) {
        for (int j = 0; j < 6; j++) {
            result[j] = s[j] + h * k[j];
        }
    }

    /**
     * Derivatives per metre of range of (y, z, vx, vy, vz, t): each time derivative over vx.
     * Drag is -k Cd(M) |u| u on the air-relative velocity u, Coriolis -2 omega x v.
     */
    private static void derivative(double[] s, double[] p, double[] machs, double[] cds, double[] d) {
        double ux = s[2] - p[4];
        double uy = s[3];
        double uz = s[4] - p[5];
        double u = Math.sqrt(ux * ux + uy * uy + uz * uz);
        double drag = p[0] * dragCoefficient(machs, cds, u / p[1]) * u;
        double ax = -drag * ux + p[2] - 2.0 * (p[7] * s[4] - p[8] * s[3]);
        double ay = -drag * uy + p[3] - 2.0 * (p[8] * s[2] - p[6] * s[4]);
        double az = -drag * uz - 2.0 * (p[6] * s[3] - p[7] * s[2]);
        double perMetre = 1.0 / s[2];
        d[0] = s[3] * perMetre;
        d[1] = s[4] * perMetre;
        d[2] = ax * perMetre;
        d[3] = ay * perMetre;
        d[4] = az * perMetre;
        d[5] = perMetre;
    }

    /**
     * Linear in the table, held flat beyond either end.
     */
    private static double dragCoefficient(double[] machs, double[] cds, double mach) {
        int last = machs.length - 1;
        if (mach <= machs[0]) {
            return cds[0];
        }
        if (mach >= machs[last]) {
            return cds[last];
        }
        int low = 0;
        int high = last;
        while (high - low > 1) {
            int mid = (low + high) >>> 1;
            if (machs[mid] <= mach) {
                low = mid;
            } else {
                high = mid;
            }
        }
        return cds[low] + (cds[high] - cds[low]) * (mach - machs[low]) / (machs[high] - machs[low]);
    }

    // ---- zeroing ----

    /**
     * The bore elevation in degrees that puts the level, windless shot on the line of sight at
     * zeroRange; NaN when the bullet does not get there.
     */
    public static double solveZeroElevation(double[] machs, double[] cds, double bc, double velocity,
            double sightHeight, double zeroRange, double temperature) {
        TrajectoryData data = new TrajectoryData();
        data.drops = new double[data.distances.length];
        double angle = 0.0;
        for (int i = 0; i < 20; i++) {
            integrate(data, machs, cds, bc, velocity, Double.NaN, sightHeight, 0.0, 0.0, angle, 0.0, 0.0, 0.0, 0.0,
                    0.0, temperature, false, false, false, 0.0, 0.0, 0.0, 0.0, 0.0, lastIndexFor(data, zeroRange));
            double drop = valueAt(data.drops, data, zeroRange);
            if (Double.isNaN(drop)) {
                return Double.NaN;
            }
            angle += Math.toDegrees(Math.atan(drop / zeroRange));
            if (Math.abs(drop) < 1.0e-6) {
                break;
            }
        }
        return angle;
    }

    public static double zeroAngle(double[] machs, double[] cds, double bc, double velocity,
            double sightHeight, double zeroRange, double temperature) {
        return solveZeroElevation(machs, cds, bc, velocity, sightHeight, zeroRange, temperature);
    }

    public static double computeZeroAngle(double[] machs, double[] cds, double bc, double velocity,
            double sightHeight, double zeroRange, double temperature) {
        return solveZeroElevation(machs, cds, bc, velocity, sightHeight, zeroRange, temperature);
    }

    /**
     * The bore's leftward angle in degrees that brings the shot at the given elevation back onto
     * the line of sight at zeroRange, against the sight offset and, when derivation is set, the
     * spin drift.
     */
    public static double solveZeroWindage(double[] machs, double[] cds, double bc, double velocity,
            double sightHeight, double sightOffset, double zeroRange, double elevation, double temperature,
            double stability, double twistSign, double lengthRatio, boolean derivation) {
        TrajectoryData data = new TrajectoryData();
        double angle = 0.0;
        for (int i = 0; i < 20; i++) {
            integrate(data, machs, cds, bc, velocity, Double.NaN, sightHeight, sightOffset, 0.0, elevation, angle,
                    0.0, 0.0, 0.0, 0.0, temperature, derivation, false, false, stability, twistSign, lengthRatio,
                    0.0, 0.0, lastIndexFor(data, zeroRange));
            double windage = valueAt(data.windages, data, zeroRange);
            if (Double.isNaN(windage)) {
                return Double.NaN;
            }
            angle += Math.toDegrees(Math.atan(windage / zeroRange));
            if (Math.abs(windage) < 1.0e-6) {
                break;
            }
        }
        return angle;
    }

    public static double correctedZeroAngle(double[] machs, double[] cds, double bc, double velocity,
            double sightHeight, double sightOffset, double zeroRange, double elevation, double temperature,
            double stability, double twistSign, double lengthRatio, boolean derivation) {
        return solveZeroWindage(machs, cds, bc, velocity, sightHeight, sightOffset, zeroRange, elevation,
                temperature, stability, twistSign, lengthRatio, derivation);
    }

    private static int lastIndexFor(TrajectoryData data, double range) {
        return (int) Math.min(data.distances.length - 1, Math.ceil(range) + 1);
    }

    /**
     * The range where the shot last crosses the line of sight, going down: the far zero. NaN when
     * it never crosses.
     */
    public static double zeroElevationOf(TrajectoryData data) {
        return crossing(data.drops, data, 0.0, true);
    }

    /**
     * The range where the windage last changes sign; NaN when it never does, as with no wind,
     * offset or drift.
     */
    public static double zeroWindageOf(TrajectoryData data) {
        return crossing(data.windages, data, 0.0, true);
    }

    /**
     * The far range whose drop angle equals angle (MOA): where that reticle mark is the hold.
     */
    public static double computeClicks(TrajectoryData data, double angle) {
        return crossing(data.drops, data, angle, true);
    }

    /**
     * The far and the near range whose drop angle equals angle (MOA).
     */
    public static PointD computeClickPair(TrajectoryData data, double angle) {
        return new PointD(crossing(data.drops, data, angle, true), crossing(data.drops, data, angle, false));
    }

    /**
     * The highest point above the line of sight: its range and its drop angle in MOA.
     */
    public static PointD computeHoldPoint(TrajectoryData data) {
        if (data.drops == null || data.pointCount < 2) {
            return new PointD(Double.NaN, Double.NaN);
        }
        int apex = 1;
        for (int i = 2; i < data.pointCount; i++) {
            if (data.drops[i] < data.drops[apex]) {
                apex = i;
            }
        }
        return new PointD(apex, trajectoryDrop(data, apex));
    }

    /**
     * First or last range beyond 1 m where column[i] / i passes tan(angle), interpolated.
     */
    private static double crossing(double[] column, TrajectoryData data, double angle, boolean last) {
        if (column == null) {
            return Double.NaN;
        }
        double slope = Math.tan(unitsToRadians(angle));
        double result = Double.NaN;
        for (int i = 2; i < data.pointCount; i++) {
            double a = column[i - 1] - slope * (i - 1);
            double b = column[i] - slope * i;
            if ((a < 0.0) != (b < 0.0)) {
                result = i - 1 + a / (a - b);
                if (!last) {
                    break;
                }
            }
        }
        return result;
    }

    // ---- values at a range in metres; NaN beyond the trajectory or for a column not computed ----

    private static double valueAt(double[] column, TrajectoryData data, double range) {
        if (column == null || !(range >= 0.0) || range > data.pointCount - 1) {
            return Double.NaN;
        }
        int i = (int) range;
        if (i == data.pointCount - 1) {
            return column[i];
        }
        double f = range - i;
        return column[i] * (1.0 - f) + column[i + 1] * f;
    }

    /**
     * The drop as an angle from the sight, in MOA.
     */
    public static double trajectoryDrop(TrajectoryData data, double range) {
        return radiansToUnits(Math.atan2(valueAt(data.drops, data, range), range));
    }

    public static double computeDrop(TrajectoryData data, double range) {
        return trajectoryDrop(data, range);
    }

    public static double getDrop(TrajectoryData data, double range) {
        return trajectoryDrop(data, range);
    }

    public static double getElevationAngle(TrajectoryData data, double range) {
        return trajectoryDrop(data, range);
    }

    public static double dropAngleAt(TrajectoryData data, double range) {
        return trajectoryDrop(data, range);
    }

    public static double elevationMoa(TrajectoryData data, double range) {
        return trajectoryDrop(data, range);
    }

    public static double elevationMoaAt(TrajectoryData data, double range) {
        return trajectoryDrop(data, range);
    }

    public static double getElevationMoa(TrajectoryData data, double range) {
        return trajectoryDrop(data, range);
    }

    /**
     * The windage as an angle from the sight, in MOA.
     */
    public static double trajectoryWindage(TrajectoryData data, double range) {
        return radiansToUnits(Math.atan2(valueAt(data.windages, data, range), range));
    }

    public static double computeWindage(TrajectoryData data, double range) {
        return trajectoryWindage(data, range);
    }

    public static double getWindage(TrajectoryData data, double range) {
        return trajectoryWindage(data, range);
    }

    public static double getWindageAngle(TrajectoryData data, double range) {
        return trajectoryWindage(data, range);
    }

    public static double windageMoa(TrajectoryData data, double range) {
        return trajectoryWindage(data, range);
    }

    public static double windageMoaAt(TrajectoryData data, double range) {
        return trajectoryWindage(data, range);
    }

    public static double getWindageMoa(TrajectoryData data, double range) {
        return trajectoryWindage(data, range);
    }

    public static double elevationMrad(TrajectoryData data, double range) {
        return unitsToRadians(trajectoryDrop(data, range)) * 1000.0;
    }

    public static double elevationMradAt(TrajectoryData data, double range) {
        return elevationMrad(data, range);
    }

    public static double getElevationMrad(TrajectoryData data, double range) {
        return elevationMrad(data, range);
    }

    public static double windageMrad(TrajectoryData data, double range) {
        return unitsToRadians(trajectoryWindage(data, range)) * 1000.0;
    }

    public static double windageMradAt(TrajectoryData data, double range) {
        return windageMrad(data, range);
    }

    public static double getWindageMrad(TrajectoryData data, double range) {
        return windageMrad(data, range);
    }

    /**
     * The drop at the target in cm, or inches after useImperial.
     */
    public static double elevationPoi(TrajectoryData data, double range) {
        return valueAt(data.drops, data, range) * dropUnitFactor;
    }

    public static double dropAt(TrajectoryData data, double range) {
        return elevationPoi(data, range);
    }

    public static double getElevationPoi(TrajectoryData data, double range) {
        return elevationPoi(data, range);
    }

    public static double windagePoi(TrajectoryData data, double range) {
        return valueAt(data.windages, data, range) * dropUnitFactor;
    }

    public static double windageDriftAt(TrajectoryData data, double range) {
        return windagePoi(data, range);
    }

    public static double getWindagePoi(TrajectoryData data, double range) {
        return windagePoi(data, range);
    }

    /**
     * In m/s, or ft/s after useImperial.
     */
    public static double velocityAt(TrajectoryData data, double range) {
        return valueAt(data.velocities, data, range) / velocityScale;
    }

    public static double getVelocity(TrajectoryData data, double range) {
        return velocityAt(data, range);
    }

    /**
     * Seconds of flight.
     */
    public static double timeAt(TrajectoryData data, double range) {
        return valueAt(data.times, data, range);
    }

    public static double trajectoryTime(TrajectoryData data, double range) {
        return timeAt(data, range);
    }

    public static double getFlightTime(TrajectoryData data, double range) {
        return timeAt(data, range);
    }

    /**
     * In joules, or foot-pounds after useImperial.
     */
    public static double energyAt(TrajectoryData data, double range) {
        return valueAt(data.energies, data, range) * energyScale;
    }

    public static double getEnergy(TrajectoryData data, double range) {
        return energyAt(data, range);
    }
}
