/*
 * Converts text records from a measuring device into JSON and display strings. parseMeasJSON pairs
 * an NMEA RMC sentence (fix status, position, UTC date and time) with an RSPT record whose header
 * picks one of three field layouts, and returns JSON with a nested "gprmc" object. In RSPT3
 * records the metadata is a list of "#L"/"#D" segments of hex UTF-16 text; dec_hex2ascii renders
 * it as an HTML table of numeric character references, and ascii2hex with StringToHexArray encode
 * such a table back into segments. parseMarker decodes the same segments into plain "label: data"
 * lines, and parseRMC and getDateTimeRMC read only the RMC sentence. All methods are static and
 * share no state.
 */
package radio_service.ru.Database;

import android.content.Context;
import android.location.Location;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import radio_service.ru.R;

public class Parser {

    /**
     * The RMC sentence is read first and the RSPT record second. The result is null for an unknown
     * header or a JSONException. A missing RSPT field, a last field without '*', or a non-numeric
     * timezone throws an exception out of the method.
     */
    public static JSONObject parseMeasJSON(String rspt, String rmc, String note) {

        JSONObject jsonObject;

        double latitude = 0;
        double longitude = 0;
        String sat = "";
        String tz = "";
        Integer valid = 0;
        String datetime = "";

        TextUtils.SimpleStringSplitter splitter2 = new TextUtils.SimpleStringSplitter(',');
        splitter2.setString(rmc);
        String s = "";


        // The sentence tag is skipped without a check, so any talker prefix is accepted.
        if (splitter2.hasNext()) {
            String tags = splitter2.next();
        } //GPRMC

        String time = null;
        if (splitter2.hasNext()) {
            time = splitter2.next();
        } //time

        //is valid
        if (splitter2.hasNext()) {
            s = splitter2.next();
        }
        // s is still "" when the sentence has fewer than three fields, so that case gives 0, the
        // same as a status such as "V".
        valid = s.startsWith("A") ? 1 : 0;



        String lat = null;

        if (splitter2.hasNext()) {
            lat = splitter2.next();
        } //latitude

        String ns = null;

        if (splitter2.hasNext()) {
            ns = splitter2.next();
        } //north-south

        String lon = null;

        if (splitter2.hasNext()) {
            lon = splitter2.next();
        } //longitude

        //east-west
        String ew = null;
        if (splitter2.hasNext()) {
            ew = splitter2.next();
        }

        // RMC gives ddmm.mmmm, which Location.convert reads as a plain decimal number. For
        // example, "5530.1234" becomes 5530.1234, and times 0.01 gives 55.301234. The whole
        // degrees are 55, and the minutes part .301234 / 0.6 = .502057, so the latitude is
        // 55.502057. "S" or "W" negates the value. With no fix, both coordinates stay 0.
        if (valid == 1) {
            latitude = Location.convert(lat) * 0.01;
            double degMinSecLat = (int) latitude;
            double minutes = (latitude - degMinSecLat) / 0.6;
            latitude = degMinSecLat + minutes;
            if (ns.equals("S")) latitude *= -1.0;
            longitude = Location.convert(lon) * 0.01;
            double degMinSecLon = (int) longitude;
            minutes = (longitude - degMinSecLon) / 0.6;
            longitude = degMinSecLon + minutes;
            if (ew.equals("W")) longitude *= -1.0;

        }

        // Speed and course are read into s and dropped, only to move the splitter on to the date
        // field.
        if (splitter2.hasNext()) {
            s = splitter2.next();
        } //speed

        if (splitter2.hasNext()) {
            s = splitter2.next();
        } //course


        if (splitter2.hasNext()) {
            String date = splitter2.next();
            // The RMC date is ddmmyy and the time hhmmss, so date "150621" with time "093005"
            // gives "2021-06-15T09:30:05Z". A receiver without a fix sends both empty, and then
            // datetime stays empty.
            if (date.length() >= 6 && time.length() >= 6) datetime = "20" + date.substring(4) + "-" + date.substring(2, 4) + "-" + date.substring(0, 2) +
                    "T" + time.substring(0, 2) + ":" + time.substring(2, 4) + ":" + time.substring(4, 6) + "Z";
        } // date

        // The two fields after the date are read and dropped; they do not affect the result.
        if (splitter2.hasNext()) {
            s = splitter2.next();
        } //other

        if (splitter2.hasNext()) {
            s = splitter2.next();
        } //other

        TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(',');
        splitter.setString(rspt);
        // next() is called without hasNext() from here on, so the record must carry every field of
        // its layout.
        String version = splitter.next(); //header

        //version
        if (version.equals("RSPT1")) {

            //custom
            String m = splitter.next();

            //defined
            String tr = "";
            // An empty field is stored as "", and any other value is stored unchanged.
            s = splitter.next();
            if (s.length() == 0) tr = "";
            else tr = s;

            String pt = "";
            s = splitter.next();
            if (s.length() == 0) pt = "";
            else pt = s;

            s = splitter.next();
            String mt = "";
            if (s.length() == 0) mt = "";
            else mt = s;


            // fl and fp are copied as they stand, without the empty check.
            String fl = splitter.next();
            String fp = splitter.next();

            String max = "";
            s = splitter.next();
            if (s.length() == 0) max = "";
            else max = s;

            String min = "";
            s = splitter.next();
            if (s.length() == 0) min = "";
            else min = s;

            String pb = "";
            s = splitter.next();
            if (s.length() == 0) pb = "";
            else pb = s;

            String z = "";
            s = splitter.next();
            if (s.length() == 0) z = "";
            else z = s;

            //dp
            s = splitter.next();
            String dp = "";
            if (s.length() == 0) dp = "";
            else dp = s;


            //CR
            String cr = "";
            s = splitter.next();
            if (s.length() == 0) cr = "";
            else cr = s;


            String cdir = splitter.next();
            String pdir = splitter.next();
            String zdir = splitter.next();

            //phase measure
            String ph = "";
            s = splitter.next();
            if (s.length() == 0) ph = "";
            else ph = s;

            // timezone
            s = splitter.next();
            if (s.length() == 0) {
                tz = "";
            } else {
                // Parsing and printing again normalises the offset: "+03" and "03" both become
                // "3", and "-05" becomes "-5".
                tz = Integer.toString(Integer.parseInt(s));
            }


            s = splitter.next();
            // The last field carries the checksum after '*', so "07*5A" gives "07". Without a '*',
            // indexOf returns -1 and substring throws.
            sat = s.substring(0, s.indexOf("*"));
            if (sat.length() == 0) sat = "";

            try {
                jsonObject = new JSONObject();
                jsonObject.put("tr", tr);
                jsonObject.put("pt", pt);
                jsonObject.put("m", m);
                jsonObject.put("mt", mt);

                jsonObject.put("fl", fl);
                jsonObject.put("fp", fp);
                jsonObject.put("max", max);
                jsonObject.put("min", min);

                jsonObject.put("pb", pb);
                jsonObject.put("z", z);
                jsonObject.put("dp", dp);
                jsonObject.put("cr", cr);

                jsonObject.put("cdir", cdir);
                jsonObject.put("pdir", pdir);
                jsonObject.put("zdir", zdir);
                jsonObject.put("ph", ph);

                jsonObject.put("tz", tz);
                jsonObject.put("sat", sat);

                JSONObject gprmc = new JSONObject();
                gprmc.put("IsValid", String.valueOf(valid));
                // String.format uses the default locale, which may print a decimal comma. The
                // replace makes sure the JSON always holds a dot. RSPT1 keeps eight decimals,
                // while RSPT2 and RSPT3 keep six.
                gprmc.put("Latitude", String.format("%.8f", latitude).replace(',', '.'));
                gprmc.put("Longitude", String.format("%.8f", longitude).replace(',', '.'));
                gprmc.put("DateTime", datetime);

                // IsValid is the string "1" or "0". Without a fix, Latitude and Longitude read
                // "0.00000000".
                jsonObject.put("gprmc", gprmc); // rmc data

                jsonObject.put("note", note);

            } catch (JSONException ignored) {
                return null;
            }
            return jsonObject;
        }
        //version
        else if (version.equals("RSPT2")) {

            // RSPT2 has water flow and level in place of the RSPT1 signal fields, and unlike RSPT1
            // its JSON carries a "version" key.
            String m = splitter.next();

            //defined
            String tr = "";
            s = splitter.next();
            if (s.length() == 0) tr = "";
            else tr = s;

            //defined
            String pt = "";
            s = splitter.next();
            if (s.length() == 0) pt = "";
            else pt = s;

            //water flow
            String water = "";
            s = splitter.next();
            if (s.length() == 0) water = "";
            else water = s;

            //level
            String level = "";
            s = splitter.next();
            if (s.length() == 0) level = "";
            else level = s;

            //dp
            String dp = "";
            s = splitter.next();
            if (s.length() == 0) dp = "";
            else dp = s;

            // timezone
            s = splitter.next();
            if (s.length() == 0) {
                tz = "";
            } else {
                tz = Integer.toString(Integer.parseInt(s));
            }

            s = splitter.next();
            // As in RSPT1, the satellite count is the last field and must end in "*checksum".
            sat = s.substring(0, s.indexOf("*"));
            if (sat.length() == 0) sat = "";

            try {
                jsonObject = new JSONObject();
                jsonObject.put("version", "RSPT2");
                jsonObject.put("m", m);
                jsonObject.put("tr", tr);
                jsonObject.put("pt", pt);
                jsonObject.put("water", water);
                jsonObject.put("level", level);
                jsonObject.put("dp", dp);
                jsonObject.put("tz", tz);
                jsonObject.put("sat", sat);

                JSONObject gprmc = new JSONObject();
                gprmc.put("IsValid", String.valueOf(valid));
                gprmc.put("Latitude", String.format("%.6f", latitude).replace(',', '.'));
                gprmc.put("Longitude", String.format("%.6f", longitude).replace(',', '.'));
                gprmc.put("DateTime", datetime);

                jsonObject.put("gprmc", gprmc); // rmc data
                jsonObject.put("note", note);

            } catch (JSONException ignored) {
                return null;
            }
            return jsonObject;
        }
        //version RSPT3
        else if (version.equals("RSPT3")) {
            // RSPT3 adds the GSM link, an id and optional metadata after the satellite count, so
            // the count is stored whole and the '*' ends the metadata instead.
            String m = splitter.next();

            //defined
            String tr = "";
            s = splitter.next();
            if (s.length() == 0) tr = "";
            else tr = s;

            //defined
            String pt = "";
            s = splitter.next();
            if (s.length() == 0) pt = "";
            else pt = s;

            //water flow
            String water = "";
            s = splitter.next();
            if (s.length() == 0) water = "";
            else water = s;

            //level
            String level = "";
            s = splitter.next();
            if (s.length() == 0) level = "";
            else level = s;

            //dp
            String dp = "";
            s = splitter.next();
            if (s.length() == 0) dp = "";
            else dp = s;

            // timezone
            s = splitter.next();
            if (s.length() == 0) {
                tz = "";
            } else {
                tz = Integer.toString(Integer.parseInt(s));
            }

            //Satellites in view
            s = splitter.next();
            if (s.length() == 0) {
                sat = "";
            } else {
                sat = s;
            }
            String linkGSM = "";
            s = splitter.next();
            if (s.length() == 0) linkGSM = "";
            else linkGSM = s;


            String id = splitter.next();

            // MetaData
            String metadata_str = "";
            // Metadata is read only when id is longer than one character; otherwise mdata is "".
            // The '*' cut is applied only when '*' is found past the first character.
            if (id.length() > 1) {
                String metadata = splitter.next();
                metadata_str = metadata;
                if (metadata.indexOf("*") > 0)
                    metadata_str = metadata.substring(0, metadata.indexOf("*"));
            }

            // The hex segments become an HTML table string, which is stored under "mdata".
            String metadata_ascii = dec_hex2ascii(metadata_str);

            try {
                jsonObject = new JSONObject();
                jsonObject.put("version", "RSPT3");
                jsonObject.put("m", m);
                jsonObject.put("tr", tr);
                jsonObject.put("pt", pt);
                jsonObject.put("water", water);
                jsonObject.put("level", level);
                jsonObject.put("dp", dp);
                jsonObject.put("tz", tz);
                jsonObject.put("sat", sat);
                jsonObject.put("lng", linkGSM);
                jsonObject.put("id", id);
                jsonObject.put("mdata", metadata_ascii);

                JSONObject gprmc = new JSONObject();
                gprmc.put("IsValid", String.valueOf(valid));
                gprmc.put("Latitude", String.format("%.6f", latitude).replace(',', '.'));
                gprmc.put("Longitude", String.format("%.6f", longitude).replace(',', '.'));
                gprmc.put("DateTime", datetime);

                jsonObject.put("gprmc", gprmc); // rmc data
                jsonObject.put("note", note);
            } catch (JSONException ignored) {
                return null;
            }
            return jsonObject;

        }
        return null;
    }

