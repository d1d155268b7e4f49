package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;

/**
 * Trajectories over the shipped drag tables against the published reference rows of
 * py-ballisticcalc's tests/test_trajectory.py (test_path_g1, test_path_g7): BC 0.223, 168 gr,
 * 2750 fps, 2 in sight height, ICAO air, wind 5 mph from behind on the right. Tolerances are
 * theirs (5 fps, drop 1 in at 500 yd and 4 in at 1000 yd, windage 1 and 1.5 in) except time,
 * held to 0.005 s.
 */
public class BallisticMathTest {

    private static final double FPS = 0.3048, INCH = 2.54, YARD = 0.9144;

    /** Reads assets/drags/NAME.drag as the app stores it: a header, then "Cd Mach" lines. */
    private static double[][] table(String name) throws Exception {
        List<String> lines = Files.readAllLines(Paths.get("src/main/assets/drags", name + ".drag"));
        double[][] t = new double[2][lines.size() - 1];
        for (int i = 1; i < lines.size(); i++) {
            String[] parts = lines.get(i).split("\\s+");
            t[0][i - 1] = Double.parseDouble(parts[1]);
            t[1][i - 1] = Double.parseDouble(parts[0]);
        }
        return t;
    }

    private static TrajectoryData reference(String drag, double elevation) throws Exception {
        double[][] t = table(drag);
        double bc = BallisticMath.correctBcForAtmosphere(0.223, 0, 760, 15, 0);
        return BallisticMath.calculateTrajectory(t[0], t[1], bc, 2750 * FPS, 168 * 0.06479891, 2 * INCH, 0, 0,
                elevation, 0, 5 * 0.44704, 135, true, false, true, true, true, true, false, false, true,
                0, 0, 15, false, false, false, 0, 1, 4, 0, 0);
    }

    private static void assertRow(TrajectoryData d, double yards, double fps, double dropInches, double dropTolerance, double time) {
        double r = yards * YARD;
        assertEquals(fps * FPS, BallisticMath.velocityAt(d, r), 5 * FPS);
        assertEquals(dropInches * INCH, BallisticMath.elevationPoi(d, r), dropTolerance * INCH);
        assertEquals(time, BallisticMath.timeAt(d, r), 0.005);
    }

    @Test
    public void g1TrajectoryMatchesReference() throws Exception {
        TrajectoryData d = reference("G1", Math.toDegrees(0.001228));
        assertRow(d, 500, 1169.1, 87.9, 1, 0.857);
        assertRow(d, 1000, 776.4, 823.9, 4, 2.495);
        assertEquals(-19.5 * INCH, BallisticMath.windagePoi(d, 500 * YARD), INCH);
        assertEquals(-87.5 * INCH, BallisticMath.windagePoi(d, 1000 * YARD), 1.5 * INCH);
    }

    @Test
    public void g7TrajectoryMatchesReference() throws Exception {
        TrajectoryData d = reference("G7", 4.221 / 60);
        assertRow(d, 500, 1814, 56.2, 1, 0.672);
        assertRow(d, 1000, 1086, 399.9, 4, 1.748);
    }

    @Test
    public void zeroingPutsZeroRangeOnLineOfSight() throws Exception {
        double[][] t = table("G7");
        double elevation = BallisticMath.solveZeroElevation(t[0], t[1], 0.3, 850, 5, 100, 15);
        double windage = BallisticMath.solveZeroWindage(t[0], t[1], 0.3, 850, 5, 3, 100, elevation, 15, 1.5, 1, 4, true);
        // the model's cache layout: drops are added by computeTrajectory
        TrajectoryData d = new TrajectoryData();
        BallisticMath.computeTrajectory(d, t[0], t[1], 0.3, 850, 5, 3, 0, elevation, windage, 0, 0, 0, 0, 15,
                true, false, false, 1.5, 1, 4, 55, 0);
        assertEquals(0, BallisticMath.elevationPoi(d, 100), 0.01);
        assertEquals(0, BallisticMath.windagePoi(d, 100), 0.01);
        assertEquals(100, BallisticMath.zeroElevationOf(d), 0.05);
        // a reticle mark is labelled with the range where its angle is the hold
        assertEquals(300, BallisticMath.computeClicks(d, BallisticMath.trajectoryDrop(d, 300)), 0.5);
        double apex = BallisticMath.computeHoldPoint(d).xValue;
        assertTrue(apex > 20 && apex < 100);
        // a zero offset of 2 MOA up lowers the bore, so the shot lands 2 MOA low at the zero
        BallisticMath.computeTrajectory(d, t[0], t[1], 0.3, 850, 5, 3, 0, elevation, windage, 0, 0, 0, 2, 15,
                true, false, false, 1.5, 1, 4, 55, 0);
        assertEquals(2, BallisticMath.trajectoryDrop(d, 100), 0.01);
    }

    @Test
    public void angleAndDisplayUnits() throws Exception {
        assertEquals(Math.PI / 180, BallisticMath.unitsToRadians(60), 1e-12);
        assertEquals(1.0 / 60, BallisticMath.offsetToDegrees(1), 1e-12);
        TrajectoryData d = reference("G1", 0);
        double moa = BallisticMath.elevationMoa(d, 400);
        assertEquals(moa / 3.43775, BallisticMath.elevationMrad(d, 400), 1e-4);
        double cm = BallisticMath.elevationPoi(d, 400);
        assertEquals(400 * Math.tan(BallisticMath.unitsToRadians(moa)) * 100, cm, 1e-6);
        double metresPerSecond = BallisticMath.velocityAt(d, 400);
        double joules = BallisticMath.energyAt(d, 400);
        BallisticMath.useImperial();
        try {
            assertEquals(cm / INCH, BallisticMath.elevationPoi(d, 400), 1e-6);
            assertEquals(metresPerSecond / FPS, BallisticMath.velocityAt(d, 400), 1e-6);
            assertEquals(joules * 0.7375621, BallisticMath.energyAt(d, 400), 1e-4);
        } finally {
            BallisticMath.useMetric();
        }
        assertTrue(Double.isNaN(BallisticMath.timeAt(d, 6000)));
    }

    @Test
    public void atmosphereScalesBallisticCoefficient() {
        // ICAO air (15 C, 760 mm Hg, dry) is the reference density
        assertEquals(0.5, BallisticMath.correctBcForAtmosphere(0.5, 0, 760, 15, 0), 5e-4);
        // thinner air: density falls with pressure and rises with absolute temperature
        assertEquals(0.5 * 760 / 700 * 303.15 / 288.15, BallisticMath.correctBcForAtmosphere(0.5, 0, 700, 30, 0), 5e-4);
        assertTrue(BallisticMath.correctBcForAtmosphere(0.5, 0, 700, 30, 1) > BallisticMath.correctBcForAtmosphere(0.5, 0, 700, 30, 0));
    }

    @Test
    public void millerStability() {
        // .308 168 gr, 1.215 in long, 1:12 twist, 2650 fps, standard air: Miller's rule gives 1.71
        double sg = BallisticMath.formFactor(168 * 0.06479891, 12, 7.8232, 30.861)
                * BallisticMath.velocityScale(2650 * FPS) * BallisticMath.pressureFactor(15, 760);
        assertEquals(1.71, sg, 0.01);
    }
}
