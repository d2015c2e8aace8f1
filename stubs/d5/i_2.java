// Stand-in for Google Play services' Task, already complete: b(listener) (addOnCompleteListener) calls the listener at once; n() isSuccessful, i() getException, j() getResult.
package d5;

public class i_2<T> {
    private final T result;
    private final Exception exception;

    public i_2(T result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    public void b(d_2<T> listener) {
        listener.a(this);
    }

    public boolean n() {
        return exception == null;
    }

    public Exception i() {
        return exception;
    }

    public T j() {
        return result;
    }
}
