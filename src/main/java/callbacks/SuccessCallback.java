package callbacks;

/**
 * Receives the result of an asynchronous call, or its error.
 */
public interface SuccessCallback<T> {

    void onSuccess(T result);

    void onError(Throwable t);
}
