/* Stand-in for support-v4 27.1.1 (not served), which GraphView 4.2.2 calls: hands on to androidx. */
package android.support.v4.view;

public final class ViewCompat {
    private ViewCompat() {}

    public static void postInvalidateOnAnimation(android.view.View view) {
        androidx.core.view.ViewCompat.postInvalidateOnAnimation(view);
    }
}
