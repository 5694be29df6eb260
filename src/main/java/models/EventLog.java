package models;

/**
 * An event as EventRepository stored it.
 */
public class EventLog {

    private final long id;
    private final String name;
    private final long time;

    public EventLog(long id, String name, long time) {
        this.id = id;
        this.name = name;
        this.time = time;
    }
}
