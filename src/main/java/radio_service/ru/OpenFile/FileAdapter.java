/*
 * Lists the entries of one folder in a RecyclerView and tracks which files the user has ticked.
 * Each row shows a name, an icon for file or folder, and a modification time. Ticks are kept
 * twice: in the positional `checked` array and in each FileInfo's own flag. Tapping a folder row
 * reloads the same list from that folder, keeping only subfolders and ".track" files. It then
 * resets all ticks and notifies the OnFolderClickListener.
 */
package radio_service.ru.OpenFile;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import radio_service.ru.R;

public class FileAdapter extends RecyclerView.Adapter<FileHolder>
        implements Filterable, View.OnClickListener {

    /**
     * The constructor stores the same list object in both fields, so clearing one empties the
     * other; rows are read and counted from fileListFiltered.
     */
    private List<FileInfo> fileList;
    private List<FileInfo> fileListFiltered;
    Context context;
    /**
     * One tick flag per displayed row, indexed by adapter position; its length must match the row
     * count or binding and selectAll index past its end.
     */
    boolean[] checked;
    private FileAdapter.OnFolderClickListener onFolderClickListener;

    public FileAdapter(Context contextIn, List<FileInfo> fileListIn, FileAdapter.OnFolderClickListener onFolderClickListener) {

        context = contextIn;
        fileList = fileListIn;
        fileListFiltered = fileListIn;
        // Starts all false whatever the incoming FileInfo flags say.
        checked = new boolean[fileListIn.size()];

        this.onFolderClickListener = onFolderClickListener;
    }

    @Override
    public FileHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View fileView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.recycler_view_item, parent, false);
        FileHolder fileHolder = new FileHolder(fileView);
        return fileHolder;
    }

    @Override
    public void onBindViewHolder(final  FileHolder holder, int position) {
        final FileInfo fileInfo = fileListFiltered.get(position);
        holder.mFileName.setText(fileInfo.getName());

        // A recycled holder keeps its old box state, so each bind restores it from the array for
        // this position.
        holder.mCheck.setChecked(checked[position]);
        holder.mCheck.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The check box has already toggled itself by the time this runs, so flipping the
                // stored flag keeps array, box and FileInfo in step.
                checked[position] = !checked[position];
                fileInfo.setChecked(checked[position]);
            }
        });
        final File f = new File(fileInfo.getPath());
        // isFile is false for a path that no longer exists, so such an entry gets the folder icon.
        if (f.isFile()) {
            holder.mImage.setImageDrawable(ContextCompat.getDrawable(context, R.mipmap.ic_launcher));
        } else {
            holder.mImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_baseline_folder_24));
        }

        // File.lastModified returns 0 for a missing file, which formats as the start of the epoch
        // in the device time zone.
        final long lastModified = f.lastModified();
        Date date=new Date(lastModified);
        SimpleDateFormat df2 = new SimpleDateFormat("dd.MM.yy HH:mm:ss");
        String dateText = df2.format(date);
        holder.mFileDate.setText(dateText);

        // Reset first because a holder last bound to a folder would otherwise keep its box hidden.
        holder.mCheck.setVisibility(View.VISIBLE);

        if (f.isDirectory()) {
            holder.mCheck.setVisibility(View.INVISIBLE);
        }

        holder.cv.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                File e = new File(fileInfo.getPath());
                if (e.isDirectory()) {
                    // The shared static currentDir is what OpenFileActivity reads as the folder
                    // being shown.
                    OpenFileActivity.currentDir = new File(fileInfo.getPath());
                    fileList.clear();
                    fileListFiltered.clear();
                    FileInfo f;
                    // A folder that can't be read lists as empty.
                    File[] files = OpenFileActivity.currentDir.listFiles();
                    for(File file : files == null ? new File[0] : files) {
                        f = new FileInfo(file.getPath());
                        final String fileName = f.getName();
                        // Subfolders are always kept; a file survives only if its name ends in
                        // ".track", matched case-sensitively.
                        if (!file.isFile() || fileName.endsWith(".track")) {
                            fileListFiltered.add(f);
                        }
                    }

                    notifyDataSetChanged();

                    // The fresh array is all false, so every earlier tick is dropped and positions
                    // now refer to the new listing.
                    checked = new boolean[fileListFiltered.size()];
                    onFolderClickListener.onFolderClick(fileInfo);
                } else {
                    // Tapping a file row toggles like the box, but the box and FileInfo are set
                    // from the box's shown state, not from the array.
                    checked[position] = !checked[position];
                    if (holder.mCheck.isChecked()) {
                        holder.mCheck.setChecked(false);
                        fileInfo.setChecked(false);
                    } else {
                        holder.mCheck.setChecked(true);
                        fileInfo.setChecked(true);
                    }
                }
            }
        });

    }

    /**
     * Ticks every file row in the array and in its FileInfo, then rebinds so the boxes show the
     * new state.
     */
    public void selectAll(){
        for(int i=0; i < fileListFiltered.size(); i++) {
            FileInfo fileInfo = fileListFiltered.get(i);
            // A folder shows no check box, and Open can only read files.
            if (new File(fileInfo.getPath()).isDirectory()) continue;
            checked[i] = true;
            fileInfo.setChecked(true);
        }
        notifyDataSetChanged();
    }

    /**
     * Clears every row, folders included, then rebinds.
     */
    public void deselectAll() {
        for(int i=0; i < fileListFiltered.size(); i++) {
            checked[i] = false;
            FileInfo fileInfo = fileListFiltered.get(i);
            fileInfo.setChecked(false);
        }
        notifyDataSetChanged();
    }

    /**
     * Reads the tick by current row position; the index must be below the array length.
     */
    public boolean getCheckedItem(int i) {
        return checked[i];
    }

    /**
     * Replaces the array with an all-false one of the given size; FileInfo flags are left as they
     * are.
     */
    public void setCheckedSize(int size) {
        checked = new boolean[size];
    }

    @Override
    public int getItemCount() {
        return fileListFiltered.size();
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public Filter getFilter() {
        return null;
    }


    /**
     * Called once per folder tap, after the adapter has already reloaded its rows for the new
     * folder.
     */
    public interface OnFolderClickListener {
        void onFolderClick(FileInfo fileInfo);
    }
}
