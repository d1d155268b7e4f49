package unnamed;

import com.google.gson.FieldNamingStrategy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;

/**
 * The JSON of the profile and settings files and of the stored tables, on Gson. A field is stored
 * under its JsonField or SettingKey key; static fields are left out, transient ones are kept.
 */
public final class JsonCodec {

    private static final FieldNamingStrategy KEYS = new FieldNamingStrategy() {
        @Override
        public String translateName(Field f) {
            JsonField field = f.getAnnotation(JsonField.class);
            if (field != null) {
                return field.key();
            }
            SettingKey setting = f.getAnnotation(SettingKey.class);
            if (setting != null) {
                return setting.key().isEmpty() ? setting.value() : setting.key();
            }
            return f.getName();
        }
    };

    private final Gson gson = new GsonBuilder()
            .excludeFieldsWithModifiers(Modifier.STATIC)
            .setFieldNamingStrategy(KEYS)
            .create();

    public String toJson(Object src) {
        return gson.toJson(src);
    }

    public Object fromJson(String json, Type type) {
        return gson.fromJson(json, type);
    }
}
