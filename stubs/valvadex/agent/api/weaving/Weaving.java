// Stands in for the valvadex agent, which supplies this class at run time.
package valvadex.agent.api.weaving;

/** Marks a weaving template: the agent merges it into the class of the same name. */
public @interface Weaving {
}
