/*
 * A fragment that shows one line of distance text with a close button. The fragment registers
 * itself in a static field once its view exists, and getInstance hands out that registered
 * fragment while storing the back-press listener. The close button empties the text and then calls
 * that listener, so getInstance must have been called with a listener before the button is
 * pressed.
 */
package radio_service.ru.ViewTrack;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import radio_service.ru.R;

public class DistanceFragment extends Fragment {
    //My IOnBackPressed
    private static IOnBackPressed onBackPressed;
    private TextView tvDistance;
    private ImageButton buttonClose;
    private static DistanceFragment instance;
    /**
     * Returns null until some fragment's view has been created, because instance is set only in
     * onViewCreated; the listener is kept even then.
     */
    public static DistanceFragment getInstance (IOnBackPressed onBackPressedListener) {
        onBackPressed = onBackPressedListener;
        return instance;
    }
    View view;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_distance, container, false);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.view = view;
        // Registering here rather than in onCreate means setTvDistance is only reached once
        // tvDistance and view are assigned.
        instance = this;
        tvDistance = (TextView) view.findViewById(R.id.tvDistanceText2);
        buttonClose = (ImageButton) view.findViewById(R.id.imageButtonDistanceClose);
        buttonClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tvDistance.setText("");
                onBackPressed.onBackPressed();
            }
        });
    }
    /**
     * Shows the text and makes the whole fragment view visible again.
     */
    public void setTvDistance(String info) {
        tvDistance.setText(info);
        view.setVisibility(View.VISIBLE);
    }
}
