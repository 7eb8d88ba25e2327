/*
 * STAND-IN for libhydrogen, which no package registry reachable here serves.
 *
 * It is written from its callers in 002_aether's HydrogenLib: the same symbols, C types, struct
 * layouts, sizes and 0 / -1 results, doing the real work on Debian's libsodium (BLAKE2b, X25519,
 * Ed25519, XChaCha20-Poly1305, Argon2id). Its formats are its own: what it writes is read back
 * by this stand-in alone, not by libhydrogen.
 *
 * Built by 002_aether's pom: gcc -shared -fPIC -o libhydrogen.so hydrogen.c -lsodium
 */
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <sodium.h>

#define hydro_hash_BYTES_MIN 16
#define hydro_hash_BYTES_MAX 65535
#define hydro_hash_KEYBYTES 32
#define hydro_hash_CONTEXTBYTES 8
#define hydro_secretbox_HEADERBYTES 36
#define hydro_secretbox_PROBEBYTES 16
#define hydro_secretbox_KEYBYTES 32
#define hydro_kx_PUBLICKEYBYTES 32
#define hydro_kx_SECRETKEYBYTES 32
#define hydro_kx_SESSIONKEYBYTES 32
#define hydro_kx_PSKBYTES 32
#define hydro_kx_TAGBYTES 16
#define hydro_sign_BYTES 64
#define hydro_pwhash_STOREDBYTES 128
#define hydro_pwhash_MASTERKEYBYTES 32

/* The layouts HydrogenLib serializes, and no larger. */
typedef struct hydro_hash_state {
    uint32_t state[12]; /* bytes 0..31: chaining value; bytes 32..47: buffered input */
    uint8_t buf_off;
    uint8_t align[3];
} hydro_hash_state;

typedef struct hydro_kx_keypair {
    uint8_t pk[hydro_kx_PUBLICKEYBYTES];
    uint8_t sk[hydro_kx_SECRETKEYBYTES];
} hydro_kx_keypair;

typedef struct hydro_kx_session_keypair {
    uint8_t rx[hydro_kx_SESSIONKEYBYTES];
    uint8_t tx[hydro_kx_SESSIONKEYBYTES];
} hydro_kx_session_keypair;

typedef struct hydro_kx_state {
    hydro_kx_keypair eph_kp;
    hydro_hash_state h_st;
} hydro_kx_state;

typedef struct hydro_sign_state {
    hydro_hash_state hash_st;
} hydro_sign_state;

typedef struct hydro_sign_keypair {
    uint8_t pk[crypto_sign_PUBLICKEYBYTES];
    uint8_t sk[crypto_sign_SECRETKEYBYTES];
} hydro_sign_keypair;

/* libsodium picks its implementations once, when this library is loaded. */
__attribute__((constructor)) static void stand_in_init(void)
{
    if (sodium_init() < 0) abort();
}

#define CHAIN_BYTES 32
#define BLOCK_BYTES 16

/* BLAKE2b with a personalization string, so that each use below has its own domain. */
static void blake2b(uint8_t *out, size_t out_len, const uint8_t *in, size_t in_len,
                    const uint8_t *key, size_t key_len, const char *domain)
{
    uint8_t personal[crypto_generichash_blake2b_PERSONALBYTES] = { 0 };
    memcpy(personal, domain, strlen(domain) < sizeof personal ? strlen(domain) : sizeof personal);
    crypto_generichash_blake2b_salt_personal(out, out_len, in, in_len, key, key_len, NULL, personal);
}

/*
 * The streamed hash: a chain of keyed BLAKE2b over 16-byte blocks, so that all of its state fits
 * in the 52 bytes of hydro_hash_state and any split of the input gives the same digest.
 */
static uint8_t *chain_of(hydro_hash_state *st) { return (uint8_t *) st->state; }
static uint8_t *buf_of(hydro_hash_state *st) { return (uint8_t *) st->state + CHAIN_BYTES; }

int hydro_hash_init(hydro_hash_state *state, const char ctx[hydro_hash_CONTEXTBYTES], const uint8_t key[hydro_hash_KEYBYTES])
{
    memset(state, 0, sizeof *state);
    blake2b(chain_of(state), CHAIN_BYTES, (const uint8_t *) ctx, hydro_hash_CONTEXTBYTES,
            key, key == NULL ? 0 : hydro_hash_KEYBYTES, "hydro-hash-init");
    return 0;
}

