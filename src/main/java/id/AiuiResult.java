/*
 * Model of the nlp result JSON, nested as intent, then a list of semantic entries, each holding an
 * intent name and a list of name/value slots. Gson fills the private fields. Any field missing
 * from the JSON stays null, so every getter may return null.
 */
package id;

import java.util.List;

/**
 * The meaning (nlp) result JSON, filled by Gson.
 */
public class AiuiResult {
    private Intent intent;

    public Intent getIntent() {
        return intent;
    }

    public static class Intent {
        /**
         * Boxed Boolean, so it is null, not false, when the JSON omits it.
         */
        private Boolean enabled;
        /**
         * Null when absent from the JSON, not an empty list.
         */
        private List<Semantic> semantic;

        public Boolean getEnabled() {
            return enabled;
        }

        public List<Semantic> getSemantic() {
            return semantic;
        }

        public static class Semantic {
            private String intent;
            /**
             * Null when absent, like the other lists here.
             */
            private List<Slot> slots;

            public String getIntent() {
                return intent;
            }

            public List<Slot> getSlots() {
                return slots;
            }

            /**
             * One named value extracted from the utterance, both kept as plain strings.
             */
            public static class Slot {
                private String name;
                private String value;

                public String getName() {
                    return name;
                }

                public String getValue() {
                    return value;
                }
            }
        }
    }
}
