// Stand-in de la API de Floodgate (stubs/).
package org.geysermc.floodgate.api;

import java.util.UUID;

public class FloodgateApi {
    private static final FloodgateApi INSTANCE = new FloodgateApi();

    public static FloodgateApi getInstance() { return INSTANCE; }

    /** Los jugadores Bedrock de Floodgate llevan UUID de versión 0. */
    public boolean isFloodgatePlayer(UUID uuid) { return uuid.version() == 0; }
}
