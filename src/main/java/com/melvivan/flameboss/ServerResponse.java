/*
 * Holds the parsed body of the server's JSON replies, with Gson mapping each key named in a
 * @SerializedName annotation onto a camelCase field. One flat class covers several reply shapes at
 * once: account and login details, a single cook with its probe names and samples, a single device
 * with its limits, config and MQTT settings, plus lists of cooks, devices and notes. Keys that a
 * given reply lacks stay at their Java defaults. The nested Cook, Device, MostRecentCook, Config,
 * Datum and Note types model the JSON objects inside those lists. Only getName, getProbeNames and
 * the meat-temperature accessors of Datum do more than read or write a single field.
 */
package com.melvivan.flameboss;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Suppresses unused-member warnings for the whole class. Fields such as probeName0 to probeName3,
 * pin, hwId, jwt and the MQTT settings have no setter here, so they are assigned only by
 * reflection, as Gson does.
 */
@SuppressWarnings("unused")
public class ServerResponse  implements Serializable {

    /**
     * Numeric id of the entity this reply describes. getName appends it to its fallback label, so
     * id 7 with no name gives Controller 7.
     */
    @SerializedName("id")
    private Integer id;
    @SerializedName("username")
    private String username;
    /**
     * Token from the auth_token key. It is kept apart from jwt, which comes from the token key, so
     * one reply can carry both with different values.
     */
    @SerializedName("auth_token")
    private String authToken;
    @SerializedName("message")
    private String message;
    @SerializedName("email")
    private String email;
    /**
     * A primitive boolean, so a reply without terms_of_use reads as false and cannot be told apart
     * from an explicit false. The same holds for textsEnabled and celsius, unlike Boolean fields
     * such as privacy, online, alarm and tls, which stay null when absent.
     */
    @SerializedName("terms_of_use")
    private boolean termsOfUse;
    /**
     * Timestamps here and in the other fields ending in At are kept as the raw strings from the
     * JSON, and nothing in this class parses them.
     */
    @SerializedName("terms_accepted_at")
    private String termsAcceptedAt;
    @SerializedName("confirmation_sent_at")
    private String confirmationSentAt;
    @SerializedName("confirmed_at")
    private String confirmedAt;
    @SerializedName("unconfirmed_email")
    private String unconfirmedEmail;
    @SerializedName("phone")
    private String phone;
    @SerializedName("texts_enabled")
    private boolean textsEnabled;
    @SerializedName("text_confirmation_sent_at")
    private String textConfirmationSentAt;
    @SerializedName("text_confirmed_at")
    private String textConfirmedAt;
    @SerializedName("celsius")
    private boolean celsius;
    /**
     * Null when the reply has no cooks key, as are devices, ipDevices, notices and tableNotes, so
     * callers must null-check these lists before iterating.
     */
    @SerializedName("cooks")
    private List<Cook> cooks = null;
    @SerializedName("devices")
    private List<Device> devices = null;
    /**
     * A second device list under ip_devices, parsed into the same Device type as devices.
     */
    @SerializedName("ip_devices")
    private List<Device> ipDevices = null;
    /**
     * Read-only: with no setter, only deserialization fills it, and the same goes for pin and the
     * three MQTT fields.
     */
    @SerializedName("token")
    private String jwt;
    @SerializedName("device_id")
    private Integer deviceId;
    @SerializedName("device_name")
    private String deviceName;
    /**
     * Kept as a String, although id and deviceId are Integer.
     */
    @SerializedName("user_id")
    private String userId;
    @SerializedName("created_at")
    private String createdAt;
    @SerializedName("ended_at")
    private String endedAt;
    /**
     * Bound to the JSON key private, which is a reserved word in Java and cannot be a field name.
     */
    @SerializedName("private")
    private Boolean privacy;
    @SerializedName("title")
    private String title;
    /**
     * probeName0 to probeName3 are read only through getProbeNames, which returns them as one list
     * in index order.
     */
    @SerializedName("probe_name_0")
    private String probeName0;
    @SerializedName("probe_name_1")
    private String probeName1;
    @SerializedName("probe_name_2")
    private String probeName2;
    @SerializedName("probe_name_3")
    private String probeName3;
    @SerializedName("online")
    private Boolean online;
    /**
     * An untyped list, so Gson fills it with its generic forms, such as maps, strings and Double
     * values, rather than a model type.
     */
    @SerializedName("notices")
    private List<Object> notices = null;
    @SerializedName("data_cnt")
    private Integer dataCnt;
    @SerializedName("skip_cnt")
    private Integer skipCnt;
    /**
     * The initializer makes getData return an empty list when a reply has no data key. An explicit
     * JSON null still replaces the list with null.
     */
    @SerializedName("data")
    private List<Datum> data = new ArrayList<>();
    /**
     * Probe count exactly as sent. getProbeNames returns four slots whatever this holds.
     */
    @SerializedName("probes")
    private Integer probes;
    @SerializedName("name")
    private String name;
    @SerializedName("hw_id")
    private Integer hwId;
    /**
     * Both limits are kept exactly as received. Nothing in this class checks that min is at most
     * max or compares them with the config set temperature.
     */
    @SerializedName("min_set_temp_tdc")
    private Integer minSetTempTdc;
    @SerializedName("max_set_temp_tdc")
    private Integer maxSetTempTdc;
    /**
     * Parsed into the inner MostRecentCook type. Device entries carry the same key in their own
     * field.
     */
    @SerializedName("most_recent_cook")
    private MostRecentCook mostRecentCook;
    @SerializedName("config")
    private Config config;
    @SerializedName("alarm")
    private Boolean alarm;
    /**
     * mqtt_host, mqtt_port and mqtt_tls map to shorter field names. The outer class exposes only
     * getters for them, while Device also has setters.
     */
    @SerializedName("mqtt_host")
    private String host;
    @SerializedName("mqtt_port")
    private Integer port;
    @SerializedName("mqtt_tls")
    private Boolean tls;
    @SerializedName("pin")
    private Integer pin;
    /**
     * Declared as ArrayList rather than List, so getTableNotes returns that concrete type. It is
     * null when note_objects is absent.
     */
    @SerializedName("note_objects")
    private ArrayList<Note> tableNotes = null;

