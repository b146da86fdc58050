/*
 * Lists stored tracks so the user can pick one, and returns that pick to the caller as an activity
 * result. onCreate refreshes the database through DatabaseHelper and reads every row of the list
 * table. For each row, a second query on point counts the track's points and takes the last
 * point's navigation text, which Parser turns into the date and time shown. The resulting
 * TrackInfo list is shared with TrackAdapter, whose radio selection sets the checked flags that
 * btnClk then reads, and the helper opened here is closed in onDestroy.
 */
package radio_service.ru.Tracker.SelectTrack;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import radio_service.ru.Database.DatabaseHelper;
import radio_service.ru.Database.Parser;
import radio_service.ru.R;
import radio_service.ru.Track.TrackInfo;

public class SelectTrackActivity extends AppCompatActivity {
    RecyclerView recyclerView;
    public static final String THIEF = "THIEF";
    List<TrackInfo> trackInfoList;
    DatabaseHelper mDBHelper;
    TrackAdapter trackAdapter;
    public static SQLiteDatabase mDb;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_track);
        SelectTrackActivity.this.setTitle(this.getString(R.string.name_activitySelectTrack));
        recyclerView = findViewById(R.id.rvSelectTrack);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        trackInfoList = new ArrayList<>();

        mDBHelper = new DatabaseHelper( this);

        try {
            // An IOException from the update is rethrown as an Error, so the activity cannot start
            // without a refreshed database.
            mDBHelper.updateDataBase();
        } catch (IOException mIOException) {
            throw new Error("UnableToUpdateDatabase");
        }
        // The static handle is replaced on each creation and belongs to mDBHelper, which onDestroy
        // closes.
        mDb = mDBHelper.getWritableDatabase();

        Cursor listCursor = mDb.rawQuery("SELECT * FROM list", null);
        listCursor.moveToFirst();
        long idListTrack = -1;
        String nameTrack = "";
        String dateTimeTrack = "";
        int countPointTrack = 0;
        // Column 0 is read as the track id and column 4 as its name; an empty list table skips the
        // loop and shows an empty list.
        while (!listCursor.isAfterLast()) {
            idListTrack = listCursor.getInt(0);
            nameTrack = listCursor.getString(4);
            Cursor pointCursor = mDb.rawQuery("SELECT navigation FROM point WHERE id_list = ?",
                    new String[]{Long.toString(idListTrack)});
            // The point count is the row count of this query, and moving to the last row takes the
            // final point's navigation string for the date shown.
            countPointTrack = pointCursor.getCount();
            pointCursor.moveToLast();
            String navigation = pointCursor.getString(0);
            dateTimeTrack = Parser.getDateTimeRMC(navigation);
            pointCursor.close();
            TrackInfo trackInfo = new TrackInfo(idListTrack, nameTrack, dateTimeTrack, countPointTrack);
            trackInfoList.add(trackInfo);
            listCursor.moveToNext();
        }
        listCursor.close();
        trackAdapter = new TrackAdapter(trackInfoList);
        recyclerView.setAdapter(trackAdapter);
    }
    public void btnClk(View view) {
        long thiefSU = -1;
        // Every checked entry overwrites thiefSU, so the last checked one wins; with none checked
        // the result carries -1.
        for (int i = 0; i < trackInfoList.size(); i++) {
            if (trackInfoList.get(i).isChecked()) {
                thiefSU = trackInfoList.get(i).getIdTrack();
            }
        }
        Intent i = new Intent();
        i.putExtra(THIEF, thiefSU);
        setResult(RESULT_OK, i);
        finish();
    }
    public void btnClkCancel(View view) {
        setResult(RESULT_CANCELED, new Intent());
        finish();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mDBHelper.close();
    }
}
