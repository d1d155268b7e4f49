/*
 * Loads a reticle definition from a text file, one whitespace-separated command per line, into a
 * list of drawing entries plus a set of settings stored on an ExposureInfo. readReticle2 clears
 * the list, writes default settings, feeds each line to parseLine2, then clamps several settings
 * and multiplies latitude and longitude by focalLength. parseLine2 maps the lowercased first token
 * to a command number, then either updates exposureInfo or builds one entry list. Each entry
 * starts with an Integer type code, continues with Floats scaled by the current aperture, and ends
 * with an Integer marker. averageDistance later reads the type 3 entries of that list, and because
 * aperture is read as each line is parsed, a reticle_units line scales only the shape lines after
 * it.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

public final class ReticleHelper {
    /**
     * Index matches the focusMode set by a click_units line: moa 0, mrad 1, cm/100m 2, inch/100y
     * 3.
     */
    public static final String[] clickUnitNames = new String[]{"MOA", "MRAD", "cm/100m", "inch/100y"};
    /**
     * Index matches the isoValue set by a scope_type line: sfp 0, ffp 1.
     */
    public static final String[] focalPlaneNames = new String[]{"SFP", "FFP"};
    /**
     * Index matches the meteringMode set by a field_of_view line: moa 0, mrad 1, deg 2;
     * meteringMode keeps its default -1 when no field_of_view line names a known unit, and -1 is
     * not an index into this array.
     */
    public static final String[] angularUnitNames = new String[]{"MOA", "MRAD", "DEG"};

    /**
     * Returns (0.5 + sum of element 3 of every type 3 entry) / (1 + number of such entries), so
     * the seed 0.5 counts as one extra sample. Example: two distance entries with element 3 of 2.0
     * and 3.5 give (0.5 + 2.0 + 3.5) / 3 = 2.0; a list with no type 3 entries, empty or not, gives
     * 0.5. Element 0 must be an Integer and, for type 3, element 3 a Float, as parseLine2 builds
     * them; other types throw ClassCastException.
     */
    public static float averageDistance(ArrayList<ArrayList> reticlePoints) {
        float result = 0.5f;
        int numLines = 1;
        for (int i = 0; i < reticlePoints.size(); i++) {
            ArrayList point = reticlePoints.get(i);
            // type 3 entries are "distance" lines
            if (((Integer) point.get(0)).intValue() == 3) {
                // For a distance entry element 3 is parts[3] times the aperture factor in force
                // when its line was parsed, not the raw file value.
                result += ((Float) point.get(3)).floatValue();
                numLines++;
            }
        }
        return result / ((float) numLines);
    }

    /**
     * Replaces the contents of reticlePoints and the exposureInfo fields below with what the file
     * defines; the list is emptied before the file is opened, so a file that cannot be opened
     * leaves an empty list and the defaults. No value is returned and no exception escapes;
     * failures appear only in the log.
     */
    public static void readReticle2(File file, ArrayList<ArrayList> reticlePoints, ExposureInfo exposureInfo) {
        LogHelper.logMessage("ReticleHelper", String.format("readReticle() start", new Object[0]));
        reticlePoints.clear();
        // Defaults for the settings parseLine2 can write; settings whose lines are absent keep
        // these values. pitch, roll and yaw start at 1.0, the smallest value the clamps below
        // allow.
        exposureInfo.pitch = 1.0f;
        exposureInfo.roll = 1.0f;
        exposureInfo.yaw = 1.0f;
        exposureInfo.longitude = 0.25d;
        exposureInfo.latitude = 0.25d;
        // whiteBalance and flashMode start at 200 and change only through click_vertical and
        // click_horizontal lines respectively.
        exposureInfo.whiteBalance = 200;
        exposureInfo.flashMode = 200;
        exposureInfo.focusMode = 0;
        // focalLength 1.0 and aperture 1.0 are neutral factors: with no click_units line latitude
        // and longitude are not rescaled, and with no reticle_units line shape values are stored
        // as written.
        exposureInfo.focalLength = 1.0d;
        exposureInfo.aperture = 1.0d;
        exposureInfo.isoValue = 0;
        // exposureTime, exposureBias, meteringMode and distance start at -1; only a field_of_view
        // line replaces the last three, and nothing here changes exposureTime.
        exposureInfo.exposureTime = -1.0f;
        exposureInfo.exposureBias = -1.0f;
        exposureInfo.meteringMode = -1;
        exposureInfo.distance = -1.0d;
        exposureInfo.sceneMode = 0;
        try {
            // Each line goes to parseLine2 in file order; a line that fails to parse is logged and
            // skipped there, so one bad line does not stop the read.
            BufferedReader rd = new BufferedReader(new FileReader(file));
            while (true) {
                String ln = rd.readLine();
                if (ln == null) {
                    break;
                }
                parseLine2(ln, reticlePoints, exposureInfo);
            }
            rd.close();
            // The clamps run after the whole file is read, so they apply to the last values
            // written, whichever line wrote them. Example: "magnification 0.5 4 12" leaves pitch
            // 1.0, roll 4.0, yaw 12.0.
            if (exposureInfo.pitch < 1.0f) {
                exposureInfo.pitch = 1.0f;
            }
            if (exposureInfo.roll < 1.0f) {
                exposureInfo.roll = 1.0f;
            }
            if (exposureInfo.yaw < 1.0f) {
                exposureInfo.yaw = 1.0f;
            }
            // Zero or negative integers from click lines become 1.
            if (exposureInfo.flashMode <= 0) {
                exposureInfo.flashMode = 1;
            }
            if (exposureInfo.whiteBalance <= 0) {
                exposureInfo.whiteBalance = 1;
            }
            // Non-positive click values become 1.0 before scaling, and focalLength is only ever
            // 1.0 or one of the positive click_units factors, so the products below stay positive
            // for any non-NaN click value.
            if (exposureInfo.longitude <= 0.0d) {
                exposureInfo.longitude = 1.0d;
            }
            if (exposureInfo.latitude <= 0.0d) {
                exposureInfo.latitude = 1.0d;
            }
            // Scaling happens once here rather than per line, so a click_units line affects the
            // click values wherever it sits in the file. Example: "click_horizontal 0.25 12" with
            // "click_units mrad" gives latitude 0.25 * 3.4377 = 0.859425 and flashMode 12.
            exposureInfo.latitude *= exposureInfo.focalLength;
            exposureInfo.longitude *= exposureInfo.focalLength;
            LogHelper.logMessage("ReticleHelper", String.format("readReticle() : successful", new Object[0]));
        } catch (IOException e) {
            LogHelper.logMessage("ReticleHelper", "Exception in readReticle()");
            LogHelper.logException(e);
        }
    }

    /**
     * Parses one line and either changes exposureInfo or appends at most one entry to
     * reticlePoints; unknown keys and malformed lines are logged. The key and unit words are
     * lowercased before comparison, but the "no_udrl" marker is compared as written.
     */
    private static void parseLine2(String ln, ArrayList<ArrayList> reticlePoints, ExposureInfo exposureInfo) {
        String key;
        char command;
        // Leading whitespace yields an empty first token, so an indented line matches no key and
        // is logged as not parsed.
        String[] parts = ln.split("\\s+");
        // Blank lines and single-token lines are dropped silently, without the "Line not parsed"
        // log.
        if (parts.length < 2) {
            return;
        }
        // Collects the entry for this line; it reaches reticlePoints only if a shape case put the
        // type code and at least one value into it.
        ArrayList arr = new ArrayList();
        try {
            // Scale factor for shape values, read from aperture when this line is parsed: 1.0 by
            // default or after "reticle_units mrad", 0.29089216627396225 after "reticle_units
            // moa". Widths, text, the distance entry's last value and parts[6] of post lines are
            // not multiplied.
            float k = 1.0f * ((float) exposureInfo.aperture);
            key = parts[0].toLowerCase();
            // Maps the lowercased key to a command number by hash first and then equals, because
            // distinct strings can share a hash code; a hash hit with a different string, or any
            // unlisted key, ends in 65535, which reaches the default case below. Numbers 0 to 7
            // are settings, 8 to 41 shapes and markers.
            switch (key.hashCode()) {
                case -1707376732:
                    if (key.equals("reticle_units")) {
                        command = 4;
                        break;
                    }
                    command = 65535;
                    break;
                case -1360216880:
                    if (key.equals("circle")) {
                        command = 18;
                        break;
                    }
                    command = 65535;
                    break;
                case -1226504193:
                    if (key.equals("h_knot")) {
                        command = 22;
                        break;
                    }
                    command = 65535;
                    break;
                case -1226479253:
                    if (key.equals("h_line")) {
                        command = 9;
                        break;
                    }
                    command = 65535;
                    break;
                case -1112221263:
                    if (key.equals("vertical_knot")) {
                        command = 23;
                        break;
                    }
                    command = 65535;
                    break;
                case -1112196323:
                    if (key.equals("vertical_line")) {
                        command = 10;
                        break;
                    }
                    command = 65535;
                    break;
                case -1072348701:
                    if (key.equals("eraser_circle")) {
                        command = 35;
                        break;
                    }
                    command = 65535;
                    break;
                case -1033791909:
                    if (key.equals("eraser_triangle")) {
                        command = 39;
                        break;
                    }
                    command = 65535;
                    break;
                case -894674659:
                    if (key.equals("square")) {
                        command = 14;
                        break;
                    }
                    command = 65535;
                    break;
                case -825696079:
                    if (key.equals("v_knot")) {
                        command = 24;
                        break;
                    }
                    command = 65535;
                    break;
                case -825671139:
                    if (key.equals("v_line")) {
                        command = 11;
                        break;
                    }
                    command = 65535;
                    break;
                case -814688453:
                    if (key.equals("click_horizontal")) {
                        command = 1;
                        break;
                    }
                    command = 65535;
                    break;
                case -761931576:
                    if (key.equals("rectangle_rotated_filled")) {
                        command = 31;
                        break;
                    }
                    command = 65535;
                    break;
                case -606806480:
                    if (key.equals("eraser_square")) {
                        command = 36;
                        break;
                    }
                    command = 65535;
                    break;
                case -390192467:
                    if (key.equals("diamond_filled")) {
                        command = 20;
                        break;
                    }
                    command = 65535;
                    break;
                case -329209021:
                    if (key.equals("magnification")) {
                        command = 0;
                        break;
                    }
                    command = 65535;
                    break;
                case -191111611:
                    if (key.equals("scope_type")) {
                        command = 7;
                        break;
                    }
                    command = 65535;
                    break;
                case -47469700:
                    if (key.equals("eraser_rectangle")) {
                        command = 37;
                        break;
                    }
                    command = 65535;
                    break;
                case 120:
                    if (key.equals("x")) {
                        command = 27;
                        break;
                    }
                    command = 65535;
                    break;
                case 3321844:
                    if (key.equals("line")) {
                        command = 32;
                        break;
                    }
                    command = 65535;
                    break;
                case 3446944:
                    if (key.equals("post")) {
                        command = 28;
                        break;
                    }
                    command = 65535;
                    break;
                case 3556653:
                    if (key.equals("text")) {
                        command = 25;
                        break;
                    }
                    command = 65535;
                    break;
                case 93668249:
                    if (key.equals("rectangle_rotated")) {
                        command = 30;
                        break;
                    }
                    command = 65535;
                    break;
                case 150266801:
                    if (key.equals("circle_filled")) {
                        command = 15;
                        break;
                    }
                    command = 65535;
                    break;
                case 288459765:
                    if (key.equals("distance")) {
                        command = 12;
                        break;
                    }
                    command = 65535;
                    break;
                case 304422369:
                    if (key.equals("post_filled")) {
                        command = 29;
                        break;
                    }
                    command = 65535;
                    break;
                case 400990664:
                    if (key.equals("field_of_view")) {
                        command = 6;
                        break;
                    }
                    command = 65535;
                    break;
                case 742180729:
                    if (key.equals("triangle_filled")) {
                        command = 17;
                        break;
                    }
                    command = 65535;
                    break;
                case 742886971:
                    if (key.equals("chevron")) {
                        command = 26;
                        break;
                    }
                    command = 65535;
                    break;
                case 1069380035:
                    if (key.equals("horizontal_knot")) {
                        command = 21;
                        break;
                    }
                    command = 65535;
                    break;
                case 1069404975:
                    if (key.equals("horizontal_line")) {
                        command = 8;
                        break;
                    }
                    command = 65535;
                    break;
                case 1121299823:
                    if (key.equals("rectangle")) {
                        command = 33;
                        break;
                    }
                    command = 65535;
                    break;
                case 1497762312:
                    if (key.equals("triangle")) {
                        command = 16;
                        break;
                    }
                    command = 65535;
                    break;
                case 1580043341:
                    if (key.equals("click_vertical")) {
                        command = 2;
                        break;
                    }
                    command = 65535;
                    break;
                case 1593365042:
                    if (key.equals("rectangle_filled")) {
                        command = 34;
                        break;
                    }
                    command = 65535;
                    break;
                case 1655054676:
                    if (key.equals("diamond")) {
                        command = 19;
                        break;
                    }
                    command = 65535;
                    break;
                case 1687042552:
                    if (key.equals("click_units")) {
                        command = 5;
                        break;
                    }
                    command = 65535;
                    break;
                case 1777210115:
                    if (key.equals("clicks_in_turn")) {
                        command = 3;
                        break;
                    }
                    command = 65535;
                    break;
                case 1949798441:
                    if (key.equals("udrl_marker_x")) {
                        command = 41;
                        break;
                    }
                    command = 65535;
                    break;
                case 1949798442:
                    if (key.equals("udrl_marker_y")) {
                        command = 40;
                        break;
                    }
                    command = 65535;
                    break;
                case 1989033633:
                    if (key.equals("eraser_diamond")) {
                        command = 38;
                        break;
                    }
                    command = 65535;
                    break;
                case 2120763076:
                    if (key.equals("square_filled")) {
                        command = 13;
                        break;
                    }
                    command = 65535;
                    break;
                default:
                    command = 65535;
                    break;
            }
            // Settings lines (0..7) update exposureInfo; shape lines fill arr with a type code followed by scaled values
            switch (command) {
                // magnification needs three values; pitch, roll and yaw are assigned in order, so
                // "magnification 3" sets pitch to 3.0 and then fails on parts[2], leaving roll and
                // yaw unchanged.
                case 0:
                    exposureInfo.pitch = Float.parseFloat(parts[1]);
                    exposureInfo.roll = Float.parseFloat(parts[2]);
                    exposureInfo.yaw = Float.parseFloat(parts[3]);
                    break;
                // "click_horizontal <value> <integer>" sets latitude and flashMode; latitude is
                // multiplied by focalLength at the end of readReticle2, not here.
                case 1:
                    exposureInfo.latitude = Double.parseDouble(parts[1]);
                    exposureInfo.flashMode = Integer.parseInt(parts[2]);
                    break;
                // click_vertical mirrors click_horizontal, writing longitude and whiteBalance.
                case 2:
                    exposureInfo.longitude = Double.parseDouble(parts[1]);
                    exposureInfo.whiteBalance = Integer.parseInt(parts[2]);
                    break;
                // clicks_in_turn takes one integer; a decimal such as 12.5 throws
                // NumberFormatException and the line is logged as not parsed.
                case 3:
                    exposureInfo.sceneMode = Integer.parseInt(parts[1]);
                    break;
                // Only mrad and moa change aperture; any other unit keeps the previous factor. The
                // new factor applies to shape lines parsed after this one, not to those before it.
                case 4:
                    if (parts[1].toLowerCase().equals("mrad")) {
                        exposureInfo.aperture = 1.0d;
                        break;
                    } else if (parts[1].toLowerCase().equals("moa")) {
                        exposureInfo.aperture = 0.29089216627396225d;
                        break;
                    } else {
                        break;
                    }
                // Sets both the unit index matching clickUnitNames and the factor readReticle2
                // later multiplies into latitude and longitude; an unknown unit leaves both
                // unchanged.
                case 5:
                    if (parts[1].toLowerCase().equals("mrad")) {
                        exposureInfo.focusMode = 1;
                        exposureInfo.focalLength = 3.4377d;
                        break;
                    } else if (parts[1].toLowerCase().equals("moa")) {
                        exposureInfo.focusMode = 0;
                        exposureInfo.focalLength = 1.0d;
                        break;
                    } else if (parts[1].toLowerCase().equals("cm/100m")) {
                        exposureInfo.focusMode = 2;
                        exposureInfo.focalLength = 0.3437725600742549d;
                        break;
                    } else if (parts[1].toLowerCase().equals("inch/100y")) {
                        exposureInfo.focusMode = 3;
                        exposureInfo.focalLength = 0.9551098376313276d;
                        break;
                    } else {
                        break;
                    }
                // "field_of_view <value> <unit>": distance is reset to 1.0 first, so an unknown
                // unit multiplies the value by 1.0 and leaves meteringMode as it was. Example:
                // "field_of_view 2 deg" gives meteringMode 2 and exposureBias = 2 *
                // 17.453529976437736, about 34.907 as a float.
                case 6:
                    exposureInfo.distance = 1.0d;
                    if (parts[2].toLowerCase().equals("mrad")) {
                        exposureInfo.meteringMode = 1;
                        exposureInfo.distance = 1.0d;
                    } else if (parts[2].toLowerCase().equals("moa")) {
                        exposureInfo.meteringMode = 0;
                        exposureInfo.distance = 0.29089216627396225d;
                    } else if (parts[2].toLowerCase().equals("deg")) {
                        exposureInfo.meteringMode = 2;
                        exposureInfo.distance = 17.453529976437736d;
                    }
                    // A missing unit token throws at parts[2] before this line runs, so
                    // exposureBias is unchanged but distance has already been set to 1.0.
                    exposureInfo.exposureBias = (float) (Double.parseDouble(parts[1]) * exposureInfo.distance);
                    break;
                // Any word other than sfp or ffp leaves isoValue unchanged.
                case 7:
                    if (!parts[1].toLowerCase().equals("sfp")) {
                        if (parts[1].toLowerCase().equals("ffp")) {
                            exposureInfo.isoValue = 1;
                            break;
                        }
                    } else {
                        exposureInfo.isoValue = 0;
                        break;
                    }
                    break;
                // Char labels are command numbers: '\b' is 8 (horizontal_line) and '\t' is 9
                // (h_line), so both spellings build the same type 1 entry of parts[1] to parts[3]
                // scaled by k, then parts[4] floored at 0.1.
                case '\b':
                case '\t':
                    // A zero or negative parts[3] produces no entry and no log; NaN passes, since
                    // any comparison with NaN is false.
                    if (!(Float.parseFloat(parts[3]) <= 0.0f)) {
                        arr.add(1);
                        // Example: "h_line 0 1 4 0.05" with k 1.0 gives [1, 0.0, 1.0, 4.0, 0.1,
                        // 1001].
                        arr.add(Float.valueOf(Float.parseFloat(parts[1]) * k));
                        arr.add(Float.valueOf(Float.parseFloat(parts[2]) * k));
                        arr.add(Float.valueOf(Float.parseFloat(parts[3]) * k));
                        arr.add(Float.valueOf(Math.max(Float.parseFloat(parts[4]), 0.1f)));
                        break;
                    }
                    break;
                // '\n' is 10 (vertical_line) and 11 is v_line; both build type 2 with the same
                // layout as type 1.
                case '\n':
                case 11:
                    if (!(Float.parseFloat(parts[3]) <= 0.0f)) {
                        arr.add(2);
                        arr.add(Float.valueOf(Float.parseFloat(parts[1]) * k));
                        arr.add(Float.valueOf(Float.parseFloat(parts[2]) * k));
                        arr.add(Float.valueOf(Float.parseFloat(parts[3]) * k));
                        arr.add(Float.valueOf(Math.max(Float.parseFloat(parts[4]), 0.1f)));
                        break;
                    }
                    break;
                // '\f' is 12 (distance), stored as type 3, the type averageDistance reads; its
                // last value is stored raw, without the 0.1 floor.
                case '\f':
                    if (!(Float.parseFloat(parts[3]) <= 0.0f)) {
                        arr.add(3);
                        arr.add(Float.valueOf(Float.parseFloat(parts[1]) * k));
                        arr.add(Float.valueOf(Float.parseFloat(parts[2]) * k));
                        arr.add(Float.valueOf(Float.parseFloat(parts[3]) * k));
                        arr.add(Float.valueOf(Float.parseFloat(parts[4])));
                        break;
                    }
                    break;
                // '\r' is 13 (square_filled), type 4; filled shapes store a fixed 1.0 in the slot
                // where their outline form stores its floored width.
                case '\r':
                    if (!(Float.parseFloat(parts[3]) <= 0.0f)) {
                        arr.add(4);
                        arr.add(Float.valueOf(Float.parseFloat(parts[1]) * k));
                        arr.add(Float.valueOf(Float.parseFloat(parts[2]) * k));
                        arr.add(Float.valueOf(Float.parseFloat(parts[3]) * k));
                        arr.add(Float.valueOf(1.0f));
                        break;
                    }
                    break;
                // 14 is square, stored as type 22: command numbers and stored type codes differ,
                // so code reading reticlePoints must use the type codes added here.
                case 14:
                    if (!(Float.parseFloat(parts[3]) <= 0.0f)) {
                        arr.add(22);
                        arr.add(Float.valueOf(Float.parseFloat(parts[1]) * k));
                        arr.add(Float.valueOf(Float.parseFloat(parts[2]) * k));
                        arr.add(Float.valueOf(Float.parseFloat(parts[3]) * k));
                        arr.add(Float.valueOf(Math.max(Float.parseFloat(parts[4]), 0.1f)));
                        break;
                    }
                    break;
                // 15 circle_filled is stored as type 5.
                case 15:
                    if (!(Float.parseFloat(parts[3]) <= 0.0f)) {
                        arr.add(5);
                        arr.add(Float.valueOf(Float.parseFloat(parts[1]) * k));
                        arr.add(Float.valueOf(Float.parseFloat(parts[2]) * k));
                        arr.add(Float.valueOf(Float.parseFloat(parts[3]) * k));
                        arr.add(Float.valueOf(1.0f));
                        break;
                    }
                    break;
                // 16 triangle, type 25, scales parts[1] to parts[6] with no positivity check, so
                // zero or negative values are kept; it needs at least eight tokens.
                case 16:
                    arr.add(25);
                    arr.add(Float.valueOf(Float.parseFloat(parts[1]) * k));
                    arr.add(Float.valueOf(Float.parseFloat(parts[2]) * k));
                    arr.add(Float.valueOf(Float.parseFloat(parts[3]) * k));
                    arr.add(Float.valueOf(Float.parseFloat(parts[4]) * k));
                    arr.add(Float.valueOf(Float.parseFloat(parts[5]) * k));
                    arr.add(Float.valueOf(Float.parseFloat(parts[6]) * k));
                    arr.add(Float.valueOf(Math.max(Float.parseFloat(parts[7]), 0.1f)));
                    break;
                // 17 triangle_filled, type 24, has the same six values and a fixed 1.0, so
                // parts[7] is not read.
                case 17:
                    arr.add(24);
                    arr.add(Float.valueOf(Float.parseFloat(parts[1]) * k));
                    arr.add(Float.valueOf(Float.parseFloat(parts[2]) * k));
                    arr.add(Float.valueOf(Float.parseFloat(parts[3]) * k));
                    arr.add(Float.valueOf(Float.parseFloat(parts[4]) * k));
                    arr.add(Float.valueOf(Float.parseFloat(parts[5]) * k));
                    arr.add(Float.valueOf(Float.parseFloat(parts[6]) * k));
                    arr.add(Float.valueOf(1.0f));
                    break;
                // 18 circle, type 6. Example: "circle 0 0 2 0.05" with k 1.0 gives [6, 0.0, 0.0,
                // 2.0, 0.1, 1001].
                case 18:
                    if (!(Float.parseFloat(parts[3]) <= 0.0f)) {
                        arr.add(6);
                        arr.add(Float.valueOf(Float.parseFloat(parts[1]) * k));
                        arr.add(Float.valueOf(Float.parseFloat(parts[2]) * k));
                        arr.add(Float.valueOf(Float.parseFloat(parts[3]) * k));
                        arr.add(Float.valueOf(Math.max(Float.parseFloat(parts[4]), 0.1f)));
                        break;
                    }
                    break;
                // 19 diamond, type 7, needs parts[3] and parts[4] positive; && stops at the first
                // non-positive one, so parts[4] is then not parsed.
                case 19:
                    if (!(Float.parseFloat(parts[3]) <= 0.0f) && !(Float.parseFloat(parts[4]) <= 0.0f)) {
                        arr.add(7);
                        arr.add(Float.valueOf(Float.parseFloat(parts[1]) * k));
                        arr.add(Float.valueOf(Float.parseFloat(parts[2]) * k));
                        arr.add(Float.valueOf(Float.parseFloat(parts[3]) * k));
                        arr.add(Float.valueOf(Float.parseFloat(parts[4]) * k));
                        arr.add(Float.valueOf(Math.max(Float.parseFloat(parts[5]), 0.1f)));
                        break;
                    }
                    break;
                // 20 diamond_filled is stored as type 23.
                case 20:
                    if (!(Float.parseFloat(parts[3]) <= 0.0f) && !(Float.parseFloat(parts[4]) <= 0.0f)) {
                        arr.add(23);
                        arr.add(Float.valueOf(Float.parseFloat(parts[1]) * k));
                        arr.add(Float.valueOf(Float.parseFloat(parts[2]) * k));
                        arr.add(Float.valueOf(Float.parseFloat(parts[3]) * k));
                        arr.add(Float.valueOf(Float.parseFloat(parts[4]) * k));
                        arr.add(Float.valueOf(1.0f));
                        break;
                    }
                    break;
                // 21 horizontal_knot and 22 h_knot both build type 8.
                case 21:
                case 22:
                    if (!(Float.parseFloat(parts[3]) <= 0.0f)) {
                        arr.add(8);
                        arr.add(Float.valueOf(Float.parseFloat(parts[1]) * k));
                        arr.add(Float.valueOf(Float.parseFloat(parts[2]) * k));
                        arr.add(Float.valueOf(Float.parseFloat(parts[3]) * k));
                        arr.add(Float.valueOf(Math.max(Float.parseFloat(parts[4]), 0.1f)));
                        break;
                    }
                    break;
                // 23 vertical_knot and 24 v_knot both build type 9.
                case 23:
                case 24:
                    if (!(Float.parseFloat(parts[3]) <= 0.0f)) {
                        arr.add(9);
                        arr.add(Float.valueOf(Float.parseFloat(parts[1]) * k));
                        arr.add(Float.valueOf(Float.parseFloat(parts[2]) * k));
                        arr.add(Float.valueOf(Float.parseFloat(parts[3]) * k));
                        arr.add(Float.valueOf(Math.max(Float.parseFloat(parts[4]), 0.1f)));
                        break;
                    }
                    break;
                // 25 text, type 10, holds a String as its last value before the marker, where
                // other entries hold a Float; "text 0 0 1" with no words throws at parts[4] and is
                // logged.
                case 25:
                    if (!(Float.parseFloat(parts[3]) <= 0.0f)) {
                        arr.add(10);
                        arr.add(Float.valueOf(Float.parseFloat(parts[1]) * k));
                        arr.add(Float.valueOf(Float.parseFloat(parts[2]) * k));
                        arr.add(Float.valueOf(Float.parseFloat(parts[3]) * k));
                        // the remaining tokens form the text
                        String s = parts[4];
                        // Tokens are rejoined with single spaces, so runs of spaces or tabs
                        // collapse to one. The marker check also reads the last token, so "text 0
                        // 0 1 hello no_udrl" stores "hello no_udrl" and marker 1000.
                        for (int i = 5; i < parts.length; i++) {
                            s = s + " " + parts[i];
                        }
                        arr.add(s);
                        break;
                    }
                    break;
                // 26 chevron, type 11, needs both parts[3] and parts[4] positive.
                case 26:
                    if (!(Float.parseFloat(parts[3]) <= 0.0f) && !(Float.parseFloat(parts[4]) <= 0.0f)) {
                        arr.add(11);
                        arr.add(Float.valueOf(Float.parseFloat(parts[1]) * k));
                        arr.add(Float.valueOf(Float.parseFloat(parts[2]) * k));
                        arr.add(Float.valueOf(Float.parseFloat(parts[3]) * k));
                        arr.add(Float.valueOf(Float.parseFloat(parts[4]) * k));
                        arr.add(Float.valueOf(Math.max(Float.parseFloat(parts[5]), 0.1f)));
                        break;
                    }
                    break;
                // 27 x is stored as type 12.
                case 27:
                    if (!(Float.parseFloat(parts[3]) <= 0.0f)) {
                        arr.add(12);
                        arr.add(Float.valueOf(Float.parseFloat(parts[1]) * k));
                        arr.add(Float.valueOf(Float.parseFloat(parts[2]) * k));
                        arr.add(Float.valueOf(Float.parseFloat(parts[3]) * k));
                        arr.add(Float.valueOf(Math.max(Float.parseFloat(parts[4]), 0.1f)));
                        break;
                    }
                    break;
                // 28 post, type 13, checks parts[5]; parts[1] to parts[5] are scaled, parts[6] is
                // stored unscaled and parts[7] is the floored width.
                case 28:
                    if (!(Float.parseFloat(parts[5]) <= 0.0f)) {
                        arr.add(13);
                        arr.add(Float.valueOf(Float.parseFloat(parts[1]) * k));
                        arr.add(Float.valueOf(Float.parseFloat(parts[2]) * k));
                        arr.add(Float.valueOf(Float.parseFloat(parts[3]) * k));
                        arr.add(Float.valueOf(Float.parseFloat(parts[4]) * k));
                        arr.add(Float.valueOf(Float.parseFloat(parts[5]) * k));
                        arr.add(Float.valueOf(Float.parseFloat(parts[6])));
                        arr.add(Float.valueOf(Math.max(Float.parseFloat(parts[7]), 0.1f)));
                        break;
                    }
                    break;
                // 29 post_filled, type 14, matches post but stores 1.0 in place of the width, so
                // seven tokens suffice.
                case 29:
                    if (!(Float.parseFloat(parts[5]) <= 0.0f)) {
                        arr.add(14);
                        arr.add(Float.valueOf(Float.parseFloat(parts[1]) * k));
                        arr.add(Float.valueOf(Float.parseFloat(parts[2]) * k));
                        arr.add(Float.valueOf(Float.parseFloat(parts[3]) * k));
                        arr.add(Float.valueOf(Float.parseFloat(parts[4]) * k));
                        arr.add(Float.valueOf(Float.parseFloat(parts[5]) * k));
                        arr.add(Float.valueOf(Float.parseFloat(parts[6])));
                        arr.add(Float.valueOf(1.0f));
                        break;
                    }
                    break;
                // 30 rectangle_rotated, type 27, checks parts[5] and takes its width from
                // parts[6].
                case 30:
                    if (!(Float.parseFloat(parts[5]) <= 0.0f)) {
                        arr.add(27);
                        arr.add(Float.valueOf(Float.parseFloat(parts[1]) * k));
                        arr.add(Float.valueOf(Float.parseFloat(parts[2]) * k));
                        arr.add(Float.valueOf(Float.parseFloat(parts[3]) * k));
                        arr.add(Float.valueOf(Float.parseFloat(parts[4]) * k));
                        arr.add(Float.valueOf(Float.parseFloat(parts[5]) * k));
                        arr.add(Float.valueOf(Math.max(Float.parseFloat(parts[6]), 0.1f)));
                        break;
                    }
                    break;
                // 31 rectangle_rotated_filled is stored as type 28.
                case 31:
                    if (!(Float.parseFloat(parts[5]) <= 0.0f)) {
                        arr.add(28);
                        arr.add(Float.valueOf(Float.parseFloat(parts[1]) * k));
                        arr.add(Float.valueOf(Float.parseFloat(parts[2]) * k));
                        arr.add(Float.valueOf(Float.parseFloat(parts[3]) * k));
                        arr.add(Float.valueOf(Float.parseFloat(parts[4]) * k));
                        arr.add(Float.valueOf(Float.parseFloat(parts[5]) * k));
                        arr.add(Float.valueOf(1.0f));
                        break;
                    }
                    break;
                // ' ' is 32 (line), type 21: four scaled values with no positivity check, width
                // from parts[5].
                case ' ':
                    arr.add(21);
                    arr.add(Float.valueOf(Float.parseFloat(parts[1]) * k));
                    arr.add(Float.valueOf(Float.parseFloat(parts[2]) * k));
                    arr.add(Float.valueOf(Float.parseFloat(parts[3]) * k));
                    arr.add(Float.valueOf(Float.parseFloat(parts[4]) * k));
                    arr.add(Float.valueOf(Math.max(Float.parseFloat(parts[5]), 0.1f)));
                    break;
                // '!' is 33 (rectangle), type 15, needing parts[3] and parts[4] positive.
                case '!':
                    if (!(Float.parseFloat(parts[3]) <= 0.0f) && !(Float.parseFloat(parts[4]) <= 0.0f)) {
                        arr.add(15);
                        arr.add(Float.valueOf(Float.parseFloat(parts[1]) * k));
                        arr.add(Float.valueOf(Float.parseFloat(parts[2]) * k));
                        arr.add(Float.valueOf(Float.parseFloat(parts[3]) * k));
                        arr.add(Float.valueOf(Float.parseFloat(parts[4]) * k));
                        arr.add(Float.valueOf(Math.max(Float.parseFloat(parts[5]), 0.1f)));
                        break;
                    }
                    break;
                // '"' is 34 (rectangle_filled), type 16.
                case '\"':
                    if (!(Float.parseFloat(parts[3]) <= 0.0f) && !(Float.parseFloat(parts[4]) <= 0.0f)) {
                        arr.add(16);
                        arr.add(Float.valueOf(Float.parseFloat(parts[1]) * k));
                        arr.add(Float.valueOf(Float.parseFloat(parts[2]) * k));
                        arr.add(Float.valueOf(Float.parseFloat(parts[3]) * k));
                        arr.add(Float.valueOf(Float.parseFloat(parts[4]) * k));
                        arr.add(Float.valueOf(1.0f));
                        break;
                    }
                    break;
                // '#' is 35 (eraser_circle), type 17; every eraser stores a fixed 1.0 as its last
                // value.
                case '#':
                    if (!(Float.parseFloat(parts[3]) <= 0.0f)) {
                        arr.add(17);
                        arr.add(Float.valueOf(Float.parseFloat(parts[1]) * k));
                        arr.add(Float.valueOf(Float.parseFloat(parts[2]) * k));
                        arr.add(Float.valueOf(Float.parseFloat(parts[3]) * k));
                        arr.add(Float.valueOf(1.0f));
                        break;
                    }
                    break;
                // '$' is 36 (eraser_square), type 18.
                case '$':
                    if (!(Float.parseFloat(parts[3]) <= 0.0f)) {
                        arr.add(18);
                        arr.add(Float.valueOf(Float.parseFloat(parts[1]) * k));
                        arr.add(Float.valueOf(Float.parseFloat(parts[2]) * k));
                        arr.add(Float.valueOf(Float.parseFloat(parts[3]) * k));
                        arr.add(Float.valueOf(1.0f));
                        break;
                    }
                    break;
                // '%' is 37 (eraser_rectangle), type 19.
                case '%':
                    if (!(Float.parseFloat(parts[3]) <= 0.0f) && !(Float.parseFloat(parts[4]) <= 0.0f)) {
                        arr.add(19);
                        arr.add(Float.valueOf(Float.parseFloat(parts[1]) * k));
                        arr.add(Float.valueOf(Float.parseFloat(parts[2]) * k));
                        arr.add(Float.valueOf(Float.parseFloat(parts[3]) * k));
                        arr.add(Float.valueOf(Float.parseFloat(parts[4]) * k));
                        arr.add(Float.valueOf(1.0f));
                        break;
                    }
                    break;
                // '&' is 38 (eraser_diamond), type 20.
                case '&':
                    if (!(Float.parseFloat(parts[3]) <= 0.0f) && !(Float.parseFloat(parts[4]) <= 0.0f)) {
                        arr.add(20);
                        arr.add(Float.valueOf(Float.parseFloat(parts[1]) * k));
                        arr.add(Float.valueOf(Float.parseFloat(parts[2]) * k));
                        arr.add(Float.valueOf(Float.parseFloat(parts[3]) * k));
                        arr.add(Float.valueOf(Float.parseFloat(parts[4]) * k));
                        arr.add(Float.valueOf(1.0f));
                        break;
                    }
                    break;
                // '\'' is 39 (eraser_triangle), type 26, with six scaled values and no positivity
                // check.
                case '\'':
                    arr.add(26);
                    arr.add(Float.valueOf(Float.parseFloat(parts[1]) * k));
                    arr.add(Float.valueOf(Float.parseFloat(parts[2]) * k));
                    arr.add(Float.valueOf(Float.parseFloat(parts[3]) * k));
                    arr.add(Float.valueOf(Float.parseFloat(parts[4]) * k));
                    arr.add(Float.valueOf(Float.parseFloat(parts[5]) * k));
                    arr.add(Float.valueOf(Float.parseFloat(parts[6]) * k));
                    arr.add(Float.valueOf(1.0f));
                    break;
                // '(' is 40 (udrl_marker_y), type 2000 with one scaled value; with the trailing
                // marker the entry has three elements.
                case '(':
                    arr.add(2000);
                    arr.add(Float.valueOf(Float.parseFloat(parts[1]) * k));
                    break;
                // ')' is 41 (udrl_marker_x), type 2001, laid out like 2000.
                case ')':
                    arr.add(2001);
                    arr.add(Float.valueOf(Float.parseFloat(parts[1]) * k));
                    break;
                // Reached only for 65535; arr stays empty, so nothing is added.
                default:
                    LogHelper.logMessage("ReticleHelper", "Line not parsed: " + ln);
                    break;
            }
            // Settings cases and shapes rejected by their size checks leave arr empty; every built
            // entry has a type code and at least one value, so size > 1 holds for each.
            if (arr != null && arr.size() > 1) {
                // trailing marker: 1000 when the line ends with "no_udrl", else 1001
                arr.add(parts[parts.length - 1].equals("no_udrl") ? 1000 : 1001);
                // Entries are appended in file order, so reticlePoints keeps the line order of the
                // file.
                reticlePoints.add(arr);
            }
        } catch (Exception e) {
            LogHelper.logMessage("ReticleHelper", "Exception in parseLine()");
            LogHelper.logMessage("ReticleHelper", "Line not parsed: " + ln);
        }
    }
}