    /**
     * One entry of note_objects. Unlike the other nested types, its fields are public, named
     * exactly like the JSON keys and have no accessors, so callers read updated_at, id, created_at
     * and note directly.
     */
    public class Note implements Serializable {
        @SerializedName("updated_at")
        public String updated_at;
        @SerializedName("id")
        public Integer id;
        @SerializedName("created_at")
        public String created_at;
        @SerializedName("note")
        public String note;
    }
    public String getUserId() {
        return userId;
    }

    public String getUsername() {
        return username;
    }
    public void setUsername(String username) {
        this.username = username;
    }

    public String getAuthToken() {
        return authToken;
    }
    public void setAuthToken(String token) {
        authToken = token;
    }

    public String getMessage() {
        return message;
    }
    public void setMessage(String message) {
        this.message = message;
    }

    public String getEmail() {
        return email;
    }
    public void setEmail(String email) {
        this.email = email;
    }

    public boolean isTermsOfUse() {
        return termsOfUse;
    }
    public void setTermsOfUse(boolean termsOfUse) {
        this.termsOfUse = termsOfUse;
    }

    public String getTermsAcceptedAt() {
        return termsAcceptedAt;
    }
    public void setTermsAcceptedAt(String term) {
        this.termsAcceptedAt = term;
    }

    public String getConfirmationSentAt() {
        return confirmationSentAt;
    }
    public void setConfirmationSentAt(String date) {
        this.confirmationSentAt = date;
    }

    public String getConfirmedAt() {
        return confirmedAt;
    }
    public void setConfirmedAt(String date) {
        this.confirmedAt = date;
    }

    public String getUnconfirmedEmail() {
        return unconfirmedEmail;
    }
    public void setUnconfirmedEmail(String email) {
        this.unconfirmedEmail = email;
    }

    public String getPhone() {
        return phone;
    }
    public void setPhone(String phone) {
        this.phone = phone;
    }

    public boolean isTextsEnabled() {
        return textsEnabled;
    }

    public void setTextsEnabled(boolean enabled) {
        textsEnabled = enabled;
    }

