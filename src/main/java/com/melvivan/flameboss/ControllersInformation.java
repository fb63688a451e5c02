/*
 * Holds the app's in-memory model of devices: four lists of Device objects, plus the Config and
 * MostRecentCook records that each Device owns. A Device is filled field by field, either from a
 * ServerResponse.Device or from another Device. In both cases the values are written into the
 * Config and MostRecentCook instances the target already holds, not into new ones. Several getters
 * return something other than the stored value: getName and getMinSetTempTdc substitute values
 * when hwId equals fbtId, and Config.getSound turns null into -1. The list setters replace whole
 * lists by reference, so only getSortedDevicesCopy hands out a list that is separate from the
 * stored one.
 */
package com.melvivan.flameboss;

import java.util.ArrayList;
import java.util.List;

import org.parceler.Parcel;

public class ControllersInformation {

    // Hardware id reported by thermometer devices
    static final Integer fbtId = 9;

    /**
     * Each list starts empty rather than null, so its getter returns a usable list before any
     * setter runs. The setters replace the list object itself.
     */
    private List<Device> devices = new ArrayList();
    private List<Device> ipDevices = new ArrayList();
    private List<Device> sortedDevices = new ArrayList();
    private List<Device> sorted_ipDevices = new ArrayList();

    public List<ControllersInformation.Device> getDevices() {
        return devices;
    }

    public void setDevices(List<ControllersInformation.Device> devices) {
        // Stores the caller's list as it is, so later changes the caller makes to that list show
        // up here, and changes made through getDevices show up for the caller.
        this.devices = devices;
    }

    public List<ControllersInformation.Device> getIpDevices() {
        return ipDevices;
    }

    public void setIpDevices(List<ControllersInformation.Device> devices) {
        this.ipDevices = devices;
    }

    public List<ControllersInformation.Device> getSortedDevices() {
        return sortedDevices;
    }

    /**
     * Builds a new ArrayList holding the same Device objects in the same order. Adding, removing
     * or reordering entries in the result leaves sortedDevices unchanged, but edits to a Device
     * inside it are seen through both lists. An empty sortedDevices gives an empty list.
     */
    public List<ControllersInformation.Device> getSortedDevicesCopy() {
        List<ControllersInformation.Device> copy = new ArrayList();
        for(int i=0;i<sortedDevices.size();i++)
        {
            copy.add(sortedDevices.get(i));
        }
        return copy;
    }

    public void setSortedDevices(List<ControllersInformation.Device> devices) {
        // Like the other setters, keeps the passed list by reference, so getSortedDevicesCopy
        // later copies whatever that shared list holds at the time of the call.
        this.sortedDevices = devices;
    }


    public List<ControllersInformation.Device> getSortedIpDevices() {
        return sorted_ipDevices;
    }

    public void setSortedIpDevices(List<ControllersInformation.Device> devices) {
        this.sorted_ipDevices = devices;
    }



    /**
     * Per-device settings record. With Parceler's BEAN serialization the fields are read and
     * written through these getters and setters, so the null-to-minus-one conversion in getSound
     * also applies when a Config is parceled.
     */
    @Parcel(Parcel.Serialization.BEAN)
    public  static class Config {

        private Integer sound;
        private Integer setTempTdC;
        private Integer meatAlarmActions0;
        private Integer meatAlarmActions1;
        private Integer meatAlarmActions2;
        /**
         * There are four thermometer action slots, numbered 0 to 3, against three plain
         * meatAlarmActions slots. copyFromControllersInformation copies all four, while
         * copyFromServerResponse copies none of them.
         */
        private Integer fbtMeatAlarmActions0;
        private Integer fbtMeatAlarmActions1;
        private Integer fbtMeatAlarmActions2;
        private Integer fbtMeatAlarmActions3;
        private Integer meatAlarmTempsTdc0;
        private Integer meatAlarmTempsTdc1;
        private Integer meatAlarmTempsTdc2;
        private Integer meatAlarmWarmTdc;
        /**
         * The min and max slots also run from 0 to 3, and only copyFromControllersInformation
         * copies them.
         */
        private Integer meatAlarmMinTdc0;
        private Integer meatAlarmMinTdc1;
        private Integer meatAlarmMinTdc2;
        private Integer meatAlarmMinTdc3;
        private Integer meatAlarmMaxTdc0;
        private Integer meatAlarmMaxTdc1;
        private Integer meatAlarmMaxTdc2;
        private Integer meatAlarmMaxTdc3;
        private Integer pitAlarmEn;
        private Integer pitAlarmRangeTdc;
        private Integer eEPROMFormatVersion;

