/*
 * Screen that lists stored tracks with multi-select and drives a PresenterDataBase, which loads,
 * deletes, shares, exports and opens records and calls back through the
 * ContractViewTrack.ViewDataBase methods. onCreate applies the saved language, sets up the list
 * and asks the presenter for data. dbAdapter is assigned only in the updateList callback. Menu
 * items and layout buttons read the selected ids from the adapter and pass them to the presenter.
 * The folder and file pickers return through onActivityResult, and onDestroy tells the presenter
 * to close the database.
 */
package radio_service.ru.ViewTrack.DB;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Locale;

import radio_service.ru.R;
import radio_service.ru.ViewTrack.Reader.ContractViewTrack;
import radio_service.ru.ViewTrack.TrackActivity;

public class DataBaseActivity extends AppCompatActivity implements ContractViewTrack.ViewDataBase {
    /**
     * Request codes that let onActivityResult tell the folder picker apart from the file picker.
     */
    private static final int OPEN_FOLDER = 1;
    private static final int OPEN_MULTI_FILES = 2;
    RecyclerView recyclerView;
    PresenterDataBase presenter;
    DBAdapter dbAdapter;
    private Menu menu;
    SharedPreferences sharedPreferences;
    Locale locale;
    /**
     * Public and static, so the language code read in onCreate can be reached from other classes;
     * it holds en-US until onCreate overwrites it.
     */
    public static String lang="en-US";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenter = new PresenterDataBase(this, this);
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Defaults from root_preferences are written before the read below, and false keeps values
        // already stored; without a stored lang the fallback is ru.
        PreferenceManager.setDefaultValues(this, R.xml.root_preferences, false);
        lang = sharedPreferences.getString("lang", "ru");
        locale = new Locale(lang);
        Locale.setDefault(locale);
        final Configuration config = new Configuration();

        config.locale = locale;
        // The locale is applied before setContentView so the inflated layout and the title use
        // strings in the chosen language.
        getBaseContext().getResources().updateConfiguration(config, null);

        setContentView(R.layout.activity_data_base);
        setTitle(getString(R.string.name_activityDataBase));
        recyclerView=findViewById(R.id.recyclerViewDB);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The list gets its adapter only when the presenter calls updateList.
        presenter.getData();

    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_database, menu);
        // Kept so viewBtnShare can show or hide the share item later; viewBtnShare relies on this
        // menu having been created.
        this.menu = menu;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.ItemCancelAll:
                dbAdapter.deselectAll();
                return true;
            case R.id.ItemDelAll:
                presenter.delAll();
                return true;
            case R.id.ItemSelectAll:
                dbAdapter.selectAll();
                return true;
            case R.id.ItemShare:
                presenter.shareMultiple(dbAdapter.getArraySelect());
                return true;
            case R.id.ItemExport:
                openDirectory();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public void btn_share(View view) {
        presenter.shareMultiple(dbAdapter.getArraySelect());

    }


    public void btn_export(View view) {
        ArrayList<Integer> selectedArrayList = dbAdapter.getArraySelect();
        int size = selectedArrayList.size();
        // The folder picker opens only when at least one row is selected, while the ItemExport
        // menu entry opens it without this check.
        if(size>0) openDirectory();
    }

    public void btn_OpenFile(View view) {
        openMultiFiles();
    }

    public void openMultiFiles() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        // Any MIME type is accepted, and EXTRA_ALLOW_MULTIPLE lets the user pick several documents
        // at once.
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        startActivityForResult(intent, OPEN_MULTI_FILES);
    }

    public void openDirectory() {
        // The Downloads folder is passed as the starting location for the tree picker; the chosen
        // folder comes back in onActivityResult.
        Uri uri = Uri.fromFile(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS));
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, uri);
        startActivityForResult(intent, OPEN_FOLDER);
    }

    // выбор папки экспорта или файлов для открытия
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == OPEN_FOLDER && resultCode == Activity.RESULT_OK) {
            Uri path = data.getData();// путь до папки
            // The selected ids are read now that the folder is known, and both are passed to the
            // presenter's export.
            presenter.exportDBtoFiles(path, dbAdapter.getArraySelect());

        } else if (requestCode == OPEN_MULTI_FILES && resultCode == Activity.RESULT_OK && data != null) {
            ClipData clipData = data.getClipData();
            ArrayList<Uri> arrayList = new ArrayList<Uri>();
            // A single pick can arrive only through getData with no ClipData; several picks arrive
            // as ClipData items, so three files give three Uris in order.
            if (clipData == null) {
                arrayList.add(data.getData());
            } else {
                for (int i = 0; i < clipData.getItemCount(); i++) {
                    ClipData.Item item = clipData.getItemAt(i);
                    String path = item.toString();
                    Log.i("Path:", path);
                    Uri uri = item.getUri();
                    arrayList.add(uri);
                }
            }
            // The presenter is not called when no Uri was collected.
            if (arrayList.size()>0){
                presenter.openFile(arrayList);
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    public void btn_open(View view) {
        ArrayList<Integer> selectedArrayList = dbAdapter.getArraySelect();
        presenter.openTrack(selectedArrayList);
    }

    /**
     * Deletion runs only from the Yes button, No just closes the dialog, and setCancelable(false)
     * stops it from being dismissed with Back or an outside tap.
     */
    public void btn_del(View view) {
        AlertDialog.Builder builder;
        String msg;
        msg = getString(R.string.msg_delete_db);
        builder = new AlertDialog.Builder(this);
        builder.setCancelable(false).setMessage(msg)
                .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                })
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The selection is read when Yes is tapped, not when the dialog opens.
                        presenter.delItems(dbAdapter.getArraySelect());
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public void updateList(ArrayList<String> tracks, ArrayList<Integer> Id) {
        // A new adapter replaces the old one, so every checkbox starts unchecked after each
        // reload.
        dbAdapter = new DBAdapter(tracks, Id, this);
        recyclerView.setAdapter(dbAdapter);
    }

    @Override
    public void viewBtnShare( boolean enable) {
        // Toggles the share menu item; the menu must already exist from onCreateOptionsMenu.
        menu.findItem(R.id.ItemShare).setVisible(enable);
    }

    @Override
    public void shareMultiple(ArrayList<Uri> uriArrayList) {
        Intent intentShareFile = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intentShareFile.setType("*/*");
        // передаём uriArrayList через putParcelableArrayListExtra
        intentShareFile.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriArrayList);
        // A chooser with a null title lets the user pick the receiving app each time.
        startActivity(Intent.createChooser(intentShareFile, null));
    }

    @Override
    public void openTrack(ArrayList<Integer> id) {

        Intent intent = new Intent(this, TrackActivity.class);
        // The whole id list goes as one extra; an ArrayList of Integer is Serializable, so
        // putExtra accepts it.
        intent.putExtra("ID_TRACK", id);
        startActivity(intent);
    }

    @Override
    public void showDialog(String msg) {
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(this);
        builder.setCancelable(false).setMessage(msg)
                .setPositiveButton(getString(R.string.apply), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The presenter closes its database after the activity has been torn down.
        presenter.closeDB();
    }
}