int hydro_hash_update(hydro_hash_state *state, const void *in_, size_t in_len)
{
    const uint8_t *in = in_;
    while (in_len > 0) {
        size_t n = BLOCK_BYTES - state->buf_off;
        if (n > in_len) n = in_len;
        memcpy(buf_of(state) + state->buf_off, in, n);
        state->buf_off += (uint8_t) n;
        in += n;
        in_len -= n;
        if (state->buf_off == BLOCK_BYTES) {
            uint8_t next[CHAIN_BYTES];
            blake2b(next, CHAIN_BYTES, buf_of(state), BLOCK_BYTES, chain_of(state), CHAIN_BYTES, "hydro-hash-block");
            memcpy(chain_of(state), next, CHAIN_BYTES);
            state->buf_off = 0;
        }
    }
    return 0;
}

int hydro_hash_final(hydro_hash_state *state, uint8_t *out, size_t out_len)
{
    uint8_t last[CHAIN_BYTES], counter[6];
    size_t done;

    if (out_len < hydro_hash_BYTES_MIN || out_len > hydro_hash_BYTES_MAX) return -1;
    blake2b(last, CHAIN_BYTES, buf_of(state), state->buf_off, chain_of(state), CHAIN_BYTES, "hydro-hash-final");
    /* The output length and a block counter make each 64-byte block of the output. */
    for (done = 0; done < out_len; done += 64) {
        size_t n = out_len - done < 64 ? out_len - done : 64;
        uint32_t block = (uint32_t) (done / 64);
        counter[0] = (uint8_t) out_len; counter[1] = (uint8_t) (out_len >> 8);
        counter[2] = (uint8_t) block; counter[3] = (uint8_t) (block >> 8);
        counter[4] = (uint8_t) (block >> 16); counter[5] = (uint8_t) (block >> 24);
        if (n < crypto_generichash_blake2b_BYTES_MIN) {
            uint8_t tail[crypto_generichash_blake2b_BYTES_MIN];
            blake2b(tail, sizeof tail, counter, sizeof counter, last, CHAIN_BYTES, "hydro-hash-out");
            memcpy(out + done, tail, n);
        } else {
            blake2b(out + done, n, counter, sizeof counter, last, CHAIN_BYTES, "hydro-hash-out");
        }
    }
    sodium_memzero(state, sizeof *state);
    return 0;
}

int hydro_hash_hash(uint8_t *out, size_t out_len, const void *in, size_t in_len,
                    const char ctx[hydro_hash_CONTEXTBYTES], const uint8_t key[hydro_hash_KEYBYTES])
{
    hydro_hash_state st;
    hydro_hash_init(&st, ctx, key);
    hydro_hash_update(&st, in, in_len);
    return hydro_hash_final(&st, out, out_len);
}

void hydro_hash_keygen(uint8_t key[hydro_hash_KEYBYTES])
{
    randombytes_buf(key, hydro_hash_KEYBYTES);
}

/* --- secretbox: a 20-byte random IV and a 16-byte tag ahead of XChaCha20-Poly1305 ciphertext;
 * msg_id and the context are authenticated as associated data. */

static void secretbox_ad(uint8_t ad[16], uint64_t msg_id, const char ctx[8])
{
    for (int i = 0; i < 8; i++) ad[i] = (uint8_t) (msg_id >> (8 * i));
    memcpy(ad + 8, ctx, 8);
}

void hydro_secretbox_keygen(uint8_t key[hydro_secretbox_KEYBYTES])
{
    randombytes_buf(key, hydro_secretbox_KEYBYTES);
}

int hydro_secretbox_encrypt(uint8_t *c, const void *m_, size_t mlen, uint64_t msg_id,
                            const char ctx[8], const uint8_t key[hydro_secretbox_KEYBYTES])
{
    uint8_t nonce[crypto_aead_xchacha20poly1305_ietf_NPUBBYTES] = { 0 }, ad[16];

    randombytes_buf(c, 20);
    memcpy(nonce, c, 20);
    secretbox_ad(ad, msg_id, ctx);
    return crypto_aead_xchacha20poly1305_ietf_encrypt_detached(c + hydro_secretbox_HEADERBYTES, c + 20, NULL,
            m_, mlen, ad, sizeof ad, NULL, nonce, key);
}

int hydro_secretbox_decrypt(void *m_, const uint8_t *c, size_t clen, uint64_t msg_id,
                            const char ctx[8], const uint8_t key[hydro_secretbox_KEYBYTES])
{
    uint8_t nonce[crypto_aead_xchacha20poly1305_ietf_NPUBBYTES] = { 0 }, ad[16];

    if (clen < hydro_secretbox_HEADERBYTES) return -1;
    memcpy(nonce, c, 20);
    secretbox_ad(ad, msg_id, ctx);
    return crypto_aead_xchacha20poly1305_ietf_decrypt_detached(m_, NULL, c + hydro_secretbox_HEADERBYTES,
            clen - hydro_secretbox_HEADERBYTES, c + 20, ad, sizeof ad, nonce, key);
}

