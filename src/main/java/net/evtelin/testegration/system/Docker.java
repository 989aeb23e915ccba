/*
 * Adds Docker CLI steps to a Definition: a detached container is run in the start phase and
 * force-removed in the stop phase. A helper runs one docker command and returns its trimmed
 * standard output, throwing on a nonzero exit code.
 */
package net.evtelin.testegration.system;

import java.util.concurrent.atomic.AtomicReference;

import lombok.experimental.UtilityClass;
import lombok.val;
import net.evtelin.testegration.core.PartialDefinition;

@UtilityClass
public class Docker {

    public static <T> PartialDefinition<T> run(String options) {
        // Holds the id printed by run -d, so the stop action, run later from a shutdown hook,
        // removes that same container.
        val containerId = new AtomicReference<String>();
        return definition -> definition
                .startEnvironmentAppend(c -> containerId.set(docker("run -d " + options)))
                .stopEnvironmentAppend(c -> docker("rm -f " + containerId.get()));
    }

    private static String docker(String arguments) throws Exception {
        // Arguments are split on single spaces, so an option value containing a space becomes two
        // arguments. Stderr goes to this process's console.
        val process = new ProcessBuilder(("docker " + arguments).split(" ")).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        val output = new String(process.getInputStream().readAllBytes()).trim();
        if (process.waitFor() != 0) {
            throw new IllegalStateException("Failed: docker " + arguments);
        }
        return output;
    }
}
