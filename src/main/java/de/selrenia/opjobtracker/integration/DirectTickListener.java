/*
 * End-of-tick listener that runs Bootstrap.onEndClientTick, then ShardProductTracker.tick, then
 * ExtraFishingTracker.tick, passing each the same client.
 */
package de.selrenia.opjobtracker.integration;

import de.selrenia.opjobtracker.Bootstrap;
import de.selrenia.opjobtracker.ExtraFishingTracker;
import de.selrenia.opjobtracker.ShardProductTracker;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents.EndTick;
import net.minecraft.class_310;

public class DirectTickListener implements EndTick {
    public void onEndTick(class_310 client) {
        Bootstrap.onEndClientTick(client);
        ShardProductTracker.tick(client);
        ExtraFishingTracker.tick(client);
    }
}