static void probe_of(uint8_t probe[hydro_secretbox_PROBEBYTES], const uint8_t *c, size_t c_len,
                     const char ctx[8], const uint8_t key[hydro_secretbox_KEYBYTES])
{
    uint8_t subkey[32];
    blake2b(subkey, sizeof subkey, (const uint8_t *) ctx, 8, key, hydro_secretbox_KEYBYTES, "hydro-probe-key");
    blake2b(probe, hydro_secretbox_PROBEBYTES, c, c_len, subkey, sizeof subkey, "hydro-probe");
    sodium_memzero(subkey, sizeof subkey);
}

int hydro_secretbox_probe_create(uint8_t probe[hydro_secretbox_PROBEBYTES], const uint8_t *c, size_t c_len,
                                 const char ctx[8], const uint8_t key[hydro_secretbox_KEYBYTES])
{
    if (c_len < hydro_secretbox_HEADERBYTES) return -1;
    probe_of(probe, c, c_len, ctx, key);
    return 0;
}

int hydro_secretbox_probe_verify(const uint8_t probe[hydro_secretbox_PROBEBYTES], const uint8_t *c, size_t c_len,
                                 const char ctx[8], const uint8_t key[hydro_secretbox_KEYBYTES])
{
    uint8_t expected[hydro_secretbox_PROBEBYTES];

    if (c_len < hydro_secretbox_HEADERBYTES) return -1;
    probe_of(expected, c, c_len, ctx, key);
    return crypto_verify_16(expected, probe);
}

/* --- kdf */

void hydro_kdf_keygen(uint8_t key[32])
{
    randombytes_buf(key, 32);
}

int hydro_kdf_derive_from_key(uint8_t *subkey, size_t subkey_len, uint64_t subkey_id,
                              const char ctx[8], const uint8_t key[32])
{
    uint8_t id[8];
    for (int i = 0; i < 8; i++) id[i] = (uint8_t) (subkey_id >> (8 * i));
    return hydro_hash_hash(subkey, subkey_len, id, sizeof id, ctx, key);
}

/* --- sign: Ed25519 over a 64-byte streamed hash of the message, bound to the context. */

void hydro_sign_keygen(hydro_sign_keypair *kp)
{
    crypto_sign_keypair(kp->pk, kp->sk);
}

void hydro_sign_keygen_deterministic(hydro_sign_keypair *kp, const uint8_t seed[32])
{
    crypto_sign_seed_keypair(kp->pk, kp->sk, seed);
}

int hydro_sign_init(hydro_sign_state *state, const char ctx[8])
{
    return hydro_hash_init(&state->hash_st, ctx, NULL);
}

int hydro_sign_update(hydro_sign_state *state, const void *m_, size_t mlen)
{
    return hydro_hash_update(&state->hash_st, m_, mlen);
}

int hydro_sign_final_create(hydro_sign_state *state, uint8_t csig[hydro_sign_BYTES], const uint8_t sk[64])
{
    uint8_t digest[64];
    if (hydro_hash_final(&state->hash_st, digest, sizeof digest) != 0) return -1;
    return crypto_sign_detached(csig, NULL, digest, sizeof digest, sk);
}

int hydro_sign_final_verify(hydro_sign_state *state, const uint8_t csig[hydro_sign_BYTES], const uint8_t pk[32])
{
    uint8_t digest[64];
    if (hydro_hash_final(&state->hash_st, digest, sizeof digest) != 0) return -1;
    return crypto_sign_verify_detached(csig, digest, sizeof digest, pk);
}

int hydro_sign_create(uint8_t csig[hydro_sign_BYTES], const void *m_, size_t mlen, const char ctx[8], const uint8_t sk[64])
{
    hydro_sign_state st;
    hydro_sign_init(&st, ctx);
    hydro_sign_update(&st, m_, mlen);
    return hydro_sign_final_create(&st, csig, sk);
}

int hydro_sign_verify(const uint8_t csig[hydro_sign_BYTES], const void *m_, size_t mlen, const char ctx[8], const uint8_t pk[32])
{
    hydro_sign_state st;
    hydro_sign_init(&st, ctx);
    hydro_sign_update(&st, m_, mlen);
    return hydro_sign_final_verify(&st, csig, pk);
}

