package unnamed;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

// Marker annotation for ReticleSettings fields, kept at runtime; it does not change their JSON.
@Retention(RetentionPolicy.RUNTIME)
public @interface SettingFlag {
}
