/*
 * Loads one measurement point from the point table of an open SQLite database and turns its stored
 * comma-separated record into numeric readings, a display text and a map position. The constructor
 * runs parseMeas on the record string and Parser.parseRMC on the position string, then calls
 * setTypeMeas to pick which reading becomes value. That order matters, because value is copied
 * from fields that parseMeas fills. Once setMarker attaches a map Marker, setTypeMeas and
 * setSelect keep its title and icon in step with value, the selection state and the record's
 * flags. The static helpers read the track and point numbers from the same record layout without
 * building an object.
 */
package radio_service.ru.Tracker;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import radio_service.ru.Database.Parser;
import radio_service.ru.R;

public class TrackPoint
{

    Context context;
    int idPoint;
    /**
     * Set from record field 1 when it is non-empty, else null. A leading "!" adds a line to info
     * and gives the marker hue 120.
     */
    String metkaSignal;
    /**
     * Multi-line text built by parseMeas. It is an empty string when the record type is not one of
     * the three handled layouts.
     */
    String info;


    /**
     * Selects which reading is copied into value: 0 glubinaSignal, 1 maxSignal, 2 minSignal, 3
     * sensorSignal, 4 currentSignal, 5 phasaSignal.
     */
    public int typeMeas;
    /**
     * Each reading stays 0 when its field is empty, and glubinaSignal also stays 0 when the field
     * is negative, because parseMeas only assigns non-empty values.
     */
    double glubinaSignal;
    double currentSignal;
    double minSignal;
    double maxSignal;
    double sensorSignal;
    double phasaSignal;

    public LatLng RMC;
    /**
     * 1 for a "+" direction field, 0 for "-", and -1 otherwise. getsValue turns 1 and 0 into a
     * sign, but only for the sensor reading.
     */
    public int napravSignal = -1;
    /**
     * A non-empty note gives an unselected marker hue 60, the same hue as a point whose info
     * carries an ID.
     */
    public String note = "";
    public double value;
    public Marker marker;
    /**
     * True when the sensor field does not have exactly one digit after the decimal point; see the
     * example in parseMeas.
     */
    public boolean bDmV = false;

    public TrackPoint(Context _context, int _idPoint, int _typeMeas, SQLiteDatabase db)
    {
        context = _context;
        idPoint = _idPoint;
        typeMeas = _typeMeas;

        // Column 2 holds the comma-separated measurement record and column 3 the position string.
        // The code reads the first row without checking, so a row with this id is expected to
        // exist.
        Cursor cursor = db.rawQuery("SELECT * FROM point WHERE id = ?", new String[]{Integer.toString(idPoint)});
        cursor.moveToFirst();
        parseMeas(cursor.getString(2));
        RMC = Parser.parseRMC(cursor.getString(3));
        cursor.close();

        // This must run after parsing so value reflects the loaded readings. The marker is still
        // null here, so only value is set.
        setTypeMeas(typeMeas);
    }

    public String getsValue()
    {
        // Example: value 2.5 with typeMeas 3 gives "+2.5" when napravSignal is 1, "-2.5" when it
        // is 0, and "2.5" when it is -1. Other types never get a sign.
        String text = String.valueOf(value);
        // sensor level carries the current direction sign
        if(typeMeas == 3)
        {
            if(napravSignal == 1)
                text = "+" + text;
            else if(napravSignal == 0)
                text = "-" + text;
        }
        return text;
    }

    public void setSelect(boolean select)
    {
        // This does nothing until setMarker has attached a marker. The title is refreshed in both
        // branches so it matches the current value.
        if(marker != null)
        {
            marker.setTitle(getsValue());
            if(select)
            {
                // The selected point gets hue 210 and an open info window.
                marker.setIcon(BitmapDescriptorFactory.defaultMarker(210));
                marker.showInfoWindow();
            }
            else
            {
                // Unselected icon priority is hue 120 for a "!" label, then hue 60 when info
                // contains "ID:" or note is non-empty, else hue 0. parseMeas always writes "ID:"
                // after a newline, so its index is at least 1 and the > 0 test matches.
                if(metkaSignal != null && metkaSignal.startsWith("!"))
                    marker.setIcon(BitmapDescriptorFactory.defaultMarker(120));
                else if(info.indexOf("ID:")>0)
                    marker.setIcon(BitmapDescriptorFactory.defaultMarker(60));
                else if(note.length() > 0)
                    marker.setIcon(BitmapDescriptorFactory.defaultMarker(60));
                else
                    marker.setIcon(BitmapDescriptorFactory.defaultMarker(0));
                marker.hideInfoWindow();
            }
        }
    }

