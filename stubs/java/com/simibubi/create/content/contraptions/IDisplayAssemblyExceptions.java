// Stand-in for Create's IDisplayAssemblyExceptions: a block entity that remembers its last assembly failure.
package com.simibubi.create.content.contraptions;

public interface IDisplayAssemblyExceptions {
    /**
     * Getter only; Create's interface also has addExceptionToTooltip.
     */
    AssemblyException getLastAssemblyException();
}