    /**
     * Renders "#L" (label) and "#D" (data) segments as a two-column HTML table. flag remembers
     * which cell is open, so each row keeps exactly two cells. For example, "#L0041#D00420043"
     * gives "<table><tr><td>&#65;</td><td>&#66;&#67;</td></tr></table>".
     */
    private static String dec_hex2ascii(String data) {

        // 0 - еще ничего
        // 1 - Label
        // 2 - Data
        int flag = 0;

        String result = "";

        // Empty metadata gives "" instead of an empty table.
        if (data.length() == 0) return "";

        TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter('#');
        splitter.setString(data);
        while (splitter.hasNext()) {
            String s = splitter.next();

            // Segments that start with neither L nor D are skipped, including the empty one before
            // a leading '#'.
            if (s.startsWith("L")) {

                // A label after a label closes the open row with an empty data cell, and a label
                // after data starts a new row.
                if (flag == 0) result += "<table><tr><td>";
                else if (flag == 1) result += "</td><td></td></tr><tr><td>";
                else if (flag == 2) result += "</td></tr><tr><td>";

                flag = 1;

            } else if (s.startsWith("D")) {

                // Data right after a label fills the second cell of that row, while data after
                // data starts a new row with an empty label cell.
                if (flag == 0) result += "<table><tr><td></td><td>";
                else if (flag == 1) result += "</td><td>";
                else if (flag == 2) result += "</td></tr><tr><td></td><td>";

                flag = 2;
            } else continue;

            String hex = s.substring(1);
            // Each group of four hex digits is one big-endian UTF-16 code unit, written as a
            // decimal "&#N;" reference. The payload length must be a multiple of four, or
            // substring(0, 4) throws.
            while (hex.length() > 0) {

                String hex1;

                hex1 = hex.substring(0, 4);

                byte[] array = hexToByteArray(hex1);

                int cod;

                // UTF-16 code unit from two unsigned bytes
                cod = ((array[0] & 0xFF) << 8) + (array[1] & 0xFF);


                hex = hex.substring(4);
                result += "&#" + cod + ";";

            }
        }
        // The open cell is closed, and a row that ends on a label gets an empty data cell. If no
        // segment matched, the result stays "".
        if (flag != 0) {
            if (flag == 1) result += "</td><td></td></tr></table>";
            else if (flag == 2) result += "</td></tr></table>";
        }
        return result;
    }

