/*
 * Plots a list of TrackPoint values on a GraphView as a line, with extra series for sensor-signal
 * direction and for the selected point. Points come in through addPoint, which stores and plots
 * one point and clears the selection, or through storePoint, which only stores it. updateGraph
 * rebuilds every series from the stored list, using each point's list index as X. initBlackPoint
 * must run before addPoint because it creates the line series; updateGraph calls it itself. Taps
 * on the line and long presses go to the GraphListener, a double tap resets the viewport, and
 * setSelectPoint draws a ring and a value label at the chosen index.
 */
package radio_service.ru.Graph;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.DataPointInterface;
import com.jjoe64.graphview.series.LineGraphSeries;
import com.jjoe64.graphview.series.OnDataPointTapListener;
import com.jjoe64.graphview.series.PointsGraphSeries;
import com.jjoe64.graphview.series.Series;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Consumer;

import radio_service.ru.R;
import radio_service.ru.Track.TrackPoint;

public class GraphTrack implements View.OnTouchListener, IGraph{

    Context context;
    /**
     * The value line; it is null until initBlackPoint runs and is replaced by a new object on each
     * call.
     */
    LineGraphSeries series;
    /**
     * Holds only the selected point, which the custom shape set in setSelectPoint draws as value
     * text.
     */
    PointsGraphSeries<DataPoint> seriesPoint = new PointsGraphSeries<>();
    /**
     * White size-14 dot drawn over the size-24 ring in seriesPointSelectOut; together they mark
     * the selection, and setSelectRangePoints fills both with a range instead.
     */
    PointsGraphSeries<DataPoint> seriesPointSelect = new PointsGraphSeries<>();
    PointsGraphSeries<DataPoint> seriesPointSelectOut = new PointsGraphSeries<>();

    /**
     * Sensor-signal points split by napravSignal: 1 goes to the red plus series and 0 to the blue
     * minus series.
     */
    PointsGraphSeries<DataPoint> seriesPointPlus = new PointsGraphSeries<>();
    PointsGraphSeries<DataPoint> seriesPointMinus = new PointsGraphSeries<>();

    GraphListener listener;
    GraphView graphView;
    /**
     * Index into trackPointArrayList of the selected point, or -1 for none; the tap listener sets
     * it from the tapped X.
     */
    int selectPoint = -1;
    private ArrayList<TrackPoint> trackPointArrayList;

    /**
     * Measurement type last given to updateGraph; setSelectPoint uses it to pick the ring colour.
     */
    private int typeMeas;

    public GraphTrack(Context context, GraphView graphView) {
        this.context = context;
        this.graphView = graphView;

        graphView.setOnTouchListener(this);

        trackPointArrayList = new ArrayList<>();
    }

    public void addListener(GraphListener graphListener){
        this.listener = graphListener;
    }

