/*
 * Holds a summary of one stored track, with its id, name, datetime text and point count fixed by
 * the constructor, plus a checked flag that is the only state changed afterwards.
 */
package radio_service.ru.Tracker;

public class TrackInfo
{

    public long getIdTrack() { return idTrack; }

    private long idTrack;
    private String name;
    private String datetime;
    private int countPoint;
    /**
     * Starts false and changes only through setChecked.
     */
    private boolean checked;

    public TrackInfo(long id, String _name, String _datetime, int _countPoint)
    {
        name = _name;
        datetime = _datetime;
        countPoint = _countPoint;
        idTrack = id;
    }

    public void setChecked(boolean _checked) { checked = _checked;}

    public boolean isChecked()
    {
        return checked;
    }

    public String getName() { return name; }
    public String getDatetime() { return datetime; }

    public int getCountPoint()
    {
        return countPoint;
    }
}
