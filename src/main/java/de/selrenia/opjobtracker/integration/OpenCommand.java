/*
 * Command handler that queues an OpenScreenRunnable via class_310.method_63588 and returns 1.
 */
package de.selrenia.opjobtracker.integration;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.context.CommandContext;

import net.minecraft.class_310;

public class OpenCommand implements Command {
    public int run(CommandContext context) {
        class_310.method_1551().method_63588(new OpenScreenRunnable());
        return 1;
    }
}
