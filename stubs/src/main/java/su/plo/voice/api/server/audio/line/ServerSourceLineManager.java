// Stand-in for Plasmo Voice's server source line manager: looks source lines up by name.
package su.plo.voice.api.server.audio.line;

import java.util.Optional;

public interface ServerSourceLineManager {
    Optional<ServerSourceLine> getLineByName(String name);
}
