/*
 * Runnable that passes a new JobTrackerScreen to method_1507 on the client from
 * class_310.method_1551.
 */
package de.selrenia.opjobtracker.integration;

import de.selrenia.opjobtracker.client.JobTrackerScreen;

import net.minecraft.class_310;

public class OpenScreenRunnable implements Runnable {
    @Override
    public void run() {
        class_310.method_1551().method_1507(new JobTrackerScreen());
    }
}
