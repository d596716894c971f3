/*
 * Named rendering quality levels, each tied to a lowercase key that parse matches against and keys
 * returns in declaration order.
 */
package com.example.imagetopainting;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public enum QualityPreset {
    FAST("fast"),
    BALANCED("balanced"),
    HIGH("high"),
    PHOTO("photo");

    private final String key;

    QualityPreset(String key) {
        this.key = key;
    }

    public String key() {
        return key;
    }

    /**
     * Null or blank gives the fallback; otherwise the trimmed, lowercased text must equal a key
     * exactly, or it throws.
     */
    public static QualityPreset parse(String value, QualityPreset fallback) {
        if (value == null || value.isBlank()) {
            return fallback;
        }

        String normalized = value.trim().toLowerCase(Locale.ROOT);
        for (QualityPreset preset : values()) {
            if (preset.key.equals(normalized)) {
                return preset;
            }
        }

        throw new IllegalArgumentException("Quality must be fast, balanced, high, or photo.");
    }

    public static List<String> keys() {
        return Arrays.stream(values()).map(QualityPreset::key).toList();
    }
}
