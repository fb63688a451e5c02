/*
 * Carries, as bean properties ready for a Parcel, the account login and token values, the chosen
 * controller's ids and temperature limits, the connect mode and host, and a Config from
 * ControllersInformation. With Parceler's BEAN serialization the object is read and written
 * through getter and setter pairs. DataToPass$$Parcelable calls those pairs in a fixed order, so
 * adding or reordering a property means changing both sides.
 */
package com.melvivan.flameboss;

import org.parceler.Parcel;

/**
 * BEAN serialization works through accessors rather than fields, so a property needs both a getter
 * and a setter to be carried.
 */
@Parcel(Parcel.Serialization.BEAN)
public class DataToPass {

    private boolean addedController;
    /**
     * Boxed Integer and Boolean fields can hold null for a value that is not set, while the
     * primitive boolean flags start as false.
     */
    private Integer id;
    private boolean celsius;
    private String deviceName;
    private Integer deviceId;
    private Integer hwId;
    private String connectMode;
    private String activityTitle;
    private String usernameOrEmail;
    private String password;
    private String userId;
    private String username;
    private String authToken;
    /**
     * Kept as Integer, so a limit that was never given stays null rather than reading as 0.
     */
    private Integer minSetTempTdc;
    private Integer maxSetTempTdc;
    /**
     * Starts as an empty Config, so getConfig returns non-null unless setConfig is given null.
     */
    private ControllersInformation.Config config = new ControllersInformation.Config();
    private boolean devServer;
    private Integer probes;
    private String host;
    private Integer port;
    private Boolean tls;

    public boolean isAddedController() {
        return addedController;
    }

    public void setAddedController(boolean addedController) {
        this.addedController = addedController;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public boolean isCelsius() {
        return celsius;
    }

    public void setCelsius(boolean celsius) {
        this.celsius = celsius;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public Integer getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(Integer deviceId) {
        this.deviceId = deviceId;
    }

    public Integer getHwId() {
        return hwId;
    }

    public void setHwId(Integer hwId) {
        this.hwId = hwId;
    }

    public String getConnectMode() {
        return connectMode;
    }

    public void setConnectMode(String connectMode) {
        this.connectMode = connectMode;
    }

    public String getActivityTitle() {
        return activityTitle;
    }

    public void setActivityTitle(String activityTitle) {
        this.activityTitle = activityTitle;
    }

    public String getUsernameOrEmail() {
        return usernameOrEmail;
    }

    public void setUsernameOrEmail(String usernameOrEmail) {
        this.usernameOrEmail = usernameOrEmail;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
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

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    public Integer getMinSetTempTdc() {
        return minSetTempTdc;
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

    /**
     * Returns the held Config itself, so changes made through it show in this object.
     */
    public ControllersInformation.Config getConfig() {
        return config;
    }

    public void setConfig(ControllersInformation.Config config) {
        this.config = config;
    }

    public boolean isDevServer() {
        return devServer;
    }

    public void setDevServer(boolean devServer) {
        this.devServer = devServer;
    }

    public Integer getProbes() {
        return probes;
    }

    public void setProbes(Integer probes) {
        this.probes = probes;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    public void setTls(Boolean tls) {
        this.tls = tls;
    }
}
