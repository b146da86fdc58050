/*
 * Checks the parsing rules that the recording, viewing and file screens share, using fixed locator
 * sentences. Points go through the real SQLite helper under Robolectric and are read back through
 * TrackPoint, so the stored meas and RMC columns are covered as well as the text, value and
 * position TrackPoint derives from them. Parser is also called directly for the JSON export form,
 * RMC positions and dates, and the hex form of marker tables.
 */
package radio_service.ru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static radio_service.ru.TestSupport.app;

import android.database.Cursor;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import radio_service.ru.Database.DatabaseSQLite;
import radio_service.ru.Database.Parser;
import radio_service.ru.Track.TrackPoint;

/** The rules the recording, viewing and file screens rest on: locator sentences, RMC, markers. */
@RunWith(RobolectricTestRunner.class)
public class ParsingRulesTest {
    /**
     * The position fields are 55°46.1234' N and 37°37.5000' E. In decimal degrees that is 55 +
     * 46.1234/60 = 55.768723333 and 37 + 37.5/60 = 37.625, the values the tests expect.
     */
    private static final String RMC = "GPRMC,093005,A,5546.1234,N,03737.5000,E,,,150621,,*6A";
    private static final String RSPT1 = "RSPT1,!A,3,7,,8192,33,55.5,12.25,1.50,0,-0.5,0.120,,,-,45.0,+03,9*4C";
    /**
     * After the depth come an id and the marker table in hex, with labels after #L and data after
     * #D.
     */
    private static final String RSPT3 = "RSPT3,,1,2,Gas,40,1.2,3,5,0,ID7,#L0041#D0042*33";

    /**
     * Stores one point with the given sentence and RMC in a new track, then builds TrackPoint from
     * the row id, so every reading comes back from the database. typeMeas picks which reading
     * getsValue and value report.
     */
    private TrackPoint stored(String meas, int typeMeas) {
        DatabaseSQLite db = new DatabaseSQLite(app());
        long id = db.InsertToPoint(db.InsertToList("Rules"), meas, RMC, null);
        db.close();
        return new TrackPoint(app(), (int) id, typeMeas);
    }

    @Test
    public void rspt1PointReadsEveryValueAndSignsTheSensor() {
        TrackPoint p = stored(RSPT1, 3);
        assertEquals("\"!\"\nFrequency: 8192\nFrequency: 33\nPeak level: 55.5 dB\nNull level: 12.25 dB\n"
                + "Sensor level: 1.50\nCurrent: 0.120 А\nPhase: 45.0 °\n", p.getInfo());
        // With measurement type 3 the value is the sensor level, shown signed: 1.50 in the
        // sentence is expected as -1.5.
        assertEquals("-1.5", p.getsValue());
        assertTrue(p.isTrassa);
        assertTrue(p.bDmV);
        // Changing the type re-reads the value: type 1 gives the peak level, type 0 the depth.
        p.setTypeMeas(1);
        assertEquals("55.5", p.getsValue());
        p.setTypeMeas(0);
        assertEquals("negative depth is left out", 0.0, p.value, 0);
        // Rounding to nine places keeps the exact comparison in LatLng.equals from being upset by
        // the last bits of the minutes-to-degrees division.
        assertEquals(new LatLng(55.768723333, 37.625), roundTo(p.RMC, 9));
        // Track 3 and point 7 are the two fields after the leading "!A" field.
        assertEquals(3, TrackPoint.getNumberTrack(RSPT1));
        assertEquals(7, TrackPoint.getNumberPoint(RSPT1));
    }

    @Test
    public void rspt2AndRspt3PointsReadPeakDepthAndMarker() {
        TrackPoint p2 = stored("RSPT2,,1,2,,40,1.2,3,5*1F", 0);
        assertEquals("Peak level: 40 dB\nDepth: 1.2 м\n", p2.getInfo());
        assertEquals("1.2", p2.getsValue());
        assertFalse(p2.isTrassa);
        // The same sentence with depth -1.2 drops the depth line altogether.
        assertEquals("Peak level: 40 dB\n", stored("RSPT2,,1,2,,40,-1.2,3,5*1F", 0).getInfo());

        TrackPoint p3 = stored(RSPT3, 1);
        // The marker name opens the text, and the decoded table ends it after the id line.
        assertEquals("Marker: Gas\nPeak level: 40 dB\nDepth: 1.2 м\n\nID: ID7\nA: B", p3.getInfo());
        assertEquals("Gas", p3.typeMarker);
        // For type 1 an RSPT3 point gives the peak level as a formatted double, so 40 becomes
        // 40.0.
        assertEquals("40.0", p3.getsValue());
    }

