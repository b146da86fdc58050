/* Stand-in for support-v4 27.1.1 (not served), which GraphView 4.2.2 calls: hands on to the platform. */
package android.support.v4.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.widget.EdgeEffect;

public final class EdgeEffectCompat {
    private final EdgeEffect edge;

    public EdgeEffectCompat(Context context) { edge = new EdgeEffect(context); }
    public void setSize(int width, int height) { edge.setSize(width, height); }
    public boolean isFinished() { return edge.isFinished(); }
    public boolean onRelease() { edge.onRelease(); return edge.isFinished(); }
    public boolean draw(Canvas canvas) { return edge.draw(canvas); }
}
