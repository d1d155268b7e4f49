/*
 * When ApplicationInfo.flags has the bit with value 2 set, which is FLAG_DEBUGGABLE, this reads an
 * int from a static no-argument getter of a class resolved by name and passes it to that class's
 * static one-int setter. The class and method names come from StringDecoder. Nothing runs when the
 * bit is clear, and any reflection failure, including a null or non-Integer getter result, is
 * ignored.
 */
package unnamed;

import android.content.Context;

import java.lang.reflect.Method;

public final class DebugFlagNotifier {
    private static String targetClassName = StringDecoder.decodeString(52);
    private static String targetGetterName = StringDecoder.decodeString(53);
    private static String targetSetterName = StringDecoder.decodeString(54);

    public static void notifyIfDebuggable(Context context) {
        int flags = context.getApplicationInfo().flags;
        // If the app is debuggable, pass the getter's value to the reflected method
        if ((flags & 2) != 0) {
            try {
                Class<?> cls = Class.forName(targetClassName);
                Method getter = cls.getMethod(targetGetterName);
                Method setter = cls.getMethod(targetSetterName, int.class);
                int value = ((Integer) getter.invoke(null)).intValue();
                setter.invoke(null, value);
            } catch (Exception ignore) {
                // Silent failure
            }
        }
    }
}
