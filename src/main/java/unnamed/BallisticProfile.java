/*
 * Stores one shooting profile: muzzle velocities, projectile mass and drag data, sight geometry,
 * atmosphere, twist, correction switches and optional velocity/temperature tables. It passes the
 * profile between Android components as a Parcelable. Identity rests on name alone, because
 * equals, hashCode and compareTo all use it, so sorting and set membership follow the profile
 * name. Two constructors give different starting profiles, a copy constructor duplicates one, and
 * the Parcel constructor must read in writeToParcel's order. thermoEnvBind and bulletId carry
 * JsonField keys and survive the copy, but they are not part of the parcel.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Implements the raw Comparable, so compareTo receives Object and casts it itself.
 */
public final class BallisticProfile
implements Parcelable, Comparable
{
    /**
     * Defaults for a blank profile. velocityTable, temperatureTable and bulletName stay null; the parcel
     * code handles null for these.
     */
    public BallisticProfile()
    {
        velocity = 170d;
        velocity2 = 0d;
        mass = 0.5d;
        massUnits = 0;
        ballisticCoefficient = 0.03d;
        zeroRange = 10d;
        sightHeight = 4d;
        sightOffset = 0d;
        name = "New profile";
        dragFunc = "G1";
        dragFuncType = 2;
        temperature = 15d;
        pressure = 750d;
        altitude = 100d;
        humidity = 70d;
        zeroOffsetX = 0d;
        zeroOffsetY = 0d;
        zeroOffsetUnit = 0;
        isAdvanced = false;
        calcDerivation = false;
        calcAeroJump = false;
        calcCoriolis = false;
        twistRate = 13d;
        twistUnits = 0;
        length = 6.5d;
        diameter = 4.5d;
        annotation = "";
    }
    /**
     * Alternative starting profile with the caller's drag function and name: both velocities 245,
     * mass 1.04, BC 0.036, zero at 50, sight height 6.2 and altitude 0. dragFuncType is fixed at 2
     * whatever dragFunc is passed. velocityTable, temperatureTable and bulletName stay null.
     */
    public BallisticProfile(String dragFunc, String name)
    {
        velocity = 245d;
        velocity2 = 245d;
        mass = 1.04d;
        massUnits = 0;
        ballisticCoefficient = 0.036d;
        zeroRange = 50d;
        sightHeight = 6.2d;
        sightOffset = 0d;
        this.name = name;
        this.dragFunc = dragFunc;
        dragFuncType = 2;
        temperature = 15d;
        pressure = 750d;
        altitude = 0d;
        humidity = 70d;
        zeroOffsetX = 0d;
        zeroOffsetY = 0d;
        zeroOffsetUnit = 0;
        isAdvanced = false;
        calcDerivation = false;
        calcAeroJump = false;
        calcCoriolis = false;
        twistRate = 13d;
        twistUnits = 0;
        length = 6.5d;
        diameter = 4.5d;
        annotation = "";
    }

    /**
     * Reads 31 values in writeToParcel's order. Each boolean travels as one byte, and any non-zero
     * byte means true. thermoEnvBind and bulletId are not in the stream, so they come back as
     * false and 0.
     */
    private BallisticProfile(Parcel in)
    {
        velocity = in.readDouble();
        velocity2 = in.readDouble();
        mass = in.readDouble();
        massUnits = in.readInt();
        ballisticCoefficient = in.readDouble();
        zeroRange = in.readDouble();
        sightHeight = in.readDouble();
        sightOffset = in.readDouble();
        name = in.readString();
        dragFunc = in.readString();
        dragFuncType = in.readInt();
        temperature = in.readDouble();
        pressure = in.readDouble();
        altitude = in.readDouble();
        humidity = in.readDouble();
        zeroOffsetX = in.readDouble();
        zeroOffsetY = in.readDouble();
        zeroOffsetUnit = in.readInt();
        isAdvanced = (in.readByte() != 0);
        calcDerivation = (in.readByte() != 0);
        calcAeroJump = (in.readByte() != 0);
        calcCoriolis = (in.readByte() != 0);
        twistRate = in.readDouble();
        twistUnits = in.readInt();
        // diameter is read before length to match the write order, which differs from the order
        // the fields are declared in.
        diameter = in.readDouble();
        length = in.readDouble();
        annotation = in.readString();
        velocityTable = in.createFloatArray();
        temperatureTable = in.createFloatArray();
        // thermoOn follows the two tables in the stream, and bulletName is the last value written.
        thermoOn = (in.readByte() != 0);
        bulletName = in.readString();
    }

    /**
     * Field-by-field copy. velocityTable and temperatureTable are shared references, not copied arrays,
     * so editing a table in one profile changes it in the other.
     */
    public BallisticProfile(BallisticProfile other)
    {
        velocity = other.velocity;
        velocity2 = other.velocity2;
        mass = other.mass;
        massUnits = other.massUnits;
        ballisticCoefficient = other.ballisticCoefficient;
        zeroRange = other.zeroRange;
        sightHeight = other.sightHeight;
        sightOffset = other.sightOffset;
        name = other.name;
        dragFunc = other.dragFunc;
        dragFuncType = other.dragFuncType;
        temperature = other.temperature;
        pressure = other.pressure;
        altitude = other.altitude;
        humidity = other.humidity;
        zeroOffsetX = other.zeroOffsetX;
        zeroOffsetY = other.zeroOffsetY;
        zeroOffsetUnit = other.zeroOffsetUnit;
        isAdvanced = other.isAdvanced;
        calcDerivation = other.calcDerivation;
        calcAeroJump = other.calcAeroJump;
        calcCoriolis = other.calcCoriolis;
        twistRate = other.twistRate;
        twistUnits = other.twistUnits;
        length = other.length;
        diameter = other.diameter;
        annotation = other.annotation;
        velocityTable = other.velocityTable;
        temperatureTable = other.temperatureTable;
        thermoOn = other.thermoOn;
        // Unlike the parcel path, the copy keeps thermoEnvBind and bulletId.
        thermoEnvBind = other.thermoEnvBind;
        bulletName = other.bulletName;
        bulletId = other.bulletId;
    }

    /**
     * createFromParcel hands off to the private Parcel constructor, and newArray only allocates
     * the array.
     */
    public static final Creator<BallisticProfile> CREATOR = new Creator<BallisticProfile>()
    {
        @Override
        public final BallisticProfile createFromParcel(Parcel in) {
            return new BallisticProfile(in);
        }

        @Override
        public final BallisticProfile[] newArray(int size) {
            return new BallisticProfile[size];
        }
    };

    /**
     * Two objects are equal when they have the same runtime class and the same name. Every other
     * field, including velocities and tables, is ignored. For example, two profiles named "New
     * profile" with different zero ranges count as equal.
     */
    @Override
    public final boolean equals(Object obj)
    {
        if ((obj != null) && (obj.getClass() == this.getClass()))
        {
            BallisticProfile profile = (BallisticProfile) obj;
            return (this.name.equals(profile.name));
        }
        return false;
    }

    @Override
    public final int hashCode()
    {
        // Hashes name only, which keeps it consistent with equals. A null name hashes to 0.
        return (name != null) ? name.hashCode() : 0;
    }

    /**
     * Orders profiles by name with String.compareTo, which is case-sensitive, so "Zulu" sorts
     * before "alpha". The argument must be a BallisticProfile, or the cast throws
     * ClassCastException.
     */
    @Override
    public final int compareTo(Object arg0)
    {
        BallisticProfile profile = (BallisticProfile) arg0;
        return this.name.compareTo(profile.name);
    }

    @Override
    public final String toString()
    {
        // Returns the name itself, so a profile built with a null name prints as null.
        return this.name;
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    /**
     * The order defined here must be mirrored by the Parcel constructor. Append new fields at the
     * same position on both sides.
     */
    @Override
    public final void writeToParcel(Parcel dest, int flags)
    {
        dest.writeDouble(velocity);
        dest.writeDouble(velocity2);
        dest.writeDouble(mass);
        dest.writeInt(massUnits);
        dest.writeDouble(ballisticCoefficient);
        dest.writeDouble(zeroRange);
        dest.writeDouble(sightHeight);
        dest.writeDouble(sightOffset);
        dest.writeString(name);
        dest.writeString(dragFunc);
        dest.writeInt(dragFuncType);
        dest.writeDouble(temperature);
        dest.writeDouble(pressure);
        dest.writeDouble(altitude);
        dest.writeDouble(humidity);
        dest.writeDouble(zeroOffsetX);
        dest.writeDouble(zeroOffsetY);
        dest.writeInt(zeroOffsetUnit);
        // Each boolean is written as byte 1 or 0, matching the != 0 test used when reading.
        dest.writeByte((byte)(isAdvanced ? 1 : 0));
        dest.writeByte((byte)(calcDerivation ? 1 : 0));
        dest.writeByte((byte)(calcAeroJump ? 1 : 0));
        dest.writeByte((byte)(calcCoriolis ? 1 : 0));
        dest.writeDouble(twistRate);
        dest.writeInt(twistUnits);
        dest.writeDouble(diameter);
        dest.writeDouble(length);
        dest.writeString(annotation);
        // Null tables are allowed, because writeFloatArray records the null and createFloatArray
        // returns null for it.
        dest.writeFloatArray(velocityTable);
        dest.writeFloatArray(temperatureTable);
        dest.writeByte((byte) (thermoOn ? 1 : 0));
        dest.writeString(bulletName);
    }

    /**
     * The JsonField keys are independent of the Java names, and several are abbreviated, such as v
     * for velocity, bc for ballisticCoefficient, and vt and t for the two tables.
     */
    @JsonField(key = "v") public double velocity;
    @JsonField(key = "v2") public double velocity2;
    @JsonField(key = "m") public double mass;
    @JsonField(key = "massUnits") public int massUnits;
    @JsonField(key = "bc") public double ballisticCoefficient;
    @JsonField(key = "zeroRange") public double zeroRange;
    @JsonField(key = "sightHeight") public double sightHeight;
    @JsonField(key = "sightOffset") public double sightOffset;
    @JsonField(key = "name") public String name;
    /**
     * transient only excludes these from standard Java serialization. They still go through the
     * parcel and the copy constructor.
     */
    @JsonField(key = "dragFunc") public transient String dragFunc;
    @JsonField(key = "dragFuncType") public transient int dragFuncType;
    @JsonField(key = "temperature") public double temperature;
    @JsonField(key = "pressure") public double pressure;
    @JsonField(key = "altitude") public double altitude;
    @JsonField(key = "humidity") public double humidity;
    @JsonField(key = "zeroOffsetX") public double zeroOffsetX;
    @JsonField(key = "zeroOffsetY") public double zeroOffsetY;
    @JsonField(key = "zeroOffsetUnit") public int zeroOffsetUnit;
    @JsonField(key = "isAdvanced") public boolean isAdvanced;
    @JsonField(key = "calcDerivation") public boolean calcDerivation;
    @JsonField(key = "calcAeroJump") public boolean calcAeroJump;
    @JsonField(key = "calcCoriolis") public boolean calcCoriolis;
    @JsonField(key = "twistRate") public double twistRate;
    @JsonField(key = "twistUnits") public int twistUnits;
    @JsonField(key = "length") public double length;
    @JsonField(key = "diameter") public double diameter;
    @JsonField(key = "annotation") public String annotation;
    @JsonField(key = "vt") public float[] velocityTable;
    @JsonField(key = "t") public float[] temperatureTable;

    @JsonField(key = "thermoOn") public boolean thermoOn;
    @JsonField(key = "bulletName") public String bulletName;

    /**
     * The explicit false equals the default value. This flag and bulletId are copied by the copy
     * constructor but never written to the parcel.
     */
    @JsonField(key = "thermoEnvBind") public boolean thermoEnvBind = false;

    @JsonField(key = "bulletID") public int bulletId;

}
