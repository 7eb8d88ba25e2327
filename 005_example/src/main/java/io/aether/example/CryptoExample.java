/*
 * Runs one provider through the shared API: for each message it encrypts and decrypts with a new
 * symmetric key, encrypts to a new key pair's public key and decrypts with the pair, signs and
 * checks (and checks a changed message), then prints the text form of every key it used and
 * whether createKey(String) reads it back. The provider is looked up by name only; the modules on
 * the class path start on their own.
 */
package io.aether.example;

import io.aether.crypto.AKey;
import io.aether.crypto.CryptoEngine;
import io.aether.crypto.CryptoProvider;
import io.aether.crypto.CryptoProviderFactory;
import io.aether.crypto.PairAsymKeys;
import io.aether.crypto.PairSignKeys;
import io.aether.crypto.Sign;
import io.aether.crypto.Signer;

import java.nio.charset.StandardCharsets;

public class CryptoExample {

    public static void main(String[] args) {
        if (args.length < 2) {
            System.err.println("usage: CryptoExample PROVIDER_NAME MESSAGE [MESSAGE...]");
            System.exit(2);
        }
        CryptoProvider provider;
        try {
            provider = CryptoProviderFactory.getProvider(args[0]);
        } catch (IllegalArgumentException e) {
            System.err.println("refused: " + e.getMessage());
            System.exit(1);
            return;
        }
        System.out.println("provider: " + provider.getCryptoLibName());

        AKey.Symmetric symmetricKey = provider.createSymmetricKey();
        PairAsymKeys asymmetricKeys = provider.createAsymmetricKeys();
        PairSignKeys signKeys = provider.createSignKeys();
        CryptoEngine symmetric = symmetricKey.toCryptoEngine();
        // The pair's engine encrypts to the pair's own public key and decrypts with its private key.
        CryptoEngine asymmetric = provider.createAsymmetricEngine(asymmetricKeys);
        Signer signer = provider.createSigner(signKeys);

        for (int i = 1; i < args.length; i++) {
            byte[] clear = args[i].getBytes(StandardCharsets.UTF_8);
            System.out.println("message: \"" + args[i] + "\"");

            byte[] encrypted = symmetric.encrypt(clear);
            System.out.println("  symmetric:  " + encrypted.length + " bytes, decrypted \"" + text(symmetric.decrypt(encrypted)) + "\"");

            encrypted = asymmetric.encrypt(clear);
            System.out.println("  asymmetric: " + encrypted.length + " bytes, decrypted \"" + text(asymmetric.decrypt(encrypted)) + "\"");

            Sign sign = provider.createSign(signer.sign(clear).toString());
            byte[] changed = (args[i] + "!").getBytes(StandardCharsets.UTF_8);
            System.out.println("  signature:  " + sign);
            System.out.println("  check: " + signKeys.publicKey.toSignChecker().checkSign(clear, sign)
                    + ", check of a changed message: " + signKeys.publicKey.toSignChecker().checkSign(changed, sign));
        }

        System.out.println("keys:");
        AKey[] keys = {symmetricKey, asymmetricKeys.getPublicKey(), asymmetricKeys.getPrivateKey(), signKeys.publicKey, signKeys.privateKey};
        for (AKey key : keys) {
            AKey readBack = provider.createKey(key.toString());
            System.out.println("  " + key + (readBack.equals(key) ? " (read back)" : " (NOT read back)"));
        }
    }

    private static String text(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