    /**
     * Encodes an HTML table made by dec_hex2ascii back into "#L"/"#D" segments. Each row must have
     * at least two child cells, or child(1) throws. An empty cell adds no segment, so a row with
     * only data gives just "#D...".
     */
    public static String ascii2hex(String metaData) {

        Document doc = Jsoup.parse(metaData);
        Elements metaElements = doc.select("tr");

        Log.d("InsertDB", "metaElements: " + metaElements);

        String out = "";
        for (int i = 0; i < metaElements.size(); i++) {
            Element Label = metaElements.get(i).child(0);
            Element Data = metaElements.get(i).child(1);
            // text() decodes references such as "&#65;" back into characters before they are
            // re-encoded.
            String s = Label.text();
            if (s.length() > 0) {
                out += "#L";
                out += StringToHexArray(s);
                Log.d("InsertDB", "out: " + out);
            }
            s = Data.text();
            if (s.length() > 0) {
                out += "#D";
                out += StringToHexArray(s);
                Log.d("InsertDB", "out: " + out);
            }
        }
        return out;

    }

    /**
     * Java's UTF-16 encoder writes a big-endian byte order mark first, and the loop skips it. For
     * example, "A" encodes to FE FF 00 41, which gives "0041". A string that encodes to two bytes
     * or fewer gives "".
     */
    public static String StringToHexArray(String s) {

        byte[] bytes = s.getBytes(Charset.forName("UTF16"));

        String hex = "";

        // skip the byte order mark
        if (bytes.length > 2) {
            for (int i = 2; i < bytes.length; i++) {
                // Masking with 0xFF turns negative bytes into 0..255, and the padding keeps two
                // lowercase digits per byte.
                String tmp = Integer.toHexString(bytes[i] & 0xFF);
                if (tmp.length() % 2 == 1) tmp = "0" + tmp;
                hex += tmp;
            }
        }
        return hex;
    }

