/*
 * Shows track names in a RecyclerView, each row with a checkbox, and keeps the selection in a
 * boolean array indexed by row position, parallel to the name list and the id list. Checkbox
 * clicks, selectAll and deselectAll update that array and tell the view whether the share item
 * should show, and getArraySelect turns checked positions into the matching ids.
 */
package radio_service.ru.ViewTrack.DB;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import radio_service.ru.R;
import radio_service.ru.ViewTrack.Reader.ContractViewTrack;

public class DBAdapter extends RecyclerView.Adapter<DBHolder>  implements View.OnClickListener{
    private ArrayList<String> listTrack;
    ArrayList<Integer> list_id;
    private ContractViewTrack.ViewDataBase mView;
    /**
     * One flag per row, sized from the track list at construction, so row i is selected when
     * checked[i] is true.
     */
    boolean[] checked;


    public DBAdapter(ArrayList<String> track, ArrayList<Integer> id, ContractViewTrack.ViewDataBase view){
   mView = view; listTrack = track;list_id=id;
   checked = new boolean[track.size()];}

    @Override
    public DBHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_view_item_db,parent,false);
        DBHolder dbHolder =new DBHolder(view);
        return dbHolder;
    }

    @Override
    public void onBindViewHolder(final DBHolder holder, final int position) {

        holder.mNameTrack.setText(listTrack.get(position));
        // The checkbox is set from the array on every bind because a recycled holder still shows
        // the state of the row it held before.
        holder.mCheck.setChecked(checked[position]);
        holder.mCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checked[position]=!checked[position];
                boolean can=false;
                // Share is offered while at least one row is checked; for example, flags {false,
                // true} give can = true.
                for (boolean ch:checked){if (ch) can = true;}
                mView.viewBtnShare(can);
            }
        });


    }

    @Override
    public int getItemCount() {
        return listTrack.size();
    }


    @Override
    public void onClick(View v) {

    }

    /**
     * Returns ids, not positions: with checked {true, false, true} and ids {7, 8, 9} the result is
     * [7, 9].
     */
    public ArrayList<Integer> getArraySelect() {
        ArrayList<Integer> list = new ArrayList<>();
        for (int i = 0; i < listTrack.size(); i++) {
           if(checked[i]) list.add(list_id.get(i));
        }
       return list;
    }

    public void selectAll() {
        for (int i = 0; i < listTrack.size(); i++) {
            checked[i]=true;}
        mView.viewBtnShare(true);
        // Rebinds every row so the visible checkboxes match the array.
        notifyDataSetChanged();
    }

    public void deselectAll() {
        for (int i = 0; i < listTrack.size(); i++) {
            checked[i]=false;}
        mView.viewBtnShare(false);
        notifyDataSetChanged();
    }

    public void update() {
        notifyDataSetChanged();
    }

    public void setCheckedSize(int size) {
        checked = new boolean[size];
    }
}
