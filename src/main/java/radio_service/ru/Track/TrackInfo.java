/*
 * Holds one track's id, name, date-time text and point count, fixed at construction, plus a
 * checked flag that can change for list selection.
 */
package radio_service.ru.Track;

public class TrackInfo {

    private String name;
    private String datetime;
    private int countPoint;
    private long idTrack;
    public long getIdTrack() { return idTrack; }
    public TrackInfo(long idTrack, String name, String datetime, int countPoint) {
        this.name = name;
        this.datetime = datetime;
        this.countPoint = countPoint;
        this.idTrack = idTrack;
    }
    /**
     * False until setChecked is called.
     */
    private boolean checked;
    public void setChecked(boolean checked) { this.checked = checked; }
    public boolean isChecked() { return this.checked; }
    public String getName() {return name;}
    public String getDatetime() {return datetime;}
    public int getCountPoint() {return countPoint;}
}
