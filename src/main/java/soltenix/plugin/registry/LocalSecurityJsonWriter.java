/*
 * Serializes a tree of nulls, booleans, Integer or Long values, strings, lists and string-keyed
 * maps into compact JSON bytes, and refuses anything else. encode creates a fresh Encoder for each
 * call. The Encoder walks the value recursively through value and string and writes every byte
 * through put. This lets it enforce the byte budget from Budget, a nesting depth limit, a token
 * count and per-container entry counts while it writes. Breaching a limit raises a LIMIT_EXCEEDED
 * PluginException, unsupported input raises INVALID_INPUT, and partial output is dropped along
 * with the encoder.
 */
package soltenix.plugin.registry;

import soltenix.plugin.contract.FailureDiagnostics;
import soltenix.plugin.contract.PluginException;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Strict JSON writer limited to supported value kinds and resource budgets. */
final class LocalSecurityJsonWriter {
    /**
     * Carries the maximum output size in bytes; the no-argument form allows 32,768 bytes, and the
     * explicit form accepts 1 through 8,388,608 (8 MiB).
     */
    public static final class Budget {
        private final int maxBytes;

        public Budget() {
            this(32_768);
        }

        public Budget(int maxBytes) {
            if (maxBytes < 1 || maxBytes > 8 * 1024 * 1024) {
                throw new IllegalArgumentException("JSON byte budget must be between 1 and 8388608");
            }
            this.maxBytes = maxBytes;
        }
    }

    /**
     * A null budget is rejected with IllegalArgumentException rather than a PluginException; the
     * top-level value starts at depth 1.
     */
    public static byte[] encode(Object value, Budget budget) throws PluginException {
        if (budget == null) {
            throw new IllegalArgumentException("JSON budget is required");
        }
        Encoder encoder = new Encoder(budget.maxBytes);
        encoder.value(value, 1);
        return encoder.out.toByteArray();
    }

    private static final class Encoder {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();
        private final int maxBytes;
        /**
         * Counts values and map keys across the whole encoding; token() fails once the count
         * passes 300,000.
         */
        private int tokens;

        Encoder(int maxBytes) {
            this.maxBytes = maxBytes;
        }

        private void token() throws PluginException {
            if (++tokens > 300_000) {
                throw limit();
            }
        }

        /**
         * The size is checked before writing, so output never grows beyond maxBytes: with a budget
         * of 4, "null" fits exactly while "false" fails on its fifth byte.
         */
        private void put(int b) throws PluginException {
            if (out.size() >= maxBytes) {
                throw limit();
            }
            out.write(b);
        }

        /**
         * out.write keeps only the low eight bits of each char, so this is used only for ASCII
         * text such as literals, digits and escape prefixes.
         */
        private void ascii(String text) throws PluginException {
            for (int i = 0; i < text.length(); i++) {
                put(text.charAt(i));
            }
        }

        @SuppressWarnings("unchecked")
        private void value(Object value, int depth) throws PluginException {
            // Depth counts from 1 at the top, so any value nested inside 24 containers (depth 25)
            // is refused, scalars included.
            if (depth > 24) {
                throw limit();
            }
            token();
            if (value == null) {
                ascii("null");
            } else if (value instanceof Boolean) {
                ascii(value.toString());
            } else if (value instanceof Integer || value instanceof Long) {
                long number = ((Number) value).longValue();
                // The bounds are ±(2^53 − 1), the largest integers an IEEE double represents
                // exactly, so readers that parse numbers as doubles keep the exact value.
                if (number < -9_007_199_254_740_991L || number > 9_007_199_254_740_991L) {
                    throw invalid();
                }
                ascii(Long.toString(number));
            } else if (value instanceof String) {
                string((String) value);
            } else if (value instanceof List) {
                put('[');
                int count = 0;
                for (Object item : (List<Object>) value) {
                    // Each list or map may hold at most 10,000 entries, counted separately per
                    // container.
                    if (++count > 10_000) {
                        throw limit();
                    }
                    if (count > 1) {
                        put(',');
                    }
                    value(item, depth + 1);
                }
                put(']');
            } else if (value instanceof Map) {
                put('{');
                int count = 0;
                // Entries are written in the map's own iteration order, so the output order of
                // unordered maps follows their implementation.
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                    if (++count > 10_000) {
                        throw limit();
                    }
                    if (!(entry.getKey() instanceof String)) {
                        throw invalid();
                    }
                    if (count > 1) {
                        put(',');
                    }
                    // The key counts as its own token, in addition to the token for its value.
                    token();
                    string((String) entry.getKey());
                    put(':');
                    value(entry.getValue(), depth + 1);
                }
                put('}');
            } else {
                throw invalid();
            }
        }

        /**
         * LocalSecurityJson.utf8Length is run first as a gate. Every rejection is logged; a
         * LIMIT_EXCEEDED rejection is rethrown unchanged, and any other is replaced by
         * INVALID_INPUT that carries the original as its cause.
         */
        private void string(String text) throws PluginException {
            try {
                LocalSecurityJson.utf8Length(text);
            } catch (PluginException rejection) {
                Logger.getLogger("LocalSecurityJsonWriter")
                        .log(Level.WARNING, "Failure: {0}", FailureDiagnostics.describe(rejection));
                if (rejection.code() == PluginException.Code.LIMIT_EXCEEDED) {
                    throw rejection;
                }
                throw (PluginException) FailureDiagnostics.caused(invalid(), rejection);
            }
            put('"');
            for (int i = 0; i < text.length(); i++) {
                // codePointAt joins a surrogate pair into one code point, and the extra i++ skips
                // its low half.
                int c = text.codePointAt(i);
                if (c > 0xffff) {
                    i++;
                }
                if (c == '"' || c == '\\') {
                    put('\\');
                    put(c);
                } else if (c < 0x20) {
                    ascii("\\u00");
                    put(Character.forDigit((c >>> 4) & 0x0f, 16));
                    put(Character.forDigit(c & 0x0f, 16));
                } else if (c < 0x80) {
                    put(c);
                } else if (c < 0x800) {
                    put(0xc0 | (c >> 6));
                    put(0x80 | (c & 0x3f));
                } else if (c < 0x10000) {
                    put(0xe0 | (c >> 12));
                    put(0x80 | ((c >> 6) & 0x3f));
                    put(0x80 | (c & 0x3f));
                } else {
                    put(0xf0 | (c >> 18));
                    put(0x80 | ((c >> 12) & 0x3f));
                    put(0x80 | ((c >> 6) & 0x3f));
                    put(0x80 | (c & 0x3f));
                }
            }
            put('"');
        }
    }

    /**
     * A new exception is built on each call, so every failure carries its own stack trace.
     */
    private static PluginException limit() {
        return new PluginException(PluginException.Code.LIMIT_EXCEEDED,
                "JSON encoding exceeds its resource budget");
    }

    private static PluginException invalid() {
        return new PluginException(PluginException.Code.INVALID_INPUT,
                "Unsupported strict JSON input value");
    }

    private LocalSecurityJsonWriter() {
    }
}