    final GestureDetector gestureDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {
        // With a point selected, a long press reports its index and info text, but only when that
        // text has more than one character; with nothing selected it reports -1 and an empty
        // string.
        @Override
        public void onLongPress(MotionEvent e) {
            if (selectPoint>-1){
                String s = trackPointArrayList.get(selectPoint).getInfo();
                if (s.length()>1)
                    listener.onLongGraph(selectPoint, s);
            } else
                listener.onLongGraph(selectPoint,"");

        }

        // Resets the viewport to start at 0 and end one step past the largest X and 20 percent
        // above the largest Y of all series, e.g. a highest Y of 50 gives a top of 60.
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            int size = graphView.getSeries().size();
            double maxX=0, maxY=0;
            for (int i = 0; i < size; i++){
                double x = ((Series)graphView.getSeries().get(i)).getHighestValueX();
                double y = ((Series)graphView.getSeries().get(i)).getHighestValueY();
                if (maxX < x) maxX=x;
                if (maxY < y) maxY=y;
            }
            graphView.getViewport().setMinX(0);
            graphView.getViewport().setMaxX(maxX+1); //шаг
            graphView.getViewport().setMinY(0);
            graphView.getViewport().setMaxY(maxY+maxY*0.2);
            graphView.getViewport().setYAxisBoundsManual(true);
            graphView.getViewport().setXAxisBoundsManual(true);
            graphView.getViewport().setScalable(true);
            graphView.getViewport().setScalableY(true);
            return super.onDoubleTap(e);
        }
    });

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    /**
     * Инициализация графика
     */
    public void initBlackPoint() {

        // Creates new line and sign series, so data appended earlier is dropped from them; the
        // view shows them only once setBlackPoints re-adds every series.
        series = new LineGraphSeries();
        series.setColor(context.getColor(R.color.colorLineGraph));
        series.setDrawDataPoints(true);
        series.setDataPointsRadius(16);
        series.setThickness(3); //толщина


        seriesPointPlus = new PointsGraphSeries<>();
        seriesPointPlus.setColor(Color.RED);
        seriesPointPlus.setShape(PointsGraphSeries.Shape.POINT);
        seriesPointPlus.setSize(16);

        seriesPointMinus = new PointsGraphSeries<>();
        seriesPointMinus.setColor(Color.BLUE);
        seriesPointMinus.setShape(PointsGraphSeries.Shape.POINT);
        seriesPointMinus.setSize(16);


        // The tapped X, cast to int, becomes selectPoint, so X must equal the list index for the
        // long press to find the right TrackPoint; drawing the selection is left to
        // setSelectPoint.
        series.setOnDataPointTapListener(new OnDataPointTapListener() {
            @Override
            public void onTap(Series series, DataPointInterface dataPoint) {
                int x = (int)dataPoint.getX();
                double y = dataPoint.getY();
                selectPoint = x;
                listener.onClickPoint(x);
            }
        });

    }

    /**
     * Puts the line points that series.getValues returns for x+1 to y-1 into both selection
     * series, so the range marker replaces a single-point selection.
     */
    public void setSelectRangePoints(int x, int y) {
        Iterator it = series.getValues(x+1,y-1);
        List<DataPoint> list = new ArrayList<>();
        it.forEachRemaining((Consumer<DataPoint>) list::add);
        DataPoint[] points = new DataPoint[list.size()];
        list.toArray(points);

        seriesPointSelect.resetData(points);
        seriesPointSelectOut.resetData(points);


    }

    /**
     * Stores x even when it is out of range; for a valid index it places the ring, the white dot
     * and the value label at (x, value), otherwise it empties all three selection series.
     */
    public void setSelectPoint(int x){
        selectPoint = x;
        if (x>-1 && trackPointArrayList.size()>x){
            double y = trackPointArrayList.get(x).value;
            seriesPointSelectOut.setSize(24);
            seriesPointSelectOut.setShape(PointsGraphSeries.Shape.POINT);
            // For the sensor signal the ring colour follows the signal direction: red when
            // napravSignal is 1, blue otherwise.
            if (typeMeas == TrackPoint.TYPE_SENSOR_SIGNAL) {
                if (trackPointArrayList.get(x).napravSignal == 1)
                    seriesPointSelectOut.setColor(Color.RED);
                else seriesPointSelectOut.setColor(Color.BLUE);
            } else seriesPointSelectOut.setColor(Color.BLACK);
            seriesPointSelectOut.resetData(new DataPoint[] {
                    new DataPoint(x, y)
            });


            seriesPointSelect.setSize(14);
            seriesPointSelect.setShape(PointsGraphSeries.Shape.POINT);
            seriesPointSelect.setColor(Color.WHITE);
            seriesPointSelect.resetData(new DataPoint[] {
                new DataPoint(x, y)
            });

            seriesPoint.resetData(new DataPoint[] {
                    new DataPoint(x, y)
            });

            // The label reads trackPointArrayList.get(x) each time it is drawn, and places the
            // text 20 pixels above the point.
            seriesPoint.setCustomShape(new PointsGraphSeries.CustomShape() {
                @Override
                public void draw(Canvas canvas, Paint paint, float posX, float posY, DataPointInterface dataPoint) {
                    paint.setColor(Color.BLACK);
                    paint.setTextSize(40);

                    canvas.drawText(trackPointArrayList.get(x).getsValue(), posX, posY-20, paint);

                }
            });


        } else {
            seriesPointSelect.resetData(new DataPoint[] { });
            seriesPointSelectOut.resetData(new DataPoint[] { });
            seriesPoint.resetData(new DataPoint[] { });
        }

    }

    public void addPoint(double x, TrackPoint trackPoint)
    {
        // Stores the point first, since setBlackPoints caps each series at the list size and sizes
        // the X window from it.
        trackPointArrayList.add(trackPoint);
        setBlackPoints(x, trackPoint);
        setSelectPoint(-1);
    }

    public void storePoint(double x, TrackPoint trackPoint)
    {
        // Only stores the point; x is not used, and the point shows on the graph after the next
        // updateGraph.
        trackPointArrayList.add(trackPoint);
    }


    /**
     * Вывод значений на черный график
     */
    private void setBlackPoints(double x, TrackPoint trackPoint){

        double y = trackPoint.value;

        // For depth, a zero or negative value is left off the line but still takes its index, so
        // later X values keep their positions.
        if (!(trackPoint.typeMeas==TrackPoint.TYPE_DEPTH && y<=0)) {
            // appendData scrolls to the end and keeps at most as many points as are stored.
            series.appendData(new DataPoint(x, y), true, trackPointArrayList.size());
        }
        // Sensor points with any other napravSignal value appear only on the line.
        if (trackPoint.typeMeas == TrackPoint.TYPE_SENSOR_SIGNAL) {
            if (trackPoint.napravSignal == 1) seriesPointPlus.appendData(new DataPoint(x, y), true, trackPointArrayList.size());
            else if (trackPoint.napravSignal == 0) seriesPointMinus.appendData(new DataPoint(x, y), true, trackPointArrayList.size());
        }

        // Re-adding all six series in a fixed order sets the drawing order: the ring lies under
        // the line and the white dot on top.
        graphView.removeAllSeries();
        graphView.addSeries(seriesPointSelectOut);
        graphView.addSeries(series);
        graphView.addSeries(seriesPoint);
        graphView.addSeries(seriesPointPlus);
        graphView.addSeries(seriesPointMinus);
        graphView.addSeries(seriesPointSelect);

        int size = graphView.getSeries().size();
        double max = 0;
        for (int i = 0; i < size; i++){
            double res = ((Series)graphView.getSeries().get(i)).getHighestValueY(); // из данных каждой серии график ищет максимальное
            if (max < res) max=res;
        }

        // The X window ends at the number of stored points, e.g. five points at X 0 to 4 give a
        // window of 0 to 5.
        double maxX = trackPointArrayList.size();
        if (graphView.getSeries().size()>1) {
            graphView.getViewport().setMinX(0);
            graphView.getViewport().setMaxX(maxX);
        } else {
            graphView.getViewport().setMinX(0);
            graphView.getViewport().setMaxX(maxX+1); //шаг
        }
        graphView.getViewport().setMinY(0);
        // The top is 20 percent above the largest Y plus 0.1, e.g. 50 gives 60.1; the 0.1 keeps
        // the range above zero when every value is 0.
        graphView.getViewport().setMaxY(max+max*0.2 + 0.1);
        graphView.getViewport().setYAxisBoundsManual(true);

        graphView.getViewport().setXAxisBoundsManual(true);
        graphView.getViewport().setScalable(true);
        graphView.getViewport().setScalableY(true);

    }

    /**
     * Rebuilds for a measurement type: new series, then each stored point gets the type and is
     * replotted with its index as X, then the saved selection is redrawn, or cleared if it no
     * longer fits.
     */
    public void updateGraph(int typeMeas){
        this.typeMeas = typeMeas;
        graphView.removeAllSeries();
        initBlackPoint();
        for (int i = 0; i < trackPointArrayList.size(); i++){
            // Set before plotting, because setBlackPoints branches on the point's typeMeas.
            trackPointArrayList.get(i).setTypeMeas(typeMeas);
            setBlackPoints(i, trackPointArrayList.get(i));
        }

        setSelectPoint(selectPoint);

    }

    public void clearGraph() {
        // Clears the selection and the stored points and takes every series off the view; the
        // series objects keep their data until initBlackPoint or updateGraph makes new ones.
        selectPoint = -1;
        graphView.removeAllSeries();
        trackPointArrayList.clear();

    }

}
