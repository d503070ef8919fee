// Stand-in for Sable's SubLevelAccess: the companion API's view of a sub-level.
package dev.ryanhcode.sable.companion;

import java.util.UUID;

public interface SubLevelAccess {
    UUID getUniqueId();
}
