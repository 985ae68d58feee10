// Stand-in for AMap's location SDK (com.amap.api.location): the options the app sets. The stand-in reports the
// device's last known location whatever the purpose.
package com.amap.api.location;

public class AMapLocationClientOption {
    public enum AMapLocationPurpose { SignIn }

    private AMapLocationPurpose locationPurpose;

    public AMapLocationPurpose getLocationPurpose() {
        return locationPurpose;
    }

    public void setLocationPurpose(AMapLocationPurpose locationPurpose) {
        this.locationPurpose = locationPurpose;
    }
}
