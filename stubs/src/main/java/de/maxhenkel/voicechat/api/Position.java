// Stand-in for Simple Voice Chat's plugin API: a position in a world (the world is not part of it).
package de.maxhenkel.voicechat.api;

public interface Position {
    double getX();

    double getY();

    double getZ();
}
