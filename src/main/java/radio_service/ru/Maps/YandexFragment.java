/*
 * Hosts the MapKit MapView and two overlay buttons, and passes their events to the host activity.
 * The host must implement IMaps.MapFragmet: onAttach casts the context to it, the zoom and
 * my-location buttons call it, and onViewCreated calls onCreatedFragmentMapView once the views are
 * found. That callback is the first point at which getMapView returns the inflated view. The
 * instance is retained across configuration changes.
 */
package radio_service.ru.Maps;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.SupportMapFragment;
import com.yandex.mapkit.mapview.MapView;

import radio_service.ru.R;

public class YandexFragment extends Fragment implements IMaps.IFragment{
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    MapView mapView;
    ImageButton btnZoom;
    ImageButton btnNavigator;
    private String mParam1;
    private String mParam2;
    IMaps.MapFragmet listener;

    /**
     * Stores two strings in the arguments bundle; onCreate reads them back into mParam1 and
     * mParam2.
     */
    public static YandexFragment newInstance(String param1, String param2) {
        YandexFragment fragment = new YandexFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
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
        // Keeps this fragment object and its fields when the activity is recreated.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_yandex, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mapView =(MapView)view.findViewById(R.id.mapview);
        btnZoom =(ImageButton)view.findViewById(R.id.imageButtonMap);
        btnZoom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClickZoom();
            }
        });
        btnNavigator=(ImageButton)view.findViewById(R.id.imageButtonMyLocation);
        btnNavigator.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onClickNavigator();
            }
        });
        // Called last so the host sees the map view and both buttons already set up.
        listener.onCreatedFragmentMapView();
    }
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the host does not implement IMaps.MapFragmet.
        listener=(IMaps.MapFragmet) context;

    }

    @Override
    public MapView getMapView() {
        return mapView;
    }

    @Override
    public void setVisibleButtonZoom(int visibledZoom) {
        // Expects a View visibility constant such as View.VISIBLE or View.GONE; btnZoom is only
        // set once onViewCreated has run.
        btnZoom.setVisibility(visibledZoom);
    }

    @Override
    public SupportMapFragment getMapFragment() {
        // Always null: this fragment holds no Google map fragment, only the MapKit view returned
        // by getMapView.
        return null;
    }
}
