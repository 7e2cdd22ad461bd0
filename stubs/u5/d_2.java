// Stand-in for the ad SDK's app set-up options: the app id they are built with.
package u5;

public class d_2 {
    private final String appId;

    public d_2(String appId) {
        this.appId = appId;
    }

    public String getAppId() {
        return appId;
    }
}
