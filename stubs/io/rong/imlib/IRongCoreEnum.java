// Stand-in for the IM client SDK's error codes (io.rong.imlib), written from this project's callers.
package io.rong.imlib;

import java.util.concurrent.ConcurrentHashMap;

public class IRongCoreEnum {

    /**
     * One canonical instance per value, so any code (also the RTC codes passed through valueOf)
     * keeps its number.
     */
    public static final class CoreErrorCode {
        private static final ConcurrentHashMap<Integer, CoreErrorCode> CODES = new ConcurrentHashMap<>();

        public static final CoreErrorCode UNKNOWN = define(-1, "unknown error");
        public static final CoreErrorCode NOT_CONNECTED = define(39001, "IM client is not connected");
        public static final CoreErrorCode PARAMETER_ERROR = define(39002, "parameter error");
        public static final CoreErrorCode NOT_IMPLEMENTED = define(39003, "signal not implemented by the server");

        public final int code;
        private final String msg;

        private CoreErrorCode(int code, String msg) {
            this.code = code;
            this.msg = msg;
        }

        private static CoreErrorCode define(int code, String msg) {
            CoreErrorCode errorCode = new CoreErrorCode(code, msg);
            CODES.put(code, errorCode);
            return errorCode;
        }

        /**
         * An unknown code gets a new instance that keeps its number; the SDK's CoreErrorCode is an
         * enum whose valueOf gives UNKNOWN for codes it lacks.
         */
        public static CoreErrorCode valueOf(int code) {
            return CODES.computeIfAbsent(code, c -> new CoreErrorCode(c, "error " + c));
        }

        public int getValue() {
            return code;
        }

        public String getMessage() {
            return msg;
        }

        @Override
        public String toString() {
            return "CoreErrorCode{" + code + ", " + msg + "}";
        }
    }
}
