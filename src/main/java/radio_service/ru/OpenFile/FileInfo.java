package radio_service.ru.OpenFile;

import java.io.File;

/**
 * One entry of a listed folder. checked is a selection flag the constructor leaves false.
 */
public class FileInfo {
    private String path;
    private String name;
    private boolean checked;

    public FileInfo(String path) {
        this.path = path;
        this.name = new File(path).getName();
    }

    public String getPath() { return path; }
    public String getName() { return name; }
    public void setChecked(boolean checked) { this.checked = checked; }
    public boolean isChecked() { return checked; }
}
