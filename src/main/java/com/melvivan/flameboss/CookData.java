/*
 * Holds one cook as plain properties, together with its list of samples. Each sample is a Datum
 * with its own temperatures and fan value. Probe names sit in a list that the indexed accessors
 * read and replace in place, so that list has to be set before they are used. Some fields here can
 * only be set and others can only be read. Every boxed field stays null until it is set.
 */
package com.melvivan.flameboss;

import java.util.ArrayList;
import java.util.List;

public class CookData {
    private Integer id;
    private Integer deviceId;
    private String deviceName;
    private String createdAt;
    private String endedAt;
    private Boolean privacy;
    private String title;
    private String notes;
    private List<String> probeNames;
    private Boolean online;
    private Integer dataCnt;
    private Integer skipCnt;
    /**
     * Starts as an empty list and has no setter, so getData never returns null. Callers add
     * samples to the returned list itself.
     */
    private List<Datum> data = new ArrayList<>();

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

    public Boolean getPrivacy() {
        return privacy;
    }

    public void setPrivacy(Boolean privacy) {
        this.privacy = privacy;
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

    public List<String> getProbeNames() {
        return probeNames;
    }

    public void setProbeNames(List<String> probeNames) {
        this.probeNames = probeNames;
    }

    /**
     * Reads from the list given to setProbeNames. With no list set this throws a
     * NullPointerException, and an index outside 0 to size - 1 throws an
     * IndexOutOfBoundsException.
     */
    public String getProbeName(int index) {
        return probeNames.get(index);
    }

    /**
     * Replaces the entry in place, so the list must already hold that index; this cannot grow the
     * list.
     */
    public void setProbeName(int index, String probeName) {
        probeNames.set(index, probeName);
    }

    public Boolean getOnline() {
        return online;
    }

    public void setOnline(Boolean online) {
        this.online = online;
    }

    public void setDataCnt(Integer dataCnt) {
        this.dataCnt = dataCnt;
    }

    public void setSkipCnt(Integer skipCnt) {
        this.skipCnt = skipCnt;
    }

    public List<Datum> getData() {
        return data;
    }

    /**
     * One sample of the cook. Every field is boxed and stays null until its setter runs, and cnt
     * can be set but not read here.
     */
    public static class Datum {
        private Integer cnt;
        private Integer sec;
        private Integer setTemp;
        private Integer pitTemp;
        private List<Integer> meatTemps;
        private Integer fanDc;

        public void setCnt(Integer cnt) {
            this.cnt = cnt;
        }

        public Integer getSec() {
            return sec;
        }

        public void setSec(Integer sec) {
            this.sec = sec;
        }

        /**
         * The cast keeps only the low 32 bits: 100L stays 100, but 2147483648L becomes
         * -2147483648.
         */
        public void setSec(long sec) {
            this.sec = (int) sec;
        }

        public Integer getSetTemp() {
            return setTemp;
        }

        public void setSetTemp(Integer setTemp) {
            this.setTemp = setTemp;
        }

        public Integer getPitTemp() {
            return pitTemp;
        }

        public void setPitTemp(Integer pitTemp) {
            this.pitTemp = pitTemp;
        }

        public List<Integer> getMeatTemps() {
            return meatTemps;
        }

        public void setMeatTemps(List<Integer> meatTemps) {
            this.meatTemps = meatTemps;
        }

        public Integer getFanDc() {
            return fanDc;
        }

        public void setFanDc(Integer fanDc) {
            this.fanDc = fanDc;
        }
    }
}