    /**
     * An odd-length string gets a leading '0', and each pair is parsed in base 16 and cast to a
     * byte. For example, "1ff" becomes "01ff", which gives {1, -1}. A non-hex digit throws
     * NumberFormatException.
     */
    public static byte[] hexToByteArray(String hex) {

        String hex1 = hex;
        if (hex1.length() % 2 != 0) hex1 = "0" + hex1;

        int l = hex1.length() / 2;
        byte[] data = new byte[l];

        for (int i = 0; i < l; i++) {
            data[i] = (byte) Integer.parseInt(hex1.substring(i * 2, (i * 2) + 2), 16);
        }
        return data;
    }

    /**
     * Pads the hex form to an even length and widens one byte to two. For example, "10" gives "a",
     * then "0a", then "000a", and "300" gives "012c". Longer values are not padded further, and a
     * negative number gives eight two's-complement digits.
     */
    public static String DecToHexArray(String s) {

        int i = Integer.parseInt(s);
        String array = Integer.toHexString(i);
        if (array.length() % 2 == 1) array = "0" + array;
        if (array.length() == 2) array = "00" + array;
        return array;
    }


    /**
     * Builds "dd.mm.yy/hh:mm:ss" from an RMC sentence. Any exception from too few fields or short
     * values is swallowed, and the method then returns the all-zero placeholder.
     */
    public static String getDateTimeRMC(String rmc){

        String info = "00.00.00/00:00:00";

        TextUtils.SimpleStringSplitter splitter2 = new TextUtils.SimpleStringSplitter(',');
        splitter2.setString(rmc);

        try {
            // $GPRMC
            splitter2.next();

            // time
            String gtime= splitter2.next();

            // is valid
            splitter2.next();

            // lati
            splitter2.next();

            // north-south
            splitter2.next();

            // longitude
            splitter2.next();

            // east-west
            splitter2.next();

            // speed
            splitter2.next();

            // course
            splitter2.next();

            // date
            String gdate = splitter2.next();

            // other
            splitter2.next();

            // other
            splitter2.next();

            // For example, date "150621" with time "093005.00" gives "15.06.21/09:30:05", and any
            // fractional seconds are dropped.
            if (gdate != null)
                gdate = gdate.substring(0, 2) + "." + gdate.substring(2, 4) + "." + gdate.substring(4, 6);

            if (gtime != null)
                gtime = gdate + "/" + gtime.substring(0, 2) + ":" + gtime.substring(2, 4) + ":" + gtime.substring(4, 6);
            else
                gtime = gdate;

            info = gtime;

        } catch (Exception ignored){
        }
        return info;
    }

