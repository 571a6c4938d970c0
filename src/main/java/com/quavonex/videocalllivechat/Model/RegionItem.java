/*
 * Holds one region: the filter id it belongs to, the region id, and its display name.
 */
package com.quavonex.videocalllivechat.Model;

public class RegionItem {
    private String filterId;
    private String regionId;
    private String regionName;

    /**
     * The no-argument form leaves all three fields null until the setters fill them.
     */
    public RegionItem() {}

    public RegionItem(String filterId, String regionId, String regionName) {
        this.filterId = filterId;
        this.regionId = regionId;
        this.regionName = regionName;
    }

    public String getFilterId() {
        return filterId;
    }

    public void setFilterId(String filterId) {
        this.filterId = filterId;
    }

    public String getRegionId() {
        return regionId;
    }

    public void setRegionId(String regionId) {
        this.regionId = regionId;
    }

    public String getRegionName() {
        return regionName;
    }

    public void setRegionName(String regionName) {
        this.regionName = regionName;
    }

    /**
     * Wraps each value in single quotes for logging; a null field prints as null.
     */
    @Override
    public String toString() {
        return "RegionItem{" +
                "filterId='" + filterId + '\'' +
                ", regionId='" + regionId + '\'' +
                ", regionName='" + regionName + '\'' +
                '}';
    }
}
