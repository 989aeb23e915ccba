/*
 * Describes a test environment as a configuration supplier, a label and lists of actions keyed by
 * phase name, then runs those phases in a fixed order. Configurations are cached JVM-wide by
 * label. Only the first run for a label can start the environment, wait for its connection check,
 * register a shutdown stop and fully clean it. Every run applies the reset phase.
 */
package net.evtelin.testegration.core;

import com.github.fge.lambdas.consumers.ThrowingConsumer;
import com.github.fge.lambdas.functions.ThrowingFunction;
import com.github.fge.lambdas.runnable.ThrowingRunnable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import lombok.NoArgsConstructor;
import lombok.SneakyThrows;
import lombok.val;

@NoArgsConstructor(staticName = "of")
public class Definition<C> {

    /**
     * Shared by all instances, so two definitions with equal labels get one configuration even if
     * their suppliers differ.
     */
    private static final Map<Object, Object> CONFIGURATIONS = new HashMap<>();

    private Supplier<C> configuration;
    private Object label;
    private final List<ThrowingFunction<C, PartialDefinition<C>>> parts = new ArrayList<>();
    /**
     * Actions per phase name, kept in append order.
     */
    private final Map<String, List<ThrowingConsumer<C>>> phases = new HashMap<>();

    public Definition<C> configure(Supplier<C> configuration) {
        this.configuration = configuration;
        return this;
    }

    public Definition<C> label(Object label) {
        this.label = label;
        return this;
    }

    public Definition<C> with(PartialDefinition<C> part) {
        part.apply(this);
        return this;
    }

    /**
     * Deferred until run(), where the function gets the resolved configuration and its result is
     * applied as with() would.
     */
    public Definition<C> withC(ThrowingFunction<C, PartialDefinition<C>> part) {
        parts.add(part);
        return this;
    }

    public Definition<C> connectionCheckAppend(ThrowingConsumer<C> action) {
        return append("connectionCheck", action);
    }

    public Definition<C> startEnvironmentAppend(ThrowingConsumer<C> action) {
        return append("startEnvironment", action);
    }

    public Definition<C> stopEnvironmentAppend(ThrowingConsumer<C> action) {
        return append("stopEnvironment", action);
    }

    public Definition<C> fullCleanAppend(ThrowingConsumer<C> action) {
        return append("fullClean", action);
    }

    public Definition<C> resetAppend(ThrowingConsumer<C> action) {
        return append("reset", action);
    }

    @SneakyThrows
    public C run() {
        val first = !CONFIGURATIONS.containsKey(label);
        val conf = (C) CONFIGURATIONS.computeIfAbsent(label, l -> configuration.get());
        for (val part : parts) {
            with(part.doApply(conf));
        }
        // Cleared so a later run() on this instance does not append the same actions a second
        // time.
        parts.clear();
        if (first) {
            // Polls once a second. The first failed check starts the environment, and the 61st
            // failed check throws after about 60 seconds of waiting. If the check passes at once,
            // nothing is started and no hook is added.
            for (int second = 0; !connects(conf); second++) {
                if (second == 0) {
                    runPhase("startEnvironment", conf);
                    // Registered right after starting, so the stop phase runs when the JVM exits.
                    Runtime.getRuntime().addShutdownHook(new Thread((ThrowingRunnable) () -> runPhase("stopEnvironment", conf)));
                } else if (second == 60) {
                    throw new IllegalStateException("No connection to " + label);
                }
                Thread.sleep(1000);
            }
            // Only on the first run for a label; later runs with that label just reset.
            runPhase("fullClean", conf);
        }
        runPhase("reset", conf);
        return conf;
    }

    private Definition<C> append(String phase, ThrowingConsumer<C> action) {
        phases.computeIfAbsent(phase, p -> new ArrayList<>()).add(action);
        return this;
    }

    /**
     * Any throwable from a check counts as not connected. With no check actions registered, this
     * returns true immediately.
     */
    private boolean connects(C conf) {
        try {
            runPhase("connectionCheck", conf);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * The first failing action stops the remaining ones and its error propagates.
     */
    private void runPhase(String phase, C conf) throws Throwable {
        for (val action : phases.getOrDefault(phase, List.of())) {
            action.doAccept(conf);
        }
    }
}