    /**
     * Decodes "#L"/"#D" hex segments into text, such as "#L0041#D00420043*5F" into "\nA: BC". Each
     * label starts a new line and ends with ": ", and the data is appended directly after it. Text
     * from the first '*' onward is removed, but only when '*' is not the first character.
     */
    public static String parseMarker(String meta_data){

        if (meta_data.indexOf('*') > 0){
            meta_data = meta_data.substring(0, meta_data.indexOf('*'));
        }

        StringBuilder str = new StringBuilder();

        TextUtils.SimpleStringSplitter splitter2 = new TextUtils.SimpleStringSplitter('#');
        splitter2.setString(meta_data);
        while (splitter2.hasNext()) {
            String s = splitter2.next();

            if (s.startsWith("L")) {
                String s1 = s.substring(1);
                byte[] bytes = hexToByteArray(s1);
                // The hex carries no byte order mark, so the UTF_16 decoder reads it as
                // big-endian, which matches what StringToHexArray writes.
                String label = new String(bytes, StandardCharsets.UTF_16);
                str.append("\n").append(label).append(": ");
            }
            else if (s.startsWith("D")) {
                String s1 = s.substring(1);
                if (s1.indexOf('*') > 1){
                    s1 = s1.substring(0, s1.indexOf('*'));
                }
                byte[] bytes = hexToByteArray(s1);
                String info = new String(bytes, StandardCharsets.UTF_16);
                str.append(info);
            }
        }

        return str.toString();

    }

