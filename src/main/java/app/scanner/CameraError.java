/*
 * Carries one event from the scan core as four read-only values: an int code, an untyped payload
 * the listener must cast, an int argument and a flag stored as an int. The two-argument
 * constructor fills the argument with -1 and the flag with 0, so getFlag then reads false.
 */
package app.scanner;

/**
 * An event of the scan core: a code, its payload and, for a surface start, the mode and the
 * full-screen flag.
 */
public class CameraError {
    private final int code;
    private final Object payload;
    private final int arg;
    private final int flag;

    public CameraError(int code, Object payload) {
        this(code, payload, -1, 0);
    }

    public CameraError(int code, Object payload, int arg, int flag) {
        this.code = code;
        this.payload = payload;
        this.arg = arg;
        this.flag = flag;
    }

    public int getCode() {
        return code;
    }

    public Object getPayload() {
        return payload;
    }

    public int getArg() {
        return arg;
    }

    /**
     * Any nonzero stored flag reads as true, not only 1.
     */
    public boolean getFlag() {
        return flag != 0;
    }
}