/*
 * --- kx: X25519 exchanges whose transcript (the pattern, the public keys, the optional psk and
 * every shared secret) runs through the streamed hash in hydro_kx_state.h_st. A packet carries an
 * ephemeral public key or an encrypted static key and a tag of the transcript; the session keys
 * are squeezed from the transcript at the end. The initiator's tx is the responder's rx.
 */

static const char KX_CTX[8] = { 'h', 'y', 'd', 'r', 'o', '_', 'k', 'x' };

void hydro_kx_keygen(hydro_kx_keypair *static_kp)
{
    crypto_kx_keypair(static_kp->pk, static_kp->sk);
}

void hydro_kx_keygen_deterministic(hydro_kx_keypair *static_kp, const uint8_t seed[32])
{
    crypto_kx_seed_keypair(static_kp->pk, static_kp->sk, seed);
}

static void kx_start(hydro_hash_state *t, const char *pattern, const uint8_t psk[hydro_kx_PSKBYTES])
{
    hydro_hash_init(t, KX_CTX, psk);
    hydro_hash_update(t, pattern, strlen(pattern));
}

static int kx_mix_dh(hydro_hash_state *t, const uint8_t sk[32], const uint8_t pk[32])
{
    uint8_t shared[crypto_scalarmult_BYTES];
    if (crypto_scalarmult(shared, sk, pk) != 0) return -1;
    hydro_hash_update(t, shared, sizeof shared);
    sodium_memzero(shared, sizeof shared);
    return 0;
}

/*
 * Output bound to the transcript so far, under its own label; the transcript goes on unchanged.
 * Every caller asks for at least hydro_hash_BYTES_MIN bytes (tags are 16).
 */
static void kx_squeeze(const hydro_hash_state *t, const char *label, uint8_t *out, size_t out_len)
{
    hydro_hash_state copy = *t;
    hydro_hash_update(&copy, label, strlen(label));
    hydro_hash_final(&copy, out, out_len);
}

static void kx_tag(const hydro_hash_state *t, uint8_t tag[hydro_kx_TAGBYTES])
{
    kx_squeeze(t, "tag", tag, hydro_kx_TAGBYTES);
}

static int kx_check_tag(const hydro_hash_state *t, const uint8_t tag[hydro_kx_TAGBYTES])
{
    uint8_t expected[hydro_kx_TAGBYTES];
    kx_tag(t, expected);
    return crypto_verify_16(expected, tag);
}

static void kx_session(const hydro_hash_state *t, hydro_kx_session_keypair *kp, int initiator)
{
    uint8_t keys[2 * hydro_kx_SESSIONKEYBYTES];
    kx_squeeze(t, "session", keys, sizeof keys);
    memcpy(initiator ? kp->tx : kp->rx, keys, hydro_kx_SESSIONKEYBYTES);
    memcpy(initiator ? kp->rx : kp->tx, keys + hydro_kx_SESSIONKEYBYTES, hydro_kx_SESSIONKEYBYTES);
    sodium_memzero(keys, sizeof keys);
}

/* A static public key sealed under a key squeezed from the transcript: 32 + 16 bytes. */
static void kx_seal_static(hydro_hash_state *t, uint8_t out[48], const uint8_t pk[32])
{
    uint8_t key[32], nonce[crypto_aead_xchacha20poly1305_ietf_NPUBBYTES] = { 0 };
    kx_squeeze(t, "static", key, sizeof key);
    crypto_aead_xchacha20poly1305_ietf_encrypt(out, NULL, pk, 32, NULL, 0, NULL, nonce, key);
    hydro_hash_update(t, out, 48);
    sodium_memzero(key, sizeof key);
}

static int kx_open_static(hydro_hash_state *t, uint8_t pk[32], const uint8_t in[48])
{
    uint8_t key[32], nonce[crypto_aead_xchacha20poly1305_ietf_NPUBBYTES] = { 0 };
    int ret;
    kx_squeeze(t, "static", key, sizeof key);
    ret = crypto_aead_xchacha20poly1305_ietf_decrypt(pk, NULL, NULL, in, 48, NULL, 0, nonce, key);
    hydro_hash_update(t, in, 48);
    sodium_memzero(key, sizeof key);
    return ret;
}

/* N: the initiator knows the responder's static key; one packet. */

