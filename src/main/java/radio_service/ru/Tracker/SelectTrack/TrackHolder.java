/*
 * Holds the views of one track row, looked up once from the inflated card layout, so TrackAdapter
 * can set the name, date, point count and radio state on each bind without searching again.
 */
package radio_service.ru.Tracker.SelectTrack;

import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import radio_service.ru.R;

public class TrackHolder extends RecyclerView.ViewHolder {
    public CardView cv;
    public TextView mName;
    public TextView mDate;
    public TextView mPoint;
    public RadioButton mCheck;

    public TrackHolder(View view) {
        super(view);
        cv = view.findViewById(R.id.cardViewTrack);
        mName = view.findViewById(R.id.textViewNameTrack);
        mDate = view.findViewById(R.id.textViewDateTimeTrack);
        mPoint = view.findViewById(R.id.textViewCountPointTrack);
        mCheck = view.findViewById(R.id.radioButtonTrack);
    }
}
