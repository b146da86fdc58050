/*
 * Binds the TrackInfo list into card rows with a radio button and keeps at most one row selected.
 * The selected row is tracked as lastSelectedPosition, which starts at -1 for none. A click on a
 * card or on its radio button stores that row's position, sets the checked flag on every model so
 * that only the clicked one is true, and rebinds all rows. The list is held by reference rather
 * than copied, so the flags set here are the ones the owning activity reads.
 */
package radio_service.ru.Tracker.SelectTrack;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import radio_service.ru.R;
import radio_service.ru.Track.TrackInfo;

public class TrackAdapter extends RecyclerView.Adapter<TrackHolder>
        implements Filterable, View.OnClickListener {

    private List<TrackInfo> trackListFiltered;
    private int lastSelectedPosition = -1;

    public TrackAdapter(List<TrackInfo> trackListFiltered) {
        this.trackListFiltered = trackListFiltered;
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.recycler_view_item_track, parent, false);
        return new TrackHolder(view);
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, final int position) {
        final TrackInfo trackInfo = trackListFiltered.get(position);
        // Binding also syncs the model flag from lastSelectedPosition: with row 2 selected,
        // binding row 2 sets it true and binding row 0 sets it false.
        trackInfo.setChecked(lastSelectedPosition == position);
        holder.mName.setText(trackInfo.getName());
        holder.mDate.setText(trackInfo.getDatetime());
        holder.mPoint.setText(String.valueOf(trackInfo.getCountPoint()));
        holder.mCheck.setChecked(lastSelectedPosition == position);
        holder.mCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener captures the position it was bound with, and notifyDataSetChanged
                // then rebinds so every visible radio button matches.
                lastSelectedPosition = position;
                // A row off screen is not rebound, so every model is set here.
                for (TrackInfo t : trackListFiltered) t.setChecked(t == trackInfo);
                notifyDataSetChanged();
            }
        });
        holder.cv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                lastSelectedPosition = position;
                // A row off screen is not rebound, so every model is set here.
                for (TrackInfo t : trackListFiltered) t.setChecked(t == trackInfo);
                notifyDataSetChanged();
            }
        });
    }


    @Override
    public int getItemCount() {
        return trackListFiltered.size();
    }


    @Override
    public void onClick(View v) {

    }


    @Override
    public Filter getFilter() {
        return null;
    }
}
