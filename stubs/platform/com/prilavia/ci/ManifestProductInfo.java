// Stand-in for the host platform's ManifestProductInfo: a component's version from the class path's manifests.
package com.prilavia.ci;

import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

public final class ManifestProductInfo implements ProductInfo {
    private final String version;

    private ManifestProductInfo(String version) {
        this.version = version;
    }

    /**
     * The {@code Implementation-Version} of the first {@code META-INF/MANIFEST.MF} whose
     * {@code Implementation-Title} is {@code component}; version "unknown" when none is found.
     */
    public static ProductInfo loadProductInfo(String component) {
        try {
            ClassLoader cl = ManifestProductInfo.class.getClassLoader();
            Enumeration<URL> urls = cl.getResources("META-INF/MANIFEST.MF");
            while (urls.hasMoreElements()) {
                try (InputStream in = urls.nextElement().openStream()) {
                    Attributes a = new Manifest(in).getMainAttributes();
                    if (component.equals(a.getValue(Attributes.Name.IMPLEMENTATION_TITLE))) {
                        String v = a.getValue(Attributes.Name.IMPLEMENTATION_VERSION);
                        return new ManifestProductInfo(v != null ? v : "unknown");
                    }
                }
            }
        } catch (Exception e) {
            // unreadable manifests leave the version unknown
        }
        return new ManifestProductInfo("unknown");
    }

    @Override
    public String getComponentVersionString() {
        return version;
    }
}
