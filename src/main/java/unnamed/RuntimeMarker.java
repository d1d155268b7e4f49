package unnamed;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

// Marker annotation for fields, kept at runtime.
@Retention( RetentionPolicy.RUNTIME )
public @interface RuntimeMarker {
}

/////////////////////////////////////////////////////////////