        public Integer getEEPROMFormatVersion() {
            return this.eEPROMFormatVersion;
        }

        public void setEEPROMFormatVersion(Integer eEPROMFormatVersion) {
            this.eEPROMFormatVersion = eEPROMFormatVersion;
        }

        /**
         * Returns -1 in place of a null sound, so callers never unbox a null here. Copying a
         * Config through this getter, as both copy methods do, turns a null sound into -1 in the
         * target.
         */
        public Integer getSound() {
            if (this.sound == null) {
                return -1;
            } else {
                return sound;
            }
        }

        public void setSound(Integer sound) {
            this.sound = sound;
        }

        public Integer getSetTempTdC() {
            return setTempTdC;
        }

        public void setSetTempTdC(Integer setTempTdC) {
            this.setTempTdC = setTempTdC;
        }

        public Integer getMeatAlarmActions0() {
            return meatAlarmActions0;
        }

        public void setMeatAlarmActions0(Integer Actions0) {
            this.meatAlarmActions0 = Actions0;
        }

        public Integer getMeatAlarmActions1() {
            return meatAlarmActions1;
        }

        public void setMeatAlarmActions1(Integer Actions1) {
            this.meatAlarmActions1 = Actions1;
        }

        public Integer getMeatAlarmActions2() {
            return meatAlarmActions2;
        }

        public void setMeatAlarmActions2(Integer Actions2) {
            this.meatAlarmActions2 = Actions2;
        }

        public Integer getFbtMeatAlarmActions0() {
            return fbtMeatAlarmActions0;
        }

        public void setFbtMeatAlarmActions0(Integer Actions0) {
            this.fbtMeatAlarmActions0 = Actions0;
        }

        public Integer getFbtMeatAlarmActions1() {
            return fbtMeatAlarmActions1;
        }

        public void setFbtMeatAlarmActions1(Integer Actions1) {
            this.fbtMeatAlarmActions1 = Actions1;
        }

        public Integer getFbtMeatAlarmActions2() {
            return fbtMeatAlarmActions2;
        }

        public void setFbtMeatAlarmActions2(Integer Actions2) {
            this.fbtMeatAlarmActions2 = Actions2;
        }

        public Integer getFbtMeatAlarmActions3() {
            return fbtMeatAlarmActions3;
        }

        public void setFbtMeatAlarmActions3(Integer Actions3) {
            this.fbtMeatAlarmActions3 = Actions3;
        }

        public Integer getMeatAlarmTempsTdc0() {
            return meatAlarmTempsTdc0;
        }

        public void setMeatAlarmTempsTdc0(Integer TempsTdc0) {
            this.meatAlarmTempsTdc0 = TempsTdc0;
        }

        public Integer getMeatAlarmTempsTdc1() {
            return meatAlarmTempsTdc1;
        }

        public void setMeatAlarmTempsTdc1(Integer TempsTdc1) {
            this.meatAlarmTempsTdc1 = TempsTdc1;
        }

        public Integer getMeatAlarmTempsTdc2() {
            return meatAlarmTempsTdc2;
        }

        public void setMeatAlarmTempsTdc2(Integer TempsTdc2) {
            this.meatAlarmTempsTdc2 = TempsTdc2;
        }

        public Integer getMeatAlarmWarmTdc() {
            return meatAlarmWarmTdc;
        }

        public void setMeatAlarmWarmTdc(Integer meatAlarmWarmTdc) {
            this.meatAlarmWarmTdc = meatAlarmWarmTdc;
        }

            public Integer getMeatAlarmMinTdc0() {
                return meatAlarmMinTdc0;
            }

