/*
 * Gives the Mod Menu configuration entry the tracker's main screen.
 */
package de.selrenia.opjobtracker;

import com.terraformersmc.modmenu.api.ConfigScreenFactory;

import de.selrenia.opjobtracker.client.JobTrackerScreen;

import net.minecraft.class_437;

public class OPJobTrackerConfigFactory implements ConfigScreenFactory
{
    @Override
    public class_437 create(class_437 parent)
    {
        // The parent screen is not passed on to the new screen.
        return new JobTrackerScreen();
    }
}
