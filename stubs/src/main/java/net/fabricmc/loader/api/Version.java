// Stand-in for Fabric Loader's Version: the version string as fabric.mod.json gives it.
package net.fabricmc.loader.api;

public final class Version {

    private final String friendlyString;

    public Version(String friendlyString) {
        this.friendlyString = friendlyString;
    }

    public String getFriendlyString() {
        return friendlyString;
    }
}
