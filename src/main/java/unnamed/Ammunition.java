/*
 * Holds one bullet's physical and ballistic data, optional drag tables, zero offsets and
 * atmosphere values, and passes it between Android components as a Parcelable. The Parcel
 * constructor and writeToParcel handle the same 25 fields in the same order, so the two must
 * always change together. The public constructor leaves every field empty or zero. reset then
 * fills only the core bullet fields with usable starter values.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;

public final class Ammunition
    implements Parcelable, BaseColumns
{
    /**
     * Sets the core bullet fields to starter values: weight 1, BC 0.1, drag type 2 with "G1", and
     * placeholder name and vendor. It leaves description, sourceId, the four tables, the zero
     * offsets and the atmosphere fields as they were.
     */
    public void reset()
    {
        weight = 1d;
        weightUnits = 0;
        length = 0d;
        diameter = 0d;
        ballisticCoefficient = 0.1d;
        dragFuncType = 2;
        dragFunc = "G1";
        velocity = 0d;
        name = "bullet";
        vendor = "vendor";
        sku = "";
    }

    /**
     * Builds an empty record with empty strings and sourceId -1. The four tables stay null, and
     * the zero offset and atmosphere fields keep their default of 0.
     */
    public Ammunition()
    {
        weight = 0d;
        weightUnits = 0;
        length = 0d;
        diameter = 0d;
        ballisticCoefficient = 0d;
        dragFuncType = 0;
        dragFunc = "";
        velocity = 0d;
        name = "";
        vendor = "";
        sku = "";
        description = "";
        sourceId = -1;
    }

    /**
     * Reads values in exactly the order writeToParcel writes them. A null table written by
     * writeFloatArray comes back as null from createFloatArray.
     */
    private Ammunition(Parcel in)
    {
        weight = in.readDouble();
        weightUnits = in.readInt();
        length = in.readDouble();
        diameter = in.readDouble();
        ballisticCoefficient = in.readDouble();
        dragFuncType = in.readInt();
        dragFunc = in.readString();
        velocity = in.readDouble();
        name = in.readString();
        vendor = in.readString();
        sku = in.readString();
        description = in.readString();
        sourceId = in.readInt();
        velocityTable = in.createFloatArray();
        temperatureTable = in.createFloatArray();
        machTable = in.createFloatArray();
        cdTable = in.createFloatArray();
        zeroOffsetX = in.readDouble();
        zeroOffsetY = in.readDouble();
        zeroOffsetUnit = in.readInt();
        temperature = in.readFloat();
        pressure = in.readFloat();
        altitude = in.readFloat();
        humidity = in.readFloat();
        zeroRange = in.readFloat();
    }

    @Override
    public final String toString() {
        // Treats diameter as millimetres, so a diameter of 5.5 gives about 0.2165 inches before
        // formatting.
        double inches = diameter / 25.4f;
        // The drag function name appears only when dragFuncType is 2. After reset this gives
        // "vendor bullet ( <inches>, G1 )". Any other type leaves the last slot empty.
        return String.format("%s %s ( %s, %s )", vendor, name, Units.paddedFormat.format(inches), dragFuncType == 2 ? dragFunc : "");
    }
    @Override
    public final int describeContents() {
        return 0;
    }

    /**
     * The Parcelable contract needs this creator. createFromParcel delegates to the private Parcel
     * constructor.
     */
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

    /**
     * The write order here is the wire format. Append any new field at the same position here and
     * in the Parcel constructor, or every later field is read shifted into the wrong slot.
     */
    @Override
    public final void writeToParcel(Parcel dest, int flags)
    {
        dest.writeDouble(weight);
        dest.writeInt(weightUnits);
        dest.writeDouble(length);
        dest.writeDouble(diameter);
        dest.writeDouble(ballisticCoefficient);
        dest.writeInt(dragFuncType);
        dest.writeString(dragFunc);
        dest.writeDouble(velocity);
        dest.writeString(name);
        dest.writeString(vendor);
        dest.writeString(sku);
        dest.writeString(description);
        dest.writeInt(sourceId);
        dest.writeFloatArray(velocityTable);
        dest.writeFloatArray(temperatureTable);
        dest.writeFloatArray(machTable);
        dest.writeFloatArray(cdTable);
        dest.writeDouble(zeroOffsetX);
        dest.writeDouble(zeroOffsetY);
        dest.writeInt(zeroOffsetUnit);
        dest.writeFloat(temperature);
        dest.writeFloat(pressure);
        dest.writeFloat(altitude);
        dest.writeFloat(humidity);
        dest.writeFloat(zeroRange);
    }

    public double weight;
    public int weightUnits;
    public double length;
    public double diameter;
    public double ballisticCoefficient;
    public int dragFuncType;
    public String dragFunc;
    public double velocity;
    public String name;
    public String vendor;
    public String sku;
    public String description;
    public int sourceId;
    /**
     * Each table may be null, and null passes through the parcel unchanged.
     */
    public float[] velocityTable;
    public float[] temperatureTable;
    public float[] machTable;
    public float[] cdTable;
    public double zeroOffsetX;
    public double zeroOffsetY;
    public int zeroOffsetUnit;
    public float temperature;
    public float pressure;
    public float altitude;
    public float humidity;
    public float zeroRange;
}
