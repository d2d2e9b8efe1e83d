/*
 * Stand-in for the game's native signing library "s8" (the real one is not available).
 * It gives com.belratix.base.StormApiBase its two native methods with real digests:
 *   calculateHash(sessionToken, methodName, dataString, extraData)
 *       lowercase hex SHA-256 of the four strings, each followed by a 0 byte
 *       (modified UTF-8 has no 0 bytes, so the inputs cannot run into each other);
 *   calculateHmac(data, secretKey)
 *       lowercase hex HMAC-SHA256 of data under secretKey.
 * The same inputs always give the same result. A null string counts as empty.
 */

#include <jni.h>
#include <stdint.h>
#include <string.h>

/* ---- SHA-256 (FIPS 180-4) ---- */

typedef struct {
	uint32_t state[8];
	uint64_t length;        /* bytes hashed so far */
	uint8_t buffer[64];
	size_t used;            /* bytes waiting in buffer */
} sha256_ctx;

static const uint32_t K[64] = {
	0x428a2f98, 0x71374491, 0xb5c0fbcf, 0xe9b5dba5, 0x3956c25b, 0x59f111f1, 0x923f82a4, 0xab1c5ed5,
	0xd807aa98, 0x12835b01, 0x243185be, 0x550c7dc3, 0x72be5d74, 0x80deb1fe, 0x9bdc06a7, 0xc19bf174,
	0xe49b69c1, 0xefbe4786, 0x0fc19dc6, 0x240ca1cc, 0x2de92c6f, 0x4a7484aa, 0x5cb0a9dc, 0x76f988da,
	0x983e5152, 0xa831c66d, 0xb00327c8, 0xbf597fc7, 0xc6e00bf3, 0xd5a79147, 0x06ca6351, 0x14292967,
	0x27b70a85, 0x2e1b2138, 0x4d2c6dfc, 0x53380d13, 0x650a7354, 0x766a0abb, 0x81c2c92e, 0x92722c85,
	0xa2bfe8a1, 0xa81a664b, 0xc24b8b70, 0xc76c51a3, 0xd192e819, 0xd6990624, 0xf40e3585, 0x106aa070,
	0x19a4c116, 0x1e376c08, 0x2748774c, 0x34b0bcb5, 0x391c0cb3, 0x4ed8aa4a, 0x5b9cca4f, 0x682e6ff3,
	0x748f82ee, 0x78a5636f, 0x84c87814, 0x8cc70208, 0x90befffa, 0xa4506ceb, 0xbef9a3f7, 0xc67178f2
};

#define ROTR(x, n) (((x) >> (n)) | ((x) << (32 - (n))))

static void sha256_block(sha256_ctx *ctx, const uint8_t *block)
{
	uint32_t w[64];
	uint32_t a, b, c, d, e, f, g, h;
	int i;

	for (i = 0; i < 16; i++) {
		w[i] = ((uint32_t) block[i * 4] << 24) | ((uint32_t) block[i * 4 + 1] << 16)
				| ((uint32_t) block[i * 4 + 2] << 8) | (uint32_t) block[i * 4 + 3];
	}
	for (i = 16; i < 64; i++) {
		uint32_t s0 = ROTR(w[i - 15], 7) ^ ROTR(w[i - 15], 18) ^ (w[i - 15] >> 3);
		uint32_t s1 = ROTR(w[i - 2], 17) ^ ROTR(w[i - 2], 19) ^ (w[i - 2] >> 10);
		w[i] = w[i - 16] + s0 + w[i - 7] + s1;
	}

	a = ctx->state[0];
	b = ctx->state[1];
	c = ctx->state[2];
	d = ctx->state[3];
	e = ctx->state[4];
	f = ctx->state[5];
	g = ctx->state[6];
	h = ctx->state[7];

	for (i = 0; i < 64; i++) {
		uint32_t S1 = ROTR(e, 6) ^ ROTR(e, 11) ^ ROTR(e, 25);
		uint32_t ch = (e & f) ^ (~e & g);
		uint32_t t1 = h + S1 + ch + K[i] + w[i];
		uint32_t S0 = ROTR(a, 2) ^ ROTR(a, 13) ^ ROTR(a, 22);
		uint32_t maj = (a & b) ^ (a & c) ^ (b & c);
		uint32_t t2 = S0 + maj;
		h = g;
		g = f;
		f = e;
		e = d + t1;
		d = c;
		c = b;
		b = a;
		a = t1 + t2;
	}

	ctx->state[0] += a;
	ctx->state[1] += b;
	ctx->state[2] += c;
	ctx->state[3] += d;
	ctx->state[4] += e;
	ctx->state[5] += f;
	ctx->state[6] += g;
	ctx->state[7] += h;
}

static void sha256_init(sha256_ctx *ctx)
{
	static const uint32_t H0[8] = {
		0x6a09e667, 0xbb67ae85, 0x3c6ef372, 0xa54ff53a, 0x510e527f, 0x9b05688c, 0x1f83d9ab, 0x5be0cd19
	};
	memcpy(ctx->state, H0, sizeof(H0));
	ctx->length = 0;
	ctx->used = 0;
}