int hydro_kx_n_1(hydro_kx_session_keypair *kp, uint8_t packet1[48], const uint8_t psk[hydro_kx_PSKBYTES],
                 const uint8_t peer_static_pk[hydro_kx_PUBLICKEYBYTES])
{
    hydro_kx_keypair eph;
    hydro_hash_state t;

    hydro_kx_keygen(&eph);
    kx_start(&t, "N", psk);
    hydro_hash_update(&t, peer_static_pk, 32);
    hydro_hash_update(&t, eph.pk, 32);
    if (kx_mix_dh(&t, eph.sk, peer_static_pk) != 0) return -1;
    memcpy(packet1, eph.pk, 32);
    kx_tag(&t, packet1 + 32);
    kx_session(&t, kp, 1);
    sodium_memzero(&eph, sizeof eph);
    return 0;
}

int hydro_kx_n_2(hydro_kx_session_keypair *kp, const uint8_t packet1[48], const uint8_t psk[hydro_kx_PSKBYTES],
                 const hydro_kx_keypair *static_kp)
{
    hydro_hash_state t;

    kx_start(&t, "N", psk);
    hydro_hash_update(&t, static_kp->pk, 32);
    hydro_hash_update(&t, packet1, 32);
    if (kx_mix_dh(&t, static_kp->sk, packet1) != 0 || kx_check_tag(&t, packet1 + 32) != 0) return -1;
    kx_session(&t, kp, 0);
    return 0;
}

/* KK: each side knows the other's static key; two packets. */

int hydro_kx_kk_1(hydro_kx_state *state, uint8_t packet1[48], const uint8_t peer_static_pk[32],
                  const hydro_kx_keypair *static_kp)
{
    hydro_hash_state *t = &state->h_st;

    hydro_kx_keygen(&state->eph_kp);
    kx_start(t, "KK", NULL);
    hydro_hash_update(t, static_kp->pk, 32);
    hydro_hash_update(t, peer_static_pk, 32);
    hydro_hash_update(t, state->eph_kp.pk, 32);
    if (kx_mix_dh(t, state->eph_kp.sk, peer_static_pk) != 0 || kx_mix_dh(t, static_kp->sk, peer_static_pk) != 0) return -1;
    memcpy(packet1, state->eph_kp.pk, 32);
    kx_tag(t, packet1 + 32);
    return 0;
}

int hydro_kx_kk_2(hydro_kx_session_keypair *kp, uint8_t packet2[48], const uint8_t packet1[48],
                  const uint8_t peer_static_pk[32], const hydro_kx_keypair *static_kp)
{
    hydro_kx_keypair eph;
    hydro_hash_state t;

    kx_start(&t, "KK", NULL);
    hydro_hash_update(&t, peer_static_pk, 32);
    hydro_hash_update(&t, static_kp->pk, 32);
    hydro_hash_update(&t, packet1, 32);
    if (kx_mix_dh(&t, static_kp->sk, packet1) != 0 || kx_mix_dh(&t, static_kp->sk, peer_static_pk) != 0
            || kx_check_tag(&t, packet1 + 32) != 0) return -1;
    hydro_kx_keygen(&eph);
    hydro_hash_update(&t, eph.pk, 32);
    if (kx_mix_dh(&t, eph.sk, packet1) != 0 || kx_mix_dh(&t, eph.sk, peer_static_pk) != 0) return -1;
    memcpy(packet2, eph.pk, 32);
    kx_tag(&t, packet2 + 32);
    kx_session(&t, kp, 0);
    sodium_memzero(&eph, sizeof eph);
    return 0;
}

int hydro_kx_kk_3(hydro_kx_state *state, hydro_kx_session_keypair *kp, const uint8_t packet2[48],
                  const hydro_kx_keypair *static_kp)
{
    hydro_hash_state *t = &state->h_st;

    hydro_hash_update(t, packet2, 32);
    if (kx_mix_dh(t, state->eph_kp.sk, packet2) != 0 || kx_mix_dh(t, static_kp->sk, packet2) != 0
            || kx_check_tag(t, packet2 + 32) != 0) return -1;
    kx_session(t, kp, 1);
    sodium_memzero(state, sizeof *state);
    return 0;
}

/* XX: neither side knows the other's static key; three packets, each side learns the other's. */
/* packet2: ephemeral key, sealed static key, tag (32 + 48 + 16); packet3: sealed static key, tag (48 + 16). */

int hydro_kx_xx_1(hydro_kx_state *state, uint8_t packet1[48], const uint8_t psk[hydro_kx_PSKBYTES])
{
    hydro_hash_state *t = &state->h_st;

    hydro_kx_keygen(&state->eph_kp);
    kx_start(t, "XX", psk);
    hydro_hash_update(t, state->eph_kp.pk, 32);
    memcpy(packet1, state->eph_kp.pk, 32);
    kx_tag(t, packet1 + 32);
    return 0;
}

