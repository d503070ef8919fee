// Stand-in for Sable's RigidBodyHandle: names the rigid body of one server sub-level.
package dev.ryanhcode.sable.api.physics.handle;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

public record RigidBodyHandle(ServerSubLevel subLevel) {
}
