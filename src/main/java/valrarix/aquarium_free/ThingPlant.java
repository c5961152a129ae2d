package valrarix.aquarium_free;

import valrarix._engine.Thing;

/**
 * A plant: drawn by Thing with its swaying animation blended between frames and tinted by the
 * shared plant colour.
 */
public class ThingPlant extends Thing
{
}