    public void setTypeMeas(int _typeMeas)
    {
        typeMeas = _typeMeas;
        // Type codes outside 0 to 5 still store typeMeas but leave value unchanged.
        switch (typeMeas)
        {
            case 0:
                value = glubinaSignal;
                break;
            case 1:
                value = maxSignal;
                break;
            case 2:
                value = minSignal;
                break;
            case 4:
                value = currentSignal;
                break;
            case 3:
                value = sensorSignal;
                break;
            case 5:
                value = phasaSignal;
                break;
        }
        if(marker != null)
        {
            marker.setTitle(getsValue());
            // Calling showInfoWindow again on an open window makes the map redraw it with the new
            // title.
            if(marker.isInfoWindowShown())
                marker.showInfoWindow();
        }
    }

    /**
     * numberPoint is stored as the marker tag, so code holding only the marker can recover the
     * point number. Unlike setSelect, this only tells "!" labels (hue 120) apart from the rest
     * (hue 0).
     */
    public void setMarker(Marker m, int numberPoint)
    {
        marker = m;
        marker.setTitle(getsValue());
        marker.setTag(numberPoint);
        if(metkaSignal != null && metkaSignal.startsWith("!"))
            m.setIcon(BitmapDescriptorFactory.defaultMarker(120));
        else
            m.setIcon(BitmapDescriptorFactory.defaultMarker(0));
    }

