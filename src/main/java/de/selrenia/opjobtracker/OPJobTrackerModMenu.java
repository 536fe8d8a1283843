/*
 * Connects to Mod Menu, which asks this class for the factory of the screen opened from the mod
 * list.
 */
package de.selrenia.opjobtracker;

import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

public class OPJobTrackerModMenu implements ModMenuApi
{
    @Override
    public ConfigScreenFactory<?> getModConfigScreenFactory()
    {
        return new OPJobTrackerConfigFactory();
    }
}
