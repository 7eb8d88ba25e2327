package io.aether.crypto;

/**
 * The two keys derived for one server: one for each direction.
 */
public class PairSymKeys {
    public final AKey.Symmetric clientToServer;
    public final AKey.Symmetric serverToClient;

    public PairSymKeys(AKey.Symmetric clientToServer, AKey.Symmetric serverToClient) {
        this.clientToServer = clientToServer;
        this.serverToClient = serverToClient;
    }
}
