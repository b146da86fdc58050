/*
 * Shows the Google map screen: it inflates a layout holding a SupportMapFragment, zoom and
 * my-location buttons and a map-type spinner, and forwards each user action to the attaching
 * context, which must implement IMaps.MapFragmet. After wiring the views it calls
 * onCreatedFragmentMapView, so the host can then take getMapFragment and build a map on it.
 * setVisibleButtonZoom needs the view to exist, since btnZoom is set only in onViewCreated.
 */
package radio_service.ru.Maps;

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

import com.google.android.gms.maps.SupportMapFragment;
import com.yandex.mapkit.mapview.MapView;

import radio_service.ru.R;

public class GoogleFragment extends Fragment implements IMaps.IFragment {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;
    ImageButton btnNavigator, btnZoom;
    private Spinner spinerTypeMap;
    ArrayAdapter<CharSequence> adapterTypeMap;
    IMaps.MapFragmet listener;

    SupportMapFragment mapFragment;

    /**
     * The bundle is empty, so onCreate reads no values and both mParam fields stay null.
     */
    public static GoogleFragment newInstance() {
        GoogleFragment fragment = new GoogleFragment();

        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_google, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Child map fragment declared in the inflated layout; the host reaches it through
        // getMapFragment.
        mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map_fragment);
        btnZoom = view.findViewById(R.id.imageButtonMap);
        btnZoom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClickZoom();
            }
        });
        btnNavigator = view.findViewById(R.id.imageButtonMyLocation);
        btnNavigator.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClickNavigator();

            }
        });

        spinerTypeMap = view.findViewById(R.id.spinerTypeMap);
        // Spinner positions go straight to onSelectTypeMap; Android also reports the first
        // selection once the spinner is laid out.
        adapterTypeMap = ArrayAdapter.createFromResource(getContext(), R.array.arrayTypeMap, R.layout.spinner);
        adapterTypeMap
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinerTypeMap.setAdapter(adapterTypeMap);
        spinerTypeMap.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View itemSelected, int selectedItemPosition, long selectedId) {
                listener.onSelectTypeMap(selectedItemPosition);
            }
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Called last, so the buttons, the spinner and mapFragment are all set when the host
        // reacts.
        listener.onCreatedFragmentMapView();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement IMaps.MapFragmet fails here with a ClassCastException.
        listener = (IMaps.MapFragmet) context;
    }

    @Override
    public void setVisibleButtonZoom(int visibility) {
        // Works only after onViewCreated has set btnZoom.
        btnZoom.setVisibility(visibility);
    }

    @Override
    public MapView getMapView() {
        // This fragment has no MapView and returns null.
        return null;
    }

    public SupportMapFragment getMapFragment() {
        return mapFragment;
    }
}
