/*
 * Common entry point; it only runs the shared core setup.
 */
package de.selrenia.opjobtracker;

import net.fabricmc.api.ModInitializer;

public class OPJobTrackerMain implements ModInitializer
{
    @Override
    public void onInitialize()
    {
        Bootstrap.initializeCore();
    }
}
