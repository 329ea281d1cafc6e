// Stand-in for JCSMP's ContextProperties: the type the binding names (it passes null).
package com.solacesystems.jcsmp;

/** Properties of a context; the stand-in has none. */
public class ContextProperties {
}
