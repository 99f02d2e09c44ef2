/*
 * Installs the PanVK driver by handing DriverBridge.installDriver the activity, the name
 * "panvk-rc4", the bundled archive path, a SHA-256 for the archive and a per-file SHA-256 map.
 */
package com.brinonex;

import java.io.File;
import java.io.IOException;
import java.util.Map;

public abstract class PanvkDriverInstaller {

    // Expected SHA-256 hash for each driver file name.
    public static final Map<String, String> SHA256S = Map.ofEntries(
        Map.entry("libvulkan_panfrost.so", "c395db09ccf160d0419b3f25fa99b6b7fe0e87d61c3780b03ea37cce4930c8a5"),
        Map.entry("meta.json", "2c2523fb6cb53a5d655022430d53e66605a429fb77d708f1f55fd3ac1f231621"),
        Map.entry("MANIFEST.json", "b66aebd727b18452ab37e6cedede41833bb06730d03b5b80d5c8df2f7b80bd54"),
        Map.entry("SOURCE.json", "7d456db5c9f262fdeb60ead08409e85156ecb2acd027cf338bba2eca459e63cb"),
        Map.entry("VALIDATION.json", "dc27bfc1c623b1c818fb9d7208e16d923288bf9431dd8616cd37ffbf86275896"),
        Map.entry("SHA256SUMS.txt", "034591a772c69bc54e0d25860b7b92e859ac20e5306119033817e6972087b69c")
    );

    /**
     * Any IOException from the install is passed straight to the caller.
     */
    public static File getPanvkDriver(LibertyActivity c) throws IOException {
        return DriverBridge.installDriver(c, "panvk-rc4", "drivers/panvk-rc4.zip", "9bb7f8349c0ae90f1c497a91e76d2db6391b5d54c4c70995a32e0d808354ca48", SHA256S);
    }
}
