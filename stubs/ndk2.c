/*
 * Stand-in for the phone app's native audio encoder library (libndk2), which is not available.
 * It implements only the members the app calls: audioEncoderInit, audioEncoderRun,
 * audioEncoderSetVAD and audioEncoderFini. Debian's libopus encodes at a constant 12800 bit/s,
 * so a 20 ms frame is 32 bytes and a 100 ms frame 160 bytes: batched as AudioHandler3's send loop
 * does, they fit its 512-byte buffer. Rates that Opus lacks (44100, 32000) are resampled to 48000.
 */
#include <jni.h>
#include <stdlib.h>
#include <opus/opus.h>

#define BITRATE 12800

static OpusEncoder *encoder;
static int inRate, opusRate, channelCount;
static opus_int16 *resampled;
static int resampledSize;

JNIEXPORT jint JNICALL Java_com_telsavia_dc_AudioHandler3_audioEncoderInit(JNIEnv *env, jobject self, jint srate, jint channels) {
    int err;
    if (encoder != NULL) opus_encoder_destroy(encoder);
    inRate = srate;
    channelCount = channels;
    opusRate = (srate == 8000 || srate == 12000 || srate == 16000 || srate == 24000 || srate == 48000) ? srate : 48000;
    encoder = opus_encoder_create(opusRate, channels, OPUS_APPLICATION_VOIP, &err);
    if (err != OPUS_OK) {
        encoder = NULL;
        return 0;
    }
    opus_encoder_ctl(encoder, OPUS_SET_BITRATE(BITRATE));
    opus_encoder_ctl(encoder, OPUS_SET_VBR(0));
    return 1;
}

JNIEXPORT void JNICALL Java_com_telsavia_dc_AudioHandler3_audioEncoderSetVAD(JNIEnv *env, jobject self, jint vadOn) {
    if (encoder != NULL) opus_encoder_ctl(encoder, OPUS_SET_DTX(vadOn ? 1 : 0));
}

JNIEXPORT void JNICALL Java_com_telsavia_dc_AudioHandler3_audioEncoderFini(JNIEnv *env, jobject self) {
    if (encoder != NULL) opus_encoder_destroy(encoder);
    encoder = NULL;
    free(resampled);
    resampled = NULL;
    resampledSize = 0;
}

/* Encodes sampleCount samples as one Opus frame written at encoded[encodedOffs]; returns its length, or < 0. */
JNIEXPORT jint JNICALL Java_com_telsavia_dc_AudioHandler3_audioEncoderRun(JNIEnv *env, jobject self,
        jshortArray samples, jbyteArray encoded, jint sampleCount, jint encodedOffs, jint vadOptions) {
    if (encoder == NULL || samples == NULL || encoded == NULL) return -1;
    jsize inLen = (*env)->GetArrayLength(env, samples);
    jsize outLen = (*env)->GetArrayLength(env, encoded);
    if (sampleCount <= 0 || sampleCount > inLen || encodedOffs < 0 || encodedOffs >= outLen) return -1;

    jshort *pcm = (*env)->GetShortArrayElements(env, samples, NULL);
    const opus_int16 *input = pcm;
    int frames = sampleCount / channelCount;
    if (opusRate != inRate) {
        /* linear interpolation from inRate to opusRate */
        int outFrames = (int) ((long) frames * opusRate / inRate);
        if (resampledSize < outFrames * channelCount) {
            free(resampled);
            resampledSize = outFrames * channelCount;
            resampled = malloc(sizeof(opus_int16) * resampledSize);
        }
        for (int i = 0; i < outFrames; i++) {
            double pos = (double) i * inRate / opusRate;
            int i0 = (int) pos;
            int i1 = i0 + 1 < frames ? i0 + 1 : i0;
            double f = pos - i0;
            for (int c = 0; c < channelCount; c++)
                resampled[i * channelCount + c] = (opus_int16) ((1 - f) * pcm[i0 * channelCount + c] + f * pcm[i1 * channelCount + c]);
        }
        input = resampled;
        frames = outFrames;
    }
    unsigned char packet[1275];
    int maxBytes = outLen - encodedOffs < (int) sizeof(packet) ? outLen - encodedOffs : (int) sizeof(packet);
    int len = opus_encode(encoder, input, frames, packet, maxBytes);
    (*env)->ReleaseShortArrayElements(env, samples, pcm, JNI_ABORT);
    if (len > 0)
        (*env)->SetByteArrayRegion(env, encoded, encodedOffs, len, (const jbyte *) packet);
    return len;
}
