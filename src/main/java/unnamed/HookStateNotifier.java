/*
 * Calls a static no-argument method of one class resolved by name, expecting a Boolean. Only if it
 * returns true does it read an int from a static getter on a second class and pass it to that
 * class's static one-int setter. All class and method names come from StringDecoder. Any failure,
 * including a null or non-Boolean result from the first call, ends quietly without reaching the
 * setter.
 */
package unnamed;

import java.lang.reflect.Method;

public final class HookStateNotifier {
    private static String hookClassName = StringDecoder.decodeString(55);
    private static String hookCheckName = StringDecoder.decodeString(56);
    private static String hookTargetName = StringDecoder.decodeString(57);
    private static String hookGetterName = StringDecoder.decodeString(58);
    private static String hookSetterName = StringDecoder.decodeString(59);

    public static void notifyIfEnabled() {
        try {
            boolean hookEnabled = ((Boolean) Class.forName(hookClassName)
                    .getMethod(hookCheckName)
                    .invoke(null)).booleanValue();
            if (hookEnabled) {
                Class<?> target = Class.forName(hookTargetName);
                Method getter = target.getMethod(hookGetterName);
                Method setter = target.getMethod(hookSetterName, int.class);
                int keyCode = ((Integer) getter.invoke(null)).intValue();
                setter.invoke(null, keyCode);
            }
        } catch (Exception ignore) {
        }
    }
}