    /**
     * Returns the RMC position as a LatLng, or null when the sentence is empty, reports status
     * "V", has an empty latitude or longitude, or throws during parsing.
     */
    public static LatLng parseRMC(String rmc){

        if (rmc.equals("")){
            return null;
        }

        TextUtils.SimpleStringSplitter splitter2 = new TextUtils.SimpleStringSplitter(',');

        splitter2.setString(rmc);
        // $GPRMC
        try {
            splitter2.next();

            // time
            splitter2.next();

            String s = splitter2.next();
            // Only "V" is rejected here; any other status value goes on to the coordinates.
            if (s.equals("V")){
                return null;
            }

            String lat_str = splitter2.next();

            if (lat_str.length() > 0){

                double latitude = 0;
                double longitude = 0;
                double minutes = 0;
                double degMinSecLat;
                double degMinSecLon;

                // The conversion is the same as in parseMeasJSON, so "5530.1234" gives 55.502057.
                latitude = Location.convert(lat_str) * 0.01;
                degMinSecLat = (int) latitude;
                minutes = (latitude - degMinSecLat) / 0.6;
                latitude = degMinSecLat + minutes;

                if (splitter2.next().equals("S")) latitude *= -1.0;

                String lon_str = splitter2.next();
                if (lon_str.length() < 1)
                    return null;

                longitude = Location.convert(lon_str) * 0.01;
                degMinSecLon = (int) longitude;
                minutes = (longitude - degMinSecLon) / 0.6;
                longitude = degMinSecLon + minutes;

                if (splitter2.next().equals("W")) longitude *= -1.0;

                // The five trailing fields are still read, so a sentence missing any of them
                // throws, and the catch turns that into null even though the position was parsed.
                LatLng latLng = new LatLng(latitude, longitude);

                // speed
                splitter2.next();

                // course
                splitter2.next();

                // date
                splitter2.next();

                // other
                splitter2.next();

                // other
                splitter2.next();

                return latLng;

            }
            else {
                return null;
            }

        } catch (Exception ignored){
            return null;
        }

    }

    /**
     * Maps a utility type code to its localized marker name from string resources. Codes are
     * matched exactly and case-sensitively, and an unknown code gives "".
     */
    public static String getMarkerName(Context context, String type){
        switch (type){
            case "Gen PURP":
                return context.getResources().getString(R.string.marker1);
            case "CATV":
                return context.getResources().getString(R.string.marker2);
            case "Gas":
                return context.getResources().getString(R.string.marker3);
            case "FOC":
                return context.getResources().getString(R.string.marker4);
            case "Telecom":
                return context.getResources().getString(R.string.marker5);
            case "Sanitary":
                return context.getResources().getString(R.string.marker6);
            case "Power EU":
                return context.getResources().getString(R.string.marker7);
            case "Water":
                return context.getResources().getString(R.string.marker8);
            case "Power":
                return context.getResources().getString(R.string.marker9);
            default:
                return "";
        }
    }

}
