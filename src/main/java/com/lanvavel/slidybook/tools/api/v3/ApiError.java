package com.lanvavel.slidybook.tools.api.v3;

/**
 * An error of the v3 API, as the server sends it: {"error": {"code": "404UC00", "message": "..."}}.
 * The code is the HTTP status followed by the application's own code; a call that got no readable
 * answer has the code NETWORK_ERROR_CODE.
 */
public class ApiError {

    public static final String NETWORK_ERROR_CODE = "000NC00";

    private String code;
    private String message;

    public ApiError(String code, String message) {
        this.code = code;
        this.message = message;
    }

    /**
     * Never null.
     */
    public String getCode() {
        return code;
    }

    /**
     * Text meant for the user.
     */
    public String getMessage() {
        return message;
    }
}
