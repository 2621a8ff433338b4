/*
 * Holds a schedule: an active flag, start, end and creation times as longs, a list of items, and a
 * nested ScheduleConfig of descriptive strings. The config is only stored through setConfig, and
 * ScheduleConfig itself has only setters.
 */
package app.config;

import java.util.ArrayList;

/* Jadwal */
public class Schedule {

    /* pengaturan */
    private ScheduleConfig config;
    /**
     * Untyped list stored and returned by reference, so changes made through getItems show in this
     * Schedule.
     */
    private ArrayList items;
    private boolean active;

    /**
     * Times are raw longs with no unit given here and no check that endTime comes after startTime;
     * all three default to 0.
     */
    private long startTime;
    private long endTime;
    private long createdAt;

    public long getStartTime() {
        return startTime;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public long getEndTime() {
        return endTime;
    }

    public ArrayList getItems() {
        return this.items;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setConfig(ScheduleConfig config) {
        this.config = config;
    }

    public void setStartTime(long time){
        this.startTime = time;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public void setItems(ArrayList items) {
        this.items = items;
    }

    /**
     * Static nested class, so it can be created without a Schedule instance; all its fields start
     * as null.
     */
    public static class ScheduleConfig {

        private String label;
        private String location;
        /**
         * repeat is kept as free text; nothing here parses or checks it.
         */
        private String repeat;
        private String description;
        private String notes;
        private String color;
        private String sound;

        public void setLocation(String location) {
            this.location = location;
        }

        public void setDescription(String s) {
            this.description = s;
        }

        public void setNotes(String s) {
            this.notes = s;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        public void setRepeat(String repeat) {
            this.repeat = repeat;
        }

        public void setColor(String s) {
            this.color = s;
        }

        public void setSound(String s) {
            this.sound = s;
        }

    }

}