int hydro_kx_xx_2(hydro_kx_state *state, uint8_t packet2[96], const uint8_t packet1[48],
                  const uint8_t psk[hydro_kx_PSKBYTES], const hydro_kx_keypair *static_kp)
{
    hydro_hash_state *t = &state->h_st;

    kx_start(t, "XX", psk);
    hydro_hash_update(t, packet1, 32);
    if (kx_check_tag(t, packet1 + 32) != 0) return -1;
    hydro_kx_keygen(&state->eph_kp);
    hydro_hash_update(t, state->eph_kp.pk, 32);
    if (kx_mix_dh(t, state->eph_kp.sk, packet1) != 0) return -1;
    memcpy(packet2, state->eph_kp.pk, 32);
    kx_seal_static(t, packet2 + 32, static_kp->pk);
    if (kx_mix_dh(t, static_kp->sk, packet1) != 0) return -1;
    kx_tag(t, packet2 + 80);
    return 0;
}

int hydro_kx_xx_3(hydro_kx_state *state, hydro_kx_session_keypair *kp, uint8_t packet3[64],
                  uint8_t peer_static_pk[32], const uint8_t packet2[96], const uint8_t psk[hydro_kx_PSKBYTES],
                  const hydro_kx_keypair *static_kp)
{
    hydro_hash_state *t = &state->h_st;
    uint8_t peer[32];

    (void) psk; /* already in the transcript since hydro_kx_xx_1 */
    hydro_hash_update(t, packet2, 32);
    if (kx_mix_dh(t, state->eph_kp.sk, packet2) != 0 || kx_open_static(t, peer, packet2 + 32) != 0
            || kx_mix_dh(t, state->eph_kp.sk, peer) != 0 || kx_check_tag(t, packet2 + 80) != 0) return -1;
    kx_seal_static(t, packet3, static_kp->pk);
    if (kx_mix_dh(t, static_kp->sk, packet2) != 0) return -1;
    kx_tag(t, packet3 + 48);
    kx_session(t, kp, 1);
    if (peer_static_pk != NULL) memcpy(peer_static_pk, peer, 32);
    sodium_memzero(state, sizeof *state);
    return 0;
}

int hydro_kx_xx_4(hydro_kx_state *state, hydro_kx_session_keypair *kp, uint8_t peer_static_pk[32],
                  const uint8_t packet3[64], const uint8_t psk[hydro_kx_PSKBYTES])
{
    hydro_hash_state *t = &state->h_st;
    uint8_t peer[32];

    (void) psk; /* already in the transcript since hydro_kx_xx_2 */
    if (kx_open_static(t, peer, packet3) != 0 || kx_mix_dh(t, state->eph_kp.sk, peer) != 0
            || kx_check_tag(t, packet3 + 48) != 0) return -1;
    kx_session(t, kp, 0);
    if (peer_static_pk != NULL) memcpy(peer_static_pk, peer, 32);
    sodium_memzero(state, sizeof *state);
    return 0;
}

/* NK: the initiator knows the responder's static key and has none of its own; two packets. */

int hydro_kx_nk_1(hydro_kx_state *state, uint8_t packet1[48], const uint8_t psk[hydro_kx_PSKBYTES],
                  const uint8_t peer_static_pk[32])
{
    hydro_hash_state *t = &state->h_st;

    hydro_kx_keygen(&state->eph_kp);
    kx_start(t, "NK", psk);
    hydro_hash_update(t, peer_static_pk, 32);
    hydro_hash_update(t, state->eph_kp.pk, 32);
    if (kx_mix_dh(t, state->eph_kp.sk, peer_static_pk) != 0) return -1;
    memcpy(packet1, state->eph_kp.pk, 32);
    kx_tag(t, packet1 + 32);
    return 0;
}

int hydro_kx_nk_2(hydro_kx_session_keypair *kp, uint8_t packet2[48], const uint8_t packet1[48],
                  const uint8_t psk[hydro_kx_PSKBYTES], const hydro_kx_keypair *static_kp)
{
    hydro_kx_keypair eph;
    hydro_hash_state t;

    kx_start(&t, "NK", psk);
    hydro_hash_update(&t, static_kp->pk, 32);
    hydro_hash_update(&t, packet1, 32);
    if (kx_mix_dh(&t, static_kp->sk, packet1) != 0 || kx_check_tag(&t, packet1 + 32) != 0) return -1;
    hydro_kx_keygen(&eph);
    hydro_hash_update(&t, eph.pk, 32);
    if (kx_mix_dh(&t, eph.sk, packet1) != 0) return -1;
    memcpy(packet2, eph.pk, 32);
    kx_tag(&t, packet2 + 32);
    kx_session(&t, kp, 0);
    sodium_memzero(&eph, sizeof eph);
    return 0;
}