    public String getTextConfirmationSentAt() {
        return textConfirmationSentAt;
    }

    public void setTextConfirmationSentAt(String date) {
        this.textConfirmationSentAt = date;
    }

    public String getTextConfirmedAt() {
        return textConfirmedAt;
    }

    public void setTextConfirmedAt(String date) {
        this.textConfirmedAt = date;
    }

    public boolean isCelsius() {
        return celsius;
    }

    public void setCelsius(boolean celsius) {
        this.celsius = celsius;
    }

    public String getJwt() {
        return jwt;
    }

    /**
     * Returns the stored list itself, not a copy, so changes a caller makes show up in this reply.
     * The same holds for the other field-backed list getters, but not for getProbeNames.
     */
    public List<Cook> getCooks() {
        return cooks;
    }
    public void setCooks(List<Cook> cooks) {
        this.cooks = cooks;
    }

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

    /**
     * Builds a fresh four-element list on each call, with index i holding probe_name_i. A null is
     * kept in place for any missing name, so positions never shift; only probe_name_2 set gives
     * [null, null, name, null]. Edits to the returned list do not reach the fields.
     */
    public List<String> getProbeNames() {
        List<String> probe_names = new ArrayList<>();
        probe_names.add(probeName0);
        probe_names.add(probeName1);
        probe_names.add(probeName2);
        probe_names.add(probeName3);
        return probe_names;
    }

    /**
     * Returns a Boolean that is null when online is absent, so unboxing it directly in a condition
     * throws NullPointerException. The same applies to getPrivacy, getAlarm and getTls.
     */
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

    public List<Datum> getData() {
        return data;
    }

    public void setData(List<Datum> data) {
        this.data = data;
    }

    public List<Device> getDevices() {
        return devices;
    }

    public void setDevices(List<Device> devices) {
        this.devices = devices;
    }
    public List<Device> getIpDevices() {
        return ipDevices;
    }

    public void setIpDevices(List<Device> devices) {
        this.ipDevices = devices;
    }

    /**
     * Falls back to a generated label when name is null or empty. If hwId equals
     * ControllersInformation.fbtId the result is Thermometer plus id; any other hwId gives
     * Controller plus id. For example, an empty name, id 12 and a non-matching hwId yield
     * Controller 12. The fallback calls equals on hwId, so a reply with neither name nor hw_id
     * throws NullPointerException, while a null id just prints as null.
     */
    public String getName() {
        if (this.name != null && !this.name.equals("")) {
            return this.name;
        }
        if (this.hwId.equals(ControllersInformation.fbtId)) {
            return  "Thermometer " + this.id;
        }
        return  "Controller " + this.id;
    }
    public Integer getHwId() { return hwId; }
    public Integer getMinSetTempTdc() { return minSetTempTdc; }

    public void setMinSetTempTdc(Integer min_set_temp_tdc) {
        this.minSetTempTdc = min_set_temp_tdc;
    }
    public Integer getMaxSetTempTdc() {
        return maxSetTempTdc;
    }

    public void setMaxSetTempTdc(Integer max_set_temp_tdc) {
        this.maxSetTempTdc = max_set_temp_tdc;
    }
    public MostRecentCook getMostRecentCook() { return mostRecentCook; }
    public void setMostRecentCook(MostRecentCook mostRecentCook) { this.mostRecentCook = mostRecentCook; }
    public Boolean getAlarm() { return alarm; }
    /**
     * Null when the reply has no config key, so the Config getters are reachable only after a null
     * check.
     */
    public Config getConfig() {
        return config;
    }

    public void setConfig(Config config) {
        this.config = config;
    }
    public Integer getProbes() { return probes; }
    public String getHost() { return host; }
    public Integer getPort() { return port; }
    public Boolean getTls() { return tls; }
    public void setProbes(Integer probes) {
        this.probes = probes;
    }
    public Integer getPin() { return pin; }
    public ArrayList<Note> getTableNotes() { return tableNotes;}


    /**
     * Device configuration from the config key. Several keys contain literal brackets, such as
     * Meat_Alarm_Actions[0]; Gson matches each bracketed name as a whole key, so each indexed slot
     * is a separate field rather than an array element.
     */
    public class Config implements Serializable {