            public void setMeatAlarmMinTdc0(Integer MinTdc0) {
                this.meatAlarmMinTdc0 = MinTdc0;
            }

            public Integer getMeatAlarmMinTdc1() {
                return meatAlarmMinTdc1;
            }

            public void setMeatAlarmMinTdc1(Integer MinTdc1) {
                this.meatAlarmMinTdc1 = MinTdc1;
            }

            public Integer getMeatAlarmMinTdc2() {
                return meatAlarmMinTdc2;
            }

            public void setMeatAlarmMinTdc2(Integer MinTdc2) {
                this.meatAlarmMinTdc2 = MinTdc2;
            }

            public Integer getMeatAlarmMinTdc3() {
            return meatAlarmMinTdc3;
        }

        public void setMeatAlarmMinTdc3(Integer MinTdc3) {
            this.meatAlarmMinTdc3 = MinTdc3;
        }

        public Integer getMeatAlarmMaxTdc0() {
            return meatAlarmMaxTdc0;
        }

        public void setMeatAlarmMaxTdc0(Integer MaxTdc0) {
            this.meatAlarmMaxTdc0 = MaxTdc0;
        }

        public Integer getMeatAlarmMaxTdc1() {
            return meatAlarmMaxTdc1;
        }

        public void setMeatAlarmMaxTdc1(Integer MaxTdc1) {
            this.meatAlarmMaxTdc1 = MaxTdc1;
        }

        public Integer getMeatAlarmMaxTdc2() {
            return meatAlarmMaxTdc2;
        }

        public void setMeatAlarmMaxTdc2(Integer MaxTdc2) {
            this.meatAlarmMaxTdc2 = MaxTdc2;
        }

        public Integer getMeatAlarmMaxTdc3() {
            return meatAlarmMaxTdc3;
        }

        public void setMeatAlarmMaxTdc3(Integer MaxTdc3) {
            this.meatAlarmMaxTdc3 = MaxTdc3;
        }

        public Integer getPitAlarmEn() {
            return pitAlarmEn;
        }

        public void setPitAlarmEn(Integer pitAlarmEn) {
            this.pitAlarmEn = pitAlarmEn;
        }

        public Integer getPitAlarmRangeTdc() {
            return pitAlarmRangeTdc;
        }

        public void setPitAlarmRangeTdc(Integer pitAlarmRangeTdc) {
            this.pitAlarmRangeTdc = pitAlarmRangeTdc;
        }

    }

    /**
     * Summary of a device's latest cook. notices and data start as null, unlike the list fields of
     * ControllersInformation, so callers must check them before iterating. The copy methods in
     * Device never fill dataCnt, skipCnt, notes, online, notices or data.
     */
    public static class MostRecentCook {

        private Integer id;
        private Integer deviceId;
        private String deviceName;
        private String createdAt;
        private String endedAt;
        private Boolean privacy;
        private String title;
        private String notes;
        private Boolean online;
        private List<Object> notices = null;
        private Integer dataCnt;
        private Integer skipCnt;
        private List<CookData.Datum> data = null;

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

        public void setNotes(String notes) {
            this.notes = notes;
        }

        public Boolean getOnline() {
            return online;
        }

        public void setOnline(Boolean online) {
            this.online = online;
        }

        public List<Object> getNotices() {
            return notices;
        }

        public void setNotices(List<Object> notices) {
            this.notices = notices;
        }

        public Integer getDataCnt() {
            return dataCnt;
        }

        public void setDataCnt(Integer dataCnt) {
            this.dataCnt = dataCnt;
        }

        public Integer getSkipCnt() {
            return skipCnt;
        }

        public void setSkipCnt(Integer skipCnt) {
            this.skipCnt = skipCnt;
        }

        public List<CookData.Datum> getData() {
            return data;
        }

        public void setData(List<CookData.Datum> data) {
            this.data = data;
        }

    }

    /**
     * One device entry. config and mostRecentCook are created along with the Device so the copy
     * methods can write into them without null checks. Replacing either with null through its
     * setter makes those copy calls throw a NullPointerException.
     */
    public static class Device {