    private void parseMeas(String _meas)
    {
        String sMetka;
        String sFreq1;
        String sFreq2;
        String sMaxSignal;
        String sMinSignal;
        String sSensorSignal;
        String sGlubinaSignal;
        String sHighSignal;
        String sDir;
        String sPhase;
        String sIdTankaya;
        String sStatus;

        String text = "";

        // Fields are consumed strictly in order with next(), so each unused field must still be
        // read to keep later fields aligned. Consecutive commas yield empty strings, which the
        // length checks treat as missing values.
        TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(',');
        splitter.setString(_meas);
        // Field 0 names the record layout. An unknown layout leaves every reading at 0 and info
        // empty.
        String type = splitter.next();

        switch (type)
        {
            case "RSPT1":
                // точка 1-го типа
                sMetka = splitter.next();
                // Field 1. An empty value clears metkaSignal, and a leading "!" adds a quoted "!"
                // line to info.
                if(sMetka.length() > 0)
                {
                    metkaSignal = sMetka;
                    if(sMetka.startsWith("!"))
                        text = text + "\"!\"\n";
                }
                else
                    metkaSignal = null;

                // Fields 2 and 3 are the track and point numbers that getNumberTrack and
                // getNumberPoint read. Field 4 is skipped as well.
                splitter.next();
                splitter.next();

                splitter.next();

                sFreq1 = splitter.next();
                // A frequency is shown only when it is longer than one character. Neither
                // frequency is stored as a number.
                if(sFreq1.length() > 1)
                    text = text + context.getResources().getString(R.string.freq) + ": " + sFreq1 + "\n";
                sFreq2 = splitter.next();
                if(sFreq2.length() >1)
                    text = text + context.getResources().getString(R.string.freq) + ": " + sFreq2 + "\n";
                // Fields 7 to 9 are the max, min and sensor readings. Each value that is present
                // is parsed and also adds a labelled line to info.
                sMaxSignal = splitter.next();
                if(sMaxSignal.length() > 0)
                {
                    maxSignal = Double.parseDouble(sMaxSignal);
                    text = text + context.getResources().getString(R.string.peakLevel) + ": " + sMaxSignal + " dB\n";
                }
                sMinSignal = splitter.next();
                if(sMinSignal.length() > 0)
                {
                    minSignal = Double.parseDouble(sMinSignal);
                    text = text + context.getResources().getString(R.string.nullLevel) + ": " + sMinSignal + " dB\n";
                }
                sSensorSignal = splitter.next();
                // Example: "12.5" gives 4 - 2 - 1 = 1 decimal digit, so bDmV is false. "12.50"
                // gives 2, and "12" without a dot gives 2 - (-1) - 1 = 2, so both set bDmV true.
                if(sSensorSignal.length() > 0)
                {
                    sensorSignal = Double.parseDouble(sSensorSignal);
                    text = text + context.getResources().getString(R.string.sensorLevel) + ": " + sSensorSignal + "\n";

                    // one decimal digit means dB, otherwise mV
                    if((sSensorSignal.length() - sSensorSignal.indexOf('.') - 1) == 1)
                        bDmV = false;
                    else
                        bDmV = true;
                }
                // Field 10 is skipped. Field 11 is shown under the depth label, and a negative
                // value is dropped so glubinaSignal stays 0.
                splitter.next();
                sGlubinaSignal = splitter.next();
                if(sGlubinaSignal.length() > 0)
                {
                    Double d = Double.parseDouble(sGlubinaSignal);
                    if(d >= 0)
                    {
                        glubinaSignal = d;
                        text = text + context.getResources().getString(R.string.depth) + ": " + sGlubinaSignal + " м\n";
                    }
                }
                // Field 12 fills currentSignal, which is shown under the current label.
                sHighSignal = splitter.next();
                if(sHighSignal.length() > 0)
                {
                    currentSignal = Double.parseDouble(sHighSignal);
                    text = text + context.getResources().getString(R.string.current) + ": " + sHighSignal + " А\n";
                }


                // Fields 13 and 14 are skipped, field 15 is the direction sign and field 16 the
                // phase, so this layout is read up to its seventeenth field.
                splitter.next();
                splitter.next();
                sDir = splitter.next();
                if (sDir.equals("+"))
                    napravSignal = 1;
                else if(sDir.equals("-"))
                    napravSignal = 0;
                else
                    napravSignal = -1;

                sPhase = splitter.next();
                if (sPhase.length() > 0)
                {
                    phasaSignal = Double.parseDouble(sPhase);
                    text = text + context.getResources().getString(R.string.phase) + ": " + sPhase + " °\n";
                }
                break;

            case "RSPT2":
                // точка 2-го типа
                sMetka = splitter.next();
                if(sMetka.length() > 0)
                {
                    metkaSignal = sMetka;
                    if(sMetka.startsWith("!"))
                        text = text + "\"!\"\n";
                }
                else
                    metkaSignal = null;

                // Fields 2 and 3 are skipped. Field 4 is shown when longer than one character, and
                // fields 5 and 6 give the max reading and the depth-label reading. No other
                // readings are set for this layout.
                splitter.next();

                splitter.next();

                sStatus = splitter.next();
                if(sStatus.length() > 1)
                    text = text + context.getResources().getString(R.string.marker) + ": " + sStatus + "\n";

                sMaxSignal = splitter.next();
                if(sMaxSignal.length() > 0)
                {
                    maxSignal = Double.parseDouble(sMaxSignal);
                    text = text + context.getResources().getString(R.string.peakLevel) + ": " + sMaxSignal + " dB\n";
                }

                sGlubinaSignal = splitter.next();
                if(sGlubinaSignal.length() > 0)
                {
                    Double d = Double.parseDouble(sGlubinaSignal);
                    if(d >= 0)
                    {
                        glubinaSignal = d;
                        text = text + context.getResources().getString(R.string.depth) + ": " + sGlubinaSignal + " м\n";
                    }
                }
                break;

            case "RSPT3":
                // точка 3-го типа
                sMetka = splitter.next();
                if(sMetka.length() > 0)
                {
                    metkaSignal = sMetka;
                    if(sMetka.startsWith("!"))
                        text = text + "\"!\"\n";
                }
                else
                    metkaSignal = null;

                splitter.next();
                splitter.next();

                // This uses the same first seven fields as the second layout, except that the
                // status text is passed through Parser.getMarkerName before it is shown.
                sStatus = splitter.next();
                if(sStatus.length() > 1)
                    text = text + context.getResources().getString(R.string.marker) + ": " + Parser.getMarkerName(context, sStatus) + "\n";

                sMaxSignal = splitter.next();
                if(sMaxSignal.length() > 0)
                {
                    maxSignal = Double.parseDouble(sMaxSignal);
                    text = text + context.getResources().getString(R.string.peakLevel) + ": " + sMaxSignal + " dB\n";
                }

                sGlubinaSignal = splitter.next();
                if(sGlubinaSignal.length() > 0)
                {
                    Double d = Double.parseDouble(sGlubinaSignal);
                    if(d >= 0)
                    {
                        glubinaSignal = d;
                        text = text + context.getResources().getString(R.string.depth) + ": " + sGlubinaSignal + " м\n";
                    }
                }
                // Fields 7 to 9 are skipped, so field 10 is read as the ID.
                splitter.next();

                splitter.next();
                splitter.next();
                sIdTankaya = splitter.next();
                // marker data follows a non-empty ID
                if(sIdTankaya.length() > 1)
                {
                    // The leading newline separates the ID block and makes the "ID:" index
                    // positive, which setSelect relies on. Field 11 is only read when an ID is
                    // present.
                    text = text + "\nID: " + sIdTankaya;
                    text = text + Parser.parseMarker(splitter.next());
                }
                break;

            default:
                break;
        }

        // Assigned once at the end, so info is an empty string when no case matched.
        info = text;
    }

    public String getInfo()
    {
        return info;
    }

    public static int getNumberTrack(String _meas)
    {
        // Reads field 2. For example, "RSPT1,,7,3,..." gives 7, and an empty field returns -1. A
        // non-numeric field makes Integer.parseInt throw NumberFormatException.
        TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(',');
        splitter.setString(_meas);
        splitter.next();
        splitter.next();
        String number = splitter.next();
        splitter.next();
        if(number.length() > 0)
            return Integer.parseInt(number);
        else
            return -1;
    }

    public static int getNumberPoint(String _meas)
    {
        // Reads field 3. For example, "RSPT1,,7,3,..." gives 3, and an empty field returns -1.
        TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(',');
        splitter.setString(_meas);
        splitter.next();
        splitter.next();
        splitter.next();

        String number = splitter.next();
        if(number.length() > 0)
            return Integer.parseInt(number);
        else
            return -1;
    }
}
