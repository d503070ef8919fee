// Stand-in for Ponder's SceneBuildingUtil: selection and vector helpers for a scene of the schematic's size.
package net.createmod.ponder.api.scene;

public class SceneBuildingUtil {
    private final SelectionUtil select;
    private final VectorUtil vector = new VectorUtil();

    /** The size in blocks of the scene's schematic. */
    public SceneBuildingUtil(int width, int height, int length) {
        this.select = new SelectionUtil(width, height, length);
    }

    public SelectionUtil select() { return select; }
    public VectorUtil vector() { return vector; }
}
