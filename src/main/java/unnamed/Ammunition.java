package unnamed;

import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;

/**
 * Bullet data that is parcelled. Implementing BaseColumns brings in the _ID and _COUNT column
 * constants.
 */
public final class Ammunition
    implements Parcelable, BaseColumns
{
    /**
     * Restores bullet defaults but leaves description, sourceId, the tables and the remaining
     * numeric fields unchanged.
     */
    public void reset()
    {
        weight = 1d;
        weightUnits = 0;
        sectionalDensity = 0d;
        diameter = 0d;
        ballisticCoefficient = 0.1d;
        dragFuncType = 2;
        dragFunc = "G1";
        bulletLength = 0d;
        name = "bullet";
        vendor = "vendor";
        sku = "";
    }

    /**
     * Everything starts empty or zero. sourceId is -1, not 0, and the four tables are null.
     */
    public Ammunition()
    {
        weight = 0d;
        weightUnits = 0;
        sectionalDensity = 0d;
        diameter = 0d;
        ballisticCoefficient = 0d;
        dragFuncType = 0;
        dragFunc = "";
        bulletLength = 0d;
        name = "";
        vendor = "";
        sku = "";
        description = "";
        sourceId = -1;
    }

    /**
     * Must read in the same order and with the same types as writeToParcel. The last five values
     * are floats, and reading them as doubles would shift everything after.
     */
    private Ammunition(Parcel in)
    {
        weight = in.readDouble();
        weightUnits = in.readInt();
        sectionalDensity = in.readDouble();
        diameter = in.readDouble();
        ballisticCoefficient = in.readDouble();
        dragFuncType = in.readInt();
        dragFunc = in.readString();
        bulletLength = in.readDouble();
        name = in.readString();
        vendor = in.readString();
        sku = in.readString();
        description = in.readString();
        sourceId = in.readInt();
        velocityTable = in.createFloatArray();
        bcTable = in.createFloatArray();
        machTable = in.createFloatArray();
        cdTable = in.createFloatArray();
        muzzleEnergy = in.readDouble();
        twist = in.readDouble();
        sampleCount = in.readInt();
        tempCoeff = in.readFloat();
        velocityCoeff = in.readFloat();
        windSpeed = in.readFloat();
        offset = in.readFloat();
        scale = in.readFloat();
    }

    @Override
    public final String toString() {
        // Divides by 25.4 to show the diameter in inches, e.g. 4.5 gives about 0.177.
        double inches = diameter / 25.4f;
        // The drag function name is shown only when dragFuncType is 2; otherwise that slot is
        // empty.
        return String.format("%s %s ( %s, %s )", vendor, name, Units.paddedFormat.format(inches), dragFuncType == 2 ? dragFunc : "");
    }
    @Override
    public final int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<Ammunition> CREATOR = new Parcelable.Creator<Ammunition>()
    {
        @Override
        public final Ammunition createFromParcel(Parcel in) {
            return new Ammunition(in);
        }

        @Override
        public final Ammunition[] newArray(int size) {
            return new Ammunition[size];
        }
    };

    @Override
    public final void writeToParcel(Parcel dest, int flags)
    {
        // Order and types must mirror the Parcel constructor.
        dest.writeDouble(weight);
        dest.writeInt(weightUnits);
        dest.writeDouble(sectionalDensity);
        dest.writeDouble(diameter);
        dest.writeDouble(ballisticCoefficient);
        dest.writeInt(dragFuncType);
        dest.writeString(dragFunc);
        dest.writeDouble(bulletLength);
        dest.writeString(name);
        dest.writeString(vendor);
        dest.writeString(sku);
        dest.writeString(description);
        dest.writeInt(sourceId);
        // Null tables are written as null and read back as null.
        dest.writeFloatArray(velocityTable);
        dest.writeFloatArray(bcTable);
        dest.writeFloatArray(machTable);
        dest.writeFloatArray(cdTable);
        dest.writeDouble(muzzleEnergy);
        dest.writeDouble(twist);
        dest.writeInt(sampleCount);
        dest.writeFloat(tempCoeff);
        dest.writeFloat(velocityCoeff);
        dest.writeFloat(windSpeed);
        dest.writeFloat(offset);
        dest.writeFloat(scale);
    }

    public double weight;
    public int weightUnits;
    public double sectionalDensity;
    public double diameter;
    public double ballisticCoefficient;
    public int dragFuncType;
    public String dragFunc;
    public double bulletLength;
    public String name;
    public String vendor;
    public String sku;
    public String description;
    public int sourceId;
    public float[] velocityTable;
    public float[] bcTable;
    public float[] machTable;
    public float[] cdTable;
    public double muzzleEnergy;
    public double twist;
    public int sampleCount;
    public float tempCoeff;
    public float velocityCoeff;
    public float windSpeed;
    public float offset;
    public float scale;
}
