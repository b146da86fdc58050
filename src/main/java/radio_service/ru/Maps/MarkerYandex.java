/*
 * Wraps one MapKit placemark behind the app's IMarker interface, so the map code can label,
 * restyle, hide and locate it without MapKit types. The info window is emulated with the
 * placemark's own text label: showInfoWindow writes the stored title, hideInfoWindow blanks it,
 * and a flag records which was done last.
 */
package radio_service.ru.Maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;

import com.google.android.gms.maps.model.LatLng;
import com.yandex.mapkit.map.IconStyle;
import com.yandex.mapkit.map.PlacemarkMapObject;
import com.yandex.mapkit.map.RotationType;
import com.yandex.mapkit.map.TextStyle;
import com.yandex.runtime.image.ImageProvider;

public class MarkerYandex implements IMarker {
    PlacemarkMapObject marker;
    String title ;
    Context context;
    private int index;
    private boolean isSelect=false;
    private boolean isInfoWindowShown=false;
    MarkerYandex(Context context,PlacemarkMapObject marker){
        this.context=context;
        this.marker=marker;
    }
    public void setTitle(String title){
        this.title =title;
    }
    public void showInfoWindow(){
        // Size 10 black text with a white outline, placed above the icon at offset 5; setTitle
        // should come first, as the current title is shown.
        marker.setTextStyle(new TextStyle(10,Color.BLACK,Color.WHITE, TextStyle.Placement.TOP,5.0f,true,true));
        marker.setText(title);
        isInfoWindowShown=true;
    }
    public boolean isInfoWindowShown(){
        return isInfoWindowShown;
    }
    public void hideInfoWindow(){
        marker.setText("");
        isInfoWindowShown=false;
    }
    @Override
    public void setIcon(Bitmap icon){
        ImageProvider imageProvider=ImageProvider.fromBitmap(icon);
        // Anchor (0.5, 1.0) puts the bottom centre of the bitmap on the point; the icon doesn't
        // turn with the map and is drawn at 75 percent scale.
        marker.setIcon(imageProvider,new IconStyle().setAnchor(new PointF(0.5f,1.0f)).
                setRotationType(RotationType.NO_ROTATION).setZIndex(0f).setScale(0.75f));
    }
    @Override
    public void setVisible(boolean visible){
        marker.setVisible(visible);
    }
    @Override
    public void setIndex(int index){
        this.index=index;
    }
    @Override
    public LatLng getLatLng(){
        // Converts the placemark's current MapKit point to a Google LatLng, so callers such as
        // showAllTrack can feed it to LatLngBounds.
        return new LatLng(marker.getGeometry().getLatitude(),marker.getGeometry().getLongitude());
    }

}
