/*
 * Loads one measurement point from the SQLite database by id. The comma-separated record is split
 * into six signal readings, a direction sign and a multi-line description, with the layout set by
 * the record's leading type (RSPT1, RSPT2 or RSPT3). setTypeMeas copies one reading into `value`,
 * and getsValue formats it as the marker title. Once setMarker attaches an IMarker, setSelect and
 * setSelectDistance repaint its icon. The icon is a tinted pin whose colour reflects selection,
 * label, note and ID, with an overlay chosen by the marker type.
 */
package radio_service.ru.Track;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;
import com.yandex.mapkit.map.PlacemarkMapObject;

import radio_service.ru.Database.DatabaseSQLite;
import radio_service.ru.Database.Parser;
import radio_service.ru.Maps.IMarker;
import radio_service.ru.R;

public class TrackPoint {
    public static final int TYPE_MARKER_GAS = 1;
    public static final int TYPE_MARKER_TELECOM = 2;
    public static final int TYPE_MARKER_WATER = 3;


    /**
     * These six readings stay 0 until parseMeas fills them; a field the record leaves empty, or a
     * negative depth, keeps 0. The trailing numbers match the TYPE_ constants setTypeMeas switches
     * on.
     */
    double glubinaSignal; // 0
    double maxSignal; //1
    double minSignal; // 2
    double sensorSignal; // 3
    double currentSignal; // 4
    double phasaSignal; // 5
    public int idPoint;
    public int typeMeas;
    /**
     * A copy of whichever reading setTypeMeas last selected.
     */
    public double value;
    public LatLng RMC;
    public IMarker marker;
    public PlacemarkMapObject markerYandex;
    public int napravSignal = -1; //1 - "+", 0 - "-", -1 - none
    public String note = "";
    /**
     * Set from the sensor token's decimals: "12.5" has one digit after the dot and gives false,
     * while "12.50" and "12" both give true because 4-1-1 and 2-(-1)-1 each come to 2.
     */
    public boolean bDmV = false;
    /**
     * True only for RSPT1 records; it makes changeBitmapColor draw the plain tinted pin without a
     * type overlay.
     */
    public boolean isTrassa = false;
    Context context;
    /**
     * Built by parseMeas; starts as "" so it is never null after construction, even for an unknown
     * record type.
     */
    String info;
    /**
     * Null when the label field is empty; a leading "!" turns the unselected marker green and adds
     * a quoted "!" line to info.
     */
    String metkaSignal;

    /**
     * Expects a row for idPoint: column 2 holds the measurement record, column 3 the position
     * sentence for Parser.parseRMC and column 5 an optional note. parseMeas must run before
     * setTypeMeas so the chosen reading is already filled; marker is still null here, so only
     * `value` changes.
     */
    public TrackPoint(Context context, int idPoint, int typeMeas) {
        this.context = context;
        this.idPoint = idPoint;
        this.typeMeas = typeMeas;
        Cursor cursor = new DatabaseSQLite(context).GetPoint(idPoint);
        cursor.moveToFirst();
        parseMeas(cursor.getString(2));
        RMC = Parser.parseRMC(cursor.getString(3));
        String noteText = cursor.getString(5);
        if (noteText != null) {
            note = noteText;
        }
        cursor.close();
        setTypeMeas(this.typeMeas);
    }

    /**
     * Only the sensor reading gets a sign: value 3.2 with napravSignal 1 gives "+3.2", with 0
     * gives "-3.2", and with -1 stays "3.2". Every other type is plain String.valueOf.
     */
    public String getsValue() {
        String strValue = String.valueOf(this.value);
        if (this.typeMeas == TYPE_SENSOR_SIGNAL) {
            if (this.napravSignal == 1) {
                strValue = "+" + strValue;
            } else if (this.napravSignal == 0) {
                strValue = "-" + strValue;
            }
        }
        return strValue;
    }

