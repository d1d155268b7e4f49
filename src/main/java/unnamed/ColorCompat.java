package unnamed;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.SparseArray;
import android.util.TypedValue;

import java.util.WeakHashMap;

public final class ColorCompat
{
    /**
     * A weak key means a context's entries go once that context is no longer strongly held. Every
     * access goes through cacheLock.
     */
    private static final WeakHashMap<Context, SparseArray<ColorCacheEntry>> colorCache = new WeakHashMap<Context, SparseArray<ColorCacheEntry>>( 0 );
    private static final Object cacheLock = new Object();
    private static final ThreadLocal<TypedValue> tempValue = new ThreadLocal<TypedValue>();

    private static ColorStateList getCachedColorStateList( Context context, int resId )
    {
        synchronized ( cacheLock )
        {
            final SparseArray<ColorCacheEntry> entries = colorCache.get( context );
            if ( entries != null && entries.size() > 0 )
            {
                final ColorCacheEntry entry = entries.get( resId );
                if ( entry != null )
                {
                    // If the configuration matches, we're good to go
                    if ( entry.configuration.equals( context.getResources().getConfiguration() ) )
                    {
                        return entry.colorStateList;
                    }
                    else
                    {
                        // Configuration does not match, so remove so we guarantee that the map
                        // is correct next time through
                        entries.remove( resId );
                    }
                }
            }
        }
        return null;
    }

    /**
     * Loads a {@link ColorStateList} from the application's resources.
     * <p/>
     * For API >= 23, {@link Context#getColorStateList(int)} is used. Otherwise the list is taken
     * from a per-context cache, parsed from XML, or resolved by {@link ColorResources}.
     *
     * @param context The context.
     * @param resId   The resource ID of the color state list.
     */
    public static ColorStateList getColorStateList( Context context, int resId )
    {
        // From API 23 the platform resolves the list itself, and the cache below is not used.
        if ( Build.VERSION.SDK_INT >= 23 )
        {
            return context.getColorStateList( resId );
        }

        ColorStateList csl;

        csl = getCachedColorStateList( context, resId );
        if ( csl != null )
        {
            return csl;
        }

        // Parsing happens outside the lock, so two threads may both parse; the later append
        // replaces the earlier entry.
        csl = loadColorStateListFromXml( context, resId );

        if ( csl != null )
        {
            synchronized ( cacheLock )
            {
                SparseArray<ColorCacheEntry> entries = colorCache.get( context );
                if ( entries == null )
                {
                    entries = new SparseArray<ColorCacheEntry>();
                    colorCache.put( context, entries );
                }
                entries.append( resId, new ColorCacheEntry( csl, context.getResources().getConfiguration() ) );
            }
            return csl;
        }

        // Reached when the resource is a plain colour int or when parsing failed.
        return ColorResources.resolveColorStateList( context, resId );
    }

    /**
     * Loads a Drawable through the shared {@link DrawableManager}.
     */
    public static Drawable getDrawable( Context context, int resId )
    {
        return DrawableManager.getInstance().loadDrawable( context, resId );
    }

    static final class ColorCacheEntry
    {
        final ColorStateList colorStateList;
        final Configuration configuration;

        ColorCacheEntry( ColorStateList csl, Configuration config )
        {
            this.colorStateList = csl;
            this.configuration = config;
        }
    }

    private static ColorStateList loadColorStateListFromXml( Context context, int resId )
    {
        Resources resources = context.getResources();
        // One TypedValue per thread avoids a new allocation on each call without sharing the
        // object across threads.
        TypedValue value = tempValue.get();
        if ( value == null )
        {
            value = new TypedValue();
            tempValue.set( value );
        }

        resources.getValue( resId, value, true );

        final boolean isColorInt = value.type >= TypedValue.TYPE_FIRST_COLOR_INT &&
                value.type <= TypedValue.TYPE_LAST_COLOR_INT;
        if ( isColorInt )
        {
            // If the resource is an color int (not a reference to a file), then we do not
            // need to parse anything
            return null;
        }

        resources = context.getResources();
        final XmlResourceParser xmlParser = resources.getXml( resId );

        try
        {
            return ColorStateListParser.parse( resources, xmlParser, context.getTheme() );
        }
        catch ( Exception e )
        {
            return null;
        }
        finally
        {
            xmlParser.close();
        }
    }
}
