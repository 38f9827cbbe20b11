/*
 * Stand-in for the platform's KDBizException: a business error with its message.
 */
package kd.bos.exception;

public class KDBizException extends KDException {
    private static final long serialVersionUID = 1L;

    public KDBizException(String message) {
        super(message);
    }

    public KDBizException(ErrorCode errorCode, Object... args) {
        super(errorCode.getMessage());
    }
}