        private Integer id;
        private String name;
        private Boolean online;
        private Integer hwId;
        private Integer minSetTempTdc;
        private Integer maxSetTempTdc;
        private MostRecentCook mostRecentCook = new MostRecentCook();
        private Config config = new Config();
        private Integer probes;
        private Integer localAccess;
        /**
         * A primitive boolean, so it reads false until it is set, whereas the boxed fields read
         * null.
         */
        private boolean isCelsius;

        private Boolean alarm;
        private String host;
        private Integer port;
        private Boolean tls;

        public Integer getId() {
            return id;
        }

        public void setId(Integer id) {
            this.id = id;
        }

        /**
         * Falls back to a generated name when name is null or empty. With id 12 and hwId 9 the
         * result is "Thermometer 12", and with id 12 and hwId 4 it is "Controller 12". A stored
         * name such as "Grill" is returned unchanged. The fallback path needs both hwId and id to
         * be set; if either is null there, a NullPointerException is thrown.
         */
        public String getName() {
            String returnedString;
            // The null test comes first so that equals is never called on a null name.
            if( (this.name == null) || (this.name.equals("")) ) {
                if(this.hwId.equals(fbtId)) {
                    returnedString = "Thermometer " + id.toString();
                } else {
                    returnedString = "Controller " + id.toString();
                }
            } else {
                returnedString = this.name;
            }
            return returnedString;
        }

        public void setName(String name) {
            this.name = name;
        }

        public Boolean getOnline() {
            return online;
        }

        public void setOnline(Boolean online) {
            this.online = online;
        }

        public Integer getHwId() {
            return hwId;
        }

        public void setHwId(Integer hwId) {
            this.hwId = hwId;
        }

        /**
         * For hwId 9 the result is -170 even if minSetTempTdc holds 50; for hwId 4 it is the
         * stored 50, which may also be null. hwId must be non-null here, because equals is called
         * on it.
         */
        public Integer getMinSetTempTdc() {
            Integer returnedValue;
            // Thermometers use a fixed minimum instead of the reported one
            if( hwId.equals(fbtId)) {
                returnedValue = -170;
            } else {
                returnedValue = minSetTempTdc;
            }
            return returnedValue;
        }

        public void setMinSetTempTdc(Integer minSetTempTdc) {
            this.minSetTempTdc = minSetTempTdc;
        }

        public Integer getMaxSetTempTdc() {
            return maxSetTempTdc;
        }

        public void setMaxSetTempTdc(Integer maxSetTempTdc) {
            this.maxSetTempTdc = maxSetTempTdc;
        }

        public MostRecentCook getMostRecentCook() {
            return mostRecentCook;
        }

        public void setMostRecentCook(MostRecentCook mostRecentCook) {
            this.mostRecentCook = mostRecentCook;
        }

        public Config getConfig() {
            return config;
        }

        public void setConfig(Config config) {
            this.config = config;
        }

        /**
         * Returns the stored count with no default, so it is null until a copy method or the
         * setter fills it.
         */
        public Integer getProbes(){
            return this.probes;
        }

        public void setProbes(Integer probes) {
            this.probes = probes;
        }

        public Integer getLocalAccess(){
            return localAccess;
        }

        /**
         * Normalizes any value to 0 or 1: passing 1 stores 1, while 0, 2 or -1 all store 0. The
         * comparison unboxes value, so a null argument throws a NullPointerException instead of
         * storing 0.
         */
        public void setLocalAccess(Integer value) {
            if (value == 1) {
                this.localAccess = 1;
            } else {
                this.localAccess = 0;
            }
        }

        public boolean getCelsius(){
            return this.isCelsius;
        }

        public void setCelsius(boolean isCelsius) {
            this.isCelsius = isCelsius;
        }


        public Boolean getAlarm(){ return  this.alarm;}

        public void setAlarm(Boolean alarm) {this.alarm = alarm; }

        public String getHost(){ return  this.host;}

        public void setHost(String host) {this.host = host; }

        public Integer getPort(){ return  this.port;}

        public void setPort(Integer port) {this.port = port; }

        public Boolean getTls(){ return  this.tls;}

        public void setTls(Boolean tls) {this.tls = tls; }

