// Stand-in for the host platform's ProductInfo: version information of a component.
package com.prilavia.ci;

public interface ProductInfo {
    String getComponentVersionString();
}
