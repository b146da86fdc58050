/*
 * Callback the distance fragment uses when its close button is pressed.
 */
package radio_service.ru.ViewTrack;

interface IOnBackPressed {
    boolean onBackPressed();
}