        /**
         * Copies a server response into this Device, overwriting each listed field even when the
         * incoming value is null. Only sound, setTempTdC, the three meat alarm actions and temps,
         * the warm value and the two pit fields are copied into the Config. The four thermometer
         * actions and the min and max slots keep whatever they held before. dv and its config must
         * be non-null.
         */
        public void copyFromServerResponse(ServerResponse.Device dv){
            this.setId(dv.getId());
            this.setOnline(dv.getOnline());
            this.setName(dv.getName());
            this.setHwId(dv.getHwId());
            this.setMinSetTempTdc(dv.getMinSetTempTdc());
            this.setMaxSetTempTdc(dv.getMaxSetTempTdc());
            // Writes into the Config already held by this Device, so any other holder of that
            // Config object sees the new values too.
            this.getConfig().setSound(dv.getConfig().getSound());
            this.getConfig().setSetTempTdC(dv.getConfig().getSetTempTdC());
            this.getConfig().setMeatAlarmActions0(dv.getConfig().getMeatAlarmActions0());
            this.getConfig().setMeatAlarmActions1(dv.getConfig().getMeatAlarmActions1());
            this.getConfig().setMeatAlarmActions2(dv.getConfig().getMeatAlarmActions2());
            this.getConfig().setMeatAlarmTempsTdc0(dv.getConfig().getMeatAlarmTempsTdc0());
            this.getConfig().setMeatAlarmTempsTdc1(dv.getConfig().getMeatAlarmTempsTdc1());
            this.getConfig().setMeatAlarmTempsTdc2(dv.getConfig().getMeatAlarmTempsTdc2());
            this.getConfig().setMeatAlarmWarmTdc(dv.getConfig().getMeatAlarmWarmTdc());
            this.getConfig().setPitAlarmEn(dv.getConfig().getPitAlarmEn());
            this.getConfig().setPitAlarmRangeTdc(dv.getConfig().getPitAlarmRangeTdc());
            // A missing cook in the response leaves the previous cook summary untouched rather
            // than clearing it. When a cook is present, seven fields are copied into the existing
            // MostRecentCook, and the object itself is not replaced.
            if (dv.getMostRecentCook() != null) {
                this.getMostRecentCook().setId(dv.getMostRecentCook().getId());
                this.getMostRecentCook().setTitle(dv.getMostRecentCook().getTitle());
                this.getMostRecentCook().setDeviceId(dv.getMostRecentCook().getDeviceId());
                this.getMostRecentCook().setDeviceName(dv.getMostRecentCook().getDeviceName());;
                this.getMostRecentCook().setCreatedAt(dv.getMostRecentCook().getCreatedAt());
                this.getMostRecentCook().setEndedAt(dv.getMostRecentCook().getEndedAt());
                this.getMostRecentCook().setPrivacy(dv.getMostRecentCook().getPrivacy());
            }
            this.setProbes(dv.getProbes());
            // setLocalAccess unboxes its argument, so a null localAccess from the response throws
            // here and the fields after this line are not copied.
            this.setLocalAccess(dv.getLocalAccess());
            this.setCelsius(dv.getCelsius());
            this.setAlarm(dv.getAlarm());
            this.setHost(dv.getHost());
            this.setPort(dv.getPort());
            this.setTls(dv.getTls());
        }

