/*
 * Holds one row of the car configuration list: the group heading it is shown under, plus one
 * configuration key and its value. The configuration fragment creates these from parsed server
 * data after turning group codes into labels, then hands the list to ConfigAdapter.
 */
package com.quarevan.cheshishangcheng.entity;

public class Configure {
    private String groupName;
    private String config_key;
    private String config_value;

    /**
     * Arguments are in the order group, key, value, and each is stored as given, including null.
     */
    public Configure(String groupName,String config_key,String config_value){
        this.groupName = groupName;
        this.config_key = config_key;
        this.config_value = config_value;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getConfig_key() {
        return config_key;
    }

    public void setConfig_key(String config_key) {
        this.config_key = config_key;
    }

    public String getConfig_value() {
        return config_value;
    }

    public void setConfig_value(String config_value) {
        this.config_value = config_value;
    }

    @Override
    public String toString() {
        return "Configure [groupName=" + groupName + ", config_key="
                + config_key + ", config_value=" + config_value + "]";
    }

}
