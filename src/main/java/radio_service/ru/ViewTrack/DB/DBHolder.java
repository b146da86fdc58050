/*
 * Holds the name label and the checkbox of one row from recycler_view_item_db, looked up once when
 * the row view is created.
 */
package radio_service.ru.ViewTrack.DB;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import radio_service.ru.R;

public class DBHolder extends RecyclerView.ViewHolder {

    public TextView mNameTrack;
    public CheckBox mCheck;


    public DBHolder(View itemView) {
        super(itemView);
        mNameTrack =  itemView.findViewById(R.id.textViewItemDB);
        mCheck = itemView.findViewById(R.id.checkBox);
    }
}