        /**
         * Copies another Device through its getters, so derived values arrive as stored values. An
         * unnamed device with id 12 and hwId 4 arrives named "Controller 12", a thermometer's
         * minimum arrives as -170, and a null sound arrives as -1. Unlike copyFromServerResponse,
         * this method also copies the min, max and thermometer action slots.
         */
        public void copyFromControllersInformation(Device dv){
            this.setId(dv.getId());
            this.setOnline(dv.getOnline());
            // dv.getName() builds its fallback from dv's own hwId and id, so both must be set on
            // dv whenever dv's name is empty.
            this.setName(dv.getName());
            this.setHwId(dv.getHwId());
            // dv.getMinSetTempTdc() calls equals on dv's hwId, so dv's hwId must be non-null at
            // this point.
            this.setMinSetTempTdc(dv.getMinSetTempTdc());
            this.setMaxSetTempTdc(dv.getMaxSetTempTdc());
            this.getConfig().setSound(dv.getConfig().getSound());
            this.getConfig().setSetTempTdC(dv.getConfig().getSetTempTdC());
            this.getConfig().setMeatAlarmActions0(dv.getConfig().getMeatAlarmActions0());
            this.getConfig().setMeatAlarmActions1(dv.getConfig().getMeatAlarmActions1());
            this.getConfig().setMeatAlarmActions2(dv.getConfig().getMeatAlarmActions2());
            this.getConfig().setMeatAlarmTempsTdc0(dv.getConfig().getMeatAlarmTempsTdc0());
            this.getConfig().setMeatAlarmTempsTdc1(dv.getConfig().getMeatAlarmTempsTdc1());
            this.getConfig().setMeatAlarmTempsTdc2(dv.getConfig().getMeatAlarmTempsTdc2());
            this.getConfig().setMeatAlarmWarmTdc(dv.getConfig().getMeatAlarmWarmTdc());
            this.getConfig().setMeatAlarmMinTdc0(dv.getConfig().getMeatAlarmMinTdc0());
            this.getConfig().setMeatAlarmMinTdc1(dv.getConfig().getMeatAlarmMinTdc1());
            this.getConfig().setMeatAlarmMinTdc2(dv.getConfig().getMeatAlarmMinTdc2());
            this.getConfig().setMeatAlarmMinTdc3(dv.getConfig().getMeatAlarmMinTdc3());
            this.getConfig().setMeatAlarmMaxTdc0(dv.getConfig().getMeatAlarmMaxTdc0());
            this.getConfig().setMeatAlarmMaxTdc1(dv.getConfig().getMeatAlarmMaxTdc1());
            this.getConfig().setMeatAlarmMaxTdc2(dv.getConfig().getMeatAlarmMaxTdc2());
            this.getConfig().setMeatAlarmMaxTdc3(dv.getConfig().getMeatAlarmMaxTdc3());
            this.getConfig().setFbtMeatAlarmActions0(dv.getConfig().getFbtMeatAlarmActions0());
            this.getConfig().setFbtMeatAlarmActions1(dv.getConfig().getFbtMeatAlarmActions1());
            this.getConfig().setFbtMeatAlarmActions2(dv.getConfig().getFbtMeatAlarmActions2());
            this.getConfig().setFbtMeatAlarmActions3(dv.getConfig().getFbtMeatAlarmActions3());
            this.getConfig().setPitAlarmEn(dv.getConfig().getPitAlarmEn());
            this.getConfig().setPitAlarmRangeTdc(dv.getConfig().getPitAlarmRangeTdc());
            // dv's cook summary exists from construction, so this branch is skipped only if it was
            // set to null. The seven fields are written into this Device's own MostRecentCook, so
            // the two Devices keep separate cook objects.
            if (dv.getMostRecentCook() != null) {
                this.getMostRecentCook().setId(dv.getMostRecentCook().getId());
                this.getMostRecentCook().setTitle(dv.getMostRecentCook().getTitle());
                this.getMostRecentCook().setDeviceId(dv.getMostRecentCook().getDeviceId());
                this.getMostRecentCook().setDeviceName(dv.getMostRecentCook().getDeviceName());;
                this.getMostRecentCook().setCreatedAt(dv.getMostRecentCook().getCreatedAt());
                this.getMostRecentCook().setEndedAt(dv.getMostRecentCook().getEndedAt());
                this.getMostRecentCook().setPrivacy(dv.getMostRecentCook().getPrivacy());
            }
            this.setProbes(dv.getProbes());
            // dv's localAccess is 0 or 1 once set, because setLocalAccess only stores those
            // values. If it was never set it is null, and unboxing it here throws.
            this.setLocalAccess(dv.getLocalAccess());
            // isCelsius is a primitive, so this copy never fails on null, and a never-set source
            // copies as false.
            this.setCelsius(dv.getCelsius());
            this.setAlarm(dv.getAlarm());
            this.setHost(dv.getHost());
            this.setPort(dv.getPort());
            this.setTls(dv.getTls());
        }

    }

}