int hydro_kx_nk_3(hydro_kx_state *state, hydro_kx_session_keypair *kp, const uint8_t packet2[48])
{
    hydro_hash_state *t = &state->h_st;

    hydro_hash_update(t, packet2, 32);
    if (kx_mix_dh(t, state->eph_kp.sk, packet2) != 0 || kx_check_tag(t, packet2 + 32) != 0) return -1;
    kx_session(t, kp, 1);
    sodium_memzero(state, sizeof *state);
    return 0;
}

/*
 * --- pwhash: Argon2id (libsodium's smallest memory size; memlimit and threads are recorded and
 * checked, not used) over the password, with a salt. A stored record is sealed under the master
 * key: a 20-byte IV, a 16-byte tag, then 92 bytes holding the limits it was made with, the salt
 * and the hash. Raising opslimit later adds that many keyed BLAKE2b rounds to the hash, so an
 * upgraded record still verifies without the password.
 */

#define PW_HASH_BYTES 32
#define PW_SALT_BYTES crypto_pwhash_SALTBYTES

typedef struct pw_record {
    uint8_t opslimit0[8]; /* the opslimit Argon2id ran with */
    uint8_t opslimit[8];  /* the current opslimit, after upgrades */
    uint8_t memlimit[8];
    uint8_t threads;
    uint8_t salt[PW_SALT_BYTES];
    uint8_t hash[PW_HASH_BYTES];
    uint8_t pad[hydro_pwhash_STOREDBYTES - hydro_secretbox_HEADERBYTES - 8 - 8 - 8 - 1 - PW_SALT_BYTES - PW_HASH_BYTES];
} pw_record;

static const char PW_CTX[8] = { 'h', 'y', 'd', 'r', 'o', '_', 'p', 'w' };

static void put64(uint8_t out[8], uint64_t v) { for (int i = 0; i < 8; i++) out[i] = (uint8_t) (v >> (8 * i)); }
static uint64_t get64(const uint8_t in[8]) { uint64_t v = 0; for (int i = 7; i >= 0; i--) v = v << 8 | in[i]; return v; }

void hydro_pwhash_keygen(uint8_t master_key[hydro_pwhash_MASTERKEYBYTES])
{
    randombytes_buf(master_key, hydro_pwhash_MASTERKEYBYTES);
}

static int pw_argon(uint8_t *out, size_t out_len, const char *passwd, size_t passwd_len,
                    const uint8_t salt[PW_SALT_BYTES], uint64_t opslimit)
{
    if (out_len < crypto_pwhash_BYTES_MIN || opslimit < crypto_pwhash_OPSLIMIT_MIN || opslimit > crypto_pwhash_OPSLIMIT_MAX) return -1;
    return crypto_pwhash(out, out_len, passwd, passwd_len, salt, opslimit, crypto_pwhash_MEMLIMIT_MIN, crypto_pwhash_ALG_ARGON2ID13);
}

static void pw_extend(uint8_t hash[PW_HASH_BYTES], uint64_t from, uint64_t to)
{
    for (uint64_t round = from; round < to; round++) {
        uint8_t r[8];
        put64(r, round);
        blake2b(hash, PW_HASH_BYTES, r, sizeof r, hash, PW_HASH_BYTES, "hydro-pw-round");
    }
}

static int pw_seal(uint8_t stored[hydro_pwhash_STOREDBYTES], const pw_record *rec, const uint8_t master_key[32])
{
    return hydro_secretbox_encrypt(stored, rec, sizeof *rec, 0, PW_CTX, master_key);
}

static int pw_open(pw_record *rec, const uint8_t stored[hydro_pwhash_STOREDBYTES], const uint8_t master_key[32])
{
    return hydro_secretbox_decrypt(rec, stored, hydro_pwhash_STOREDBYTES, 0, PW_CTX, master_key);
}

int hydro_pwhash_deterministic(uint8_t *h, size_t h_len, const char *passwd, size_t passwd_len,
                               const char ctx[8], const uint8_t master_key[hydro_pwhash_MASTERKEYBYTES],
                               uint64_t opslimit, int memlimit, uint8_t threads)
{
    uint8_t salt[PW_SALT_BYTES];
    (void) memlimit;
    (void) threads;
    blake2b(salt, sizeof salt, (const uint8_t *) ctx, 8, master_key, hydro_pwhash_MASTERKEYBYTES, "hydro-pw-salt");
    return pw_argon(h, h_len, passwd, passwd_len, salt, opslimit);
}

