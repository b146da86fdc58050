/*
 * Declares the graph's listener hook: GraphListener hears long presses and point taps by index,
 * and FragmentGraph carries the hosting fragment's events.
 */
package radio_service.ru.Graph;

import com.jjoe64.graphview.GraphView;

public interface IGraph {

    void addListener(GraphListener graphListener);

    interface GraphListener{
        void onLongGraph(int x, String info);
        void onClickPoint(int x);
    }

    interface FragmentGraph{
        void onCreateGraphView(GraphView graphView);
        void onButtonGraphClick();
        void onSelectTypeMeas(int id);
    }
}
