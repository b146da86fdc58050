package radio_service.ru.Graph;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import com.jjoe64.graphview.GraphView;

import radio_service.ru.R;

/**
 * Shows the graph of a track with its controls, and forwards user actions to the hosting
 * activity.
 */
public class GraphFragment extends Fragment {
    GraphView graphView;
    ImageButton btnGraph;
    private Spinner spinnerTypeMeas;
    ArrayAdapter<CharSequence> adapterTypeMeas;
    IGraph.FragmentGraph listener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_graph, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        graphView = view.findViewById(R.id.graph);
        btnGraph = view.findViewById(R.id.imageButtonGraph);
        btnGraph.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onButtonGraphClick();
            }
        });

        spinnerTypeMeas = view.findViewById(R.id.spinnerTypeMeas);
        // The spinner position is the measurement type, in the order of the TrackPoint.TYPE_
        // constants. A spinner also reports its initial selection once the adapter is set.
        adapterTypeMeas = ArrayAdapter.createFromResource(getContext(), R.array.arrayTypeMeas, R.layout.spinner);
        adapterTypeMeas.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerTypeMeas.setAdapter(adapterTypeMeas);
        spinnerTypeMeas.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View itemSelected, int selectedItemPosition, long selectedId) {
                listener.onSelectTypeMeas(selectedItemPosition);
            }
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Called last, so the host gets a graph whose controls are already set up.
        listener.onCreateGraphView(graphView);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The hosting context must implement IGraph.FragmentGraph.
        listener = (IGraph.FragmentGraph) context;
    }
}
