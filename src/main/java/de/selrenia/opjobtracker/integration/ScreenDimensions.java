/*
 * Declares two int accessors, one giving a width and one a height.
 */
package de.selrenia.opjobtracker.integration;

public interface ScreenDimensions {
    int opjtWidth();

    int opjtHeight();
}
