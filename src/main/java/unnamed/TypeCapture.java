package unnamed;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * Captures T of an anonymous subclass for JsonCodec.fromJson: new TypeCapture<float[]>(){}.type.
 */
public abstract class TypeCapture<T> {
    public final Type type = ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
}
