package radio_service.ru;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * Track lines of the read screen and the track info of the record screen.
 */
public class CustomAdapterTracks extends ArrayAdapter<String> {

    public CustomAdapterTracks(Context context, int resource, List<String> objects) {
        super(context, resource, objects);
    }
}
