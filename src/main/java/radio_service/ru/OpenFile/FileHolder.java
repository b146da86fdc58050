/*
 * Holds the card, name, date, icon and check box views of one file row, looked up once when the
 * holder is built so an adapter can rebind them to different entries as rows are recycled.
 */
package radio_service.ru.OpenFile;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import radio_service.ru.R;

/**
 * Caches the views of one file row so binding does not repeat findViewById.
 */
public class FileHolder extends RecyclerView.ViewHolder {
    public CardView cv;
    public TextView mFileName;
    public TextView mFileDate;
    public ImageView mImage;
    public CheckBox mCheck;

    /**
     * The row layout must contain all five ids; a missing one leaves its field null.
     */
    public FileHolder(View view) {
        super(view);
        cv = view.findViewById(R.id.cardViewFile);
        mFileName = view.findViewById(R.id.textViewFileName);
        mFileDate = view.findViewById(R.id.textViewFileDate);
        mImage = view.findViewById(R.id.imageViewFile);
        mCheck = view.findViewById(R.id.checkBoxFile);
    }
}
