// Stand-in for the Bukkit API's location of an entity in the world.
package org.bukkit;

public record Location(double x, double y, double z) {
}
