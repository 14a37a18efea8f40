// Stand-in for Fabric Loader's ModOrigin: the paths a mod was loaded from, or none for one built
// into the game.
package net.fabricmc.loader.api.metadata;

import java.nio.file.Path;
import java.util.List;

public final class ModOrigin {

    private final Kind kind;
    private final List<Path> paths;

    public ModOrigin(Kind kind, List<Path> paths) {
        this.kind = kind;
        this.paths = paths;
    }

    public Kind getKind() {
        return kind;
    }

    public List<Path> getPaths() {
        return paths;
    }

    public enum Kind {
        PATH,
        UNKNOWN
    }
}