        @SerializedName("Set_Temp_tdC")
        private Integer setTempTdC;
        /**
         * Three meat alarm slots, 0 to 2, each pair an action field with the matching
         * Meat_Alarm_Temps_tdc field below.
         */
        @SerializedName("Meat_Alarm_Actions[0]")
        private Integer meatAlarmActions0;
        @SerializedName("Meat_Alarm_Actions[1]")
        private Integer meatAlarmActions1;
        @SerializedName("Meat_Alarm_Actions[2]")
        private Integer meatAlarmActions2;
        @SerializedName("Meat_Alarm_Temps_tdc[0]")
        private Integer meatAlarmTempsTdc0;
        @SerializedName("Meat_Alarm_Temps_tdc[1]")
        private Integer meatAlarmTempsTdc1;
        @SerializedName("Meat_Alarm_Temps_tdc[2]")
        private Integer meatAlarmTempsTdc2;
        @SerializedName("Meat_Alarm_Warm_tdc")
        private Integer meatAlarmWarmTdc;
        @SerializedName("Pit_Alarm_Range_tdc")
        private Integer pitAlarmRangeTdc;
        /**
         * Stored as an Integer, not a Boolean, like the alarm actions and Sound; values pass
         * through unchanged.
         */
        @SerializedName("Pit_Alarm_En")
        private Integer pitAlarmEn;
        @SerializedName("EEPROM_Format_Version")
        private Integer eEPROMFormatVersion;
        @SerializedName("Sound")
        private Integer sound;

        public Integer getEEPROMFormatVersion() {
            return eEPROMFormatVersion;
        }
        public void setEEPROMFormatVersion(Integer version) {
            this.eEPROMFormatVersion = version;
        }

        public Integer getSound() { return sound; }
        public void setSound(Integer sound) { this.sound = sound; }

        public Integer getSetTempTdC() {
            return setTempTdC;
        }

        public void setSetTempTdC(Integer setTempTdC) {
            this.setTempTdC = setTempTdC;
        }

        public Integer getMeatAlarmActions0() {
            return meatAlarmActions0;
        }

        public void setMeatAlarmActions0(Integer meatAlarmActions0) {
            this.meatAlarmActions0 = meatAlarmActions0;
        }

        public Integer getMeatAlarmActions1() {
            return meatAlarmActions1;
        }

        public void setMeatAlarmActions1(Integer meatAlarmActions1) {
            this.meatAlarmActions1 = meatAlarmActions1;
        }

        public Integer getMeatAlarmActions2() {
            return meatAlarmActions2;
        }

        public void setMeatAlarmActions2(Integer meatAlarmActions2) {
            this.meatAlarmActions2 = meatAlarmActions2;
        }

        public Integer getMeatAlarmTempsTdc0() {
            return meatAlarmTempsTdc0;
        }

        public void setMeatAlarmTempsTdc0(Integer meatAlarmTempsTdc0) {
            this.meatAlarmTempsTdc0 = meatAlarmTempsTdc0;
        }

        public Integer getMeatAlarmTempsTdc1() {
            return meatAlarmTempsTdc1;
        }

        public void setMeatAlarmTempsTdc1(Integer meatAlarmTempsTdc1) {
            this.meatAlarmTempsTdc1 = meatAlarmTempsTdc1;
        }

        public Integer getMeatAlarmTempsTdc2() {
            return meatAlarmTempsTdc2;
        }

        public void setMeatAlarmTempsTdc2(Integer meatAlarmTempsTdc2) {
            this.meatAlarmTempsTdc2 = meatAlarmTempsTdc2;
        }

        public Integer getMeatAlarmWarmTdc() {
            return meatAlarmWarmTdc;
        }