    /**
     * Builds a new ARGB_8888 bitmap on each call, sized like the base pin. SRC_ATOP paints
     * colorHue over the pin's opaque pixels only, so its transparent surroundings stay clear. The
     * overlay is drawn at the same origin.
     */
    private Bitmap changeBitmapColor(boolean trassa, int colorHue) {
        Bitmap bi;
        bi = BitmapFactory.decodeResource(
                context.getResources(), R.drawable.google_maps_icon);
        Bitmap resultBitmap = Bitmap.createBitmap(bi.getWidth(),
                bi.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(resultBitmap);
        Paint paint = new Paint();
        ColorFilter filter = new PorterDuffColorFilter
                (colorHue, PorterDuff.Mode.SRC_ATOP);
        paint.setColorFilter(filter);
        canvas.drawBitmap(bi, 0, 0, paint);
        // The overlay is drawn with a paint of its own, black-tinted for an unknown marker type.
        paint = new Paint();
        if (!trassa) {
            Bitmap marker = BitmapFactory.decodeResource(context.getResources(), R.drawable.google_maps_icon_marker_magenta);
            // typeMarker stays "" unless an RSPT3 record set it, so a non-route RSPT2 point falls
            // to the default branch and gets the black-tinted magenta overlay.
            switch(typeMarker){
                case "Gas":
                    marker = BitmapFactory.decodeResource(context.getResources(), R.drawable.google_maps_icon_marker_yellow);
                    break;
                case "Power":
                    marker = BitmapFactory.decodeResource(context.getResources(), R.drawable.google_maps_icon_marker_red);
                    break;
                case "Power EU":
                    marker = BitmapFactory.decodeResource(context.getResources(), R.drawable.google_maps_icon_marker_blue_red);
                    break;
                case "Telecom":
                    marker = BitmapFactory.decodeResource(context.getResources(), R.drawable.google_maps_icon_marker_orange);
                    break;
                case "Water":
                    marker = BitmapFactory.decodeResource(context.getResources(), R.drawable.google_maps_icon_marker_blue);
                    break;
                case "CATV":
                    marker = BitmapFactory.decodeResource(context.getResources(), R.drawable.google_maps_icon_marker_orange_black);
                    break;
                case "FOC":
                    marker = BitmapFactory.decodeResource(context.getResources(), R.drawable.google_maps_icon_marker_yellow_black);
                    break;
                case "Gen PURP":
                    marker = BitmapFactory.decodeResource(context.getResources(), R.drawable.google_maps_icon_marker_magenta);
                    break;
                case "Sanitary":
                    marker = BitmapFactory.decodeResource(context.getResources(), R.drawable.google_maps_icon_marker_green);
                    break;
                default:
                    marker = BitmapFactory.decodeResource(context.getResources(), R.drawable.google_maps_icon_marker_magenta);
                    ColorFilter filt = new PorterDuffColorFilter
                            (Color.BLACK, PorterDuff.Mode.SRC_ATOP);
                    paint.setColorFilter(filt);
                    break;
            }
            canvas.drawBitmap(marker, 0, 0, paint);
        }
            return resultBitmap;

    }

    /**
     * Cyan pin for a point picked for distance measuring; does nothing before setMarker.
     */
    public void setSelectDistance() {
        if (marker != null) {
            marker.setIcon(changeBitmapColor(isTrassa, Color.CYAN));
        }
    }

    /**
     * Always refreshes the title first. When not selected, the colour is chosen in this order: a
     * "!" label gives green; "ID:" after the start of info, or a non-empty note, gives yellow;
     * anything else gives red. For an RSPT3 point with an ID, info begins "\nID: ", so indexOf
     * returns 1 and the pin is yellow.
     */
    public void setSelect(boolean bSelect) {
        if (marker != null) {
            marker.setTitle(getsValue());
            if (bSelect) {
                marker.setIcon(changeBitmapColor(isTrassa, Color.BLUE));
                marker.showInfoWindow();
            } else {
                if (metkaSignal != null && metkaSignal.startsWith("!")) {
                    marker.setIcon(changeBitmapColor(isTrassa, Color.GREEN));
                } else if (info.indexOf("ID:") > 0) {
                    marker.setIcon(changeBitmapColor(isTrassa, Color.YELLOW));
                } else if (note.length() > 0) {
                    marker.setIcon(changeBitmapColor(isTrassa, Color.YELLOW));
                } else {
                    marker.setIcon(changeBitmapColor(isTrassa, Color.RED));
                }
                marker.hideInfoWindow();
            }

        }
    }



    /**
     * Requires setMarker to have been called first.
     */
    public void setVisible(boolean visible) {
       marker.setVisible(visible);
    }

    /**
     * Returns the third comma field as an int, or -1 if it is empty: "RSPT3,,5,12" gives 5. A
     * non-numeric field makes Integer.parseInt throw.
     */
    public static int getNumberTrack(String sMeas) {
        TextUtils.SimpleStringSplitter strSpl = new TextUtils.SimpleStringSplitter(',');
        strSpl.setString(sMeas);
        String token = strSpl.next();
        token = strSpl.next();
        token = strSpl.next();
        strSpl.next();
        if (token.length() > 0)
            return Integer.parseInt(token);
        else return -1;
    }

    /**
     * Same as getNumberTrack but for the fourth field: "RSPT3,,5,12" gives 12.
     */
    public static int getNumberPoint(String sMeas) {
        TextUtils.SimpleStringSplitter strSpl = new TextUtils.SimpleStringSplitter(',');
        strSpl.setString(sMeas);
        String token = strSpl.next();
        token = strSpl.next();
        token = strSpl.next();
        token = strSpl.next();
        if (token.length() > 0)
            return Integer.parseInt(token);
        else return -1;
    }

    public static final int TYPE_DEPTH = 0;
    public static final int TYPE_MAX_SIGNAL = 1;
    public static final int TYPE_MIN_SIGNAL = 2;
    public static final int TYPE_SENSOR_SIGNAL = 3;
    public static final int TYPE_CURRENT_SIGNAL = 4;
    public static final int TYPE_PHASA_SIGNAL = 5;

    /**
     * typeMeas is stored even when no case matches, and then `value` keeps its previous reading.
     * The marker title is then refreshed, and an info window is re-shown only if it was already
     * open, so a hidden one stays hidden.
     */
    public void setTypeMeas(int typeMeasIn) {
        typeMeas = typeMeasIn;
        switch (typeMeas) {
            case TYPE_DEPTH:
                value = glubinaSignal;
                break;
            case TYPE_MAX_SIGNAL:
                value = maxSignal;
                break;
            case TYPE_MIN_SIGNAL:
                value = minSignal;
                break;
            case TYPE_SENSOR_SIGNAL:
                value = sensorSignal;
                break;
            case TYPE_CURRENT_SIGNAL:
                value = currentSignal;
                break;
            case TYPE_PHASA_SIGNAL:
                value = phasaSignal;
                break;

        }
       if (marker != null) {
            marker.setTitle(getsValue());
            boolean bShow = marker.isInfoWindowShown();
            if (bShow) {
                marker.showInfoWindow();
            }
       }
    }

    /**
     * Set only from an RSPT3 type field longer than one character; changeBitmapColor matches it
     * against its fixed names.
     */
    public String typeMarker = "";

    /**
     * setSelect(false) paints the unselected colour right away, so a newly attached marker
     * reflects label, ID and note.
     */
    public void setMarker(IMarker marker) {
        this.marker = marker;
        marker.setTitle(getsValue());
        setSelect(false);
    }


    /**
     * Field 0 selects the layout, and any other type leaves every reading at its default. Empty
     * fields are skipped. A non-empty numeric field that does not parse makes Double.parseDouble
     * throw and abandons the construction.
     */
    private void parseMeas(String strMeas) {
        info = "";
        TextUtils.SimpleStringSplitter strSpl = new TextUtils.SimpleStringSplitter(',');
        strSpl.setString(strMeas);
        String token = strSpl.next(); // type
        switch (token) {
            case "RSPT1":
                isTrassa = true;
                // RSPT1 layout: 1 label, 5 and 6 frequencies (kept only if longer than one
                // character), 7 peak, 8 null level, 9 sensor, 11 depth, 12 current, 15 direction
                // sign and 16 phase.
                String trackID = strSpl.next();
                if (trackID.length() > 0) {
                    metkaSignal = trackID;
                    if (metkaSignal.startsWith("!")) {
                        info += "\"!\"\n";
                    }
                } else metkaSignal = null;
                trackID = strSpl.next();
                trackID = strSpl.next();
                trackID = strSpl.next();
                token = strSpl.next();
                if (token.length() > 1) {
                    info += context.getResources().getString(R.string.freq) + ": "+ token + "\n";
                }
                token = strSpl.next();
                if (token.length() > 1) {
                    info+=context.getResources().getString(R.string.freq) + ": "+token+"\n";
                }
                token = strSpl.next();
                if (token.length() > 0) {
                    this.maxSignal = Double.parseDouble(token);
                    info+=context.getResources().getString(R.string.peakLevel) + ": "+token+" dB\n";
                }
                token = strSpl.next();
                if (token.length() > 0) {
                    this.minSignal = Double.parseDouble(token);
                    info+=context.getResources().getString(R.string.nullLevel) + ": "+token+" dB\n";
                }
                token = strSpl.next();
                if (token.length() > 0) {
                    this.sensorSignal = Double.parseDouble(token);
                    info+=context.getResources().getString(R.string.sensorLevel) + ": "+token+"\n";
                    if (token.length() - token.indexOf('.') - 1 == 1) {
                        bDmV = false;
                    } else bDmV = true;
                }
                token = strSpl.next();
                token = strSpl.next();

                // A negative depth such as "-1.0" is dropped: glubinaSignal stays 0 and no depth
                // line is added.
                if (token.length() > 0) {
                    Double dTemp = Double.parseDouble(token);
                    if (dTemp >= 0) {
                        this.glubinaSignal = dTemp;
                        info += context.getResources().getString(R.string.depth)+ ": "+token+" м\n";
                    }
                }
                token = strSpl.next();
                if (token.length() > 0) {
                    this.currentSignal = Double.parseDouble(token);
                    info+=context.getResources().getString(R.string.current) + ": "+token+" А\n";
                }
                token = strSpl.next();
                token = strSpl.next();
                token = strSpl.next();
                // Anything other than exactly "+" or "-", including an empty field, means no
                // direction.
                if (token.equals("+")) {
                    napravSignal = 1;
                } else if (token.equals("-")) {
                    napravSignal = 0;
                } else napravSignal = -1;
                token = strSpl.next();
                if (token.length() > 0) {
                    this.phasaSignal = Double.parseDouble(token);
                    info+=context.getResources().getString(R.string.phase) + ": "+token+" °\n";
                }
                break;
            case "RSPT2":
                // RSPT2 layout: 1 label, 4 marker text (kept only if longer than one character), 5
                // peak and 6 depth. It sets neither isTrassa nor typeMarker.
                String metkaID = strSpl.next();
                if (metkaID.length() > 0) {
                    metkaSignal = metkaID;
                    if (metkaSignal.startsWith("!")) {
                        info += "\"!\"\n";
                    }
                } else metkaSignal = null;
                metkaID = strSpl.next();
                metkaID = strSpl.next();
                token = strSpl.next();

                if (token.length() > 1) {
                    info += context.getResources().getString(R.string.marker) + ": "+token+"\n";
                }
                token = strSpl.next();
                if (token.length() > 0) {
                    this.maxSignal = Double.parseDouble(token);
                    info+=context.getResources().getString(R.string.peakLevel) + ": "+token+" dB\n";
                }
                token = strSpl.next();
                if (token.length() > 0) {
                    Double dTemp = Double.parseDouble(token);
                    if (dTemp >= 0) {
                        this.glubinaSignal = dTemp;
                        info+=context.getResources().getString(R.string.depth) + ": "+token+" м\n";
                    }
                }
                break;
            case "RSPT3":
                // RSPT3 layout: 1 label, 4 marker type, 5 peak, 6 depth, 10 ID, and 11 a field
                // handed to Parser.parseMarker.
                String measMetkaID = strSpl.next();
                if (measMetkaID.length() > 0) {
                    metkaSignal = measMetkaID;
                    if (metkaSignal.startsWith("!")) {
                        info += "\"!\"\n";
                    }
                } else metkaSignal = null;
                measMetkaID = strSpl.next();
                measMetkaID = strSpl.next();
                token = strSpl.next();
                if (token.length() > 1) {
                    typeMarker = token;
                    info += context.getResources().getString(R.string.marker) + ": "+ Parser.getMarkerName(context, token) +"\n";
                }
                token = strSpl.next();
                if (token.length() > 0) {
                    this.maxSignal = Double.parseDouble(token);
                    info += context.getResources().getString(R.string.peakLevel) + ": " + token + " dB\n";
                }
                token = strSpl.next();
                if (token.length() > 0) {
                    Double dTemp = Double.parseDouble(token);
                    if (dTemp >= 0) {
                        this.glubinaSignal = dTemp;
                        info += context.getResources().getString(R.string.depth) + ": " + token + " м\n";
                    }
                }
                token = strSpl.next();
                token = strSpl.next();
                token = strSpl.next();
                token = strSpl.next();
                // Field 11 is read only when the ID is longer than one character, and its parsed
                // text follows the ID line in info.
                if (token.length() > 1) {
                    info += "\nID: "+token;
                    info += Parser.parseMarker(strSpl.next());
                }
                break;
        }
    }

    /**
     * Returns the text parseMeas built: one line per field present, each ending in "\n" except the
     * ID part.
     */
    public String getInfo() {
        return info;
    }
}
