// Stand-in for Sable's mod class: exposes the companion helper.
package dev.ryanhcode.sable;

import dev.ryanhcode.sable.companion.SableCompanion;

public final class Sable {
    public static final ActiveSableCompanion HELPER = (ActiveSableCompanion) SableCompanion.INSTANCE;

    private Sable() {}
}
