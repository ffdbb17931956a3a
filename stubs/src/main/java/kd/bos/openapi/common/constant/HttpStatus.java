package kd.bos.openapi.common.constant;

/** Stand-in of the host's HTTP status constants. */
public enum HttpStatus {
    TOO_MANY_REQUESTS_429(429);

    private final int statusCode;

    HttpStatus(int statusCode) {
        this.statusCode = statusCode;
    }

    public int getStatusCode() { return statusCode; }
}
