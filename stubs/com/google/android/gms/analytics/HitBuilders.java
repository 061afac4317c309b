/*
 * Stand-in for Google Play services' analytics HitBuilders (play-services-analytics 8.4.0 is served;
 * it stands in because app indexing is not, and AppIndex.API plugs into the same 8.4.0 basement's
 * GoogleApiClient): builds an event hit's fields under the measurement protocol's parameter names.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {
    public static class EventBuilder {
        private final Map<String, String> fields = new HashMap<>();

        public EventBuilder() {
            fields.put("&t", "event");
        }

        public EventBuilder setCategory(String category) {
            fields.put("&ec", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            fields.put("&ea", action);
            return this;
        }

        public EventBuilder setLabel(String label) {
            fields.put("&el", label);
            return this;
        }

        public EventBuilder setCustomMetric(int index, float metric) {
            fields.put("&cm" + index, Float.toString(metric));
            return this;
        }

        public EventBuilder setCustomDimension(int index, String dimension) {
            fields.put("&cd" + index, dimension);
            return this;
        }

        public EventBuilder setNonInteraction(boolean nonInteraction) {
            fields.put("&ni", nonInteraction ? "1" : "0");
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<>(fields);
        }
    }
}
