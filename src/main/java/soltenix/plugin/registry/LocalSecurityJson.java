/*
 * Parses a byte array as strict JSON. The bytes must be well-formed UTF-8 with no leading byte
 * order mark, and a recursive-descent parser turns the text into unmodifiable order-keeping maps
 * and lists, Strings, Booleans, null and Longs. Only integers of magnitude up to 2^53 - 1 are
 * accepted, with no fractions or exponents, and duplicate keys are rejected. Exceeding a limit on
 * size, depth, tokens, keys, items or string bytes raises LIMIT_EXCEEDED, while malformed input
 * raises INVALID_JSON.
 */
package soltenix.plugin.registry;

import soltenix.plugin.contract.FailureDiagnostics;
import soltenix.plugin.contract.PluginException;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Local parser for strict v1 JSON. */
public final class LocalSecurityJson {

    public static Object parse(byte[] input) throws PluginException {
        // Inputs over 8 MiB are refused before decoding.
        if (input.length > 8_388_608) {
            throw limit("JSON document exceeds the v1 byte limit");
        }
        return new Parser(strictUtf8(input)).parse();
    }

    static String strictUtf8(byte[] input) throws PluginException {
        try {
            // REPORT makes the decoder throw on malformed or unmappable bytes instead of
            // substituting a replacement character.
            var text =
                    StandardCharsets.UTF_8
                            .newDecoder()
                            .onMalformedInput(CodingErrorAction.REPORT)
                            .onUnmappableCharacter(CodingErrorAction.REPORT)
                            .decode(ByteBuffer.wrap(input)).toString();
            // A leading U+FEFF is rejected even though it decodes cleanly.
            if (!text.isEmpty() && text.charAt(0) == '\uFEFF') throw invalid();
            return text;
        } catch (CharacterCodingException exception) {
            Logger.getLogger("LocalSecurityJson")
                    .log(
                            Level.FINE,
                            "Failure: {0}",
                            FailureDiagnostics.describe(exception));
            throw (PluginException) FailureDiagnostics.caused(invalid(), exception);
        }
    }

    /** Measures a decoded string without constructing UTF-8 bytes internally. */
    static int utf8Length(String value) throws PluginException {
        // Every char costs at least one UTF-8 byte, so more than 131,072 chars is already over the
        // limit without counting.
        if (value.length() > 131_072) throw limit("JSON string exceeds the v1 byte limit");
        int bytes = 0;
        for (int index = 0; index < value.length(); index++) {
            var character = value.charAt(index);
            if (Character.isHighSurrogate(character)) {
                if (++index == value.length() || !Character.isLowSurrogate(value.charAt(index))) {
                    throw invalid();
                }
                bytes += 4;
            } else if (Character.isLowSurrogate(character)) {
                throw invalid();
            } else {
                // For example, 'A' counts 1, U+00E9 counts 2 and U+20AC counts 3.
                bytes += character < 0x80 ? 1 : character < 0x800 ? 2 : 3;
            }
        }
        if (bytes > 131_072) throw limit("JSON string exceeds the v1 byte limit");
        return bytes;
    }

    private static PluginException invalid() {
        return new PluginException(PluginException.Code.INVALID_JSON, "Invalid strict v1 JSON");
    }

    private static PluginException limit(String message) {
        return new PluginException(PluginException.Code.LIMIT_EXCEEDED, message);
    }

    private static final class Parser {
        private final String text;
        /**
         * position indexes the next unread char, and tokens counts values and keys across the
         * whole document.
         */
        private int position;
        private int tokens;

        Parser(String text) {
            this.text = text;
        }

        Object parse() throws PluginException {
            var value = value(1);
            whitespace();
            if (position != text.length()) throw invalid();
            return value;
        }

        private Object value(int depth) throws PluginException {
            // value(25) is the first call refused, so nesting may go 24 levels deep counting the
            // top-level value.
            if (depth > 24) throw limit("JSON nesting exceeds the v1 limit");
            token();
            whitespace();
            // At end of input peek returns 0, which, like any unexpected character, falls through
            // to integer and fails there.
            return switch (peek()) {
                case '{' -> object(depth);
                case '[' -> array(depth);
                case '"' -> string();
                case 't' -> literal("true", Boolean.TRUE);
                case 'f' -> literal("false", Boolean.FALSE);
                case 'n' -> literal("null", null);
                default -> integer();
            };
        }