static void sha256_update(sha256_ctx *ctx, const uint8_t *data, size_t len)
{
	ctx->length += len;
	while (len > 0) {
		size_t n = 64 - ctx->used;
		if (n > len) {
			n = len;
		}
		memcpy(ctx->buffer + ctx->used, data, n);
		ctx->used += n;
		data += n;
		len -= n;
		if (ctx->used == 64) {
			sha256_block(ctx, ctx->buffer);
			ctx->used = 0;
		}
	}
}

static void sha256_final(sha256_ctx *ctx, uint8_t digest[32])
{
	uint64_t bits = ctx->length * 8;
	uint8_t pad = 0x80;
	uint8_t zero = 0;
	uint8_t lenbytes[8];
	int i;

	sha256_update(ctx, &pad, 1);
	while (ctx->used != 56) {
		sha256_update(ctx, &zero, 1);
	}
	for (i = 0; i < 8; i++) {
		lenbytes[i] = (uint8_t) (bits >> (56 - 8 * i));
	}
	sha256_update(ctx, lenbytes, 8);

	for (i = 0; i < 8; i++) {
		digest[i * 4] = (uint8_t) (ctx->state[i] >> 24);
		digest[i * 4 + 1] = (uint8_t) (ctx->state[i] >> 16);
		digest[i * 4 + 2] = (uint8_t) (ctx->state[i] >> 8);
		digest[i * 4 + 3] = (uint8_t) ctx->state[i];
	}
}

/* ---- HMAC-SHA256 (RFC 2104) ---- */

static void hmac_sha256(const uint8_t *key, size_t keylen, const uint8_t *msg, size_t msglen, uint8_t digest[32])
{
	uint8_t k[64];
	uint8_t ipad[64];
	uint8_t opad[64];
	uint8_t inner[32];
	sha256_ctx ctx;
	int i;

	memset(k, 0, sizeof(k));
	if (keylen > 64) {
		sha256_init(&ctx);
		sha256_update(&ctx, key, keylen);
		sha256_final(&ctx, k);
	} else {
		memcpy(k, key, keylen);
	}
	for (i = 0; i < 64; i++) {
		ipad[i] = k[i] ^ 0x36;
		opad[i] = k[i] ^ 0x5c;
	}

	sha256_init(&ctx);
	sha256_update(&ctx, ipad, 64);
	sha256_update(&ctx, msg, msglen);
	sha256_final(&ctx, inner);

	sha256_init(&ctx);
	sha256_update(&ctx, opad, 64);
	sha256_update(&ctx, inner, 32);
	sha256_final(&ctx, digest);
}

/* ---- JNI ---- */

static jstring hex_string(JNIEnv *env, const uint8_t digest[32])
{
	static const char hex[] = "0123456789abcdef";
	char out[65];
	int i;

	for (i = 0; i < 32; i++) {
		out[i * 2] = hex[digest[i] >> 4];
		out[i * 2 + 1] = hex[digest[i] & 0x0f];
	}
	out[64] = '\0';
	return (*env)->NewStringUTF(env, out);
}

/* Adds the string's modified UTF-8 bytes and a 0 byte to the hash. */
static void update_with_string(JNIEnv *env, sha256_ctx *ctx, jstring s)
{
	uint8_t zero = 0;

	if (s != NULL) {
		const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
		sha256_update(ctx, (const uint8_t *) chars, strlen(chars));
		(*env)->ReleaseStringUTFChars(env, s, chars);
	}
	sha256_update(ctx, &zero, 1);
}

JNIEXPORT jstring JNICALL Java_com_belratix_base_StormApiBase_calculateHash(JNIEnv *env, jclass clazz,
		jstring sessionToken, jstring methodName, jstring dataString, jstring extraData)
{
	sha256_ctx ctx;
	uint8_t digest[32];

	(void) clazz;
	sha256_init(&ctx);
	update_with_string(env, &ctx, sessionToken);
	update_with_string(env, &ctx, methodName);
	update_with_string(env, &ctx, dataString);
	update_with_string(env, &ctx, extraData);
	sha256_final(&ctx, digest);
	return hex_string(env, digest);
}

JNIEXPORT jstring JNICALL Java_com_belratix_base_StormApiBase_calculateHmac(JNIEnv *env, jclass clazz,
		jstring data, jstring secretKey)
{
	const char *dataChars = "";
	const char *keyChars = "";
	uint8_t digest[32];

	(void) clazz;
	if (data != NULL) {
		dataChars = (*env)->GetStringUTFChars(env, data, NULL);
	}
	if (secretKey != NULL) {
		keyChars = (*env)->GetStringUTFChars(env, secretKey, NULL);
	}
	hmac_sha256((const uint8_t *) keyChars, strlen(keyChars), (const uint8_t *) dataChars, strlen(dataChars), digest);
	if (data != NULL) {
		(*env)->ReleaseStringUTFChars(env, data, dataChars);
	}
	if (secretKey != NULL) {
		(*env)->ReleaseStringUTFChars(env, secretKey, keyChars);
	}
	return hex_string(env, digest);
}