        public void setMeatAlarmWarmTdc(Integer meatAlarmWarmTdc) {
            this.meatAlarmWarmTdc = meatAlarmWarmTdc;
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
     * The latest cook nested in a device or top-level reply. It carries the cook keys including
     * private and a notes string. Its data list is typed List<Object>, so Gson fills it with
     * generic maps, lists and Double values rather than Datum objects, unlike Cook.data.
     */
    public class MostRecentCook implements Serializable {

        @SerializedName("id")
        private Integer id;
        @SerializedName("device_id")
        private Integer deviceId;
        @SerializedName("device_name")
        private String deviceName;
        @SerializedName("created_at")
        private String createdAt;
        @SerializedName("ended_at")
        private String endedAt;
        /**
         * Also mapped from the reserved word private.
         */
        @SerializedName("private")
        private Boolean privacy;
        @SerializedName("title")
        private String title;
        @SerializedName("notes")
        private String notes;
        @SerializedName("online")
        private Boolean online;
        @SerializedName("notices")
        private List<Object> notices = null;
        @SerializedName("data_cnt")
        private Integer dataCnt;
        @SerializedName("skip_cnt")
        private Integer skipCnt;
        @SerializedName("data")
        private List<Object> data = null;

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

        public List<Object> getData() {
            return data;
        }

        public void setData(List<Object> data) {
            this.data = data;
        }

    }

    /**
     * One entry of devices or ipDevices. It repeats most of the device keys of the outer class,
     * including probes, set temperature limits, hw_id, config, most recent cook, MQTT settings and
     * celsius, adds local_access, and has a setter for every field.
     */
    public class Device implements Serializable {

        @SerializedName("id")
        private Integer id;
        @SerializedName("name")
        private String name;
        @SerializedName("online")
        private Boolean online;
        @SerializedName("local_access")
        private Integer localAccess;
        @SerializedName("alarm")
        private Boolean alarm;
        @SerializedName("probes")
        private Integer probes;
        @SerializedName("min_set_temp_tdc")
        private Integer minSetTempTdc;
        @SerializedName("max_set_temp_tdc")
        private Integer maxSetTempTdc;
        /**
         * getName compares this with ControllersInformation.fbtId when name is blank.
         */
        @SerializedName("hw_id")
        private Integer hwId;
        @SerializedName("most_recent_cook")
        private MostRecentCook mostRecentCook;
        @SerializedName("config")
        private Config config;
        @SerializedName("mqtt_host")
        private String host;
        @SerializedName("mqtt_port")
        private Integer port;
        @SerializedName("mqtt_tls")
        private Boolean tls;
        /**
         * A primitive, so a device entry without celsius reads as false.
         */
        @SerializedName("celsius")
        private boolean celsius;

        public Integer getId() {
            return id;
        }

        public void setId(Integer id) {
            this.id = id;
        }

        /**
         * Uses the same fallback as the outer getName, except that it calls toString on id, so a
         * missing id throws NullPointerException instead of producing the text null. For example,
         * a null name, a hwId matching fbtId and id 3 give Thermometer 3.
         */
        public String getName() {
            if (this.name != null && !this.name.equals("")) {
                return this.name;
            }
            if (this.hwId.equals(ControllersInformation.fbtId)) {
                return  "Thermometer " + this.id.toString();
            }
            return  "Controller " + this.id.toString();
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

        public Integer getMinSetTempTdc() {
            return minSetTempTdc;
        }

        public void setMinSetTempTdc(Integer min_set_temp_tdc) {
            this.minSetTempTdc = min_set_temp_tdc;
        }

        public Integer getMaxSetTempTdc() {
            return maxSetTempTdc;
        }

        public void setMaxSetTempTdc(Integer max_set_temp_tdc) {
            this.maxSetTempTdc = max_set_temp_tdc;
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

        public Integer getProbes() {
            return probes;
        }

        public void setProbes(Integer probes) {
            this.probes = probes;
        }
        public Integer getLocalAccess() { return localAccess; }
        public void setLocalAccess(Integer localAccess) { this.localAccess = localAccess;}
        public Boolean getAlarm() {
            return alarm;
        }
        public void setAlarm(Boolean alarm) {
            this.alarm = alarm;
        }

        public String getHost() {
            return host;
        }
        public void setHost(String host) {
            this.host = host;
        }

        public Integer getPort() { return port;}
        public void setPort(Integer port) { this.port = port; }
        public Boolean getTls() { return tls; }
        public void setTls(Boolean tls) { this.tls = tls; }

        /**
         * Named getCelsius rather than isCelsius as in the outer class.
         */
        public boolean getCelsius() {
            return celsius;
        }
        public void setCelsius(boolean celsius) {
            this.celsius = celsius;
        }
    }

    /**
     * One sample of a cook's data series: cnt, sec, the set and pit temperatures, three meat
     * temperatures and fanDc. All are nullable Integers stored as received, with no conversion.
     */
    public class Datum implements Serializable {

        @SerializedName("cnt")
        private Integer cnt;
        @SerializedName("sec")
        private Integer sec;
        @SerializedName("set_temp")
        private Integer setTemp;
        @SerializedName("pit_temp")
        private Integer pitTemp;
        @SerializedName("meat_temp1")
        private Integer meatTemp1;
        @SerializedName("meat_temp2")
        private Integer meatTemp2;
        @SerializedName("meat_temp3")
        private Integer meatTemp3;
        @SerializedName("fan_dc")
        private Integer fanDc;

        public Integer getCnt() {
            return cnt;
        }

        public void setCnt(Integer cnt) {
            this.cnt = cnt;
        }

        public Integer getSec() {
            return sec;
        }

        public void setSec(Integer sec) {
            this.sec = sec;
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

        /**
         * Returns a new three-element list in which index 0 holds meat_temp1, index 1 meat_temp2
         * and index 2 meat_temp3, so each list index is one less than the number in the JSON key.
         * Nulls stay in place.
         */
        public List<Integer> getMeatTemps() {
            List<Integer> meat_temps = new ArrayList<>();
            meat_temps.add(meatTemp1);
            meat_temps.add(meatTemp2);
            meat_temps.add(meatTemp3);
            return meat_temps;
        }

        /**
         * Reads positions 0 to 2 with the same offset as getMeatTemps, so passing its result back
         * restores the fields. A list shorter than three throws IndexOutOfBoundsException and a
         * null list throws NullPointerException; elements past index 2 are ignored.
         */
        public void setMeatTemps(List<Integer> meat_temps) {
            meatTemp1 = meat_temps.get(0);
            meatTemp2 = meat_temps.get(1);
            meatTemp3 = meat_temps.get(2);
        }

        public Integer getFanDc() {
            return fanDc;
        }

        public void setFanDc(Integer fanDc) {
            this.fanDc = fanDc;
        }
    }

    /**
     * One entry of the cooks list. It has the same cook keys as the top-level fields but no
     * private key, plus a notes string, and its data holds typed Datum samples.
     */
    public class Cook implements Serializable {

        @SerializedName("id")
        private Integer id;
        @SerializedName("device_id")
        private Integer deviceId;
        @SerializedName("device_name")
        private String deviceName;
        @SerializedName("created_at")
        private String createdAt;
        @SerializedName("ended_at")
        private String endedAt;
        @SerializedName("title")
        private String title;
        /**
         * A plain string here, whereas the top-level reply gets its notes as Note objects under
         * note_objects.
         */
        @SerializedName("notes")
        private String notes;
        @SerializedName("probe_name_0")
        private String probeName0;
        @SerializedName("probe_name_1")
        private String probeName1;
        @SerializedName("probe_name_2")
        private String probeName2;
        @SerializedName("probe_name_3")
        private String probeName3;
        @SerializedName("online")
        private Boolean online;
        @SerializedName("notices")
        private List<Object> notices = null;
        @SerializedName("data_cnt")
        private Integer dataCnt;
        @SerializedName("skip_cnt")
        private Integer skipCnt;
        @SerializedName("data")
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

        /**
         * Builds the same fresh four-slot list as the outer getProbeNames, from this cook's own
         * probe_name keys, with nulls kept in place.
         */
        public List<String> getProbeNames() {
            List<String> probe_names = new ArrayList<>();
            probe_names.add(probeName0);
            probe_names.add(probeName1);
            probe_names.add(probeName2);
            probe_names.add(probeName3);
            return probe_names;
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

        public List<Datum> getData() {
            return data;
        }

        /**
         * Replaces the list reference; the previous list is neither copied nor cleared, and any
         * caller still holding it keeps its own view.
         */
        public void setData(List<Datum> data) {
            this.data = data;
        }

    }
}
