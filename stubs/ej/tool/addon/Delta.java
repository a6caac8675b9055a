/*
 * Stand-in for the host build tool's add-on API (ej.tool.addon), which the host supplies at run
 * time.
 */
package ej.tool.addon;

/**
 * A change in the project that the host hands to a processor.
 */
public interface Delta {
}
