package de.zenlavia.cabo.core

/** Base URL of the game server. */
object Server {
    /**
     * All request paths are appended to this base, so it carries no trailing slash.
     */
    const val BASE = "https://game-server.example"
}
