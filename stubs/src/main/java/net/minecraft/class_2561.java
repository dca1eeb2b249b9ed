package net.minecraft;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.IllegalFormatException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

/**
 * Stand-in for the game's text: a literal string, or a translation key resolved through the
 * loaded assets/NAMESPACE/lang/en_us.json files with its %s arguments; a missing key shows the key.
 */
public class class_2561 {
    private static final Map<String, String> TRANSLATIONS = new ConcurrentHashMap<>();

    private final String literal;
    private final String key;
    private final Object[] args;

    private class_2561(String literal, String key, Object[] args) {
        this.literal = literal;
        this.key = key;
        this.args = args;
    }

    public static class_2561 method_43471(String key) {
        return new class_2561(null, key, new Object[0]);
    }

    public static class_2561 method_43469(String key, Object... args) {
        return new class_2561(null, key, args);
    }

    public static class_2561 method_43470(String text) {
        return new class_2561(text, null, null);
    }

    public String getString() {
        if (literal != null) {
            return literal;
        }
        String pattern = TRANSLATIONS.get(key);
        if (pattern == null) {
            return key;
        }
        try {
            return String.format(pattern, args);
        } catch (IllegalFormatException e) {
            return pattern;
        }
    }

    /** Formatting changes only how the text looks, so the text itself is returned. */
    public class_2561 method_27695(class_124... formattings) {
        return this;
    }

    /** Host side: loads assets/NAMESPACE/lang/en_us.json from the classpath, if it is there. */
    public static void loadTranslations(String namespace) throws IOException {
        try (InputStream in = class_2561.class.getResourceAsStream("/assets/" + namespace + "/lang/en_us.json")) {
            if (in == null) {
                return;
            }
            for (Map.Entry<String, JsonElement> entry : JsonParser.parseReader(
                    new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject().entrySet()) {
                TRANSLATIONS.put(entry.getKey(), entry.getValue().getAsString());
            }
        }
    }
}