        private Map<String, Object> object(int depth) throws PluginException {
            position++;
            whitespace();
            var result = new LinkedHashMap<String, Object>();
            if (!take('}')) {
                do {
                    // Checked before adding, so the 10,001st key is the one refused.
                    if (result.size() == 10_000)
                        throw limit("JSON object exceeds the v1 key limit");
                    whitespace();
                    token();
                    // string requires an opening quote, so a trailing comma before '}' or an
                    // unquoted key is invalid.
                    var key = string();
                    if (result.containsKey(key)) throw invalid();
                    whitespace();
                    require(':');
                    result.put(key, value(depth + 1));
                    whitespace();
                } while (take(','));
                require('}');
            }
            return Collections.unmodifiableMap(result);
        }

        private List<Object> array(int depth) throws PluginException {
            position++;
            whitespace();
            var result = new ArrayList<Object>();
            if (!take(']')) {
                do {
                    if (result.size() == 10_000)
                        throw limit("JSON array exceeds the v1 item limit");
                    // A trailing comma before ']' sends ']' to integer, which rejects it.
                    result.add(value(depth + 1));
                    whitespace();
                } while (take(','));
                require(']');
            }
            return Collections.unmodifiableList(result);
        }

        private String string() throws PluginException {
            require('"');
            var result = new StringBuilder();
            while (position < text.length()) {
                var character = text.charAt(position++);
                if (character == '"') {
                    var value = result.toString();
                    // Called only for its checks: it throws on a lone surrogate or on more than
                    // 131,072 UTF-8 bytes.
                    utf8Length(value);
                    return value;
                }
                if (character < 0x20) throw invalid();
                // This caps decoded chars; the byte limit is enforced when the string closes.
                if (result.length() == 131_072)
                    throw limit("JSON string exceeds the v1 byte limit");
                result.append(character == '\\' ? escape() : character);
            }
            throw invalid();
        }

        private char escape() throws PluginException {
            if (position == text.length()) throw invalid();
            return switch (text.charAt(position++)) {
                case '"' -> '"';
                case '\\' -> '\\';
                case '/' -> '/';
                case 'b' -> '\b';
                case 'f' -> '\f';
                case 'n' -> '\n';
                case 'r' -> '\r';
                case 't' -> '\t';
                case 'u' -> {
                    if (text.length() - position < 4) throw invalid();
                    int value = 0;
                    for (int index = 0; index < 4; index++)
                        value = (value << 4) | hexDigit(text.charAt(position++));
                    yield (char) value;
                }
                default -> throw invalid();
            };
        }

        private static int hexDigit(char character) throws PluginException {
            if (isDigit(character)) return character - '0';
            if (character >= 'a' && character <= 'f') return character - 'a' + 10;
            if (character >= 'A' && character <= 'F') return character - 'A' + 10;
            throw invalid();
        }

        private Long integer() throws PluginException {
            var start = position;
            var negative = take('-');
            if (take('0')) {
                // A zero must stand alone: -0 and 01 are rejected, while 0.5 fails later at the
                // trailing '.'.
                if (negative || isDigit(peek())) throw invalid();
                return 0L;
            }
            if (!isDigit(peek())) throw invalid();
            long value = 0;
            while (isDigit(peek())) {
                var digit = text.charAt(position++) - '0';
                // position - start includes any minus sign, allowing 16 digits. The second test
                // keeps value * 10 + digit within 2^53 - 1: at value 900,719,925,474,099, digit 1
                // passes because (9,007,199,254,740,991 - 1) / 10 equals it, but digit 2 fails
                // because the bound drops to 900,719,925,474,098.
                if (position - start > (negative ? 17 : 16)
                        || value > (9_007_199_254_740_991L - digit) / 10)
                    throw invalid();
                value = value * 10 + digit;
            }
            return negative ? -value : value;
        }

        private Object literal(String value, Object result) throws PluginException {
            // The whole word must match at the current position; a following letter, as in truex,
            // is caught later as unexpected text.
            if (!text.startsWith(value, position)) throw invalid();
            position += value.length();
            return result;
        }

        private void token() throws PluginException {
            if (++tokens > 300_000) throw limit("JSON token count exceeds the v1 limit");
        }

        private char peek() {
            return position < text.length() ? text.charAt(position) : 0;
        }

        private boolean take(char expected) {
            if (peek() != expected) return false;
            position++;
            return true;
        }

        private void require(char expected) throws PluginException {
            if (!take(expected)) throw invalid();
        }

        /**
         * Only the four JSON whitespace characters are skipped.
         */
        private void whitespace() {
            while (peek() == ' ' || peek() == '\t' || peek() == '\r' || peek() == '\n') position++;
        }

        private static boolean isDigit(char value) {
            return value >= '0' && value <= '9';
        }
    }

    private LocalSecurityJson() {}
}
