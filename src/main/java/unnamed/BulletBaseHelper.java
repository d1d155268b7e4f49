/*
 * Stores ammunition records in an SQLite file, with one helper per file, and converts between
 * those records and ballistic profiles. The constructor's type picks the schema that onCreate
 * builds and decides whether insert, update and readExtraParams also touch the atmosphere and
 * zeroing columns. Float tables are kept as JSON text through the shared codec and are read apart
 * from the base columns, so the list readers return records without tables, and readExtraParams
 * must run before a record is copied or cloned. Each data method opens the database and closes it
 * before returning. Static helpers list base files on disk and filter or summarize lists already
 * in memory.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.widget.Toast;

import com.mivatec.shootassist.R;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;

public final class BulletBaseHelper extends SQLiteOpenHelper
{
	/**
	 * Raising this number makes the platform call onUpgrade on any file stored with a lower
	 * version, so a schema change needs a matching step there.
	 */
	private static final int DATABASE_VERSION = 10;
	
	/**
	 * One codec shared by every instance; it turns float arrays into the JSON text kept in the
	 * table columns and parses them back.
	 */
	public static JsonCodec json = new JsonCodec();
	
	/**
	 * The anonymous subclass captures float[] as a reflection Type, so the codec knows which array
	 * type to build when it parses a column.
	 */
	public static Type floatArrayType = new TypeCapture<float[]>() {}.type;
	/**
	 * Selects the schema and the column set. onCreate builds a table only for 1 and 3, and only 1
	 * gets the params table and the atmosphere and zeroing columns; the same value is used as the
	 * rank of a RankedName in copyBulletTo.
	 */
	public int type;
	/**
	 * Shared model whose directories locate profile, custom and drag files, and which receives
	 * drag tables from readDragToModel and updateBulletFromBallisticProfile.
	 */
	public BallisticModel storage = BallisticModel.getInstance(null);
	
 	public BulletBaseHelper(Context context, String path, int type) 
 	{
 		// The path is handed to the platform as the database name, so each helper opens its own
 		// file; the null factory selects the default cursor factory.
 		super(context, path, null, DATABASE_VERSION);
 		
 		this.type = type;

 		BulletBaseHelper.logMessage(String.format("BulletBase() -> path : %s", path));
 	}
 	
 	/**
 	 * Collects base names from two directories and tags each with a rank: 3 for files in the
 	 * custom bullets directory and 5 for the built-in directory. The ranks are later passed to
 	 * copyBulletTo, which accepts 1 and 3 as targets and refuses 5.
 	 */
 	public static ArrayList<RankedName>	listBulletBases(BallisticModel storage)
 	{
 		ArrayList<RankedName> resList = new ArrayList<RankedName>();
 		
 		// One try covers both scans. If the first directory is missing, listFiles returns null and
 		// the loop throws, so neither directory contributes, yet the partial list is still sorted
 		// and returned.
 		try {
	    	File bulletsDir = storage.customBulletsDir;
	    	File[] bulletsList = bulletsDir.listFiles();
	 
	    	for (File file : bulletsList)
	    	{
	    		if (file.isFile())
	    		{
		    		String filename = file.getName();
		    		
		    		if (filename.endsWith(".db"))
		    		{
		    			int len = filename.length();
		    			
		    			// Strips the three characters of ".db": for "match.db", len is 8 and
		    			// substring(0, 5) gives "match".
		    			String baseName = filename.substring(0,  len - 3);
		    			
		    			resList.add(new RankedName(baseName, 3));
		    		}
	    		}
	    	}
	    	
	    	File bulletsBaseDir = storage.bulletsBaseDir;
	    	File[] bulletsBaseList = bulletsBaseDir.listFiles();
	 
	    	for (File file : bulletsBaseList)
	    	{
	    		if (file.isFile())
	    		{
		    		String filename = file.getName();
		    		
		    		if (filename.endsWith(".db"))
		    		{
		    			int len = filename.length();
		    			
		    			String baseName = filename.substring(0,  len - 3);
		    			
		    			resList.add(new RankedName(baseName, 5));
		    		}
	    		}
	    	}	    	
		}
 		catch (Exception e)
 		{
 			BulletBaseHelper.logMessage("Exception in getBulletBasesNames()");
 			BulletBaseHelper.logException(e);
 		}
 		
 		// The order comes from RankedName's own comparison.
 		Collections.sort(resList);
 		return resList;
 	}

 	/**
 	 * Skips null and zero-length arrays, so the column is left out of the values. An insert then
 	 * stores NULL there, and an update leaves the stored value unchanged.
 	 */
 	private static void putFloatArray(ContentValues cv, String key, float[] arr)
 	{
 		if (arr != null && arr.length != 0)
 		{
 			cv.put(key, json.toJson(arr));
 		}
 	}
 	
 	/**
 	 * Narrows the list in place. When neither filter is set, the list is left untouched; otherwise
 	 * it is cleared and refilled with only the matches, so any other holder of the same list sees
 	 * the result.
 	 */
 	public static void filterBullets(ArrayList<Ammunition> bullets, String vendorFilter, float caliberFilter)
 	{
 		ArrayList<Ammunition> filteredBullets = new ArrayList<Ammunition>();
 		
 		// A null or empty vendor and a caliber of exactly 0 both mean "no filter", which gives
 		// three cases: vendor only, vendor plus caliber, and caliber only.
 		if ((vendorFilter != null && !vendorFilter.isEmpty()) || (caliberFilter != 0.0f))
 		{
	 		if (vendorFilter != null && !vendorFilter.isEmpty())
	 		{
	 			if (caliberFilter == 0.0f)
	 			{
				 	for (Ammunition bullet : bullets)
				 	{
				 		if (bullet.vendor.equals(vendorFilter))
				 		{
				 			filteredBullets.add(bullet);
				 		}
				 	}
	 			}
	 			else
	 			{
				 	for (Ammunition bullet : bullets)
				 	{
				 		// The double diameter is narrowed to float before the exact comparison, so
				 		// a filter value taken from collectZeroingDistances, which narrows the
				 		// same way, matches: 0.308 becomes 0.308f and equals 0.308f.
				 		if (bullet.vendor.equals(vendorFilter) && (float)bullet.diameter == caliberFilter)
				 		{
				 			filteredBullets.add(bullet);
				 		}
				 	}	 				
	 			}
	 		}
	 		else 
	 		{
			 	for (Ammunition bullet : bullets)
			 	{
			 		if ((float)bullet.diameter == caliberFilter)
			 		{
			 			filteredBullets.add(bullet);
			 		}
			 	}	 			
	 		}
		 	
		 	bullets.clear();
		 	bullets.addAll(filteredBullets);
 		}
 	}
 	
 	/**
 	 * Fills the vendor list used for choosing a vendor filter. It starts with an empty entry for
 	 * "any vendor", then adds each distinct vendor once among the bullets whose diameter matches
 	 * the caliber filter, or among all bullets when the filter is 0.
 	 */
 	public static void collectVendors(ArrayList<Ammunition> bullets, ArrayList<String> vendors, float caliberFilter) 
 	{
 		vendors.clear();
 		vendors.add("");
 		HashSet<String> uniqueVendors = new HashSet<String>();
 		
 		for (Ammunition bullet : bullets)
 		{
 			// The set gives constant-time duplicate checks, while the list keeps the values for
 			// display.
 			if (!uniqueVendors.contains(bullet.vendor))
 			{
 				if (caliberFilter == 0.0f || (float)bullet.diameter == caliberFilter)
 				{
		 			uniqueVendors.add(bullet.vendor);
		 			vendors.add(bullet.vendor);
 				}
 			}
 		}
 		
 		// The empty entry stays at the front after sorting, because an empty string orders before
 		// any other string.
 		Collections.sort(vendors);
 	}
 	
 	/**
 	 * Despite the parameter name, this collects the distinct bullet diameters, narrowed to float
 	 * and wrapped in Distance, among bullets of the given vendor. A leading Distance(0.0f) stands
 	 * for "any caliber". The vendor filter must not be null, because isEmpty is called on it
 	 * directly.
 	 */
 	public static void collectZeroingDistances(ArrayList<Ammunition> bullets, ArrayList<Distance> distances, String vendorFilter) 
 	{
 		distances.clear();
 		distances.add(new Distance(0.0f));
 		HashSet<Float> uniqueDiameters = new HashSet<Float>();
 		
 		for (Ammunition bullet : bullets)
 		{
 			// Deduplicates on the float value. Two diameters that differ only below float
 			// precision therefore count as one entry, and that entry is the same value
 			// filterBullets compares against.
 			if (!uniqueDiameters.contains((float) bullet.diameter))
 			{
	 			if (vendorFilter.isEmpty() || bullet.vendor.equals(vendorFilter))
	 			{
	 				uniqueDiameters.add((float) bullet.diameter);
	 				distances.add(new Distance((float) bullet.diameter));	 				
	 			}
 			}
 		}
 		
 		// Ordering comes from Distance's comparison, so where the 0.0f entry ends up depends on
 		// it.
 		Collections.sort(distances);
 	}

 	/**
 	 * Copies one record into the profile field by field. Drag name and type are copied only for
 	 * types 2 and 3, so for any other type the profile keeps its previous drag settings. Mach and
 	 * Cd tables are never copied here.
 	 */
 	public static void fillProfileFromBullet(Ammunition bullet, BallisticProfile profile)
 	{
 		logMessage("fillProfileFromBullet()");
 		
    	profile.ballisticCoefficient = bullet.ballisticCoefficient;
    	profile.bulletName = bullet.name;
    	profile.bulletId = bullet.sourceId;
    	profile.length = bullet.length;
    	profile.diameter = bullet.diameter;
    	profile.mass = bullet.weight;
    	profile.massUnits = bullet.weightUnits;
    	profile.velocity = bullet.velocity;
    	profile.temperatureTable = bullet.temperatureTable;
    	profile.velocityTable = bullet.velocityTable;
    	
    	profile.zeroOffsetX = bullet.zeroOffsetX;
    	profile.zeroOffsetY = bullet.zeroOffsetY;
    	profile.zeroOffsetUnit = bullet.zeroOffsetUnit;
    	
    	profile.temperature = bullet.temperature;
    	profile.pressure = bullet.pressure;
    	profile.altitude = bullet.altitude;
    	profile.humidity = bullet.humidity;

    	profile.zeroRange = bullet.zeroRange;
    	
    	if (bullet.dragFuncType == 2)
    	{
    		profile.dragFunc = bullet.dragFunc;
    		profile.dragFuncType = 2;
    	}
    	else if (bullet.dragFuncType == 3)
    	{
    		profile.dragFunc = bullet.dragFunc;
    		profile.dragFuncType = 3;    		
    	}
 	}
 	
 	/**
 	 * Reverse of fillProfileFromBullet. Vendor is always cleared, and the atmosphere and zero
 	 * range are narrowed to float. The profile's drag type decides how the bullet's drag is set: 2
 	 * keeps a named function with no tables, 0 and 1 load tables from a drag file and store type
 	 * 3, and 3 keeps whatever tables the bullet already holds.
 	 */
 	private void fillBulletFromProfile(Ammunition bullet, BallisticProfile profile)
	{
 		logMessage("fillBulletFromProfile()");
 		logMessage(String.format("fillBulletFromProfile() -> profile dragType: %d", profile.dragFuncType));
 		
    	bullet.ballisticCoefficient = profile.ballisticCoefficient;
    	bullet.name = profile.bulletName;
    	bullet.vendor = "";
    	bullet.sourceId = profile.bulletId;
    	bullet.length = profile.length;
    	bullet.diameter = profile.diameter;
    	bullet.weight = profile.mass;
    	bullet.weightUnits = profile.massUnits;
    	bullet.velocity = profile.velocity;
    	bullet.temperatureTable = profile.temperatureTable;
    	bullet.velocityTable = profile.velocityTable;
    
    	bullet.zeroOffsetX = profile.zeroOffsetX;
    	bullet.zeroOffsetY = profile.zeroOffsetY;
    	bullet.zeroOffsetUnit = profile.zeroOffsetUnit;
    	
    	bullet.temperature = (float) profile.temperature;
    	bullet.pressure = (float) profile.pressure;
    	bullet.altitude = (float) profile.altitude;
    	bullet.humidity = (float) profile.humidity;

    	bullet.zeroRange = (float) profile.zeroRange;
    	
    	if (profile.dragFuncType == 2)
    	{
    		bullet.dragFunc = profile.dragFunc;
    		bullet.dragFuncType = 2;
    		
    		// Both tables are cleared so a record switching to a named function leaves no old
    		// tables behind; putFloatArray then skips them on write.
    		bullet.cdTable = null;
    	    bullet.machTable = null;
    	}
    	else if (profile.dragFuncType == 0)
    	{
	    	// Type 0 takes the curve from "<dragFunc>.drag" inside the profile's own directory,
	    	// named by profile.name. The file is converted to tables, and the record is stored as
	    	// type 3, because it now carries the tables itself.
	    	File profilesDir = storage.profilesDir;

	    	ArrayList<double[]> dragTables = null;
	    	File currentProfileDir = new File(profilesDir, profile.name);
	    	dragTables = BallisticModel.loadDragCurve2(new File(currentProfileDir, profile.dragFunc + ".drag"));
	    	// loadDragCurve2 returns the Mach column at index 0 and the Cd column at index 1; both
	    	// are narrowed from double to float for storage.
	    	bullet.machTable = ArrayUtils.toFloatArray((double[]) dragTables.get(0));
	    	bullet.cdTable = ArrayUtils.toFloatArray((double[]) dragTables.get(1));
	    	bullet.dragFunc = profile.dragFunc;
    		bullet.dragFuncType = 3;
    	} else if (profile.dragFuncType == 1)
    	{
    		ArrayList<double[]> dragTables = null;

    		// Type 1 reads the same file format, but from the shared custom drags directory
    		// instead of the profile's directory.
    		File dragPath = new File(storage.customDragsDir, profile.dragFunc + ".drag");
    		dragTables = BallisticModel.loadDragCurve2(dragPath);
    		bullet.machTable = ArrayUtils.toFloatArray((double[]) dragTables.get(0));
    		bullet.cdTable = ArrayUtils.toFloatArray((double[]) dragTables.get(1));
        	bullet.dragFunc = profile.dragFunc;
    		bullet.dragFuncType = 3;
    	} else if (profile.dragFuncType == 3)
    	{
	    	// Type 3 leaves machTable and cdTable as they are. A record read with readBullet2
	    	// keeps its stored tables, while a fresh Ammunition keeps whatever its constructor
	    	// set.
	    	bullet.dragFunc = profile.dragFunc;
    		bullet.dragFuncType = 3; 		
    	}
    	
    	logMessage(String.format("fillBulletFromProfile() -> result bullet dragType: %d", bullet.dragFuncType));
	}
 	
 	/**
 	 * Returns the new row id from the insert, narrowed to int. It returns 0 without writing when
 	 * withId is set but sourceId is not positive. Without withId the id column is left out, so the
 	 * autoincrement key assigns a fresh id and bullet.sourceId is not updated.
 	 */
 	final public int insertBullet(Ammunition bullet, boolean withId)
 	{
 		logMessage("writeNewBullet()");
 		
 	    SQLiteDatabase db = this.getWritableDatabase();
 	    ContentValues values = new ContentValues();
 	    
 	    // Writing an explicit id lets a record keep the id that a profile already refers to, as in
 	    // updateBulletFromBallisticProfile.
 	    if (withId)
 	    {
 	    	if (bullet.sourceId <= 0)
 	    	{
 	 	    	logMessage(String.format("Wrong bullet ID: %d", bullet.sourceId));
 	    		return 0;
 	    	}

 	    	values.put(KEY_ID, bullet.sourceId);
 	    }
 	    
 	    values.put(KEY_NAME, bullet.name);
 	    values.put(KEY_VENDOR, bullet.vendor);
 	    
 	    values.put(KEY_BC, bullet.ballisticCoefficient);
 	    values.put(KEY_WEIGHT, bullet.weight);
 	    values.put(KEY_WEIGHT_UNITS, bullet.weightUnits); 
 	    values.put(KEY_LENGTH, bullet.length);
 	    values.put(KEY_DIAMETER, bullet.diameter);
 	    values.put(KEY_DRAG_NAME, bullet.dragFunc);
 	    values.put(KEY_DRAG_TYPE, bullet.dragFuncType);
 	    values.put(KEY_VELOCITY, bullet.velocity);
 	    values.put(KEY_COMMENT, bullet.sku);

     	putFloatArray(values, KEY_V_T, bullet.velocityTable);
     	putFloatArray(values, KEY_T, bullet.temperatureTable);
     	putFloatArray(values, KEY_DRAG_MACH_TABLE, bullet.machTable);
     	putFloatArray(values, KEY_DRAG_CD_TABLE, bullet.cdTable);
     	
    	// Only type-1 files get offset, atmosphere and zero-range values. Type-3 files do have
    	// offset columns, but they are left NULL here.
    	if (type == 1)
    	{    	
	     	values.put(KEY_OFFSET_X, bullet.zeroOffsetX);
	     	values.put(KEY_OFFSET_Y, bullet.zeroOffsetY);
	     	values.put(KEY_OFFSET_UNITS, bullet.zeroOffsetUnit);	 
	     	
	     	values.put(KEY_TEMP, bullet.temperature);
	     	values.put(KEY_PRES, bullet.pressure);
	     	values.put(KEY_ALT, bullet.altitude);
	     	values.put(KEY_HUM, bullet.humidity);
	     	
	     	values.put(KEY_ZEROING_DISTANCE, bullet.zeroRange);	     	
    	}
 	    
 	    // The platform's insert returns -1 on failure, and that value is passed through to the
 	    // caller.
 	    long id = db.insert(TABLE_BULLETS, null, values);
 	    db.close(); // Closing database connection
 	    
 	    return (int)id;
 	}

 	/**
 	 * Reads only the base columns of every row; tables, offsets and atmosphere stay at their
 	 * reset() values until readExtraParams is called for a record. The result is a fresh list, not
 	 * shared with anything else.
 	 */
 	public final ArrayList<Ammunition> readAllBullets() {
 	    SQLiteDatabase db = this.getReadableDatabase();
 	    Cursor cursor = db.query(TABLE_BULLETS, null, null, null, null, null, null);

 	    // Indexes are looked up once, before the loop, because they are the same for every row.
 	    int keyIndex = cursor.getColumnIndex(KEY_ID);
 	    int nameIndex = cursor.getColumnIndex(KEY_NAME);
 	    int vendorIndex = cursor.getColumnIndex(KEY_VENDOR);
 	    int dragValIndex = cursor.getColumnIndex(KEY_BC);
 	    int diameterIndex = cursor.getColumnIndex(KEY_DIAMETER);
 	    int lengthIndex = cursor.getColumnIndex(KEY_LENGTH);
 	    int weightValIndex = cursor.getColumnIndex(KEY_WEIGHT);
 	    int weightUnitsIndex = cursor.getColumnIndex(KEY_WEIGHT_UNITS);
 	    int commentIndex = cursor.getColumnIndex(KEY_COMMENT);
 	    int dragNameIndex = cursor.getColumnIndex(KEY_DRAG_NAME);
 	    int dragTypeIndex = cursor.getColumnIndex(KEY_DRAG_TYPE);
 	    int velValIndex = cursor.getColumnIndex(KEY_VELOCITY);
 	    
 	    ArrayList<Ammunition> output = new ArrayList<Ammunition>();
 	    
 	    while (cursor.moveToNext()) 
 	    {
 	    	Ammunition bullet = new Ammunition();
 	    	// reset() gives the fields that are not read here their defaults, so each record
 	    	// starts from a known state.
 	    	bullet.reset();
 	    	
 	    	bullet.sourceId = cursor.getInt(keyIndex);
 	    	bullet.name = cursor.getString(nameIndex);
 	    	bullet.vendor = cursor.getString(vendorIndex);
 	    	bullet.ballisticCoefficient = cursor.getDouble(dragValIndex);
 	    	bullet.diameter = cursor.getDouble(diameterIndex);
 	    	bullet.length = cursor.getDouble(lengthIndex);
 	    	bullet.weight = cursor.getDouble(weightValIndex);
 	    	bullet.weightUnits = cursor.getInt(weightUnitsIndex);
 	    	bullet.sku = cursor.getString(commentIndex);
 	    	
 	    	bullet.dragFunc = cursor.getString(dragNameIndex);
 	    	bullet.dragFuncType = cursor.getInt(dragTypeIndex);
 	    	bullet.velocity = cursor.getDouble(velValIndex);
 	    	
 	    	output.add(bullet);
 	    }
 	    cursor.close();
 	    db.close();
 	    
 	    return new ArrayList<Ammunition>(output);
 	}
 	
 	/**
 	 * Returns null when no row has the id. Otherwise it reads the base columns from the first
 	 * matching row and then calls readExtraParams, so the returned record is complete, including
 	 * tables and, for type 1, offsets and atmosphere.
 	 */
 	final public Ammunition readBullet2(int id)
 	{
 		logMessage(String.format("readBullet() -> bullet_id : %d", id));
 		
 	    SQLiteDatabase db = this.getReadableDatabase();
 	    Cursor cursor = db.query(TABLE_BULLETS, null, KEY_ID + "= ?", new String[] { Integer.toString(id) }, null, null, null);

 	    // getCount forces the query to run, so the empty check below is reliable before any move.
 	    logMessage(String.format("readBullet() -> bullets count : %d", cursor.getCount()));
 	    
 	    if (cursor.getCount() == 0)
 	    {
 	    	cursor.close();
 	    	db.close();
 	    	return null;
 	    }

	    
	    int keyIndex = cursor.getColumnIndex(KEY_ID);
	    int nameIndex = cursor.getColumnIndex(KEY_NAME);
	    int vendorIndex = cursor.getColumnIndex(KEY_VENDOR);
	    int dragValIndex = cursor.getColumnIndex(KEY_BC);
	    int diameterIndex = cursor.getColumnIndex(KEY_DIAMETER);
	    int lengthIndex = cursor.getColumnIndex(KEY_LENGTH);
	    int weightValIndex = cursor.getColumnIndex(KEY_WEIGHT);
	    int weightUnitsIndex = cursor.getColumnIndex(KEY_WEIGHT_UNITS);
	    int commentIndex = cursor.getColumnIndex(KEY_COMMENT);
	    int dragNameIndex = cursor.getColumnIndex(KEY_DRAG_NAME);
	    int dragTypeIndex = cursor.getColumnIndex(KEY_DRAG_TYPE);
	    int velValIndex = cursor.getColumnIndex(KEY_VELOCITY);
	    
	    cursor.moveToFirst();
    	Ammunition bullet = new Ammunition();
    	bullet.reset();
    	
    	bullet.sourceId = cursor.getInt(keyIndex);
    	bullet.name = cursor.getString(nameIndex);
    	bullet.vendor = cursor.getString(vendorIndex);
    	bullet.ballisticCoefficient = cursor.getDouble(dragValIndex);
    	bullet.diameter = cursor.getDouble(diameterIndex);
    	bullet.length = cursor.getDouble(lengthIndex);
    	bullet.weight = cursor.getDouble(weightValIndex);
    	bullet.weightUnits = cursor.getInt(weightUnitsIndex);
    	bullet.sku = cursor.getString(commentIndex);
    	
    	bullet.dragFunc = cursor.getString(dragNameIndex);
    	bullet.dragFuncType = cursor.getInt(dragTypeIndex);
    	bullet.velocity = cursor.getDouble(velValIndex);
    	
    	readExtraParams(bullet);
 	    cursor.close();
 	    db.close();
 	    
 	    return bullet;
 	}
 	
 	/**
 	 * Same reading as readAllBullets, but into the caller's list, which is cleared first, so
 	 * existing references to that list see the new contents.
 	 */
 	final public void loadAllBullets(ArrayList<Ammunition> bullets)
 	{
 		bullets.clear();
 		
 	    SQLiteDatabase db = this.getReadableDatabase();

 	    Cursor cursor = db.query(TABLE_BULLETS, null, null, null, null, null, null);

 	    int keyIndex = cursor.getColumnIndex(KEY_ID);
 	    int nameIndex = cursor.getColumnIndex(KEY_NAME);
 	    int vendorIndex = cursor.getColumnIndex(KEY_VENDOR);
 	    
 	    int dragValIndex = cursor.getColumnIndex(KEY_BC);
 	    int diameterIndex = cursor.getColumnIndex(KEY_DIAMETER);
 	    int lengthIndex = cursor.getColumnIndex(KEY_LENGTH);
 	    int weightValIndex = cursor.getColumnIndex(KEY_WEIGHT);
 	    int weightUnitsIndex = cursor.getColumnIndex(KEY_WEIGHT_UNITS);
 	    
 	    int commentIndex = cursor.getColumnIndex(KEY_COMMENT);
 	    int dragNameIndex = cursor.getColumnIndex(KEY_DRAG_NAME);
 	    int dragTypeIndex = cursor.getColumnIndex(KEY_DRAG_TYPE);
 	    int velValIndex = cursor.getColumnIndex(KEY_VELOCITY);
 	    
 	    while (cursor.moveToNext()) {
 	        Ammunition bullet = new Ammunition();
 	        bullet.reset();
 	        
 	        bullet.sourceId = cursor.getInt(keyIndex);
 	    	bullet.name = cursor.getString(nameIndex);
 	    	bullet.vendor = cursor.getString(vendorIndex);
 	    	bullet.ballisticCoefficient = cursor.getDouble(dragValIndex);
 	    	bullet.diameter = cursor.getDouble(diameterIndex);
 	    	bullet.length = cursor.getDouble(lengthIndex);
 	    	bullet.weight = cursor.getDouble(weightValIndex);
 	    	bullet.weightUnits = cursor.getInt(weightUnitsIndex);
 	    	bullet.sku = cursor.getString(commentIndex);
 	    	
 	    	bullet.dragFunc = cursor.getString(dragNameIndex);
 	    	bullet.dragFuncType = cursor.getInt(dragTypeIndex);
 	    	bullet.velocity = cursor.getDouble(velValIndex);
 	    	
 	    	bullets.add(bullet);
 	    }

 	    cursor.close();
 	    db.close();
 	}
 	
 	/**
 	 * Writes a profile's settings back to the record it names. If the record exists it is
 	 * overwritten in place; if not, a new row is inserted under the profile's bulletId. The
 	 * bullet's resulting tables are then pushed into the shared model, which receives nulls for a
 	 * named drag function.
 	 */
 	final public void updateBulletFromBallisticProfile(BallisticProfile profile)
 	{
 		logMessage("updateBulletFromBallisticProfile()");
 		
 	    Ammunition bullet = readBullet2(profile.bulletId);
 	    
 	    if (bullet == null)
 	    {
 	    	logMessage(String.format("Bullet with id=%d not found in base", profile.bulletId));
 	    	
 	    	// A fresh record has no stored tables, so for drag type 3 its tables stay as
 	    	// constructed.
 	    	bullet = new Ammunition();
 	    	fillBulletFromProfile(bullet, profile);
	    	
 	    	// Inserting with the id keeps the profile's reference valid. A bulletId of 0 or below
 	    	// makes insertBullet return 0 and write nothing.
 	    	int id = insertBullet(bullet, true);
 	    	logMessage(String.format("Writed bullet with id=%d", id));
 	    }
 	    else
 	    {
	    	fillBulletFromProfile(bullet, profile);
	    	
 	    	updateBullet2(bullet);
 	    }
 	    
	    storage.refreshDragInProfile2(profile, bullet.machTable, bullet.cdTable);
 	}	
 	
	/**
	 * The row for bullet.sourceId must exist, because moveToFirst is not checked. A fresh query is used
	 * for each group of columns.
	 */
	public final void readExtraParams(Ammunition bullet)
	{
 		logMessage(String.format("readExtra() -> bullet_id : %d", bullet.sourceId));
 		
 	    SQLiteDatabase db = this.getReadableDatabase();
 	    // Every query selects the row by sourceId, so the record must already carry the id read
 	    // from this same file.
 	    Cursor cursor = db.query(TABLE_BULLETS, null, KEY_ID + "= ?", new String[] { Integer.toString(bullet.sourceId) }, null, null, null);	    

 	    cursor.moveToFirst();
 	    int VTableIndex = cursor.getColumnIndex(KEY_V_T);
 	    int TTableIndex = cursor.getColumnIndex(KEY_T);
 	    // Columns that putFloatArray skipped are NULL, and what the codec returns for them decides
 	    // these fields.
 	    bullet.temperatureTable = (float[]) json.fromJson(cursor.getString(TTableIndex), floatArrayType);
	    bullet.velocityTable = (float[]) json.fromJson(cursor.getString(VTableIndex), floatArrayType);
	    cursor.close();
 	    
	    cursor = db.query(TABLE_BULLETS, null, KEY_ID + "= ?", new String[] { Integer.toString(bullet.sourceId) }, null, null, null);
	    cursor.moveToFirst();
	    int dragIndex = cursor.getColumnIndex(KEY_DRAG_CD_TABLE);
	    int machIndex = cursor.getColumnIndex(KEY_DRAG_MACH_TABLE);
	    bullet.machTable = (float[]) json.fromJson(cursor.getString(machIndex), floatArrayType); 
	    bullet.cdTable = (float[]) json.fromJson(cursor.getString(dragIndex), floatArrayType);
 	    cursor.close();
 	    
 	    // Only type-1 files have the atmosphere and zeroing columns. In other files,
 	    // getColumnIndex would give -1 and the reads would throw.
 	    if (type == 1)
 	    {
		 	    // A failure here is logged and swallowed: the offsets and atmosphere keep whatever
		 	    // values they held, while the tables read above stay set.
		 	    try {
		 	    cursor = db.query(TABLE_BULLETS, null, KEY_ID + "= ?", new String[] { Integer.toString(bullet.sourceId) }, null, null, null);
		 	    cursor.moveToFirst();
		 	    int xIndex = cursor.getColumnIndex(KEY_OFFSET_X);
		 	    int yIndex = cursor.getColumnIndex(KEY_OFFSET_Y);
		 	    int unitsIndex = cursor.getColumnIndex(KEY_OFFSET_UNITS);
		 	   
		 	    bullet.zeroOffsetX = cursor.getFloat(xIndex); 
		 	    bullet.zeroOffsetY = cursor.getFloat(yIndex);
		 	    bullet.zeroOffsetUnit = cursor.getInt(unitsIndex);
		 	    cursor.close();
		 	    
		 	    cursor = db.query(TABLE_BULLETS, null, KEY_ID + "= ?", new String[] { Integer.toString(bullet.sourceId) }, null, null, null);
		 	    cursor.moveToFirst();
		 	    int tIndex = cursor.getColumnIndex(KEY_TEMP);
		 	    int pIndex = cursor.getColumnIndex(KEY_PRES);
		 	    int aIndex = cursor.getColumnIndex(KEY_ALT);
		 	    int hIndex = cursor.getColumnIndex(KEY_HUM);
		 	    int zdIndex = cursor.getColumnIndex(KEY_ZEROING_DISTANCE);
		 	    
		 	    bullet.temperature = cursor.getFloat(tIndex); 
		 	    bullet.pressure = cursor.getFloat(pIndex);
		 	    bullet.altitude = cursor.getFloat(aIndex); 
		 	    bullet.humidity = cursor.getFloat(hIndex);
		 	    
		 	    bullet.zeroRange = cursor.getFloat(zdIndex);
		 	    
				cursor.close();		 	    
		 	    } catch (Exception e)
		 	    {
		 	    	logMessage("Error in reading extra bullet params");
		 	    	logException(e);
		 	    	if (!cursor.isClosed())
		 	    	{
		 	    		cursor.close();
		 	    	}
		 	    }
 	    }
 	    
 	    db.close();
	}
	
	/**
	 * Copies a record into another base file chosen by rank, which also becomes the target
	 * helper's type. Rank 1 targets "<label>.db" in the active profile's directory, and rank 3
	 * targets the custom bullets directory. Rank 5 is refused with a toast, and any other rank
	 * does nothing.
	 */
	final public void copyBulletTo(Ammunition bullet, RankedName to_base, Context context)
	{
		logMessage(String.format("copyBulletTo() -> to_bulletBaseType = %d", to_base.rank));
		
    	BallisticModel storage = BallisticModel.getInstance(null);
    	// Loads the tables and extra values from this base first, so the copy carries them and not
    	// just the base columns.
    	readExtraParams(bullet);
    	
    	if (to_base.rank == 1)
    	{
    		File profilesDir = storage.profilesDir;
    		File currentProfileDir = new File(profilesDir, storage.activeProfile.name);
    		File bulletsFile = new File(currentProfileDir, to_base.label + ".db");
    		
    		BulletBaseHelper helper = new BulletBaseHelper(context, bulletsFile.getAbsolutePath(), to_base.rank);
    		// Inserting without an id lets the target file assign its own key, so an id already
    		// used in the target never collides with the copy.
    		helper.insertBullet(bullet, false);
    		
    	}
    	else if (to_base.rank == 3)
    	{
    		File customDir = storage.customBulletsDir;
    		File bulletsFile = new File(customDir, to_base.label + ".db");
    		
    		BulletBaseHelper helper = new BulletBaseHelper(context, bulletsFile.getAbsolutePath(), to_base.rank);
    		helper.insertBullet(bullet, false);
    	}
    	else if (to_base.rank == 5)
    	{
    		Toast toast = Toast.makeText(context, context.getString(R.string.message_you_cannot_change_builtin_bases), Toast.LENGTH_SHORT);
    		toast.show();
    	}
	}
	
	/**
	 * Reads the "main_bullet_id" entry from the params table and parses it as an int. It returns
	 * -1 when the entry is missing, when the value does not parse, or when the table cannot be
	 * queried.
	 */
	public final int readMainBulletId()
	{
		logMessage("readMainBulletID()");
		
		SQLiteDatabase db = this.getReadableDatabase();
 	    
 	    try {	    
 	    Cursor cursor = db.query(TABLE_PARAMS, null, PRM_NAME + "= ?", new String[] { "main_bullet_id" }, null, null, null);
 	    if (cursor.getCount() == 0)
 	    {
 	    	cursor.close();
 	    	db.close();
 	    	return -1;
 	    }
 	    
 	    cursor.moveToFirst();
 	    int valIndex = cursor.getColumnIndex(PRM_VALUE);
 	    String value = cursor.getString(valIndex);
 	    cursor.close();
 	    int bulletID = Integer.parseInt(value);
 	    
 	    db.close();
	    return bulletID;
 	    }
 	    catch (Exception e) {
 	    	logException(e);
 	    	// The params table may be missing in older bases
 	    	if (e instanceof SQLException)
 	    	{
 	    		db.execSQL("CREATE TABLE " + TABLE_PARAMS + " (" + PRM_NAME + " TEXT, " + PRM_VALUE+ " TEXT);");
 	    	}
 	    	
 	    	db.close();
 	    	
 	    	return -1;
 	    }
	}

 	/**
 	 * Loads only the Mach and Cd tables of one row into the shared model, widened to double. The
 	 * row must exist, because moveToFirst is not checked.
 	 */
 	public final void readDragToModel(int id)
 	{
 		logMessage(String.format("readDragFromBulletToModel() -> bullet_id : %d", id));
 		
 	    SQLiteDatabase db = this.getReadableDatabase();
 	    Cursor cursor = db.query(TABLE_BULLETS, null, KEY_ID + "= ?", new String[] { Integer.toString(id) }, null, null, null);	    

 	    cursor.moveToFirst();
 	    int dragIndex = cursor.getColumnIndex(KEY_DRAG_CD_TABLE);
 	    int machIndex = cursor.getColumnIndex(KEY_DRAG_MACH_TABLE);
 	    
 	    storage.dragMachTable = ArrayUtils.toDoubleArray((float[]) json.fromJson(cursor.getString(machIndex), floatArrayType));
 	    storage.dragCdTable   = ArrayUtils.toDoubleArray((float[]) json.fromJson(cursor.getString(dragIndex), floatArrayType));
 	    
 	    cursor.close();
 	    db.close();
 		
 	}
 	
 	/**
 	 * Overwrites the row whose id equals bullet.sourceId; if no row matches, nothing is written.
 	 * Columns left out of the values keep their stored contents, so null or empty arrays do not
 	 * erase stored tables.
 	 */
 	final public void updateBullet2(Ammunition bullet) {
 		logMessage("updateBullet()");
 		logMessage(String.format("updateBullet() -> bullet dragType: %d", bullet.dragFuncType));
 		
 	    SQLiteDatabase db = this.getWritableDatabase();
 	    ContentValues values = new ContentValues();
 	    
 	    values.put(KEY_NAME, bullet.name);
 	    values.put(KEY_VENDOR, bullet.vendor);
 	    
 	    values.put(KEY_BC, bullet.ballisticCoefficient);
 	    values.put(KEY_WEIGHT, bullet.weight);
 	    values.put(KEY_WEIGHT_UNITS, bullet.weightUnits); 
 	    values.put(KEY_LENGTH, bullet.length);
 	    values.put(KEY_DIAMETER, bullet.diameter);
 	    values.put(KEY_DRAG_NAME, bullet.dragFunc);
 	    values.put(KEY_DRAG_TYPE, bullet.dragFuncType);
 	    
 	    values.put(KEY_VELOCITY, bullet.velocity);
 	    values.put(KEY_COMMENT, bullet.sku);
 	    
     	putFloatArray(values, KEY_V_T, bullet.velocityTable);
     	putFloatArray(values, KEY_T, bullet.temperatureTable);
     	putFloatArray(values, KEY_DRAG_MACH_TABLE, bullet.machTable);
     	putFloatArray(values, KEY_DRAG_CD_TABLE, bullet.cdTable);
     	
     	if (type == 1)
    	{    	
	     	values.put(KEY_OFFSET_X, bullet.zeroOffsetX);
	     	values.put(KEY_OFFSET_Y, bullet.zeroOffsetY);
	     	values.put(KEY_OFFSET_UNITS, bullet.zeroOffsetUnit);
	     	
	     	values.put(KEY_TEMP, bullet.temperature);
	     	values.put(KEY_PRES, bullet.pressure);
	     	values.put(KEY_ALT, bullet.altitude);
	     	values.put(KEY_HUM, bullet.humidity);
	     	
	     	values.put(KEY_ZEROING_DISTANCE, bullet.zeroRange);
    	}
    	
 	    db.update(TABLE_BULLETS, values, KEY_ID + "= ?", new String[] { Integer.toString(bullet.sourceId) });
 	    
 	    db.close();
 	}
 
 	/**
 	 * Deletes by sourceId; no row matching is not an error.
 	 */
 	final public void deleteBullet2(Ammunition bullet) {
 		logMessage("deleteBullet()");
 		
 	    SQLiteDatabase db = this.getWritableDatabase();
 	    db.delete(TABLE_BULLETS, KEY_ID + "= ?", new String[] { Integer.toString(bullet.sourceId) });
 	    db.close();
 	}
 	
 	/**
 	 * The source must have a sourceId from this file, so that readExtraParams can find its row.
 	 * The clone gets a new id from the autoincrement key, while the source object keeps its old
 	 * id.
 	 */
 	final public void cloneBullet2(Ammunition source) //We should read extra params to make clone of the bullet
 	{
 		logMessage("cloneBullet()");
 		
 	    readExtraParams(source);
 	    
		insertBullet(source, false);
 	}
 	
 	@Override
    public final void onCreate(SQLiteDatabase db) {
 		logMessage(String.format("onCreate() -> path : %s", db.getPath()));
 		
 		if (type == 1)
 		{
	        db.execSQL("CREATE TABLE " + TABLE_BULLETS + " ("     + KEY_ID 	       + " INTEGER PRIMARY KEY AUTOINCREMENT, "
	                										+ KEY_NAME 	   + " TEXT, "
	                										+ KEY_VENDOR 	   + " TEXT, "
															+ KEY_COMMENT  + " TEXT, "
	                										+ KEY_WEIGHT   + " FLOAT, " 
	                										+ KEY_WEIGHT_UNITS 	  + " INTEGER, "
	                										+ KEY_LENGTH   + " FLOAT, "
	                										+ KEY_DIAMETER + " FLOAT, " 
	                										+ KEY_BC 	   + " FLOAT, "
	                										+ KEY_VELOCITY  + " FLOAT, " 
	                										+ KEY_DRAG_TYPE  + " INTEGER, "
	                										+ KEY_DRAG_NAME  + " TEXT, "
															+ KEY_V_T	   + " TEXT, "
															+ KEY_T		   + " TEXT, "
															+ KEY_DRAG_MACH_TABLE + " TEXT, "
															+ KEY_DRAG_CD_TABLE + " TEXT, "
															+ KEY_TEMP	   + " FLOAT, "
															+ KEY_PRES	   + " FLOAT, "
															+ KEY_ALT	   + " FLOAT, "
															+ KEY_HUM	   + " FLOAT, " 
															+ KEY_ZEROING_DISTANCE + " FLOAT, "
															+ KEY_OFFSET_X	   + " FLOAT, "
															+ KEY_OFFSET_Y	   + " FLOAT, "
															+ KEY_OFFSET_UNITS + " INTEGER" + ");");    
	        
	        db.execSQL("CREATE TABLE " + TABLE_PARAMS + " ("     + PRM_NAME 	       + " TEXT, "
							+ PRM_VALUE  + " TEXT" + ");");
 		}
 		
 		if (type == 3)
 		{
	        db.execSQL("CREATE TABLE " + TABLE_BULLETS + " ("     + KEY_ID 	       + " INTEGER PRIMARY KEY AUTOINCREMENT, "
															+ KEY_NAME 	   + " TEXT, "
															+ KEY_VENDOR 	   + " TEXT, "
															+ KEY_COMMENT  + " TEXT, "
															+ KEY_WEIGHT   + " FLOAT, " 
															+ KEY_WEIGHT_UNITS 	  + " INTEGER, "
															+ KEY_LENGTH   + " FLOAT, "
															+ KEY_DIAMETER + " FLOAT, " 
															+ KEY_BC 	   + " FLOAT, "
															+ KEY_VELOCITY  + " FLOAT, " 
															+ KEY_DRAG_TYPE  + " INTEGER, "
															+ KEY_DRAG_NAME  + " TEXT, "
															+ KEY_V_T	   + " TEXT, "
															+ KEY_T		   + " TEXT, "
															+ KEY_DRAG_MACH_TABLE + " TEXT, "
															+ KEY_DRAG_CD_TABLE + " TEXT, "
															+ KEY_OFFSET_X	   + " FLOAT, "
															+ KEY_OFFSET_Y	   + " FLOAT, " 
															+ KEY_OFFSET_UNITS	   + " INTEGER" + ");");

 		}
    }
 	
	@Override
   	public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		logMessage(String.format("onUpgrade() -> path : %s", db.getPath()));
		
		if (type == 1)
		{
			try {
			db.execSQL("ALTER TABLE " + TABLE_BULLETS + " ADD COLUMN " 
				    + KEY_OFFSET_X + " FLOAT");			
			db.execSQL("ALTER TABLE " + TABLE_BULLETS + " ADD COLUMN " 
				    + KEY_OFFSET_Y + " FLOAT");			
			db.execSQL("ALTER TABLE " + TABLE_BULLETS + " ADD COLUMN " 
				    + KEY_OFFSET_UNITS + " INTEGER");
			}
			catch (Exception e) {
			}
			
			try {
			db.execSQL("ALTER TABLE " + TABLE_BULLETS + " ADD COLUMN " 
				    + KEY_TEMP + " FLOAT");			
			db.execSQL("ALTER TABLE " + TABLE_BULLETS + " ADD COLUMN " 
				    + KEY_PRES + " FLOAT");			
			db.execSQL("ALTER TABLE " + TABLE_BULLETS + " ADD COLUMN " 
				    + KEY_ALT + " FLOAT");
			db.execSQL("ALTER TABLE " + TABLE_BULLETS + " ADD COLUMN " 
				    + KEY_HUM + " FLOAT");
			db.execSQL("ALTER TABLE " + TABLE_BULLETS + " ADD COLUMN " 
				    + KEY_ZEROING_DISTANCE + " FLOAT");
			}
			catch (Exception e) {
			}
		}
		
		// Migrate stored drag type 0 to 3
		try {
		// This runs for every file type: rows stored with drag type 0 become type 3, the code
		// under which fillBulletFromProfile also stores loaded tables.
		db.execSQL("UPDATE " + TABLE_BULLETS + 
				" SET " + KEY_DRAG_TYPE + " = " + 3 + 
				" WHERE " + KEY_DRAG_TYPE + "==" + 0);
		}
		catch (Exception e) {
			logMessage(String.format("onUpgrade() -> error"));
			logException(e);
		}
		
		try {
		// Added last and on its own, so a file that already has the column only fails this single
		// statement.
		db.execSQL("ALTER TABLE " + TABLE_BULLETS + " ADD COLUMN " 
			    + KEY_WEIGHT_UNITS + " INTEGER");
		}
		catch (Exception e) {
		}
   	}
    
    /**
     * Column and table names shared by the schema, the migrations and every query; renaming one
     * would orphan data already stored in existing files.
     */
    private static final String TABLE_BULLETS = "bullets";
    private static final String TABLE_PARAMS = "params";
        
    private static final String KEY_ID = "_id";	
    private static final String KEY_NAME = "name";
    private static final String KEY_VENDOR = "vendor";
    private static final String KEY_BC = "bc";
    private static final String KEY_DIAMETER = "diameter";
    private static final String KEY_LENGTH = "length";
    private static final String KEY_WEIGHT = "weight";
    private static final String KEY_WEIGHT_UNITS = "mass_units";
    private static final String KEY_COMMENT = "comment";
    private static final String KEY_DRAG_NAME = "drag_name";
    private static final String KEY_DRAG_TYPE = "drag_type";
    private static final String KEY_VELOCITY = "velocity";
    
    private static final String KEY_V_T = "v_t";
    private static final String KEY_T = "t";
    
    /**
     * The Mach table's column, used as named.
     */
    private static final String KEY_DRAG_MACH_TABLE = "vmax";
    private static final String KEY_DRAG_CD_TABLE = "cd";
    
    private static final String KEY_TEMP = "temperature";
    private static final String KEY_PRES = "pressure";
    private static final String KEY_ALT	 = "altitude";
    private static final String KEY_HUM	 = "humidity";
    
    private static final String KEY_ZEROING_DISTANCE = "zeroing_distance";
    
    private static final String KEY_OFFSET_X	 = "zero_offset_x";
    private static final String KEY_OFFSET_Y	 = "zero_offset_y";
    private static final String KEY_OFFSET_UNITS = "zero_offset_units";
    
	/**
	 * The params table is a plain name-value store; readMainBulletId looks up one name in it.
	 */
	private static final String PRM_NAME = "param_name";
	private static final String PRM_VALUE = "param_value";	

	/**
	 * Every message is tagged "BulletBase", so the log output of all helpers can be filtered
	 * together.
	 */
	private static void logMessage(String message)
	{
		LogHelper.logMessage("BulletBase", message);
	}
	
	private static void logException(Exception e)
	{
		LogHelper.logException(e);
	}
}
