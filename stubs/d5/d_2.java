// Stand-in for Google Play services' OnCompleteListener: a(task) (onComplete).
package d5;

public interface d_2<T> {
    void a(i_2<T> task);
}
