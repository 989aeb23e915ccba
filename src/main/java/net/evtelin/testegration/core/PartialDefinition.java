/*
 * Reusable setup fragment that adds its phase actions to a Definition when applied.
 */
package net.evtelin.testegration.core;

public interface PartialDefinition<C> {

    void apply(Definition<C> definition);
}
