// Stand-in for the consent service's error: the stand-in reaches no service and never fails, so it
// makes none.
package consent;

public final class ConsentError {

    private final int errorCode;

    ConsentError(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
