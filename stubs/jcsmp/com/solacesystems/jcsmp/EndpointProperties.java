// Stand-in for JCSMP's EndpointProperties: members the binding calls, over the in-process broker in solstub.
package com.solacesystems.jcsmp;

/** Properties of a provisioned endpoint; the stand-in router keeps permission and TTL unused. */
public class EndpointProperties {

    private Integer _permission;
    private Integer _accessType;
    private Integer _quota;
    private Boolean _respectsMsgTTL;

    public EndpointProperties() {
    }

    public void setPermission(Integer permission) {
        _permission = permission;
    }

    /** 1 exclusive (the default), 0 non-exclusive. */
    public void setAccessType(Integer accessType) {
        _accessType = accessType;
    }

    public Integer getAccessType() {
        return _accessType;
    }

    /** Spool quota in MB; null: no limit. */
    public void setQuota(Integer quota) {
        _quota = quota;
    }

    public Integer getQuota() {
        return _quota;
    }

    public void setRespectsMsgTTL(Boolean respectsMsgTTL) {
        _respectsMsgTTL = respectsMsgTTL;
    }
}