int hydro_pwhash_create(uint8_t stored[hydro_pwhash_STOREDBYTES], const char *passwd, size_t passwd_len,
                        const uint8_t master_key[hydro_pwhash_MASTERKEYBYTES], uint64_t opslimit,
                        int memlimit, uint8_t threads)
{
    pw_record rec;
    int ret;

    memset(&rec, 0, sizeof rec);
    put64(rec.opslimit0, opslimit);
    put64(rec.opslimit, opslimit);
    put64(rec.memlimit, (uint64_t) memlimit);
    rec.threads = threads;
    randombytes_buf(rec.salt, sizeof rec.salt);
    ret = pw_argon(rec.hash, sizeof rec.hash, passwd, passwd_len, rec.salt, opslimit);
    if (ret == 0) ret = pw_seal(stored, &rec, master_key);
    sodium_memzero(&rec, sizeof rec);
    return ret;
}

/* Opens the record, checks its limits against the caller's maximums and the password. */
static int pw_check(pw_record *rec, const uint8_t stored[hydro_pwhash_STOREDBYTES], const char *passwd,
                    size_t passwd_len, const uint8_t master_key[32], uint64_t opslimit_max,
                    int memlimit_max, uint8_t threads_max)
{
    uint8_t hash[PW_HASH_BYTES];
    int ret;

    if (pw_open(rec, stored, master_key) != 0) return -1;
    if (get64(rec->opslimit) > opslimit_max || get64(rec->memlimit) > (uint64_t) memlimit_max || rec->threads > threads_max) return -1;
    if (pw_argon(hash, sizeof hash, passwd, passwd_len, rec->salt, get64(rec->opslimit0)) != 0) return -1;
    pw_extend(hash, get64(rec->opslimit0), get64(rec->opslimit));
    ret = crypto_verify_32(hash, rec->hash);
    sodium_memzero(hash, sizeof hash);
    return ret;
}

int hydro_pwhash_verify(const uint8_t stored[hydro_pwhash_STOREDBYTES], const char *passwd, size_t passwd_len,
                        const uint8_t master_key[hydro_pwhash_MASTERKEYBYTES], uint64_t opslimit_max,
                        int memlimit_max, uint8_t threads_max)
{
    pw_record rec;
    int ret = pw_check(&rec, stored, passwd, passwd_len, master_key, opslimit_max, memlimit_max, threads_max);
    sodium_memzero(&rec, sizeof rec);
    return ret;
}

int hydro_pwhash_derive_static_key(uint8_t *static_key, size_t static_key_len,
                                   const uint8_t stored[hydro_pwhash_STOREDBYTES], const char *passwd,
                                   size_t passwd_len, const char ctx[8],
                                   const uint8_t master_key[hydro_pwhash_MASTERKEYBYTES], uint64_t opslimit_max,
                                   int memlimit_max, uint8_t threads_max)
{
    pw_record rec;
    int ret = pw_check(&rec, stored, passwd, passwd_len, master_key, opslimit_max, memlimit_max, threads_max);
    if (ret == 0) ret = hydro_hash_hash(static_key, static_key_len, "static", 6, ctx, rec.hash);
    sodium_memzero(&rec, sizeof rec);
    return ret;
}

int hydro_pwhash_reencrypt(uint8_t stored[hydro_pwhash_STOREDBYTES],
                           const uint8_t master_key[hydro_pwhash_MASTERKEYBYTES],
                           const uint8_t new_master_key[hydro_pwhash_MASTERKEYBYTES])
{
    pw_record rec;
    int ret = pw_open(&rec, stored, master_key);
    if (ret == 0) ret = pw_seal(stored, &rec, new_master_key);
    sodium_memzero(&rec, sizeof rec);
    return ret;
}

int hydro_pwhash_upgrade(uint8_t stored[hydro_pwhash_STOREDBYTES],
                         const uint8_t master_key[hydro_pwhash_MASTERKEYBYTES], uint64_t opslimit,
                         int memlimit, uint8_t threads)
{
    pw_record rec;
    int ret = pw_open(&rec, stored, master_key);

    if (ret == 0 && (opslimit < get64(rec.opslimit) || (uint64_t) memlimit < get64(rec.memlimit) || threads < rec.threads)) ret = -1;
    if (ret == 0) {
        pw_extend(rec.hash, get64(rec.opslimit), opslimit);
        put64(rec.opslimit, opslimit);
        put64(rec.memlimit, (uint64_t) memlimit);
        rec.threads = threads;
        ret = pw_seal(stored, &rec, master_key);
    }
    sodium_memzero(&rec, sizeof rec);
    return ret;
}
