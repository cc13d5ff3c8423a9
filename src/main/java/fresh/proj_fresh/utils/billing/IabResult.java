package fresh.proj_fresh.utils.billing;

/**
 * Outcome of a billing call: the Play billing response code (0 is success) and a message.
 */
public class IabResult {
    int mResponse;
    String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        mMessage = message;
    }

    public boolean isSuccess() {
        return mResponse == 0;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    public String toString() {
        return mMessage + " (response: " + mResponse + ")";
    }
}
