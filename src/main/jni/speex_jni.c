/*
 * JNI glue for com.lanveria.activity.Game's Speex natives, over libspeex:
 * narrowband 8 kHz, constant bit rate, so every 20 ms frame encodes to the same number of bytes.
 * encode() appends the frames of 16-bit little-endian PCM to a buffer that getcontent() returns and
 * clear() empties; decode() turns a run of such frames back into PCM.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <speex/speex.h>

#define QUALITY 8

static void *enc, *dec;
static SpeexBits ebits, dbits;
static int frame_size;  /* samples per frame */
static int frame_bytes; /* encoded bytes per frame */
static char *content;
static int content_len, content_cap;

JNIEXPORT void JNICALL Java_com_lanveria_activity_Game_create(JNIEnv *env, jobject thiz) {
	if (enc != NULL) {
		return;
	}
	int q = QUALITY;
	enc = speex_encoder_init(&speex_nb_mode);
	dec = speex_decoder_init(&speex_nb_mode);
	speex_encoder_ctl(enc, SPEEX_SET_QUALITY, &q);
	speex_encoder_ctl(enc, SPEEX_GET_FRAME_SIZE, &frame_size);
	speex_bits_init(&ebits);
	speex_bits_init(&dbits);
	spx_int16_t *silence = calloc(frame_size, sizeof(spx_int16_t));
	speex_encode_int(enc, silence, &ebits);
	frame_bytes = speex_bits_nbytes(&ebits);
	speex_bits_reset(&ebits);
	speex_encoder_ctl(enc, SPEEX_RESET_STATE, NULL);
	free(silence);
}

JNIEXPORT void JNICALL Java_com_lanveria_activity_Game_clear(JNIEnv *env, jobject thiz) {
	content_len = 0;
}

JNIEXPORT void JNICALL Java_com_lanveria_activity_Game_encode(JNIEnv *env, jobject thiz, jbyteArray ld, jint len) {
	jbyte *pcm = (*env)->GetByteArrayElements(env, ld, NULL);
	int frames = (len / 2 + frame_size - 1) / frame_size;
	spx_int16_t *in = calloc(frame_size, sizeof(spx_int16_t));
	if (content_len + frames * frame_bytes > content_cap) {
		content_cap = content_len + frames * frame_bytes;
		content = realloc(content, content_cap);
	}
	for (int f = 0; f < frames; f++) {
		memset(in, 0, frame_size * sizeof(spx_int16_t));
		for (int i = 0; i < frame_size && (f * frame_size + i) * 2 + 1 < len; i++) {
			int b = (f * frame_size + i) * 2;
			in[i] = (spx_int16_t) ((pcm[b] & 0xff) | (pcm[b + 1] << 8));
		}
		speex_bits_reset(&ebits);
		speex_encode_int(enc, in, &ebits);
		content_len += speex_bits_write(&ebits, content + content_len, frame_bytes);
	}
	free(in);
	(*env)->ReleaseByteArrayElements(env, ld, pcm, JNI_ABORT);
}

JNIEXPORT jbyteArray JNICALL Java_com_lanveria_activity_Game_getcontent(JNIEnv *env, jobject thiz) {
	jbyteArray out = (*env)->NewByteArray(env, content_len);
	(*env)->SetByteArrayRegion(env, out, 0, content_len, (jbyte *) content);
	return out;
}

JNIEXPORT jbyteArray JNICALL Java_com_lanveria_activity_Game_decode(JNIEnv *env, jobject thiz, jbyteArray ld, jint len) {
	int frames = len / frame_bytes;
	jbyte *data = (*env)->GetByteArrayElements(env, ld, NULL);
	spx_int16_t *pcm = malloc(frame_size * sizeof(spx_int16_t));
	jbyteArray out = (*env)->NewByteArray(env, frames * frame_size * 2);
	jbyte *bytes = malloc(frame_size * 2);
	for (int f = 0; f < frames; f++) {
		speex_bits_read_from(&dbits, (char *) data + f * frame_bytes, frame_bytes);
		speex_decode_int(dec, &dbits, pcm);
		for (int i = 0; i < frame_size; i++) {
			bytes[2 * i] = (jbyte) (pcm[i] & 0xff);
			bytes[2 * i + 1] = (jbyte) (pcm[i] >> 8);
		}
		(*env)->SetByteArrayRegion(env, out, f * frame_size * 2, frame_size * 2, bytes);
	}
	free(bytes);
	free(pcm);
	(*env)->ReleaseByteArrayElements(env, ld, data, JNI_ABORT);
	return out;
}