    @Test
    public void measJsonFollowsEachVersionAndAnInvalidFix() throws Exception {
        JSONObject v1 = Parser.parseMeasJSON(RSPT1, RMC, "n");
        // The first version has no version key and names its fields tz, sat, zdir and so on. Its
        // position keeps eight decimals where RSPT2 keeps six.
        assertFalse(v1.has("version"));
        assertEquals("3", v1.getString("tz"));
        assertEquals("9", v1.getString("sat"));
        assertEquals("-", v1.getString("zdir"));
        // Date 150621 and time 093005 give the timestamp 2021-06-15T09:30:05Z.
        assertEquals("{\"IsValid\":\"1\",\"Latitude\":\"55.76872333\",\"Longitude\":\"37.62500000\","
                + "\"DateTime\":\"2021-06-15T09:30:05Z\"}", v1.getJSONObject("gprmc").toString());

        assertEquals("{\"version\":\"RSPT2\",\"m\":\"\",\"tr\":\"1\",\"pt\":\"2\",\"water\":\"\",\"level\":\"40\","
                + "\"dp\":\"1.2\",\"tz\":\"3\",\"sat\":\"5\",\"gprmc\":{\"IsValid\":\"1\",\"Latitude\":\"55.768723\","
                + "\"Longitude\":\"37.625000\",\"DateTime\":\"2021-06-15T09:30:05Z\"},\"note\":\"n\"}",
                Parser.parseMeasJSON("RSPT2,,1,2,,40,1.2,3,5*1F", RMC, "n").toString());

        // Status V marks the fix invalid: IsValid is 0 and the position is zeros, but the time and
        // date still give the DateTime.
        JSONObject v3 = Parser.parseMeasJSON(RSPT3, "GPRMC,093015,V,,,,,,,150621,,*6A", "");
        assertEquals("ID7", v3.getString("id"));
        assertEquals("0", v3.getString("lng"));
        assertEquals("<table><tr><td>&#65;</td><td>&#66;</td></tr></table>", v3.getString("mdata"));
        assertEquals("{\"IsValid\":\"0\",\"Latitude\":\"0.000000\",\"Longitude\":\"0.000000\","
                + "\"DateTime\":\"2021-06-15T09:30:15Z\"}", v3.getJSONObject("gprmc").toString());
        // ascii2hex turns the table back into the hex the sentence carried, so the two forms
        // round-trip.
        assertEquals("#L0041#D0042", Parser.ascii2hex(v3.getString("mdata")));
        // A receiver without a fix sends empty time and date fields.
        assertEquals("{\"IsValid\":\"0\",\"Latitude\":\"0.000000\",\"Longitude\":\"0.000000\",\"DateTime\":\"\"}",
                Parser.parseMeasJSON(RSPT3, "GPRMC,,V,,,,,,,,,N", "").getJSONObject("gprmc").toString());
        // An unknown sentence name gives null rather than a partial object.
        assertNull(Parser.parseMeasJSON("RSPT9,1", RMC, ""));
    }

    @Test
    public void rmcGivesSignedPositionsAndDateOrNothing() {
        // South and west give negative degrees: 3330.0000 S is -(33 + 30/60) = -33.5.
        assertEquals(new LatLng(-33.5, -70.5), roundTo(Parser.parseRMC("GPRMC,093005,A,3330.0000,S,07030.0000,W,,,150621,,*6A"), 9));
        // An invalid fix gives no position even when the position fields are filled.
        assertNull(Parser.parseRMC("GPRMC,093005,V,5546.1234,N,03737.5000,E,,,150621,,*6A"));
        assertNull(Parser.parseRMC(""));
        assertEquals("15.06.21/09:30:05", Parser.getDateTimeRMC(RMC));
        // An empty sentence falls back to an all-zero date and time.
        assertEquals("00.00.00/00:00:00", Parser.getDateTimeRMC(""));
    }

    @Test
    public void markerMetadataGoesToHexAndBack() {
        String hex = Parser.ascii2hex("<table><tr><td>Owner</td><td>Кабель \"5\"</td></tr><tr><td></td><td>x</td></tr></table>");
        // Each row becomes #L with the label's hex and #D with the data's hex. A row with an empty
        // label gives only its #D part.
        assertEquals("#L" + Parser.StringToHexArray("Owner") + "#D" + Parser.StringToHexArray("Кабель \"5\"") + "#D0078", hex);
        // The checksum after * does not appear in the text, and a row without a label has its data
        // appended to the line before it.
        assertEquals("\nOwner: Кабель \"5\"x", Parser.parseMarker(hex + "*3A"));
    }

    @Test
    public void aLocatorLineIsStoredAsMeasAndNavigation() {
        DatabaseSQLite db = new DatabaseSQLite(app());
        long track = db.InsertToList("PT-1", "Line", 1);
        // The two-argument InsertToPoint takes a raw line. It drops the leading $, splits meas
        // from RMC at the next $, and leaves the trailing \r out of the stored RMC.
        long alone = db.InsertToPoint(track, "$RSPT2,,1,3,,40,1.2,3,5*1F");
        long both = db.InsertToPoint(track, "$RSPT2,,1,2,,40,1.2,3,5*1F$" + RMC + "\r");
        Cursor c = db.GetPoint((int) both);
        c.moveToFirst();
        assertEquals("RSPT2,,1,2,,40,1.2,3,5*1F", c.getString(2));
        assertEquals(RMC, c.getString(3));
        c.close();
        c = db.GetPoint((int) alone);
        c.moveToFirst();
        // A line without RMC stores an empty string, not null.
        assertEquals("", c.getString(3));
        c.close();
        // The track's name is followed by the date and time of its point that has an RMC.
        assertEquals("Line\n15.06.21/09:30:05", db.getNameDateTrack(track));
        db.close();
    }

    /**
     * Scales each coordinate by 10^digits, rounds it to a whole number and scales it back.
     */
    private static LatLng roundTo(LatLng p, int digits) {
        double f = Math.pow(10, digits);
        return new LatLng(Math.round(p.latitude * f) / f, Math.round(p.longitude * f) / f);
    }
}
