/*
 * Holds the data for one gallery row. time and size are already formatted text, such as "02:05"
 * and "3 MB", and path is what the player opens.
 */
package record.androidhive.floatingview.modal;

/**
 * One recording of the gallery: its media store id, name, path, duration (mm:ss) and size.
 */
public class VideoModal {
    public long id;
    public String name;
    public String path;
    public String time;
    public String size;

    public VideoModal(long id, String name, String path, String time, String size) {
        this.id = id;
        this.name = name;
        this.path = path;
        this.time = time;
        this.size = size;
    }
}
