/*
 * Keeps Point objects in a list, in the order they are added.
 */
package radio_service.ru.ViewTrack;

import java.util.ArrayList;

public class Track
{
    public ArrayList<Point> arrayPoint = new ArrayList<>();

    public void addPoint(Point point)
    {
        arrayPoint.add(point);
    }

}
