/*
 * Holds one history entry of a cook as plain properties: its id, the device's id and name, start
 * and end time strings, title, notes and an online flag. Every field is boxed or a String and
 * stays null until it is set.
 */
package com.melvivan.flameboss;

public class HistoryInformation {
    private Integer id;
    private Integer deviceId;
    private String deviceName;
    /**
     * createdAt and endedAt are kept as the strings given, with no parsing or checks.
     */
    private String createdAt;
    private String endedAt;
    private String title;
    private String notes;
    private Boolean online;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Integer getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(Integer deviceId) {
        this.deviceId = deviceId;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public String getEndedAt() {
        return endedAt;
    }

    public void setEndedAt(String endedAt) {
        this.endedAt = endedAt;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public void setOnline(Boolean online) {
        this.online = online;
    }
}
